package com.hp.ov.pd.central;

import com.hp.ov.cfa.util.PDConfig;
import com.hp.ov.cfa.util.ZLogging;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.ResultSet;
import java.util.Hashtable;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Sets up what PDCentral.central() sets up before the licence check, which
 * always refuses here, so that the tests can run what comes after it.
 */
public class PDTestSupport
{
	/** @return a port that is free on this machine */
	static int freePort() throws Exception
	{
		// Port 0 lets the system pick an unused port; it is closed again so that the server under
		// test can bind it.
		ServerSocket s = new ServerSocket(0);
		int port = s.getLocalPort();
		s.close();
		return port;
	}

	/**
	 * makes a new root holding the shipped config file, with its ports made
	 * free and each pair of (old text, new text) replaced; pd.root points at it
	 * @return the root
	 */
	static File newRoot(String... replace) throws Exception
	{
		// The path is relative to the working directory, so these tests must run from the project
		// root.
		String xml = new String(Files.readAllBytes(Paths.get("pdAE/conf/pdconfig.xml")), "UTF-8");
		// Each literal must match the shipped file exactly, or replace changes nothing and the
		// shipped port stays. Each freePort call gives its own port.
		xml = xml.replace("<TCP_PORT>7500", "<TCP_PORT>" + freePort()).replace("<HTTP_PORT>7501", "<HTTP_PORT>" + freePort())
			.replace("http_port=\"7503\"", "http_port=\"" + freePort() + "\"");
		// Pairs are applied after the port changes, so they see the new numbers. An odd count
		// throws ArrayIndexOutOfBoundsException on the last one.
		for (int i = 0; i < replace.length; i += 2)
			xml = xml.replace(replace[i], replace[i + 1]);
		File root = Files.createTempDirectory("pdroot").toFile();
		new File(root, "pdAE/conf").mkdirs();
		Files.write(Paths.get(root.getPath(), "pdAE/conf/pdconfig.xml"), xml.getBytes("UTF-8"));
		// Set only after the file is written, so pd.root never names a root without its config.
		System.setProperty("pd.root", root.getPath());
		return root;
	}

	/**
	 * reads the config under pd.root, opens the log and the database as
	 * central() does
	 */
	static PDConfig central() throws Exception
	{
		PDConfig config = new PDConfig();
		setStatic("config", config);
		setStatic("log", new ZLogging(config.getLogFile(), "PD", true, false));
		PDCentral.InitDB();
		return config;
	}

	/** starts the TCP and HTTP doors as central() builds them, and waits for them */
	static void doors(PDConfig config) throws Exception
	{
		new PDClientRequest(config.getTcpPort()).start();
		new PDHTTPServer(config.getHttpPort(), "/central/*", "*.req,*.Req,*.rEq,*.reQ,*.REq,*.ReQ,*.REQ",
			"com.hp.ov.pd.central.PDHTTPRequestServlet").start();
		waitFor(config.getHttpPort());
	}

