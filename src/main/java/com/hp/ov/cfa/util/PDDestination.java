package com.hp.ov.cfa.util;

/**
 * One destination that a probe traces, with its polling settings and
 * its brownout state.
 */
public class PDDestination
{
	private String	hostName			= null;
	private int		frequency			= 5;		// minutes between polls, 0 = never
	private int		frequencyCounter	= -1;		// -1 = poll at the next cycle
	private boolean	dnsFlag				= false;
	private boolean	l2Flag				= false;
	private boolean	brownoutFlag		= false;
	private int		retries				= 1;
	private int		timeoutLimit		= 0;		// 0 = none
	private int		treatTimeouts		= 1;
	private String	traceOptions		= null;		// null = none
	private boolean	brownout			= false;
	private long	brownoutTimestamp	= 0;

	public String getHostName() { return hostName; }
	public void setHostName(String name) { hostName = name; }

	public int getFrequency() { return frequency; }
	public void setFrequency(int minutes) { frequency = minutes; }

	public int getFrequencyCounter() { return frequencyCounter; }
	public void setFrequencyCounter(int counter) { frequencyCounter = counter; }

	public boolean getDnsFlag() { return dnsFlag; }
	public void setDnsFlag(boolean flag) { dnsFlag = flag; }

	public boolean getL2Flag() { return l2Flag; }
	public void setL2Flag(boolean flag) { l2Flag = flag; }

	public boolean getBrownoutFlag() { return brownoutFlag; }
	public void setBrownoutFlag(boolean flag) { brownoutFlag = flag; }

	public int getRetries() { return retries; }
	public void setRetries(int count) { retries = count; }

	public int getTimeoutLimit() { return timeoutLimit; }
	public void setTimeoutLimit(int limit) { timeoutLimit = limit; }

	public int getTreatTimeouts() { return treatTimeouts; }
	public void setTreatTimeouts(int treat) { treatTimeouts = treat; }

	public String getTraceOptions() { return traceOptions; }
	public void setTraceOptions(String options) { traceOptions = options; }

	public boolean getBrownout() { return brownout; }
	public void setBrownout(boolean state) { brownout = state; }

	public long getBrownoutTimestamp() { return brownoutTimestamp; }
	public void setBrownoutTimestamp(long time) { brownoutTimestamp = time; }
}
