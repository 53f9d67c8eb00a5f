/*
 * Tests the bug report flow. BugNotificationBuilder collects an error or message, a title, an icon
 * and options. show() posts a notification whose content intent opens the BugNotification
 * activity, while show(false) starts that activity directly. The activity shows the report, can
 * send it through a chooser around an ACTION_SEND mail intent, and its "don't show again" box
 * remembers the error's signature, so later show() calls for the same error return false. The
 * "bug_notification_enable" preference turns show() off unless ignoreBugReportSetting(true) is
 * set.
 */
package org.dmfs.bugNotifications;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.service.notification.StatusBarNotification;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.List;

import org.dmfs.aboutbox.R;
import org.dmfs.bugNotifications.BugNotification.BugNotificationBuilder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


@RunWith(RobolectricTestRunner.class)
public class BugNotificationTest
{
	private final Application context = RuntimeEnvironment.getApplication();


	private List<Notification> notifications()
	{
		// Lists every notification the shadow manager has received in this test's fresh
		// application.
		return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}


	/**
	 * Opens the report screen as a tap on the notification does.
	 */
	private static BugNotification open(Notification notification)
	{
		// Builds the activity from the PendingIntent's saved intent, as a tap on the notification
		// would start it.
		return Robolectric.buildActivity(BugNotification.class, shadowOf(notification.contentIntent).getSavedIntent()).setup().get();
	}


	private static String text(BugNotification activity, int id)
	{
		return ((TextView) activity.findViewById(id)).getText().toString();
	}


	@Test
	public void notificationOpensReportThatIsSentAndSilencedPerSignature()
	{
		IllegalStateException error = new IllegalStateException("boom");
		// show() returns true when a notification was posted.
		assertTrue(new BugNotificationBuilder(context, error).setTitle("Sync failed").show());
		assertEquals(1, notifications().size());
		Notification notification = notifications().get(0);
		assertEquals(context.getString(R.string.oops_that_should_not_happen), notification.tickerText.toString());
		// The notification's title is the application label; the custom title appears in the
		// activity instead.
		assertEquals("Contact Editor Free", shadowOf(notification).getContentTitle().toString());

		BugNotification activity = open(notification);
		assertEquals("Sync failed", text(activity, R.id.tv_title));
		String message = text(activity, R.id.tv_message);
		// Without hideDeviceInfo the message is the exception's text and stack, then a blank line
		// and a device block with the package name and OS version.
		assertTrue(message, message.startsWith("java.lang.IllegalStateException: boom\n"));
		assertTrue(message, message.contains("\n\nApp: " + context.getPackageName() + "\n"));
		assertTrue(message, message.contains("\nOS version: 35\n"));

		((CheckBox) activity.findViewById(R.id.cb_dont_show_again)).setChecked(true);
		// The box is ticked before sending, so sending also stores the signature of this error.
		activity.findViewById(R.id.btn_send_report).performClick();
		assertTrue(activity.isFinishing());
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertArrayEquals(new String[] { context.getString(R.string.bug_report_recipient), "" }, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
		// The mail body is exactly the text shown on screen.
		assertEquals(message, send.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());

		// the same error is silenced from now on, another one is not
		assertFalse(new BugNotificationBuilder(context, error).show());
		// A different message gives a different signature and a second notification, not a
		// replacement.
		assertTrue(new BugNotificationBuilder(context, new IllegalStateException("other")).show());
		assertEquals(2, notifications().size());
	}


	/**
	 * Every pending notification opens its own report, and shows the icon that was set.
	 */
	@Test
	public void eachNotificationOpensItsOwnReportWithItsIcon()
	{
		// hideDeviceInfo(true) keeps each message exactly as set, which makes the text comparisons
		// below exact.
		new BugNotificationBuilder(context).setMessage("first").setIcon(android.R.drawable.ic_dialog_alert).hideDeviceInfo(true).show();
		new BugNotificationBuilder(context).setMessage("second").hideDeviceInfo(true).show();

		// getActiveNotifications gives no order, so the two are told apart by id.
		StatusBarNotification[] posted = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getActiveNotifications();
		assertEquals(2, posted.length);
		// the later one has the higher id
		boolean inOrder = posted[0].getId() < posted[1].getId();
		Notification first = posted[inOrder ? 0 : 1].getNotification();
		Notification second = posted[inOrder ? 1 : 0].getNotification();
		assertEquals(android.R.drawable.ic_dialog_alert, first.icon);
		// With no icon set, stat_notify_sync is used.
		assertEquals(android.R.drawable.stat_notify_sync, second.icon);
		// Each notification opens its own message, so the two pending intents do not share extras.
		assertEquals("first", text(open(first), R.id.tv_message));
		assertEquals("second", text(open(second), R.id.tv_message));
	}


	@Test
	public void globalSwitchDirectStartAndReportOptions()
	{
		// the direct start is made from an activity
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		// The global switch is off, so a plain show(false) returns false and starts nothing.
		context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE).edit().putBoolean("bug_notification_enable", false).commit();
		BugNotificationBuilder builder = new BugNotificationBuilder(host).setMessage(R.string.could_not_send_bug_report).setTitle(R.string.send_bug_report)
			.hideDeviceInfo(true).setShowSendReportButton(false);
		assertFalse(builder.show(false));
		assertNull(shadowOf(host).getNextStartedActivity());

		// ignoreBugReportSetting overrides the switch; show(false) then starts the activity and
		// posts no notification.
		assertTrue(builder.ignoreBugReportSetting(true).show(false));
		assertTrue(notifications().isEmpty());
		Intent started = shadowOf(host).getNextStartedActivity();
		assertEquals(new ComponentName(context, BugNotification.class), started.getComponent());
		BugNotification activity = Robolectric.buildActivity(BugNotification.class, started).setup().get();
		assertEquals(context.getString(R.string.could_not_send_bug_report), text(activity, R.id.tv_message));
		assertEquals(context.getString(R.string.send_bug_report), text(activity, R.id.tv_title));
		// Hidden because setShowSendReportButton(false) was given.
		assertEquals(View.GONE, activity.findViewById(R.id.btn_send_report).getVisibility());
		// no signature: nothing to remember
		assertEquals(View.GONE, activity.findViewById(R.id.cb_dont_show_again).getVisibility());

		// enableHtml turns the message into styled text: the tags are removed and <b> becomes one
		// StyleSpan. hideDeviceInfo is not set here, so the device block follows.
		new BugNotificationBuilder(host).setMessage("<b>Crash</b>").enableHtml(true).ignoreBugReportSetting(true).show(false);
		activity = Robolectric.buildActivity(BugNotification.class, shadowOf(host).getNextStartedActivity()).setup().get();
		Spanned message = (Spanned) ((TextView) activity.findViewById(R.id.tv_message)).getText();
		assertTrue(message.toString(), message.toString().startsWith("Crash\n\nApp: "));
		assertEquals(1, message.getSpans(0, message.length(), StyleSpan.class).length);

		// the documented application context starts it in a new task
		assertTrue(new BugNotificationBuilder(context).setMessage("from a service").ignoreBugReportSetting(true).show(false));
		started = shadowOf(context).getNextStartedActivity();
		// Only the NEW_TASK bit is checked, since the intent may carry other flags; a context that
		// is not an activity needs that bit to start an activity.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
	}
}
