/*
 * Test application whose feature manager answers hasFeature from the static sGranted set. Because
 * the set is static, ids added by one test stay in it for later tests in the same process unless
 * something clears it.
 */
package org.dmfs.android.contacteditor;

import java.util.HashSet;
import java.util.Set;

import org.dmfs.android.contacts.ContactEditorFreeApplication;

/**
 * The test's own application: its feature manager grants the ids in {@link #sGranted}, which a test sets before the screen starts.
 */
public class FeatureTestApplication extends ContactEditorFreeApplication
{
	public static final Set<Integer> sGranted = new HashSet<Integer>();


	@Override
	public FeatureManager getFeatureManager()
	{
		// A new manager is returned on each call, but it reads the live set, so ids added after
		// the call still count.
		return new FeatureManager()
		{
			@Override
			public boolean hasFeature(int featureId)
			{
				return sGranted.contains(featureId);
			}
		};
	}
}
