/*
 * Drives whole polls through PDProbeRequest against the scripted probe. Each poll puts a canned
 * trace in traces, runs one request to its end, then reads the tables and LOG rows it wrote. setUp
 * shrinks the bucket to 4, the samples to 1 and the bad samples to 0, so statistics and brownout
 * show up after a few polls. It also opens the TCP door for subscribers and captures standard
 * output, where events are printed. Each test polls its own destinations, but the database, the
 * probe and the output buffer are shared across the class.
 */
package com.hp.ov.pd.central;

import static com.hp.ov.pd.central.PDTestSupport.*;
import static org.junit.Assert.*;

import com.hp.ov.cfa.util.PDConfig;
import com.hp.ov.cfa.util.PDDestination;
import com.hp.ov.cfa.util.PDProbe;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.Socket;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Polling, reachability, brownout, subscriptions and events, through
 * PDProbeRequest as the polling loop starts it, against a probe of the
 * test's own that answers scripted traces.
 */
public class PDPollingTest
{
	/**
	 * A and B share the first and last hops and differ only at hop 2, so switching between them is
	 * a route change.
	 */
	static final String A = trace("127.0.0.11:1.0", "127.0.0.12:1.0", "127.0.0.13:1.0");
	static final String B = trace("127.0.0.11:1.0", "127.0.0.21:1.0", "127.0.0.13:1.0");

	static PDConfig config;
	/**
	 * The single probe every test polls through; its HTTP port is the scripted probe's.
	 */
	static PDProbe probe = new PDProbe();
	/**
	 * Collects System.out for the whole class and is not cleared, so checks look for substrings,
	 * never exact text.
	 */
	static ByteArrayOutputStream stdout = new ByteArrayOutputStream();

	@BeforeClass
	public static void setUp() throws Exception
	{
		// Pairs of old and new config text: bucket 20 to 4, samples 5 to 1, bad samples 3 to 0.
		newRoot("<BUCKET_SIZE>20", "<BUCKET_SIZE>4", "<NUM_SAMPLES>5", "<NUM_SAMPLES>1", "<BAD_SAMPLES>3", "<BAD_SAMPLES>0");
		config = central();
		probe.setHostName("localhost");
		probe.setHttpPort(scriptedProbe());
		// Only the TCP door is started, for the subscription test; no HTTP request is made here.
		new PDClientRequest(config.getTcpPort()).start();
		System.setOut(new PrintStream(stdout, true));
	}

	static PDDestination dest(String name)
	{
		PDDestination dest = new PDDestination();
		dest.setHostName(name);
		return dest;
	}

	static PDProbeRequest start(PDDestination dest, String trace)
	{
		// The trace is keyed by the plain destination name. A key made of name plus options takes
		// precedence when the probe is asked with those options.
		traces.put(dest.getHostName(), trace);
		PDProbeRequest request = new PDProbeRequest(config, PDCentral.getLog(), probe, dest);
		request.setName("npptrace_" + dest.getHostName());
		request.start();
		return request;
	}

	static void poll(PDDestination dest, String trace) throws Exception
	{
		start(dest, trace).join(60000);
	}

	static String pathOf(String dest) throws Exception
	{
		// One line per path the destination has had, so after a route change it returns two.
		return rows("SELECT PATH_ID FROM PATH_IDS WHERE DESTINATION='" + dest + "'");
	}

