/*
 * Checks layer 2 data: a destination with the L2 flag makes a poll ask the ET server on port 7510
 * about each hop. The answer is stored in L2DEVICES and L3PATHS and shown in the destination
 * reply's history. Tests run in name order because the first one serves 7510 itself and stops that
 * server, which frees the port before the second starts NMTopoApi. Hop edges read from ET ids are
 * checked in both the current and the history parts of the reply.
 */
package com.hp.ov.pd.central;

import static com.hp.ov.pd.central.PDTestSupport.*;
import static org.junit.Assert.*;

import com.hp.ov.cfa.util.PDConfig;
import com.hp.ov.cfa.util.PDDestination;
import com.hp.ov.cfa.util.PDProbe;
import com.hp.ov.pd.netpath.NPProbe;
import com.hp.ov.topology.NMTopoApi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Layer 2 paths from the ET server, in the path, the database and the
 * destination reply.  The ET port is the fixed 7510: the test's own ET
 * server runs first, the stand-in after it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PDL2Test
{
	static PDConfig config;
	static String url;

	@BeforeClass
	public static void setUp() throws Exception
	{
		// ET_SERVERS is set to localhost so that the ET requests reach this machine.
		newRoot("<ET_SERVERS>", "<ET_SERVERS>localhost");
		config = central();
		// Starts a probe in this JVM; the second test's localhost destination is traced by it.
		new NPProbe(new String[0]);
		url = "http://localhost:" + config.getHttpPort() + "/central/q.req?";
		doors(config);
	}

	static void poll(PDProbe probe, PDDestination dest) throws Exception
	{
		// Each PDProbeRequest is one poll; waiting up to 60 s for the thread lets its results be
		// stored before the checks.
		PDProbeRequest request = new PDProbeRequest(config, PDCentral.getLog(), probe, dest);
		request.start();
		request.join(60000);
	}

	@Test
	public void a_nodesBetweenTheEndsAreStoredAndShown() throws Exception
	{
		HttpServer et = HttpServer.create(new InetSocketAddress(7510), 0);
		et.createContext("/topology/NMTopoApi", (HttpExchange ex) -> {
			// The regex takes begin and end from the query and splits them at the space, so
			// begin=a&end=b gives [a, b]. The reply is three nodes: begin, switch sw1 on port 4,
			// and end, whose ET id is e- plus its name.
			String[] q = ex.getRequestURI().getQuery().replaceAll(".*begin=(.*)&end=(.*)", "$1 $2").split(" ");
			byte[] reply = ("<GETL2PATH_BETWEEN_NODES><ERROR_CODE>0</ERROR_CODE><ERROR_MSG>OK</ERROR_MSG>" +
				"<NODE><NAME>" + q[0] + "</NAME><IP_ADDRESS>" + q[0] + "</IP_ADDRESS></NODE>" +
				"<NODE><NAME>sw1</NAME><IP_ADDRESS>127.0.0.99</IP_ADDRESS><ET_OBJECT_ID>e99</ET_OBJECT_ID><PORT_NUMBER>4</PORT_NUMBER></NODE>" +
				"<NODE><NAME>" + q[1] + "</NAME><IP_ADDRESS>" + q[1] + "</IP_ADDRESS><ET_OBJECT_ID>e-" + q[1] + "</ET_OBJECT_ID></NODE>" +
				"</GETL2PATH_BETWEEN_NODES>").getBytes();
			ex.sendResponseHeaders(200, reply.length);
			ex.getResponseBody().write(reply);
			ex.close();
		});
		et.start();
		try
		{
			PDProbe probe = new PDProbe();
			probe.setHostName("127.0.0.1");
			probe.setHttpPort(scriptedProbe());
			config.addProbe(probe);
			PDDestination dest = new PDDestination();
			dest.setHostName("dest-l2");
			dest.setL2Flag(true);
			config.addDestination("127.0.0.1", dest);
			// Two hops of 1 ms each. Each L3 hop gets e- plus its own address, which only the end
			// node of a reply carries.
			traces.put("dest-l2", trace("127.0.0.11:1.0", "127.0.0.12:1.0"));
			poll(probe, dest);
		}
		finally
		{
			et.stop(0);
		}
		// Hops 0 and 1 each hold only sw1, the middle node, at sequence 2 and port 4. The end
		// nodes of the reply are not stored as devices.
		assertEquals("0|2|sw1|4\n1|2|sw1|4\n", rows("SELECT HOP, SEQUENCE, NAME, PORT FROM L2DEVICES ORDER BY HOP"));
		assertEquals("e-127.0.0.11|1\ne-127.0.0.12|2\n", rows("SELECT ET_OBJ_ID, HOP FROM L3PATHS ORDER BY HOP"));
		String reply = http(url + "destination=127.0.0.1%7Cdest-l2");
		String history = reply.substring(reply.indexOf("<ALL_HISTORY>"));
		// The {2} requires the L2 node block twice in the history, once per stored hop.
		assertTrue(history, history.matches("(?s)(.*<L2NODE>\n<SEQUENCE>2</SEQUENCE>.*<ET_OBJ_ID>e99</ET_OBJ_ID>.*<NAME>sw1</NAME>.*){2}"));

		PDL2Path error = new PDL2Path(new StringBuffer("<GETL2PATH_BETWEEN_NODES><ERROR>unknown node x</ERROR></GETL2PATH_BETWEEN_NODES>"));
		// An ERROR element in place of ERROR_CODE makes parse return 41, and its text becomes the
		// message.
		assertEquals(41, error.parse());
		assertEquals("unknown node x", error.getErrorMsg());
	}

	@Test
	public void b_etStandInFillsTheEdgesOfEachHop() throws Exception
	{
		// Takes port 7510, which the first test freed with stop(0).
		NMTopoApi.main(new String[0]);
		// Fields after the names: frequency 1, dns false, l2 true.
		assertTrue(http(url + "DESTINATION_ADD=localhost%7Clocalhost%7C1%7Cfalse%7Ctrue").contains("Success"));
		PDProbe probe = config.findProbe("localhost");
		poll(probe, probe.findDestination("localhost"));
		String path = rows("SELECT PATH_ID FROM PATH_IDS WHERE PROBE='localhost'").trim();
		assertEquals("et-127.0.0.1|nnm-127.0.0.1\n", rows("SELECT ET_OBJ_ID, NNM_OBJ_ID FROM L3PATHS WHERE PATH_ID=" + path));
		String reply = http(url + "destination=localhost%7Clocalhost");
		String current = reply.substring(reply.indexOf("<CURRENT>"), reply.indexOf("</CURRENT>"));
		assertTrue(current, current.matches("(?s).*<HOP number=\"0\".*<IP_OUT>127.0.0.1</IP_OUT>\n<IN_ET_OBJ_ID>NA</IN_ET_OBJ_ID>\n<OUT_ET_OBJ_ID>et-127.0.0.1</OUT_ET_OBJ_ID>" +
			".*<HOP number=\"1\".*<IN_ET_OBJ_ID>et-127.0.0.1</IN_ET_OBJ_ID>.*"));
		assertTrue(reply.substring(reply.indexOf("<ALL_HISTORY>")).contains("<IN_ET_OBJ_ID>et-127.0.0.1</IN_ET_OBJ_ID>"));
	}
}
