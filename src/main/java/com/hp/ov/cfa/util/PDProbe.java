package com.hp.ov.cfa.util;

import java.net.InetAddress;
import java.util.Vector;

/**
 * A probe that traces paths for the central server, with the
 * destinations it is asked to trace.
 */
public class PDProbe
{
	private String	hostName		= null;
	private int		tcpPort			= 7502;
	private int		httpPort		= 7503;
	private Vector	destinations	= new Vector();

	public String getHostName() { return hostName; }
	public void setHostName(String name) { hostName = name; }

	public int getTcpPort() { return tcpPort; }
	public void setTcpPort(int port) { tcpPort = port; }

	public int getHttpPort() { return httpPort; }
	public void setHttpPort(int port) { httpPort = port; }

	public Vector getDestinations() { return destinations; }

	/**
	 * @return the host name resolved to an address, NA when it does not resolve
	 */
	public String getIpAddress()
	{
		try
		{
			return InetAddress.getByName(hostName).getHostAddress();
		}
		catch (Exception e)
		{
			return "NA";
		}
	}

	/**
	 * @param name host name of the destination
	 * @return the destination of that name, null when there is none
	 */
	public PDDestination findDestination(String name)
	{
		for (int i = 0; i < destinations.size(); i++)
		{
			PDDestination dest = (PDDestination)destinations.elementAt(i);
			if (dest.getHostName().equalsIgnoreCase(name))
				return dest;
		}
		return null;
	}
}
