package org.dmfs.appOnSdWarning;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import org.dmfs.aboutbox.R;
import org.dmfs.notificationwrapper.NotificationWrapper;

/**
 * This activity shows a warning if an app is installed on the external storage
 * 
 */
public class AppOnSdWarning extends Activity
{
	private static final String PREF_LAST_WARNING = "last_app_on_sd_warningx";

	/**
	 * In milliseconds, because check() compares it against System.currentTimeMillis().
	 */
	private static final long MIN_WARNING_INTERVAL = 2109194240L;

	private static final int NOTIFICATION_ID = 8912792;

	private CheckBox mDontShowAgain;
	private TextView mMessage;


	/**
	 * Checks, whether the given app is installed on external storage. If the the app is installed on external storage, show a notification.
	 * 
	 * @param context
	 *            Any context.
	 */
	@SuppressWarnings("deprecation")
	public static void check(Context context)
	{
		Context appContext = context.getApplicationContext();
		String packageName = appContext.getPackageName();

		// get the timestamp of the last warning
		SharedPreferences prefs = context.getSharedPreferences(packageName + "_preferences", Activity.MODE_PRIVATE);
		// Defaults to 0 when nothing is stored, so a first check passes the interval test.
		long lastWarning = prefs.getLong(PREF_LAST_WARNING, 0);

		// The timestamp is only written by ok() when "don't show again" is ticked, so without that
		// tick every call may warn again.
		if (lastWarning + MIN_WARNING_INTERVAL < System.currentTimeMillis())
		{
			// FLAG_EXTERNAL_STORAGE is only used above ECLAIR_MR1; older versions fall through to
			// the path heuristic below.
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
			{
				PackageManager pkgManager = context.getPackageManager();
				try
				{
					PackageInfo packageInfo = pkgManager.getPackageInfo(packageName, 0);
					ApplicationInfo appInfo = packageInfo.applicationInfo;

					// Tests the single bit, so other flags set on the app do not matter.
					if ((appInfo.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) == ApplicationInfo.FLAG_EXTERNAL_STORAGE)
					{
						showWarning(context);
					}
				}
				catch (PackageManager.NameNotFoundException e)
				{
					/*
					 * just ignore
					 */
				}
			}
			else
			{
				/*
				 * On older Android versions the flag to check, whether an app is installed on external storage is missing. In that case, we do a hackish check
				 * for /mnt.
				 */
				try
				{
					// The path of the installed package tells the install location. Any path
					// starting with /mnt/ or the external storage root counts. Any exception here
					// means no warning.
					String codePath = context.getApplicationInfo().sourceDir;
					if (codePath.startsWith("/mnt/") || codePath.startsWith(Environment.getExternalStorageDirectory().getAbsolutePath()))
					{
						showWarning(context);
					}
				}
				catch (Throwable e)
				{
				}
			}
		}

	}


	/**
	 * Show a notification.
	 * 
	 * @param context
	 */
	private static void showWarning(Context context)
	{
		PackageManager pkgManager = context.getPackageManager();
		NotificationWrapper notification = new NotificationWrapper(context, NOTIFICATION_ID, context.getApplicationInfo().loadLabel(pkgManager).toString());

		Intent intent = new Intent(context, AppOnSdWarning.class);

		notification.setIcon(android.R.drawable.ic_dialog_alert);
		notification.setTicker(R.string.app_on_sd_warning_ticker);
		notification.setTitle(R.string.app_on_sd_warning_title);
		notification.setIntent(intent);
		notification.update();
	}


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.app_on_sd_warning);

		PackageManager pkgManager = getPackageManager();
		String appName = getApplicationInfo().loadLabel(pkgManager).toString();
		setTitle(appName);

		mMessage = (TextView) findViewById(R.id.tv_message);
		mDontShowAgain = (CheckBox) findViewById(R.id.cb_dont_show_again);

		// Needed so links in the HTML message can be tapped.
		mMessage.setMovementMethod(LinkMovementMethod.getInstance());
		mMessage.setText(Html.fromHtml(getString(R.string.app_on_sd_warning_message, appName)));
	}


	/**
	 * Called if OK button is pressed
	 */
	public void ok(View v)
	{
		// Storing the current time suppresses check() for MIN_WARNING_INTERVAL. An unticked box
		// stores nothing.
		if (mDontShowAgain.isChecked())
		{
			String packageName = getApplicationContext().getPackageName();
			// Must match the preferences file name built in check(), or the timestamp is never
			// read.
			SharedPreferences prefs = this.getSharedPreferences(packageName + "_preferences", Activity.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putLong(PREF_LAST_WARNING, System.currentTimeMillis());
			// commit() writes synchronously, so the value is stored before finish().
			editor.commit();
		}
		finish();
	}
}
