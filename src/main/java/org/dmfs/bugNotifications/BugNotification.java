package org.dmfs.bugNotifications;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

import org.dmfs.aboutbox.R;

/**
 * A generic notification that displays error messages to the users and asks to send a bug report.
 * 
 */
public class BugNotification extends Activity
{

	private final static String TAG = "org.dmfs.bugNotifications.BugNotification";

	private static final String PARAM_TITLE = "org.dmfs.bugNotifications.TITLE";
	private static final String PARAM_MESSAGE = "org.dmfs.bugNotifications.MESSAGE";
	private static final String PARAM_THEME = "org.dmfs.bugNotifications.THEME";
	private static final String PARAM_ICON = "org.dmfs.bugNotifications.ICON";
	private static final String PARAM_SIGNATURE = "org.dmfs.bugNotifications.SIGNATURE";
	private static final String PARAM_SHOW_SEND_BUTTON = "org.dmfs.bugNotifications.SHOW_SEND_BUTTON";
	private static final String PARAM_DATE_OF_REPORT = "org.dmfs.bugNotifications.DATE_OF_REPORT";
	private static final String PARAM_ENABLE_HTML = "org.dmfs.bugNotifications.ENABLE_HTML";
	private static final String PARAM_HIDE_DEVICE_INFO = "org.dmfs.bugNotification.HIDE_DEVICE_INFO";
	/**
	 * The last automatic notification id. show() increments it to give every notification without
	 * an explicit id a fresh id.
	 */
	private static int sLastNotificationId = 836321826;
	/**
	 * Prefix of the per-signature boolean preference that BugNotificationBuilder.show() reads to
	 * suppress a report.
	 */
	private static final String SIGNATURE_PREFIX = "bug_notification_signature_disable:";

	private CheckBox mDontShowAgain;
	private TextView mMessage;
	private TextView mTitle;
	private Button mSendButton;

	private String mSignature;


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();

		// 0 means no theme. setTheme() has to come before setContentView() to affect the inflated
		// layout.
		if (intent.getIntExtra(PARAM_THEME, 0) != 0)
		{
			setTheme(intent.getIntExtra(PARAM_THEME, 0));
		}

		setContentView(R.layout.bug_notifications);

		mMessage = (TextView) findViewById(R.id.tv_message);
		mTitle = (TextView) findViewById(R.id.tv_title);
		mSendButton = (Button) findViewById(R.id.btn_send_report);
		mDontShowAgain = (CheckBox) findViewById(R.id.cb_dont_show_again);

		String message = "";
		// A resource id under PARAM_MESSAGE wins over a string. A String stored under the same key
		// reads as the default 0 here, which leads to the string branch.
		if (intent.getIntExtra(PARAM_MESSAGE, 0) != 0)
		{
			message = getString(intent.getIntExtra(PARAM_MESSAGE, 0));
		}
		else if (!TextUtils.isEmpty(intent.getStringExtra(PARAM_MESSAGE)))
		{
			message = intent.getStringExtra(PARAM_MESSAGE);
		}
		// With no message the view keeps its layout text and no device info is added.
		if (message != null && message.length() > 0)
		{
			if (intent.getBooleanExtra(PARAM_ENABLE_HTML, false))
			{
				mMessage.setMovementMethod(LinkMovementMethod.getInstance());
				// The date was captured when the builder was created, not when this activity
				// opened.
				mMessage.setText(Html.fromHtml(message + (intent.getBooleanExtra(PARAM_HIDE_DEVICE_INFO, false) ? "" : getDeviceInfo(true, intent.getStringExtra(PARAM_DATE_OF_REPORT)))));
			}
			else
			{
				mMessage.setText(message + (intent.getBooleanExtra(PARAM_HIDE_DEVICE_INFO, false) ? "" : getDeviceInfo(false, intent.getStringExtra(PARAM_DATE_OF_REPORT))));
			}
		}

