package com.hp.ov.cfa.util;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Log file writer: appends time-stamped lines carrying the prefix and the
 * level, and copies them to standard error when asked to.  Debug lines and
 * stack traces are written only in debug mode.
 */
public class ZLogging
{
	private String	fileName	= null;
	private String	prefix		= null;
	private boolean	debugFlag	= false;
	private boolean	stderrFlag	= false;

	public ZLogging(String file, String prefix, boolean debug, boolean stderr)
	{
		fileName = file;
		this.prefix = prefix;
		debugFlag = debug;
		stderrFlag = stderr;
		new File(file).getAbsoluteFile().getParentFile().mkdirs();
	}

	public void info(String msg) { write("INFO", msg); }
	public void warning(String msg) { write("WARNING", msg); }
	public void error(String msg) { write("ERROR", msg); }

	public void debug(String msg)
	{
		if (debugFlag)
			write("DEBUG", msg);
	}

	public void stackTrace(Exception e)
	{
		if (debugFlag)
			stackTraceAlways(e);
	}

	public void stackTraceAlways(Exception e)
	{
		StringWriter trace = new StringWriter();
		e.printStackTrace(new PrintWriter(trace));
		write("ERROR", trace.toString());
	}

	private synchronized void write(String level, String msg)
	{
		String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + " " + prefix + " " + level + ": " + msg;
		try
		{
			FileWriter out = new FileWriter(fileName, true);
			out.write(line + "\n");
			out.close();
		}
		catch (IOException e)
		{
			System.err.println("(ZLogging) unable to write " + fileName + ", " + e);
		}
		if (stderrFlag)
			System.err.println(line);
	}
}
