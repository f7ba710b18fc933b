/*
 * Replacement for the netpath probe.  It answers
 * GET /netpath/netpath.req?destination=HOST&options=OPTS, on the HTTP port
 * that the config file gives the probe localhost, with a trace of one hop
 * that it measures itself: the destination is resolved, then timed with
 * InetAddress.isReachable as many times as -qN asks (3 when not given).
 */
package com.hp.ov.pd.netpath;

import com.hp.ov.cfa.util.PDConfig;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NPProbe implements HttpHandler
{
	public NPProbe(String[] args)
	{
		try
		{
			int port = new PDConfig().findProbe("localhost").getHttpPort();
			HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
			server.createContext("/netpath/netpath.req", this);
			server.setExecutor(Executors.newCachedThreadPool());
			server.start();
		}
		catch (IOException e)
		{
			System.err.println("(NPProbe) unable to start the probe, " + e);
		}
	}

	public void handle(HttpExchange exchange) throws IOException
	{
		String dest = "";
		String options = "";
		String[] params = String.valueOf(exchange.getRequestURI().getQuery()).split("&");
		for (int i = 0; i < params.length; i++)
		{
			if (params[i].startsWith("destination="))
				dest = params[i].substring(12);
			else if (params[i].startsWith("options="))
				options = params[i].substring(8);
		}
		byte[] reply = trace(dest, options).getBytes("UTF-8");
		exchange.sendResponseHeaders(200, reply.length);
		exchange.getResponseBody().write(reply);
		exchange.close();
	}

	private String trace(String dest, String options) throws IOException
	{
		String head = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<NETPATH>\n";
		InetAddress addr = null;
		try
		{
			addr = InetAddress.getByName(dest);
		}
		catch (UnknownHostException e)
		{
			return head + "<ERROR>unknown host " + dest + "</ERROR>\n</NETPATH>\n";
		}
		int count = 3;
		Matcher m = Pattern.compile("-q(\\d+)").matcher(options);
		if (m.find())
			count = Integer.parseInt(m.group(1));
		StringBuffer pings = new StringBuffer();
		for (int i = 0; i < count; i++)
		{
			long start = System.nanoTime();
			if (addr.isReachable(2000))
				pings.append("<HOP_PING><HOP_PING_VALUE>" + (System.nanoTime() - start) / 1000000.0 + "</HOP_PING_VALUE></HOP_PING>\n");
		}
		return head + "<HOPLIST>\n<HOP>\n<HOP_NUMBER>1</HOP_NUMBER>\n" +
			"<HOP_ADDRESS>" + (pings.length() > 0 ? addr.getHostAddress() : "NA") + "</HOP_ADDRESS>\n" +
			"<HOP_NAME>" + addr.getHostName() + "</HOP_NAME>\n" +
			"<HOP_PING_LIST>\n" + pings + "</HOP_PING_LIST>\n</HOP>\n</HOPLIST>\n</NETPATH>\n";
	}

	/**
	 * runs the probe as a process of its own
	 */
	public static void main(String[] args)
	{
		new NPProbe(args);
	}

	/**
	 * sleeps for ms milliseconds, whatever interrupts
	 */
	public static void mySleep(long ms)
	{
		long end = System.currentTimeMillis() + ms;
		for (long left = ms; left > 0; left = end - System.currentTimeMillis())
		{
			try
			{
				Thread.sleep(left);
			}
			catch (InterruptedException e)
			{
			}
		}
	}
}
