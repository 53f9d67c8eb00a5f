/*
 * Creates an empty, growable ArrayList whose element type the caller infers.
 */
package org.dmfs.android.collect;

import java.util.ArrayList;

/**
 * Helpers to create lists.
 */
public final class Lists
{
	public static <E> ArrayList<E> newArrayList()
	{
		return new ArrayList<E>();
	}
}
