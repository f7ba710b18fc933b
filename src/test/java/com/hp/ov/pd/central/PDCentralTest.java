/*
 * Runs PDCentral in a JVM of its own, because it ends with System.exit, and checks startup
 * logging, the -stop request, a database that survives a restart, and shutdown on an exit request
 * sent over TCP or HTTP. Each test makes its own root with newRoot, and java passes that root to
 * the child as pd.root. The child's stdout and stderr go to files under the root, which text reads
 * back after the process ends. serveUntilExit is the shared path for the exit tests: it launches
 * PDTestSupport.main, waits for the HTTP port, checks one destination reply, sends the exit and
 * checks how the process ended.
 */
package com.hp.ov.pd.central;

import static com.hp.ov.pd.central.PDTestSupport.*;
import static org.junit.Assert.*;

import com.hp.ov.cfa.util.PDConfig;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Start, stop and the database, the program run as a process of its own
 * where it ends with System.exit.
 */
public class PDCentralTest
{
	/**
	 * Holds the stdout file of the latest process that java started, because each call overwrites
	 * it.
	 */
	static File out;

	/** starts a java process of its own on the test's classpath */
	static Process java(File root, String... args) throws Exception
	{
		// Four fixed slots come before the caller's arguments: the java binary of the running JVM,
		// the pd.root property, and -cp with this test's classpath. For example, two arguments
		// give a six-element command.
		String[] cmd = new String[args.length + 4];
		cmd[0] = System.getProperty("java.home") + "/bin/java";
		cmd[1] = "-Dpd.root=" + root;
		cmd[2] = "-cp";
		cmd[3] = System.getProperty("java.class.path");
		System.arraycopy(args, 0, cmd, 4, args.length);
		out = new File(root, "out.txt");
		// Output goes to out.txt and err.txt in the root, and a second call in the same root
		// overwrites both.
		return new ProcessBuilder(cmd).redirectOutput(out).redirectError(new File(root, "err.txt")).start();
	}

	static String text(File root, String file) throws Exception
	{
		return new String(Files.readAllBytes(Paths.get(root.getPath(), file)), "UTF-8");
	}

	@Test
	public void startLogsAndStopsAtTheLicenceCheck() throws Exception
	{
		File root = newRoot();
		// The exit file is made before the start, and the test expects it to be gone after the
		// run. Later, -stop must create it again.
		File exit = new File(new PDConfig().getExitFile());
		exit.createNewFile();
		Process p = java(root, "com.hp.ov.pd.central.PDCentral", "-stderr");
		assertTrue(p.waitFor(60, TimeUnit.SECONDS));
		// Exit value 1 is the expected end: the server logs its start, then logs the licence error
		// and quits.
		assertEquals(1, p.exitValue());
		assertFalse(exit.exists());
		// The (.*) lets other output sit between the two lines. (?s) lets .* cross line breaks,
		// and because matches needs the whole text, the error must be the last line.
		String lines = "PD INFO: started.\n" + "(.*)PD ERROR: \\(PDCentral\\) Problem Diagnosis requires a valid NNM Advanced Edition license.\n";
		assertTrue(text(root, "pdAE/log/pdcentral.log").matches("(?s).*" + lines));
		assertTrue(text(root, "err.txt").matches("(?s).*" + lines));

		p = java(root, "com.hp.ov.pd.central.PDCentral", "-stop");
		assertTrue(p.waitFor(60, TimeUnit.SECONDS));
		assertEquals(0, p.exitValue());
		assertTrue(exit.exists());
	}

	@Test
	public void databaseIsCreatedOnceAndKept() throws Exception
	{
		newRoot();
		PDConfig config = central();
		// A row written through PDLog, then SHUTDOWN closes the database. The second central()
		// must therefore reopen the stored data rather than start empty.
		new PDLog(config, PDCentral.getLog(), PDCentral.getDbConnection()).insert("INFO", 1, "kept", "p", "d");
		PDCentral.getDbConnection().createStatement().executeUpdate("SHUTDOWN");
		central();
		assertEquals("kept\n", rows("SELECT MESSAGE FROM LOG"));
		// Every other table must still be empty after the reopen, so reopening recreates nothing
		// with content.
		for (String table : new String[] { "PATH_IDS", "DESTINATION_STATUS", "L3PATHS", "MEASUREMENTS", "STATISTICS", "L2DEVICES" })
			assertEquals("0\n", rows("SELECT COUNT(*) FROM " + table));
	}

