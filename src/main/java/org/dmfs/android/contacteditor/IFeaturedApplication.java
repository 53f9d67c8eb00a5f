/*
 * Lets an application hand out its FeatureManager to callers.
 */
package org.dmfs.android.contacteditor;

/**
 * An application that provides a {@link FeatureManager}.
 */
public interface IFeaturedApplication
{
	public FeatureManager getFeatureManager();
}
