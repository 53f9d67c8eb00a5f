/*
 * Supplies the app-wide FeatureManager, built once in onCreate, whose hasFeature reports every
 * feature id as absent.
 */
package org.dmfs.android.contacts;

import android.app.Application;

import org.dmfs.android.contacteditor.FeatureManager;
import org.dmfs.android.contacteditor.IFeaturedApplication;

public class ContactEditorFreeApplication extends Application implements IFeaturedApplication
{

	private FeatureManager mFeatureManager;


	@Override
	public void onCreate()
	{
		super.onCreate();

		mFeatureManager = new FeatureManager()
		{
			@Override
			public boolean hasFeature(int featureId)
			{
				return false;
			}
		};

	}


	@Override
	public FeatureManager getFeatureManager()
	{
		// Returns null if called before onCreate has run, since the field is only set there.
		return mFeatureManager;
	}

}
