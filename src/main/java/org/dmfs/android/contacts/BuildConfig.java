package org.dmfs.android.contacts;

public final class BuildConfig
{
	public final static boolean DEBUG = true;
}