	@Test
	public void pollStoresPathMeasurementsStatisticsAndRouteChange() throws Exception
	{
		PDDestination d = dest("dest-poll");
		// The first poll stores three hops and three measurements, but no statistics yet.
		poll(d, A);
		String a = pathOf("dest-poll").trim();
		assertEquals("127.0.0.11|1\n127.0.0.12|2\n127.0.0.13|3\n", rows("SELECT IP_IN, HOP FROM L3PATHS WHERE PATH_ID=" + a + " ORDER BY HOP"));
		assertEquals("3\n", rows("SELECT COUNT(*) FROM MEASUREMENTS WHERE PATH_ID=" + a));
		assertEquals("0\n", rows("SELECT COUNT(*) FROM STATISTICS WHERE PATH_ID=" + a));

		poll(d, A);
		assertEquals(a + "\n", pathOf("dest-poll"));
		// A second poll of the same trace keeps path a and gives one statistics row per hop, three
		// in all.
		assertEquals("3\n", rows("SELECT COUNT(*) FROM STATISTICS WHERE PATH_ID=" + a));

		poll(d, B);
		// b is the id that remains once a's line is removed.
		String b = pathOf("dest-poll").replace(a + "\n", "").trim();
		assertEquals("127.0.0.21\n", rows("SELECT IP_IN FROM L3PATHS WHERE PATH_ID=" + b + " AND HOP=2"));
		assertTrue(rows("SELECT CODE, MESSAGE FROM LOG WHERE DESTINATION='dest-poll'")
			.contains("60000500|The path from localhost to dest-poll has changed from " + a + " to " + b + "."));

		for (int i = 0; i < 3; i++)
			poll(d, A);
		// Path a has now been polled five times, yet hop 1 holds 4 measurements, the BUCKET_SIZE
		// set in setUp.
		assertEquals("4\n", rows("SELECT COUNT(*) FROM MEASUREMENTS WHERE PATH_ID=" + a + " AND HOP=1"));
	}

	@Test
	public void unreachableNamesExpectedNextHopThenReachable() throws Exception
	{
		PDDestination two = dest("dest-two");
		PDDestination none = dest("dest-none");
		poll(two, A);
		poll(none, B);
		// Both polls run at once: dest-two loses only its last hop, dest-none loses every hop.
		PDProbeRequest r1 = start(two, trace("127.0.0.11:1.0", "127.0.0.12:1.0", "NA"));
		PDProbeRequest r2 = start(none, trace("NA", "NA", "NA"));
		r1.join(60000);
		r2.join(60000);
		assertEquals("dest-two|0\ndest-none|0\n", rows("SELECT DESTINATION, REACHABLE FROM DESTINATION_STATUS ORDER BY DESTINATION DESC"));
		String log = rows("SELECT CODE, MESSAGE FROM LOG WHERE CODE=60000502");
		assertTrue(log, log.contains("dest-two is unreachable from probe localhost.  Expected next hop(s) is Path Id " + pathOf("dest-two").trim() + ", dns 127.0.0.13, ip 127.0.0.13"));
		assertTrue(log, log.contains("dest-none is unreachable from probe localhost.  Expected next hop(s) is Path Id " + pathOf("dest-none").trim() + ", dns 127.0.0.11, ip 127.0.0.11"));
		assertTrue(stdout.toString().contains("PD event 60000502"));

		poll(two, A);
		// A full trace afterwards sets REACHABLE back to 1 and adds a 60000501 row.
		assertEquals("1\n", rows("SELECT REACHABLE FROM DESTINATION_STATUS WHERE DESTINATION='dest-two'"));
		assertTrue(rows("SELECT CODE FROM LOG WHERE DESTINATION='dest-two'").contains("60000501"));
	}

	@Test
	public void badPingValueIsLoggedAndSent() throws Exception
	{
		// abc as a ping is logged with code 21 and also printed as event 60000504 on stdout.
		poll(dest("dest-bad"), trace("127.0.0.11:1.0", "127.0.0.12:abc"));
		assertTrue(rows("SELECT CODE, MESSAGE FROM LOG WHERE DESTINATION='dest-bad'").contains("21|bad hop value - abc"));
		assertTrue(stdout.toString().contains("PD event 60000504 from " + config.getMyHostName() + " | bad hop value - abc"));
	}

