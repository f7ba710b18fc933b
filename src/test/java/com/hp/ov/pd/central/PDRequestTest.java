/*
 * Exercises the destination query and the request errors through both doors of one central, backed
 * by a probe running in this JVM. One real poll of localhost fills the database first. A fresh LOG
 * row and a two-day-old one are then added, so the reply can be checked to hold only the recent
 * one. Error codes 50 to 56 are checked by substring, with the start of each message.
 */
package com.hp.ov.pd.central;

import static com.hp.ov.pd.central.PDTestSupport.*;
import static org.junit.Assert.*;

import com.hp.ov.cfa.util.PDConfig;
import com.hp.ov.pd.netpath.NPProbe;

import java.io.InputStream;
import java.net.Socket;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Destination requests and request errors at the HTTP and TCP doors, with
 * the embedded probe.
 */
public class PDRequestTest
{
	static PDConfig config;
	static String url;

	@BeforeClass
	public static void setUp() throws Exception
	{
		newRoot();
		config = central();
		new NPProbe(new String[0]);
		doors(config);
		url = "http://localhost:" + config.getHttpPort() + "/central/q.req";
	}

	@Test
	public void destinationRequestAnswersCurrentHistoryAndLastDayLog() throws Exception
	{
		// A full poll of the localhost destination from the shipped config, traced by the
		// in-process probe.
		PDProbeRequest poll = new PDProbeRequest(config, PDCentral.getLog(), config.findProbe("localhost"), config.findProbe("localhost").findDestination("localhost"));
		poll.start();
		poll.join(60000);
		new PDLog(config, PDCentral.getLog(), PDCentral.getDbConnection()).insert("INFO", 7, "fresh row", "localhost", "localhost");
		// The first column is the time in ms, set back 2 × 86 400 000 ms, which is 48 hours.
		PDCentral.getDbConnection().createStatement().executeUpdate("INSERT INTO LOG VALUES (" + (System.currentTimeMillis() - 2 * 86400000L) +
			",'old','INFO',8,'old row','localhost','localhost')");

		String reply = http(url + "?destination=localhost%7Clocalhost");
		String current = reply.substring(reply.indexOf("<CURRENT>"), reply.indexOf("</CURRENT>"));
		assertTrue(current, current.contains("<PATH id=\"1000\" status=\"NORMAL\">"));
		assertTrue(current.matches("(?s).*<HOP number=\"1\".*<PING>[0-9.]+</PING>.*<IP_IN>127.0.0.1</IP_IN>.*"));
		String history = reply.substring(reply.indexOf("<ALL_HISTORY>"), reply.indexOf("</ALL_HISTORY>"));
		assertTrue(history, history.matches("(?s).*<PATH_COUNT>1</PATH_COUNT>.*<HOP number=\"1\" device_type=\"Unknown\" status=\"NORMAL\">\n<PING_LIST>\n<PING>.*<IP_IN>127.0.0.1</IP_IN>.*"));
		assertTrue(reply.contains(" - INFO - fresh row</ERROR_OR_WARNING>"));
		assertFalse(reply.contains("old row"));

		// The TCP door takes the same request with a plain | where HTTP needs %7C.
		reply = tcp(config.getTcpPort(), "destination=localhost|localhost");
		assertTrue(reply.contains("<PATH_COUNT>1</PATH_COUNT>") && reply.contains(" - INFO - fresh row"));
	}

	static void assertError(String reply, int code, String message)
	{
		// Matches the code plus the start of the message, in the layout of a newline and three
		// tabs between them.
		assertTrue(reply, reply.contains("<ERROR code=\"" + code + "\">\n\t\t\t<MESSAGE>" + message));
	}

	@Test
	public void badRequestsAnswerErrors() throws Exception
	{
		// The cases in order: no query gives 50, no = gives 51, an unknown key 52, subscribe over
		// HTTP 54, no | values 55, and an unknown probe or destination 56.
		assertError(http(url), 50, "Empty request???");
		assertError(http(url + "?abc"), 51, "argument is not in the key=value format : abc");
		assertError(tcp(config.getTcpPort(), "a=b"), 52, "argument is not recognized : a=b");
		assertError(http(url + "?subscribe=events"), 54, "Cannot subscribe via HTTP, only TCP");
		assertError(http(url + "?destination=localhost"), 55, "destination request requires values");
		assertError(tcp(config.getTcpPort(), "destination=nosuchprobe|localhost"), 56, "destination request - probe not found : nosuchprobe");
		assertError(http(url + "?destination=localhost%7Cnosuch.invalid"), 56, "destination request - destination not found : nosuch.invalid");
	}

	@Test
	public void unknownSubscriptionIsAnsweredAndClosed() throws Exception
	{
		Socket s = new Socket("localhost", config.getTcpPort());
		s.setSoTimeout(10000);
		s.getOutputStream().write("subscribe=nonsense\n".getBytes());
		// read returns only at end of stream, so this also shows that the server closes after
		// answering an unknown subscription.
		assertTrue(read(s.getInputStream()).endsWith("</PD>\n\n"));
		s.close();

		// a client that leaves without a line is closed as well
		s = new Socket("localhost", config.getTcpPort());
		s.setSoTimeout(10000);
		// Half-closing without a line must get end of stream (-1) back; the 10 s timeout turns a
		// hang into a failure.
		s.shutdownOutput();
		assertEquals(-1, s.getInputStream().read());
		s.close();
	}
}
