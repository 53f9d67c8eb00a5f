/*
 * Stand-in for the external Base64 class (external.android.util.Base64) the project shipped as outside code. It
 * offers the members StringUtils uses and hands them on to the platform's android.util.Base64.
 */
package external.android.util;

public class Base64
{
	/**
	 * Default flags: padded output with line breaks.
	 */
	public static final int DEFAULT = android.util.Base64.DEFAULT;


	public static String encodeToString(byte[] input, int flags)
	{
		return android.util.Base64.encodeToString(input, flags);
	}


	public static byte[] decode(String str, int flags)
	{
		return android.util.Base64.decode(str, flags);
	}
}
