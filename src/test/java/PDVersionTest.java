/*
 * Captures standard output while pdcentral_version.main runs with no arguments, and checks that it
 * prints exactly four labelled lines: description, version, patches and build.
 */
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class PDVersionTest
{
	@Test
	public void versionPrintsTheFourValues() throws Exception
	{
		PrintStream stdout = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try
		{
			pdcentral_version.main(new String[0]);
		}
		finally
		{
			// Restoring System.out in finally keeps a failing main from leaving later tests
			// writing into the buffer.
			System.setOut(stdout);
		}
		assertEquals("Description: pdcentral.jar contains classes for the Problem Diagnosis central server.\n" +
			"Version:     7.0.0\nPatches:     None\nBuild:       0\n", out.toString());
	}
}