	/** runs the server behind the licence check until it exits on the exit request */
	static void serveUntilExit(File root, String exitOverTcp) throws Exception
	{
		Process p = java(root, "com.hp.ov.pd.central.PDTestSupport");
		// This PDConfig reads the same pd.root the child got, so both sides agree on ports and on
		// the exit file.
		PDConfig config = new PDConfig();
		waitFor(config.getHttpPort());
		String reply = http("http://localhost:" + config.getHttpPort() + "/central/q.req?destination=localhost%7Clocalhost");
		// The reply must hold path 1000 as NORMAL before exit is sent, which shows the child
		// polled and served real data.
		assertTrue(reply, reply.contains("<PATH id=\"1000\" status=\"NORMAL\">"));
		// A null exitOverTcp sends the exit through HTTP instead; either door must answer with an
		// empty body.
		if (exitOverTcp != null)
			assertEquals("", tcp(config.getTcpPort(), exitOverTcp));
		else
			assertEquals("", http("http://localhost:" + config.getHttpPort() + "/central/q.req?exit"));
		assertTrue(p.waitFor(60, TimeUnit.SECONDS));
		assertEquals(0, p.exitValue());
		assertFalse(new File(config.getExitFile()).exists());
		assertTrue(text(root, "pdAE/log/pdcentral.log").contains("PD INFO: exiting"));
	}

	@Test
	public void exitRequestStopsTheServerAndItsDatabase() throws Exception
	{
		File root = newRoot();
		serveUntilExit(root, "exit");
		// The test takes modified=no in the database's properties file as the sign that the
		// database was closed before the exit.
		assertTrue(text(root, "pdAE/database/pd.properties").contains("modified=no"));
	}

	@Test
	public void externalDatabaseAndProbeStartAndStopThroughTheScript() throws Exception
	{
		// Both EXTERNAL flags are switched on, so the database and the probe are started as
		// separate processes through the script.
		File root = newRoot("<EXTERNAL_DB>false", "<EXTERNAL_DB>true", "<EXTERNAL_PROBE>false", "<EXTERNAL_PROBE>true");
		new File(root, "pdAE/bin").mkdirs();
		// The symlink makes the working directory's pdstartup.sh appear under the temporary root.
		Files.createSymbolicLink(Paths.get(root.getPath(), "pdAE/bin/pdstartup.sh"), Paths.get("pdAE/bin/pdstartup.sh").toAbsolutePath());
		serveUntilExit(root, null);
		File pid = new File(root, "pdAE/probe.pid");
		// Waits up to ten seconds (100 × 100 ms) for the probe's pid file to go away after
		// shutdown.
		for (int i = 0; i < 100 && pid.exists(); i++)
			Thread.sleep(100);
		assertFalse(pid.exists());
		assertTrue(text(root, "pdAE/database/pd.properties").contains("modified=no"));
		try
		{
			// A refused connection lands in the empty catch. A successful one reaches fail, whose
			// AssertionError is an Error and so escapes catch (Exception).
			new Socket("localhost", 9001).close();
			fail("the database server still runs");
		}
		catch (Exception e)
		{
		}
	}

	@Test
	public void externalProbeStartsAndStopsUnderAFolderWithASpace() throws Exception
	{
		File root = newRoot("<EXTERNAL_PROBE>false", "<EXTERNAL_PROBE>true");
		File spaced = new File(root.getPath() + " x");
		// Renaming adds a space to the root's path. pd.root is then reset, because newRoot pointed
		// it at the old name and serveUntilExit's PDConfig reads it.
		assertTrue(root.renameTo(spaced));
		System.setProperty("pd.root", spaced.getPath());
		new File(spaced, "pdAE/bin").mkdirs();
		Files.createSymbolicLink(Paths.get(spaced.getPath(), "pdAE/bin/pdstartup.sh"), Paths.get("pdAE/bin/pdstartup.sh").toAbsolutePath());
		serveUntilExit(spaced, "exit");
		File pid = new File(spaced, "pdAE/probe.pid");
		for (int i = 0; i < 100 && pid.exists(); i++)
			Thread.sleep(100);
		assertFalse(pid.exists());
	}
}
