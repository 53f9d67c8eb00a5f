/*
 * Small stateless helpers: a null-tolerant test for visible text, and a provider lookup from a raw
 * contact to its aggregate contact.
 */
package org.dmfs.android.contacteditor;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;

/**
 * Static helpers for contacts.
 */
public final class ContactsUtils
{
	/**
	 * Returns true if the text has at least one visible character; null has none.
	 */
	public static boolean isGraphic(CharSequence text)
	{
		return text != null && TextUtils.isGraphic(text);
	}


	/**
	 * Returns the id of the aggregate contact of the given raw contact, or -1 if there is none.
	 */
	public static long queryForContactId(ContentResolver resolver, long rawContactId)
	{
		// Asks only for the contact id column of the single raw contact row with that id.
		Cursor c = resolver.query(RawContacts.CONTENT_URI, new String[] { RawContacts.CONTACT_ID }, RawContacts._ID + "=?",
			new String[] { String.valueOf(rawContactId) }, null);
		try
		{
			// A null cursor and an empty result both give -1, and the finally block closes the
			// cursor even if reading throws.
			return c != null && c.moveToFirst() ? c.getLong(0) : -1;
		}
		finally
		{
			if (c != null)
			{
				c.close();
			}
		}
	}
}
