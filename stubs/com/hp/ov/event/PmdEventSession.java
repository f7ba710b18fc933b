/*
 * Stand-in for NNM's event system (pmd).  Each event it is given is written
 * to standard output as one line: application, OID, host and the values.
 */
package com.hp.ov.event;

public class PmdEventSession
{
	private String application = null;

	public PmdEventSession(String application, String host, String port)
	{
		this.application = application;
	}

	public void sendEvent(long oid, String host, String[] values)
	{
		StringBuffer line = new StringBuffer(application + " event " + oid + " from " + host);
		for (int i = 0; i < values.length; i++)
			line.append(" | " + values[i]);
		System.out.println(line.toString());
	}
}
