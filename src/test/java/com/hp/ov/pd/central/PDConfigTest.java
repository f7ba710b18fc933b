/*
 * Starts one central with its TCP and HTTP doors for the whole class, then sends configuration
 * requests through both doors. Each change is checked in three places: the reply, the running
 * PDConfig shared with the server, and a fresh PDConfig read back from the file. addDestination
 * and deleteDestination are also called directly. A file that lacks a required attribute must make
 * the PDConfig constructor throw.
 */
package com.hp.ov.pd.central;

import static com.hp.ov.pd.central.PDTestSupport.*;
import static org.junit.Assert.*;

import com.hp.ov.cfa.util.PDConfig;
import com.hp.ov.cfa.util.PDDestination;
import com.hp.ov.cfa.util.PDProbe;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Configuration requests, and the config file that they rewrite.
 */
public class PDConfigTest
{
	/**
	 * Shared by all tests, so changes made by one stay visible to the others; the tests use
	 * different probe names.
	 */
	static PDConfig config;

	@BeforeClass
	public static void setUp() throws Exception
	{
		newRoot();
		config = central();
		doors(config);
	}

	static String ok = "<CONFIGURATION_REQUEST>Success</CONFIGURATION_REQUEST>";
	static String failed = "<CONFIGURATION_REQUEST>Errors Occurred</CONFIGURATION_REQUEST>";

	@Test
	public void requestsChangeTheRunningConfigurationAndTheFile() throws Exception
	{
		String url = "http://localhost:" + config.getHttpPort() + "/central/c.req?";
		int tcp = config.getTcpPort();
		// polled is fetched before the changes. The later check on its last element shows that the
		// server updates this same Vector.
		Vector polled = config.getProbes();

		assertTrue(tcp(tcp, "PROBE_ADD=127.0.0.1|7600|7601").contains(ok));
		// After the two names the fields are, in order: frequency 2, dns, l2 and brownout false,
		// retries 2. This matches the attributes expected in the file.
		assertTrue(http(url + "DESTINATION_ADD=127.0.0.1%7C127.0.0.2%7C2%7Cfalse%7Cfalse%7Cfalse%7C2").contains(ok));
		String file = tcp(tcp, "configuration_get=1");
		assertTrue(file, file.contains("<PROBE name=\"127.0.0.1\" tcp_port=\"7600\" http_port=\"7601\">\n\t\t<DESTINATION name=\"127.0.0.2\" frequency=\"2\" dns=\"false\" l2=\"false\" brownout=\"false\" retries=\"2\""));
		assertTrue(file.contains("</SERVER>\n<PD_CONFIGURATION>\n"));
		assertNotNull(((PDProbe)polled.lastElement()).findDestination("127.0.0.2"));
		// A new PDConfig rereads the file, which shows the change was written and not only held in
		// memory.
		assertEquals(2, new PDConfig().findProbe("127.0.0.1").findDestination("127.0.0.2").getFrequency());

		String reply = http(url + "DESTINATION_REMOVE=127.0.0.1%7C127.0.0.9");
		assertTrue(reply.contains("did not find destination 127.0.0.9") && reply.contains(failed));
		assertTrue(tcp(tcp, "DESTINATION_REMOVE=nosuchprobe|127.0.0.2").contains("did not find probe nosuchprobe"));
		reply = tcp(tcp, "PROBE_ADD=127.0.0.1|abc");
		assertTrue(reply.contains("<ERROR code=\"55\">") && reply.contains(failed));
		reply = tcp(tcp, "DESTINATION_ADD=127.0.0.1|127.0.0.3|often");
		assertTrue(reply.contains("frequency is not a number often") && reply.contains(failed));

		assertTrue(tcp(tcp, "PROBE_REMOVE=127.0.0.1").contains(ok));
		assertNull(config.findProbe("127.0.0.1"));
		assertNull(new PDConfig().findProbe("127.0.0.1"));
	}

	@Test
	public void destinationsAreAddedAndDeletedInTheFile() throws Exception
	{
		PDDestination dest = new PDDestination();
		dest.setHostName("127.0.0.5");
		dest.setTraceOptions("-I -n -w \"<5 & >1\"");
		config.addDestination("newprobe", dest);
		PDProbe read = new PDConfig().findProbe("newprobe");
		// A probe created through addDestination gets HTTP port 7503, even though newRoot replaced
		// that value for the probe already in the file.
		assertEquals(7503, read.getHttpPort());
		// Quotes, & and < > in trace options must survive the write and the reread.
		assertEquals("-I -n -w \"<5 & >1\"", read.findDestination("127.0.0.5").getTraceOptions());

		// The return values are -1 for an unknown probe, -2 for an unknown destination and 0 for a
		// deletion.
		assertEquals(-1, config.deleteDestination("noprobe", "127.0.0.5"));
		assertEquals(-2, config.deleteDestination("newprobe", "127.0.0.6"));
		assertEquals(0, config.deleteDestination("newprobe", "127.0.0.5"));
		assertNull(new PDConfig().findProbe("newprobe").findDestination("127.0.0.5"));
	}

	@Test
	public void fileThatCannotBeReadWholeIsNotUsed() throws Exception
	{
		String root = System.getProperty("pd.root");
		// Deleting every frequency="5" leaves destinations without a frequency, and the
		// constructor must throw rather than use what it could read.
		newRoot(" frequency=\"5\"", "");
		try
		{
			new PDConfig();
			fail("a destination without its frequency was read");
		}
		catch (RuntimeException e)
		{
		}
		finally
		{
			// Restored because other tests call new PDConfig(), which reads pd.root and would
			// otherwise find the broken file.
			System.setProperty("pd.root", root);
		}
	}
}
