package org.dmfs.utils;

/**
 * <p>
 * A container class for integer flags operations.
 * </p>
 * <p>
 * To be used in complement to a static import, i.e.:
 * <pre>
 * import static org.dmfs.utils.Flags.*;
 *
 * public class Sample
 * {
 *     public static final int FLAG1 = 0x0001;
 *     public static final int FLAG2 = 0x0002;
 *     public static final int FLAG3 = 0x0004;
 *
 *     public void run()
 *     {
 *         int flags = FLAG1 + FLAG2;
 *         flags = set(flags, FLAG3);
 *         flags = clear(flags, FLAG2);
 *     }
 * }
 * </pre>
 * </p>
 *
 */
public final class Flags
{
	private Flags()
	{
	}


	/**
	 * Set the given flags in the container field.
	 *
	 * @param flags
	 *            the current flag field
	 * @param newflags
	 *            the flags that should be set
	 * @return
	 *         the updated container field
	 */
	public static int set(int flags, int newflags)
	{
		// OR keeps bits already set, so setting a flag twice changes nothing; set(0x0001, 0x0004)
		// gives 0x0005.
		return flags | newflags;
	}


	/**
	 * Clear the given flags in the container field.
	 *
	 * @param flags
	 *            the current flag field
	 * @param oldflags
	 *            the flags that should be cleared
	 * @return
	 *         the updated container field
	 */
	public static int clear(int flags, int oldflags)
	{
		// AND with the complement clears only the given bits; clear(0x0007, 0x0002) gives 0x0005,
		// and clearing an unset bit changes nothing.
		return flags & ~oldflags;
	}


	/**
	 * Toggle the given flags in the container field.
	 *
	 * @param flags
	 *            the current flag field
	 * @param toggleflags
	 *            the flags that should be toggled
	 * @return
	 *         the updated container field
	 */
	public static int toggle(int flags, int toggleflags)
	{
		// XOR flips each given bit; applying the same mask twice restores the original field.
		return flags ^ toggleflags;
	}


	/**
	 * Test if the given flags are set in the container field.
	 *
	 * @param flags
	 *            the current flag field
	 * @param testflags
	 *            the flags that need to be set
	 * @return
	 *         <code>true</code>if all given flags are set in the container field,
	 *         <code>false</code>otherwise
	 */
	public static boolean has(int flags, int testflags)
	{
		// True only if every bit of testflags is set, so has(0x0005, 0x0006) is false; a mask of 0
		// always yields true.
		return (flags & testflags) == testflags;
	}


	/**
	 * Test if the given flags are NOT set in the container field.
	 *
	 * @param flags
	 *            the current flag field
	 * @param testflags
	 *            the flags that should not be set
	 * @return
	 *         <code>true</code>if none of the given flags are set in the container field,
	 *         <code>false</code>otherwise
	 */
	public static boolean hasNot(int flags, int testflags)
	{
		// With partial overlap both has() and hasNot() are false; a mask of 0 makes this true as
		// well.
		return (flags & testflags) == 0;
	}
}
