/*
 * Builds the about screen: show starts the activity from any context, and onCreate fills one text
 * view with the app name, the installed version name and the contact text.
 */
package org.dmfs.aboutbox;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Shows the app name, its version and the about text.
 */
public class AboutBoxActivity extends Activity
{

	public static void show(Context context)
	{
		context.startActivity(new Intent(context, AboutBoxActivity.class));
	}


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_box_activity);

		// Stays empty if the lookup throws, so the text then reads the name followed by a single
		// space.
		String version = "";
		try
		{
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			// the own package is always installed
		}

		TextView aboutText = (TextView) findViewById(R.id.about_text);
		aboutText.setText(getString(R.string.app_name) + " " + version + "\n\n" + getString(R.string.about_contact_editor));
	}
}
