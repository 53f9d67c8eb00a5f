/*
 * Collects an icon, ticker, title and tap intent through setters that only store values, then
 * builds and posts the notification on each update call. mId serves both as the notification id
 * and as the PendingIntent request code, so calling update again replaces the notification shown
 * under that id. The title given to the constructor also names the channel, and it stays the
 * channel name even after setTitle replaces the content title.
 */
package org.dmfs.notificationwrapper;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * Builds a notification from an icon, ticker, title and activity intent, and posts or refreshes it under a fixed id.
 */
public class NotificationWrapper
{
	/**
	 * The one channel all notifications of this class go to; its visible name is mAppTitle.
	 */
	private static final String CHANNEL_ID = "notifications";

	private final Context mContext;
	private final int mId;
	/**
	 * The title given to the constructor; also names the notification channel.
	 */
	private final String mAppTitle;
	private CharSequence mTitle;
	private CharSequence mTicker;
	private int mIcon;
	private Intent mIntent;


	public NotificationWrapper(Context context, int notificationId, String title)
	{
		mContext = context;
		mId = notificationId;
		mAppTitle = title;
		mTitle = title;
	}


	public void setIcon(int drawableRes)
	{
		mIcon = drawableRes;
	}


	public void setTicker(int stringRes)
	{
		mTicker = mContext.getString(stringRes);
	}


	/**
	 * Replaces the title given to the constructor.
	 */
	public void setTitle(int stringRes)
	{
		mTitle = mContext.getString(stringRes);
	}


	/**
	 * The activity intent started when the notification is tapped.
	 */
	public void setIntent(Intent intent)
	{
		mIntent = intent;
	}


	/**
	 * Posts the notification, or refreshes the one already shown with the same id.
	 */
	@SuppressWarnings("deprecation")
	public void update()
	{
		NotificationManager manager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder;
		// From Android 8 a notification without a channel is not shown.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			// Runs on every update; creating a channel that already exists is allowed, and the
			// platform keeps the importance and other settings as the user left them.
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, mAppTitle, NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(mContext, CHANNEL_ID);
		}
		else
		{
			builder = new Notification.Builder(mContext);
		}
		// The timestamp is set anew on each update, so a refreshed notification shows the time of
		// the latest call.
		builder.setSmallIcon(mIcon).setTicker(mTicker).setContentTitle(mTitle).setWhen(System.currentTimeMillis());
		// From target SDK 31 a PendingIntent must state its mutability; the flag is ignored below API 23.
		builder.setContentIntent(PendingIntent.getActivity(mContext, mId, mIntent, PendingIntent.FLAG_IMMUTABLE));
		// An id already shown is replaced, not added a second time.
		manager.notify(mId, builder.build());
	}
}