		// Same precedence as the message: a resource id first, then a non-empty string.
		if (intent.getIntExtra(PARAM_TITLE, 0) != 0)
		{
			mTitle.setText(intent.getIntExtra(PARAM_TITLE, 0));
		}
		else if (!TextUtils.isEmpty(intent.getStringExtra(PARAM_TITLE)))
		{
			mTitle.setText(intent.getStringExtra(PARAM_TITLE));
		}

		// The send button shows unless the extra is explicitly false.
		if (!intent.getBooleanExtra(PARAM_SHOW_SEND_BUTTON, true))
		{
			mSendButton.setVisibility(View.GONE);
		}

		// Without a signature there is no key under which to remember "don't show again".
		mSignature = intent.getStringExtra(PARAM_SIGNATURE);
		if (TextUtils.isEmpty(mSignature))
		{
			mDontShowAgain.setVisibility(View.GONE);
		}
	}


	/**
	 * Back also saves the checkbox, so the choice applies however the dialog is left.
	 */
	@Override
	public void onBackPressed()
	{
		updatePreferences();
		finish();
	}


	/**
	 * called if the 'ok' button is pressed
	 * 
	 * @param v
	 */
	public void dismiss(View v)
	{
		updatePreferences();
		finish();
	}


	/**
	 * Get some device info like os version and app version.
	 * 
	 * @return
	 */
	private String getDeviceInfo(boolean html, String date)
	{
		PackageManager pkgManager = getPackageManager();
		PackageInfo packageInfo;
		String lineBreak;
		try
		{
			packageInfo = pkgManager.getPackageInfo(getPackageName(), 0);

			// Html.fromHtml ignores plain newlines, so HTML output needs <br />. Plain example:
			// "\n\nApp: <package>\nApp version: <name>\nOS version: <sdk>\nOS Info:
			// <fingerprint>\nDate: <date>". The two leading breaks separate it from the message.
			lineBreak = (html ? "<br />\n" : "\n");
			return lineBreak
				+ lineBreak
				+ "App: " + packageInfo.packageName + lineBreak
				+ "App version: " + packageInfo.versionName + lineBreak
				+ "OS version: " + Build.VERSION.SDK_INT + lineBreak
				+ "OS Info: " + Build.FINGERPRINT + lineBreak
				+ "Date: " + date;

		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}
		// Reached only when the package lookup fails. It has no leading line break, so it is
		// appended directly after the message.
		return "could not get package info";

	}


	/**
	 * Called if the 'send report' button is pressed
	 * 
	 * @param v
	 */
	public void sendReport(View v)
	{

		// Saved first because finish() runs below whether or not sending works.
		updatePreferences();

		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		String[] recipients =
		{
			getString(R.string.bug_report_recipient), ""
		};
		// EXTRA_EMAIL expects a String array.
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, recipients);
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Error Report");
		// Sends the text as displayed, including device info unless it was hidden.
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, mMessage.getText());
		emailIntent.setType("text/plain");

		// Any failure to open the chooser ends in a toast. The activity still finishes.
		try
		{
			startActivity(Intent.createChooser(emailIntent, getString(R.string.chooser_send_bug_report)));
		}
		catch (Exception e)
		{
			Log.v(TAG, e.getMessage());
			e.printStackTrace();
			Toast.makeText(this, R.string.could_not_send_bug_report, Toast.LENGTH_LONG).show();
		}

		finish();
	}


	/**
	 * Only ever writes true. Unticking later never clears an earlier suppression.
	 */
	private void updatePreferences()
	{
		// save don't show again setting
		if (!TextUtils.isEmpty(mSignature) && mDontShowAgain.isChecked())
		{
			String packageName = getApplicationContext().getPackageName();
			SharedPreferences prefs = this.getSharedPreferences(packageName + "_preferences", Activity.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean(SIGNATURE_PREFIX + mSignature, true);
			editor.commit();
		}
	}

	

	/**
	 * Collects settings as extras on an Intent for BugNotification. show() then posts a
	 * notification or starts the activity. Title, ticker and notification id stay in the builder
	 * and only affect the notification.
	 */
	public static class BugNotificationBuilder
	{
		private String mSignature;
		private final Context mContext;
		private String mNotificationTitle;
		private CharSequence mTicker;
		private int mNotificationId = 0;
		private final Intent mIntent;
		private boolean mIgnoreBugReportSetting = false;


		/**
		 * Create an instance of the builder.
		 * 
		 * @param context
		 *            A context of the application. It will be used to send intents and to read preferences.
		 */
		public BugNotificationBuilder(Context context)
		{
			mContext = context;
			mIntent = new Intent(context, BugNotification.class);
			// The report date is fixed here, at builder creation.
			mIntent.putExtra(PARAM_DATE_OF_REPORT, new Date().toString());

			PackageManager pkgManager = context.getPackageManager();
			mNotificationTitle = mContext.getApplicationInfo().loadLabel(pkgManager).toString();
			mTicker = mContext.getText(R.string.oops_that_should_not_happen);
		}


		/**
		 * Create an instance of the builder.
		 * 
		 * @param context
		 *            A context of the application. It will be used to send intents and to read preferences.
		 * @param error
		 *            The exception, which the application should report.
		 */
		public BugNotificationBuilder(Context context, Throwable error)
		{
			this(context);
			// This also sets a signature derived from the stack trace.
			setMessage(error);
		}


		/**
		 * Build a bug notification and show it. This method sends a notification that starts the activity.
		 * 
		 * @return <code>true</code> if the notification was shown, <code>false</code> if the notification was disabled
		 */
		public boolean show()
		{
			return show(true);
		}


		/**
		 * Build a bug notification and show it.
		 * 
		 * @param indirect
		 *            Flag that tells the builder whether we want to send a notification in order to start an activity from there (so we don't block the UI) or to
		 *            start the activity directly.
		 * @return <code>true</code> if the notification or activity was shown, <code>false</code> if the notification was disabled
		 */
		public boolean show(boolean indirect)
		{
			Resources res = mContext.getResources();
			SharedPreferences prefs = mContext.getSharedPreferences(mContext.getApplicationContext().getPackageName() + "_preferences", Activity.MODE_PRIVATE);

			// The user's "bug_notification_enable" setting, defaulting to a resource value.
			boolean enableBugNotification = prefs.getBoolean("bug_notification_enable", res.getBoolean(R.bool.bug_notification_enable_default_value));

			// ignoreBugReportSetting only overrides the global switch. A suppressed signature
			// blocks the report even then.
			if ((!enableBugNotification && !mIgnoreBugReportSetting)
				|| (mSignature != null && prefs.getBoolean(SIGNATURE_PREFIX + mSignature, false)))
			{
				// bug notifications disabled by user or prefs || notification already shown and suppress flag set
				// do not start activity
				return false;
			}

			if (indirect)
			{
				// send a notification
				NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

				int id;
				// 0 means no explicit id. A fixed id makes later notifications replace earlier
				// ones with that id.
				if (mNotificationId != 0)
				{
					id = mNotificationId;

				}
				else
				{
					// Pre-increment, so the first automatic id is the initial value plus one. The
					// counter is static, so builders in one process share it.
					id = ++sLastNotificationId;
				}

				Notification notification = new Notification(
					mIntent.getIntExtra(PARAM_ICON, android.R.drawable.stat_notify_sync),
					mTicker,
					System.currentTimeMillis());

				// Auto-cancel removes the notification once it is tapped.
				notification.flags = Notification.FLAG_AUTO_CANCEL;
				// All these intents target the same activity and differ only in extras. The
				// notification id is the request code, so each notification gets its own
				// PendingIntent and opens with its own extras.
				PendingIntent pendingIntent = PendingIntent.getActivity(mContext.getApplicationContext(), id, mIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				// mTicker is shown both as ticker and as content text.
				notification.setLatestEventInfo(mContext, mNotificationTitle, mTicker, pendingIntent);

				notificationManager.notify(id, notification);
			}
			else
			{
				// just start an activity; a context other than an activity needs a new task for it
				if (!(mContext instanceof Activity))
				{
					mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				}
				mContext.startActivity(mIntent);
			}
			// Returns true both for a posted notification and for a started activity.
			return true;
		}


		/**
		 * Set the message to be shown in the notification.
		 * 
		 * @param message
		 *            The message.
		 * @return A reference to this {@link BugNotificationBuilder} in order to chain builder methods.
		 */
		public BugNotificationBuilder setMessage(String message)
		{
			// String and int messages share one key, so the last setter wins.
			mIntent.putExtra(PARAM_MESSAGE, message);
			return this;
		}


		/**
		 * Set the message to be shown in the notification. The message will be loaded from a string resource.
		 * 
		 * @param messageId
		 *            The resource id of the string resource containing the message.
		 * @return A reference to this {@link BugNotificationBuilder} in order to chain builder methods.
		 */
		public BugNotificationBuilder setMessage(int messageId)
		{
			mIntent.putExtra(PARAM_MESSAGE, messageId);
			return this;
		}


		/**
		 * Set the message to be shown in the notification. The message will be generated from the given exception.
		 * 
		 * @param e
		 *            The exception to report.
		 * @return A reference to this {@link BugNotificationBuilder} in order to chain builder methods.
		 */
		public BugNotificationBuilder setMessage(Throwable e)
		{
			String message = buildStackTrace(e);
			mIntent.putExtra(PARAM_MESSAGE, message);
			// The signature is the trace's hashCode in decimal and may start with "-". An
			// identical trace gives the same signature, so "don't show again" suppresses that
			// exact trace.
			setSignature(Integer.toString(message.hashCode()));
			return this;
		}


		/**
		 * Builds a complete stack trace including the cause traces.
		 * 
		 * @param e
		 *            The exception to create the trace from.
		 * @return A string representing the stack trace.
		 */
		private String buildStackTrace(Throwable e)
		{
			Throwable cause = e.getCause();
			// Example: "java.lang.IllegalStateException: boom\n<frames>\ncaused
			// by:\njava.io.IOException: null\n<frames>". A null message prints as "null".
			return e.getClass().getName() + ": " + e.getMessage() + "\n" + TextUtils.join("\n", e.getStackTrace()) + (cause != null ? "\ncaused by:\n"
				+ buildStackTrace(cause) : "");
		}


		/**
		 * Set whether to show the send report button.
		 * 
		 * @param show
		 *            Use <code>true</code> to show the send report button, <code>false</code> to hide it.
		 * @return A reference to this {@link BugNotificationBuilder} in order to chain builder methods.
		 */
		public BugNotificationBuilder setShowSendReportButton(boolean show)
		{
			// The activity shows the button unless this is set to false.
			mIntent.putExtra(PARAM_SHOW_SEND_BUTTON, show);
			return this;
		}


		/**
		 * Set the title of the notification activity.
		 * 
		 * @param title
		 *            The title.
		 * @return A reference to this {@link BugNotificationBuilder} in order to chain builder methods.
		 */
		public BugNotificationBuilder setTitle(String title)
		{
			// Shares the key with setTitle(int); the last call wins.
			mIntent.putExtra(PARAM_TITLE, title);
			return this;
		}


		/**
		 * Set the title of the notification activity. The title will be loaded from a string resource.
		 * 
		 * @param titleId
		 *            The resource id of the string resource containing the title.
		 * @return A reference to this {@link BugNotificationBuilder} in order to chain builder methods.
		 */
		public BugNotificationBuilder setTitle(int titleId)
		{
			mIntent.putExtra(PARAM_TITLE, titleId);
			return this;
		}


		/**
		 * Set a theme for the notification activity.
		 * 
		 * @param theme
		 *            The resource-id of the theme.
		 * @return A reference to this {@link BugNotificationBuilder} in order to chain builder methods.
		 */
		public BugNotificationBuilder setTheme(int theme)
		{
			mIntent.putExtra(PARAM_THEME, theme);
			return this;
		}


		/**
		 * set the icon of the notification.
		 * 
		 * @param icon
		 *            The resource id of the icon.
		 * @return A reference to this {@link BugNotificationBuilder} in order to chain builder methods.
		 */
		public BugNotificationBuilder setIcon(int icon)
		{
			mIntent.putExtra(PARAM_ICON, icon);
			return this;
		}


		/**
		 * Set a signature to identify this notification. If the user checks 'Don't show again' after dismissing the notification, all further messages with the
		 * same signature will be suppressed.
		 * 
		 * @param signature
		 *            The signature.
		 * @return A reference to this {@link BugNotificationBuilder} in order to chain builder methods.
		 */
		public BugNotificationBuilder setSignature(String signature)
		{
			mSignature = signature;
			// Kept locally for the suppression check in show() and passed to the activity, which
			// stores it.
			mIntent.putExtra(PARAM_SIGNATURE, signature);
			return this;
		}


		/**
		 * Set the app name. This will be used in the notification title.
		 * 
		 * @param appName
		 *            The app name or another string that should be shown in the notification title.
		 * @return A reference to this {@link BugNotificationBuilder} in order to chain builder methods.
		 */
		public BugNotificationBuilder setNotification(String appName)
		{
			// Only used as the notification title, so it has no effect when show(false) starts the
			// activity directly.
			mNotificationTitle = appName;
			return this;
		}


		/**
		 * Set the app name. This will be used in the notification title. The name will be loaded from a string resource.
		 * 
		 * @param nameId
		 *            The app name or another string resource id that should be shown in the notification title.
		 * @return A reference to this {@link BugNotificationBuilder} in order to chain builder methods.
		 */
		public BugNotificationBuilder setNotification(int nameId)
		{
			mNotificationTitle = mContext.getString(nameId);
			return this;
		}


		/**
		 * Set the notification ticker. This is the text that will be shown when the notification is initially seen by the user.
		 * 
		 * @param ticker
		 *            The ticker.
		 * @return A reference to this {@link BugNotificationBuilder} in order to chain builder methods.
		 */
		public BugNotificationBuilder setTicker(String ticker)
		{
			mTicker = ticker;
			return this;
		}


		/**
		 * Set the notification ticker. This is the text that will be shown when the notification is initially seen by the user.
		 * 
		 * @param tickerId
		 *            The ticker as string resource id.
		 * @return A reference to this {@link BugNotificationBuilder} in order to chain builder methods.
		 */
		public BugNotificationBuilder setTicker(int tickerId)
		{
			mTicker = mContext.getString(tickerId);
			return this;
		}


		/**
		 * Enable or disable HTML in the message text.
		 * 
		 * @param enable
		 *            <code>true</code> to enable HTML, <code>false</code> to disable.
		 * @return A reference to this {@link BugNotificationBuilder} in order to chain builder methods.
		 */
		public BugNotificationBuilder enableHtml(boolean enable)
		{
			mIntent.putExtra(PARAM_ENABLE_HTML, enable);
			return this;
		}


		/**
		 * Set whether to hide device information like OS and app version numbers in the report dialog.
		 * 
		 * @param hide
		 *            Use <code>true</code> to hide device info, <code>false</code> to show it.
		 */
		public BugNotificationBuilder hideDeviceInfo(boolean hide)
		{
			mIntent.putExtra(PARAM_HIDE_DEVICE_INFO, hide);
			return this;
		}


		/**
		 * Set the id to be used for the notification.
		 * 
		 * @param notificationId
		 *            The id.
		 * @return A reference to this {@link BugNotificationBuilder} in order to chain builder methods.
		 */
		public BugNotificationBuilder setNotificationId(int notificationId)
		{
			// Passing 0 returns to automatic ids.
			mNotificationId = notificationId;
			return this;
		}


		/**
		 * Use this method to show the notification even if the bug report feature is disabled in the settings.
		 * 
		 * @param ignore
		 *            <code>true</code> to ignore the bug report setting, <code>false</code> otherwise.
		 * @return A reference to this {@link BugNotificationBuilder} in order to chain builder methods.
		 */
		public BugNotificationBuilder ignoreBugReportSetting(boolean ignore)
		{
			mIgnoreBugReportSetting = ignore;
			return this;
		}

	}
}
