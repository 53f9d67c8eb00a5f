/*
 * Holds one raw contact as read: its own column values plus a growing list of its data rows.
 */
package org.dmfs.android.contacteditor.model;

import android.content.ContentValues;

import java.util.ArrayList;

/**
 * A raw contact's values and its data rows as read from the provider.
 */
public class Entity
{
	/**
	 * The class loader that reads parcelled edit state.
	 */
	public static ClassLoader sClassLoader = Entity.class.getClassLoader();

	private final ContentValues mValues;
	private final ArrayList<ContentValues> mSubValues = new ArrayList<ContentValues>();


	public Entity(ContentValues values)
	{
		mValues = values;
	}


	public ContentValues getEntityValues()
	{
		// Returns the held object itself, so changes made through it also change this entity.
		return mValues;
	}


	public ArrayList<ContentValues> getSubValues()
	{
		return mSubValues;
	}


	public void addSubValue(ContentValues values)
	{
		mSubValues.add(values);
	}
}
