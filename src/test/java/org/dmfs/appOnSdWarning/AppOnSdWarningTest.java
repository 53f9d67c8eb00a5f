/*
 * Tests AppOnSdWarning from the check to the confirmation. check posts a notification only while
 * the package's ApplicationInfo has FLAG_EXTERNAL_STORAGE and no recent silencing is stored. The
 * notification's content intent opens the AppOnSdWarning activity. Its ok, with "don't show again"
 * ticked, stores a timestamp under "last_app_on_sd_warningx", and later checks stay quiet until
 * that time lies far enough back. The shadow notification manager and the default shared
 * preferences carry the state between calls.
 */
package org.dmfs.appOnSdWarning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.widget.CheckBox;
import android.widget.TextView;

import org.dmfs.aboutbox.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;


@RunWith(RobolectricTestRunner.class)
public class AppOnSdWarningTest
{
	/**
	 * RobolectricTestRunner sets up a fresh application for each test, so notifications and
	 * preferences start empty in each one.
	 */
	private final Application context = RuntimeEnvironment.getApplication();
	private final NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	private final ShadowNotificationManager notifications = shadowOf(manager);


	/**
	 * Checks, then opens the warning from the notification and confirms it, ticking "don't show again" or not.
	 */
	private void checkAndConfirm(boolean dontShowAgain)
	{
		AppOnSdWarning.check(context);
		// Exactly one even on repeated calls shows that check replaces its notification instead of
		// adding another.
		assertEquals(1, notifications.size());
		// The saved intent is what a tap on the notification would start.
		Intent intent = shadowOf(notifications.getAllNotifications().get(0).contentIntent).getSavedIntent();
		AppOnSdWarning activity = Robolectric.buildActivity(AppOnSdWarning.class, intent).setup().get();
		((CheckBox) activity.findViewById(R.id.cb_dont_show_again)).setChecked(dontShowAgain);
		// ok is called directly with a null view rather than through a click.
		activity.ok(null);
		assertTrue(activity.isFinishing());
	}


	@Test
	public void warnsWhileInstalledOnSdUntilSilenced()
	{
		// Without the flag the app counts as installed internally, and nothing is posted.
		AppOnSdWarning.check(context);
		assertEquals(0, notifications.size());

		// Changes the package record that the shadow package manager hands out, so the next check
		// sees the app as moved to external storage.
		shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).applicationInfo.flags |= ApplicationInfo.FLAG_EXTERNAL_STORAGE;
		AppOnSdWarning.check(context);
		Notification notification = notifications.getAllNotifications().get(0);
		assertEquals(android.R.drawable.ic_dialog_alert, notification.getSmallIcon().getResId());
		assertEquals(context.getString(R.string.app_on_sd_warning_ticker), notification.tickerText.toString());
		assertEquals(context.getString(R.string.app_on_sd_warning_title), shadowOf(notification).getContentTitle().toString());
		Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(new ComponentName(context, AppOnSdWarning.class), intent.getComponent());

		AppOnSdWarning activity = Robolectric.buildActivity(AppOnSdWarning.class, intent).setup().get();
		// The activity's title is the application label.
		assertEquals("Contact Editor Free", activity.getTitle().toString());
		String message = ((TextView) activity.findViewById(R.id.tv_message)).getText().toString();
		assertTrue(message, message.startsWith("Contact Editor Free is installed on the SD card."));

		// confirmed without the tick: the next check warns again, refreshing the one notification
		checkAndConfirm(false);
		// Ticking the box stores the silencing time; cancelAll then removes the old notification,
		// so a zero count proves no new one was posted.
		checkAndConfirm(true);
		manager.cancelAll();
		AppOnSdWarning.check(context);
		assertEquals(0, notifications.size());

		// silenced for about 24 days only
		long days25 = 25L * 24 * 60 * 60 * 1000;
		// Back-dating the stored time lets the test check expiry without moving the clock.
		context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE).edit()
			.putLong("last_app_on_sd_warningx", System.currentTimeMillis() - days25).commit();
		AppOnSdWarning.check(context);
		assertEquals(1, notifications.size());
	}
}
