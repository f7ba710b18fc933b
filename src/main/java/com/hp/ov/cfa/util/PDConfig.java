package com.hp.ov.cfa.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.InetAddress;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The configuration of the central server, read from
 * <root>/pdAE/conf/pdconfig.xml: one element per setting, then the probes
 * with their destinations.  Every change to the probes or destinations is
 * written back to the file at once.
 */
public class PDConfig
{
	/**
	 * Setting name to its text, trimmed on reading.
	 */
	private Hashtable	settings	= new Hashtable();
	private Vector		names		= new Vector();		// setting names, in file order
	/**
	 * Holds PDProbe objects. getProbes hands out this same Vector and it is never reassigned, so
	 * every change is made in place.
	 */
	private Vector		probes		= new Vector();
	private boolean		debugFlag	= false;
	private boolean		stderrFlag	= false;

	/**
	 * reads the config file
	 */
	public PDConfig()
	{
		try
		{
			// A missing file or any parse error ends in the RuntimeException below.
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(getConfigFile())).getDocumentElement();
			NodeList nodes = root.getChildNodes();
			for (int i = 0; i < nodes.getLength(); i++)
			{
				// Whitespace and comments between elements are child nodes too.
				if (!(nodes.item(i) instanceof Element))
					continue;
				Element el = (Element)nodes.item(i);
				// Any element other than PROBE, whatever its name, is kept as a setting and
				// written back.
				if (el.getTagName().equals("PROBE"))
				{
					probes.add(readProbe(el));
				}
				else
				{
					names.add(el.getTagName());
					// Surrounding whitespace is dropped, so the next write does not keep it.
					settings.put(el.getTagName(), el.getTextContent().trim());
				}
			}
		}
		catch (Exception e)
		{
			// going on with part of it would lose the rest at the next write
			throw new RuntimeException("(PDConfig) unable to read the config file " + getConfigFile() + ", " + e);
		}
		// A missing setting reads as "", which counts as false.
		debugFlag = get("DEBUG").equalsIgnoreCase("true");
		stderrFlag = get("STDERR").equalsIgnoreCase("true");
	}

	private PDProbe readProbe(Element el)
	{
		PDProbe probe = new PDProbe();
		probe.setHostName(el.getAttribute("name"));
		probe.setTcpPort(Integer.parseInt(el.getAttribute("tcp_port")));
		probe.setHttpPort(Integer.parseInt(el.getAttribute("http_port")));
		// This searches all descendants of the probe, not only its direct children.
		NodeList nodes = el.getElementsByTagName("DESTINATION");
		for (int i = 0; i < nodes.getLength(); i++)
		{
			Element d = (Element)nodes.item(i);
			PDDestination dest = new PDDestination();
			dest.setHostName(d.getAttribute("name"));
			// A missing numeric attribute reads as "", so parseInt throws and the whole read
			// fails. A missing flag just reads as false.
			dest.setFrequency(Integer.parseInt(d.getAttribute("frequency")));
			dest.setDnsFlag(d.getAttribute("dns").equalsIgnoreCase("true"));
			dest.setL2Flag(d.getAttribute("l2").equalsIgnoreCase("true"));
			dest.setBrownoutFlag(d.getAttribute("brownout").equalsIgnoreCase("true"));
			dest.setRetries(Integer.parseInt(d.getAttribute("retries")));
			dest.setTimeoutLimit(Integer.parseInt(d.getAttribute("timeout_limit")));
			dest.setTreatTimeouts(Integer.parseInt(d.getAttribute("treat_timeouts")));
			// Only set when present, so a destination without trace options writes none back.
			if (d.hasAttribute("trace_options"))
				dest.setTraceOptions(d.getAttribute("trace_options"));
			probe.getDestinations().add(dest);
		}
		return probe;
	}

	/**
	 * writes the settings and the probes back to the config file
	 */
	private synchronized void writeFile()
	{
		// Same layout the constructor reads: the settings in their file order, then the probes. A
		// read followed by a write keeps the content.
		StringBuffer xml = new StringBuffer("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<PD_CONFIGURATION>\n");
		for (int i = 0; i < names.size(); i++)
		{
			String name = (String)names.elementAt(i);
			// Names come from parsed tags, so only the values need escaping.
			xml.append("\t<" + name + ">" + escape(settings.get(name)) + "</" + name + ">\n");
		}
		for (int i = 0; i < probes.size(); i++)
		{
			PDProbe probe = (PDProbe)probes.elementAt(i);
			// Ports are ints and need no escaping. Host names and trace options sit inside
			// double-quoted attributes, so they do.
			xml.append("\t<PROBE name=\"" + escape(probe.getHostName()) + "\" tcp_port=\"" + probe.getTcpPort() + "\" http_port=\"" + probe.getHttpPort() + "\">\n");
			Vector dests = probe.getDestinations();
			for (int j = 0; j < dests.size(); j++)
			{
				PDDestination dest = (PDDestination)dests.elementAt(j);
				xml.append("\t\t<DESTINATION name=\"" + escape(dest.getHostName()) + "\" frequency=\"" + dest.getFrequency() +
					"\" dns=\"" + dest.getDnsFlag() + "\" l2=\"" + dest.getL2Flag() + "\" brownout=\"" + dest.getBrownoutFlag() +
					"\" retries=\"" + dest.getRetries() + "\" timeout_limit=\"" + dest.getTimeoutLimit() +
					"\" treat_timeouts=\"" + dest.getTreatTimeouts() + "\"" +
					(dest.getTraceOptions() != null ? " trace_options=\"" + escape(dest.getTraceOptions()) + "\"" : "") + "/>\n");
			}
			xml.append("\t</PROBE>\n");
		}
		xml.append("</PD_CONFIGURATION>\n");
		try
		{
			// Opening truncates the file, which is then written whole, in UTF-8 as the header
			// declares.
			Writer out = new OutputStreamWriter(new FileOutputStream(getConfigFile()), "UTF-8");
			try
			{
				out.write(xml.toString());
			}
			finally
			{
				out.close();
			}
		}
		catch (IOException e)
		{
			// A failed write is only reported. The change stays in memory and is lost at the next
			// start unless a later write succeeds.
			System.err.println("(PDConfig) unable to write the config file " + getConfigFile() + ", " + e);
		}
	}

	/**
	 * @return the config file's text, null when it can't be read
	 */
	public StringBuffer readFile()
	{
		StringBuffer text = new StringBuffer();
		char[] buf = new char[4096];
		try
		{
			Reader in = new InputStreamReader(new FileInputStream(getConfigFile()), "UTF-8");
			try
			{
				// read returns -1 at the end, which ends the loop. With a non-empty buffer it
				// never returns 0.
				for (int n; (n = in.read(buf)) > 0; )
					text.append(buf, 0, n);
			}
			finally
			{
				in.close();
			}
		}
		catch (IOException e)
		{
			return null;
		}
		return text;
	}

	/**
	 * @return the text with the characters that mark up XML escaped
	 */
	public static String escape(Object text)
	{
		// & must be replaced first, or the & of the entities added after it would be escaped
		// again: "<" gives "&lt;", not "&amp;lt;". Apostrophes are left alone, since every
		// attribute written is double-quoted.
		return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private String get(String name)
	{
		String value = (String)settings.get(name);
		// A missing setting reads as "", never null.
		return value == null ? "" : value;
	}

	private String getConfigFile() { return getRootPath() + "/pdAE/conf/pdconfig.xml"; }

	/**
	 * The pd.root system property, else the working directory. It is read on every call, so
	 * changing the property moves every path below.
	 */
	public String getRootPath() { return System.getProperty("pd.root", System.getProperty("user.dir")); }
	public String getLogFile() { return getRootPath() + "/pdAE/log/pdcentral.log"; }
	public String getExitFile() { return getRootPath() + "/pdAE/pdcentral.exit"; }
	public String getStartupScript() { return getRootPath() + "/pdAE/bin/pdstartup.sh"; }
	public boolean isWindows() { return System.getProperty("os.name").startsWith("Windows"); }

	public boolean getDebugFlag() { return debugFlag; }
	public void setDebugFlag(boolean flag) { debugFlag = flag; }
	public boolean getStderrFlag() { return stderrFlag; }
	public void setStderrFlag(boolean flag) { stderrFlag = flag; }
	public boolean useExternalDB() { return get("EXTERNAL_DB").equalsIgnoreCase("true"); }
	public boolean useExternalPROBE() { return get("EXTERNAL_PROBE").equalsIgnoreCase("true"); }

	/**
	 * A missing or non-numeric setting throws NumberFormatException here, when it is used, not
	 * when the file is read.
	 */
	public int getTcpPort() { return Integer.parseInt(get("TCP_PORT")); }
	public int getHttpPort() { return Integer.parseInt(get("HTTP_PORT")); }
	public int getHttpTimeout() { return Integer.parseInt(get("HTTP_TIMEOUT")); }
	/**
	 * An empty setting means no proxy.
	 */
	public String getProxyServer() { return get("PROXY_SERVER").length() > 0 ? get("PROXY_SERVER") : null; }
	public int getProxyPort() { return Integer.parseInt(get("PROXY_PORT")); }

	public String getMyHostName()
	{
		try
		{
			return InetAddress.getLocalHost().getHostName();
		}
		catch (IOException e)
		{
			// Reached on UnknownHostException, when the local name cannot be resolved.
			return "localhost";
		}
	}

	public String getMyIPAddress()
	{
		try
		{
			return InetAddress.getLocalHost().getHostAddress();
		}
		catch (IOException e)
		{
			return "127.0.0.1";
		}
	}

	public int getBucketSize() { return Integer.parseInt(get("BUCKET_SIZE")); }
	public double getNumDeviations() { return Double.parseDouble(get("NUM_DEVIATIONS")); }
	public long getBrownoutInterval() { return Long.parseLong(get("BROWNOUT_INTERVAL")); }
	public int getNumSamples() { return Integer.parseInt(get("NUM_SAMPLES")); }
	public int getBadSamples() { return Integer.parseInt(get("BAD_SAMPLES")); }
	public int getLogMax() { return Integer.parseInt(get("LOG_MAX")); }

	/**
	 * @return the host names of the ET servers, empty when there are none
	 */
	public Vector getETServers()
	{
		Vector servers = new Vector();
		// Comma and space both separate, and empty tokens are skipped: "a, b,,c" gives a, b and c.
		StringTokenizer st = new StringTokenizer(get("ET_SERVERS"), ", ");
		while (st.hasMoreTokens())
			servers.add(st.nextToken());
		return servers;
	}

	/**
	 * @return the probes; the polling loop keeps this Vector for good
	 */
	public Vector getProbes() { return probes; }

	public PDProbe findProbe(String name)
	{
		for (int i = 0; i < probes.size(); i++)
		{
			PDProbe probe = (PDProbe)probes.elementAt(i);
			// Names match without regard to case and the first match wins. A null name matches
			// nothing.
			if (probe.getHostName().equalsIgnoreCase(name))
				return probe;
		}
		return null;
	}

	/**
	 * adds a probe, replacing a probe of the same name
	 */
	public synchronized void addProbe(PDProbe probe)
	{
		PDProbe old = findProbe(probe.getHostName());
		// setElementAt keeps the replaced probe's place. The polling loop holds this Vector, so it
		// sees the change at once.
		if (old != null)
			probes.setElementAt(probe, probes.indexOf(old));
		else
			probes.add(probe);
		writeFile();
	}

	public synchronized void deleteProbe(String name)
	{
		// For an unknown name this is remove(null), which removes nothing; the file is rewritten
		// anyway.
		probes.remove(findProbe(name));
		writeFile();
	}

	/**
	 * adds a destination to a probe, adding the probe with the default ports
	 * when it is not configured yet; a destination of the same name is replaced
	 */
	public synchronized void addDestination(String probeName, PDDestination dest)
	{
		PDProbe probe = findProbe(probeName);
		if (probe == null)
		{
			probe = new PDProbe();
			probe.setHostName(probeName);
			// Added with whatever ports a new PDProbe starts with.
			probes.add(probe);
		}
		Vector dests = probe.getDestinations();
		PDDestination old = probe.findDestination(dest.getHostName());
		// Replaced in place, so the destination keeps its position.
		if (old != null)
			dests.setElementAt(dest, dests.indexOf(old));
		else
			dests.add(dest);
		writeFile();
	}

	/**
	 * @return 0 when removed, -1 when the probe is unknown, -2 when the destination is
	 */
	public synchronized int deleteDestination(String probeName, String destName)
	{
		PDProbe probe = findProbe(probeName);
		if (probe == null)
			return -1;
		PDDestination dest = probe.findDestination(destName);
		if (dest == null)
			return -2;
		probe.getDestinations().remove(dest);
		// The file is written only when something was removed.
		writeFile();
		return 0;
	}
}
