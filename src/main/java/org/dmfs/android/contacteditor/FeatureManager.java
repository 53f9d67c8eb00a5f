/*
 * Answers whether a feature, given by an integer id, is present.
 */
package org.dmfs.android.contacteditor;

/**
 * Tells which features of the editor are available in this build.
 */
public interface FeatureManager
{
	public boolean hasFeature(int featureId);
}
