/*
 * Stand-in for the NNM Advanced Edition licence check (the native
 * PasswordNative library of NNM).  There is no NNM licence here: it always
 * refuses, whatever is set.
 */
package hp.ov.util;

public class PasswordNative
{
	/** @return 0, no licence type */
	public static int getLicenseType()
	{
		return 0;
	}

	/** @return false: no valid Advanced Edition licence */
	public static boolean isADE_ValidLicense()
	{
		return false;
	}
}
