/*
 * Builds PDTrace straight from trace XML, with a probe and a destination whose treatTimeouts value
 * varies per case. It checks hop parsing, timeout handling, error codes and messages, and
 * escaping, with no server or database involved.
 */
package com.hp.ov.pd.central;

import static com.hp.ov.pd.central.PDTestSupport.trace;
import static org.junit.Assert.*;

import com.hp.ov.cfa.util.PDDestination;
import com.hp.ov.cfa.util.PDProbe;

import org.junit.Test;

/**
 * How PDTrace reads a probe's reply.
 */
public class PDTraceTest
{
	static PDTrace parse(String xml, int treatTimeouts)
	{
		PDProbe probe = new PDProbe();
		probe.setHostName("localhost");
		PDDestination dest = new PDDestination();
		dest.setTreatTimeouts(treatTimeouts);
		return new PDTrace(new StringBuffer(xml), probe, dest);
	}

	/**
	 * Hops are addressed by their number: in a three-hop trace index 3 is the last hop, so the
	 * list holds an entry before hop 1.
	 */
	static PDTraceHop hop(PDTrace trace, int i)
	{
		return (PDTraceHop)trace.getHops().elementAt(i);
	}

	@Test
	public void timedOutHops()
	{
		PDTrace t = parse(trace("127.0.0.11:1.5", "127.0.0.12:2.5", "NA"), 1);
		assertTrue(t.getLastTimedOut());
		assertEquals("[20, 23]", t.getErrorCodes().toString());
		assertEquals("0.0.0.0", hop(t, 3).getIpIn());
		assertEquals("TIMED_OUT", hop(t, 3).getDns());
		assertEquals(2, t.lastGoodHop());
		assertEquals("127.0.0.11:NA,127.0.0.12:NA,0.0.0.0:NA", t.buildIPPath());

		// When no hop answers, lastGoodHop is -1.
		assertEquals(-1, parse(trace("NA", "NA"), 1).lastGoodHop());

		// With treatTimeouts 2, a timed-out middle hop is no error: codes stay null and the count
		// is still 3.
		t = parse(trace("127.0.0.11:1.5", "NA", "127.0.0.13:3.5"), 2);
		assertEquals(3, t.getHopCount());
		assertFalse(t.getLastTimedOut());
		assertNull(t.getErrorCodes());
	}

	@Test
	public void errorsOfTheProbe()
	{
		PDTrace t = parse("<NETPATH><ERROR>unknown host x.invalid</ERROR></NETPATH>", 1);
		// A probe ERROR element is no parse failure (0) but error 22, carrying the probe's text.
		assertEquals(0, t.getParseErrorCode());
		assertEquals("[22]", t.getErrorCodes().toString());
		assertEquals("[unknown host x.invalid]", t.getErrorMessages().toString());

		t = parse(trace("127.0.0.11:abc"), 1);
		assertTrue(hop(t, 1).getBadHop());
		assertEquals("[21, 23]", t.getErrorCodes().toString());
		assertEquals("bad hop value - abc", t.getErrorMessages().elementAt(0));

		// Text that is not XML gives parse error 30.
		assertEquals(30, parse("not xml", 1).getParseErrorCode());
	}

	@Test
	public void hopNamesAreEscapedInTheTraceXML()
	{
		PDTrace t = parse(trace("127.0.0.11:1.5"), 1);
		hop(t, 1).setDns("a&b<c>");
		// DNS text is escaped, with &, < and > written as entities.
		assertTrue(t.toXML().toString().contains("<DNS>a&amp;b&lt;c&gt;</DNS>"));
	}
}