	@Test
	public void slowLastHopIsBrownoutWhenSamplesStaySlow() throws Exception
	{
		PDDestination slow = dest("dest-slow");
		PDDestination ok = dest("dest-ok");
		slow.setBrownoutFlag(true);
		ok.setBrownoutFlag(true);
		String fast = trace("127.0.0.11:1.0", "127.0.0.31:1.0");
		String late = trace("127.0.0.11:1.0", "127.0.0.31:50.0");
		// A request for dest-ok that carries the options -I -f30 -n is answered fast even after
		// the late trace is set. dest-slow has no such key and keeps getting 50 ms.
		traces.put("dest-ok -I -f30 -n", fast);
		for (int i = 0; i < 2; i++)
		{
			poll(slow, fast);
			poll(ok, fast);
		}
		// Two fast polls first, then one with 50 ms at the last hop for both destinations.
		poll(slow, late);
		poll(ok, late);
		// Joins every PDBrownout thread still running, so their log rows and flags are in place
		// before the checks.
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t instanceof PDBrownout)
				t.join(90000);
		assertTrue(rows("SELECT CODE, MESSAGE FROM LOG WHERE DESTINATION='dest-slow'").contains("60000503|Brownout for path from probe localhost to destination dest-slow." +
			"  Slowdown occurring between 127.0.0.11:127.0.0.11 and 127.0.0.31:127.0.0.31"));
		assertTrue(slow.getBrownout());
		assertFalse(ok.getBrownout());
		assertEquals("", rows("SELECT CODE FROM LOG WHERE DESTINATION='dest-ok'"));

		// the last hop measured 1, 1 and 50 ms: mean and standard deviation of those three
		String[] stat = rows("SELECT MEANVALUE, DEVIATIONVALUE FROM STATISTICS WHERE HOP=2 AND PATH_ID=" + pathOf("dest-slow").trim()).trim().split("\\|");
		// The mean is 52/3, about 17.33 ms. The deviation divides by n, not n−1: 2502/3 − (52/3)²
		// ≈ 533.56, whose root is about 23.10.
		assertEquals(52.0 / 3, Double.parseDouble(stat[0]), 1e-9);
		assertEquals(Math.sqrt(2502.0 / 3 - 52.0 * 52.0 / 9), Double.parseDouble(stat[1]), 1e-9);
	}

	@Test
	public void subscribersReceiveEventsAndPerformance() throws Exception
	{
		// events gets event messages only, while all also gets each poll's performance data with
		// LAST_POLL.
		Socket events = subscribe("events");
		Socket all = subscribe("all");
		PDDestination d = dest("dest-sub");
		poll(d, A);
		poll(d, B);
		// Reading stops at the route change event; what came before it holds dest-sub's
		// performance for the all subscriber.
		String got = readUntil(all, "<OID>60000500</OID>");
		assertTrue(got.contains("<DESTINATION name=\"dest-sub\">") && got.contains("<LAST_POLL>"));
		got = readUntil(events, "<OID>60000500</OID>");
		assertFalse(got.contains("<LAST_POLL>"));
		assertTrue(stdout.toString().contains("PD event 60000500 from " + config.getMyHostName() + " | The path from localhost to dest-sub has changed"));

		// a subscriber that has gone keeps none of the others from their events
		Socket gone = new Socket();
		gone.close();
		PDListeners.add(gone, 1);
		new PDEvent(60000501, "Destination Reachable", "after one has gone").send();
		assertTrue(readUntil(events, "after one has gone").contains("<OID>60000501</OID>"));
	}

	static Socket subscribe(String what) throws Exception
	{
		Socket s = new Socket("localhost", config.getTcpPort());
		s.getOutputStream().write(("subscribe=" + what + "\n").getBytes());
		// The subscription answer ends with </PD>; consuming it leaves the stream at the first
		// event.
		readUntil(s, "</PD>");
		return s;
	}

	static String readUntil(Socket s, String end) throws Exception
	{
		// The 20 s timeout makes a missing event fail with an exception instead of blocking the
		// test.
		s.setSoTimeout(20000);
		InputStream in = s.getInputStream();
		StringBuffer got = new StringBuffer();
		// Stops the moment end is seen, leaving later bytes in the stream for the next call.
		while (got.indexOf(end) < 0)
			got.append((char)in.read());
		return got.toString();
	}
}