	static void setStatic(String name, Object value) throws Exception
	{
		// The lookup is by name, so renaming the field in PDCentral fails here at run time with
		// NoSuchFieldException. Only fields declared in PDCentral itself are found, and null is
		// the target because they are static.
		Field f = PDCentral.class.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	static Object callStatic(String name, Class type, Object arg) throws Exception
	{
		// The type must match the declared parameter exactly, for example boolean.class rather
		// than Boolean.class; invoke unboxes the argument.
		Method m = PDCentral.class.getDeclaredMethod(name, type);
		m.setAccessible(true);
		return m.invoke(null, arg);
	}

	/**
	 * the trace that the scripted probe answers for each destination, or
	 * for "destination options" when it is asked with those options
	 */
	static Hashtable traces = new Hashtable();

	/**
	 * starts a probe of the test's own, answering each destination with
	 * the trace put in traces for it
	 * @return its HTTP port
	 */
	static int scriptedProbe() throws Exception
	{
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/netpath/netpath.req", (HttpExchange ex) -> {
			// Query "destination=h1&options=-q5" gives key "h1 -q5", and "destination=h1" gives
			// "h1". A request with no query throws NullPointerException here.
			String key = ex.getRequestURI().getQuery().replaceAll("^destination=([^&]*)(&options=)?", "$1 ").trim();
			String trace = (String)traces.get(key);
			// With no entry for destination plus options, the destination alone is used. With
			// neither, this throws NullPointerException and no reply is sent.
			byte[] reply = (trace != null ? trace : (String)traces.get(key.split(" ")[0])).getBytes("UTF-8");
			ex.sendResponseHeaders(200, reply.length);
			ex.getResponseBody().write(reply);
			ex.close();
		});
		// Without an executor, the server handles exchanges on one thread; the cached pool lets
		// concurrent requests be answered in parallel.
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		return server.getAddress().getPort();
	}

	/**
	 * @param hops each "address:ping ms", or "NA" for a hop that timed out
	 * @return the trace XML of a probe
	 */
	static String trace(String... hops)
	{
		String xml = "<?xml version=\"1.0\"?>\n<NETPATH><HOPLIST>\n";
		for (int i = 0; i < hops.length; i++)
		{
			String[] h = hops[i].split(":");
			xml += "<HOP><HOP_NUMBER>" + (i + 1) + "</HOP_NUMBER><HOP_ADDRESS>" + h[0] + "</HOP_ADDRESS><HOP_NAME>" + h[0] +
				"</HOP_NAME><HOP_PING_LIST>" + (h.length > 1 ? "<HOP_PING><HOP_PING_VALUE>" + h[1] + "</HOP_PING_VALUE></HOP_PING>" : "") +
				"</HOP_PING_LIST></HOP>\n";
		}
		return xml + "</HOPLIST></NETPATH>\n";
	}

	/** @return the rows of a query, one line each, columns separated by | */
	static String rows(String sql) throws Exception
	{
		ResultSet rs = PDCentral.getDbConnection().createStatement().executeQuery(sql);
		String out = "";
		while (rs.next())
		{
			// A NULL column comes out as the text "null".
			for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
				out += (i > 1 ? "|" : "") + rs.getString(i);
			out += "\n";
		}
		return out;
	}

	/** waits, up to a minute, until the port answers */
	static void waitFor(int port) throws Exception
	{
		// 600 tries of 100 ms make one minute. After that it returns without error, so a door that
		// never opens fails later, at its first use.
		for (int i = 0; i < 600; i++)
		{
			try
			{
				new Socket("localhost", port).close();
				return;
			}
			catch (Exception e)
			{
				Thread.sleep(100);
			}
		}
	}

	/** @return the whole reply of the TCP door to one line */
	static String tcp(int port, String line) throws Exception
	{
		Socket s = new Socket("localhost", port);
		// Two minutes; past that, reading throws SocketTimeoutException.
		s.setSoTimeout(120000);
		s.getOutputStream().write((line + "\n").getBytes("UTF-8"));
		// This reads until the door closes the connection, so a reply that leaves it open only
		// ends at the timeout.
		String reply = read(s.getInputStream());
		s.close();
		return reply;
	}

	/** @return the body of an HTTP GET */
	static String http(String url) throws Exception
	{
		return read(new URL(url).openStream());
	}

	static String read(InputStream in) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		// With a non-empty buffer, read blocks until at least one byte arrives, so 0 never comes
		// before the end of the stream (-1).
		for (int n; (n = in.read(buf)) > 0; )
			out.write(buf, 0, n);
		return out.toString("UTF-8");
	}

	/**
	 * behind the licence check, runs what central() runs after it, with the
	 * exit check every second: a server to stop, in a process of its own
	 */
	public static void main(String[] args) throws Exception
	{
		PDConfig config = central();
		// The probe is set up from this process's own command-line arguments.
		callStatic("InitLocalProbe", String[].class, args);
		doors(config);
		while (true)
		{
			callStatic("ShouldWeExit", boolean.class, Boolean.FALSE);
			Thread.sleep(1000);
		}
	}
}
