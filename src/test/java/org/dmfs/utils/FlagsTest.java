/*
 * Checks Flags' bit helpers on small masks: set ORs bits in, clear removes them, toggle XORs and
 * undoes itself, has needs every mask bit and hasNot needs none.
 */
package org.dmfs.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;


public class FlagsTest
{

	@Test
	public void setClearToggleAndTest()
	{
		assertEquals(0x5, Flags.set(0x1, 0x4));
		assertEquals(0x5, Flags.set(0x5, 0x1));
		assertEquals(0x5, Flags.clear(0x7, 0x2));
		assertEquals(0x5, Flags.clear(0x5, 0x2));
		assertEquals(0x6, Flags.toggle(0x5, 0x3));
		assertEquals(0x5, Flags.toggle(Flags.toggle(0x5, 0x3), 0x3));

		assertTrue(Flags.has(0x5, 0x4));
		assertFalse(Flags.has(0x5, 0x6));
		assertTrue(Flags.hasNot(0x5, 0x2));
		// partial overlap: neither all set nor none set
		assertFalse(Flags.hasNot(0x5, 0x6));
	}
}
