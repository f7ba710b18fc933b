/*
 * Stand-in for NNM's Extended Topology (ET) server.  It listens on port
 * 7510 and answers /topology/NMTopoApi?api=getL2PathBetweenNodes&begin=IP&end=IP
 * with a layer 2 path of two nodes, begin and end, each named by resolving
 * its address, with object ids made from the address.
 * Start it with: java -cp target/pdcentral.jar com.hp.ov.topology.NMTopoApi
 */
package com.hp.ov.topology;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;

public class NMTopoApi implements HttpHandler
{
	public static void main(String[] args) throws IOException
	{
		HttpServer server = HttpServer.create(new InetSocketAddress(7510), 0);
		server.createContext("/topology/NMTopoApi", new NMTopoApi());
		server.start();
	}

	public void handle(HttpExchange exchange) throws IOException
	{
		String begin = "";
		String end = "";
		String[] params = String.valueOf(exchange.getRequestURI().getQuery()).split("&");
		for (int i = 0; i < params.length; i++)
		{
			if (params[i].startsWith("begin="))
				begin = params[i].substring(6);
			else if (params[i].startsWith("end="))
				end = params[i].substring(4);
		}
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";
		try
		{
			xml += "<GETL2PATH_BETWEEN_NODES>\n<ERROR_CODE>0</ERROR_CODE>\n<ERROR_MSG>OK</ERROR_MSG>\n" +
				node(begin) + node(end) + "</GETL2PATH_BETWEEN_NODES>\n";
		}
		catch (UnknownHostException e)
		{
			xml += "<ERROR>unknown node " + e.getMessage() + "</ERROR>\n";
		}
		byte[] reply = xml.getBytes("UTF-8");
		exchange.sendResponseHeaders(200, reply.length);
		exchange.getResponseBody().write(reply);
		exchange.close();
	}

	private String node(String address) throws UnknownHostException
	{
		InetAddress addr = InetAddress.getByName(address);
		String ip = addr.getHostAddress();
		return "<NODE>\n<NAME>" + addr.getHostName() + "</NAME>\n<IP_ADDRESS>" + ip + "</IP_ADDRESS>\n" +
			"<ET_OBJECT_ID>et-" + ip + "</ET_OBJECT_ID>\n<NNM_OBJECT_ID>nnm-" + ip + "</NNM_OBJECT_ID>\n</NODE>\n";
	}
}
