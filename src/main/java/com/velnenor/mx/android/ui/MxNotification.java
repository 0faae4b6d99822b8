/*
 * Posts notifications whose title and text come from string resource IDs given at construction and
 * whose tap opens mTargetActivityIntent. The three-argument showNotification adds an action button
 * that broadcasts to AlarmReceiver. It uses one requestCode as the notification ID and as the
 * request code of both PendingIntents. The one-argument form posts an auto-cancelling notification
 * unless foreground was false and one of the app's activities is on top. Both forms apply
 * constructNotificationBehavior before notify. Both also change mTargetActivityIntent in place, so
 * extras and flags added by one call remain for later calls on the same object.
 */
package com.velnenor.mx.android.ui;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.velnenor.mx.android.R;
import com.velnenor.mx.android.receivers.AlarmReceiver;

import java.util.List;

/**
 * Wrapper class for notifications.
 */
public class MxNotification {

    /**
     * Used both as an extra key and, for the target activity intent, as that extra's value.
     */
    public static final String ACTION_NAME = "notification";
    public static final String ACTION_DISMISS = "notification_dismiss";
	/**
	 * These IDs are passed to notify. A later notify with the same ID replaces the notification
	 * shown under it.
	 */
	public static final int NOTIFICATION_REMINDER_ID = 101;
	public static final int NOTIFICATION_UPDATE_ID = 102;
	public static final int NOTIFICATION_UNLOCK_ID = 103;

	private Context mContext;
	private NotificationManager mNotificationManager;
	private Intent mTargetActivityIntent;
	/**
	 * When mForeground is true, showNotification(int) always posts. When it is false, it posts
	 * only while no app activity is on top.
	 */
	private boolean mForeground;

	private int mTitleId;
	private int mTextId;

	public MxNotification(Context context, int title, int text, Intent targetActivityIntent,
			boolean foreground) {
		mContext = context;
		mTitleId = title;
		mTextId = text;
		mTargetActivityIntent = targetActivityIntent;
		mForeground = foreground;
		mNotificationManager = (NotificationManager) mContext
				.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * Shows a notification with a dismiss action button.
	 */
    public void showNotification(int requestCode, String action, String actionTitle) {
        // DEFAULT_SOUND is set here and again by constructNotificationBehavior, which also adds
        // the lights.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(
                mContext)
                .setSmallIcon(R.drawable.notification_icon)
                .setContentTitle(mContext.getString(mTitleId))
                .setContentText(mContext.getString(mTextId))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(
                        mContext.getString(mTextId))).setDefaults(
                        Notification.DEFAULT_SOUND).setPriority(
                        NotificationCompat.PRIORITY_DEFAULT);

        // The component is named explicitly, so the broadcast reaches AlarmReceiver whatever its
        // action. The caller's action string rides under ACTION_NAME.
        Intent dismissIntent = new Intent(mContext, AlarmReceiver.class);
        dismissIntent.setAction("com.velnenor.mx.android.alarm.DISMISS_NOTIFICATION");
        dismissIntent.putExtra(ACTION_NAME, action);

        // Extras do not distinguish PendingIntents, so both take the notification ID as request
        // code. Otherwise, with FLAG_UPDATE_CURRENT, a notification under another ID would
        // overwrite the extras of one that is still showing.
        PendingIntent pIntent = PendingIntent.getBroadcast(mContext, requestCode,
                dismissIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.addAction(R.drawable.ic_action_accept, actionTitle, pIntent);

        // Both the key and the value of this extra are "notification". Because the intent is
        // changed in place, later calls on this object carry the extra too.
        mTargetActivityIntent.putExtra(MxNotification.ACTION_NAME,
                MxNotification.ACTION_NAME);
        // NEW_TASK is needed to start an activity from a notification. CLEAR_TASK works only
        // together with NEW_TASK and clears the existing task first. setFlags replaces any earlier
        // flags.
        mTargetActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent resultTargetPendingIntent = PendingIntent
                .getActivity(mContext, requestCode, mTargetActivityIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(resultTargetPendingIntent);
        Notification notification = builder.build();
        notification = constructNotificationBehavior(notification);
        mNotificationManager.notify(requestCode, notification);
    }

	/**
	 * Shows the reminder
	 * 
	 * @param id
	 *            The notifications id (the best practice is to use a static constant from the
	 *            MxNotification class).
	 */
	@SuppressLint("NewApi")
    public void showNotification(int id) {
		// Example: with mForeground false and this app's activity on top, nothing is posted.
		if (mForeground || !isForeground()) {
			CharSequence title = mContext.getResources().getString(mTitleId);
			CharSequence message = mContext.getResources().getString(mTextId);
			NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(
					mContext)
					.setContentTitle(title)
					.setContentText(message)
					.setLargeIcon(
							BitmapFactory.decodeResource(mContext.getResources(),
									R.drawable.notification_icon))
					.setSmallIcon(R.drawable.notification_icon);

			// BigTextStyle is applied only from Jelly Bean on. Older versions build through
			// getNotification().
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(message));
			}

			Notification notification;
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				notification = notificationBuilder.getNotification();
			} else {
				notification = notificationBuilder.build();
			}

			// FLAG_AUTO_CANCEL removes the notification when the user taps it.
			notification.flags |= Notification.FLAG_AUTO_CANCEL;

			// addFlags keeps earlier flags. If the three-argument form ran first on this object,
			// CLEAR_TASK is still set.
			mTargetActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// Request code 0 is shared by every ID on this path. Intent equality ignores extras,
			// so FLAG_UPDATE_CURRENT also gives earlier notifications from here the newest extras.
			PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0,
					mTargetActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			notification.contentIntent = contentIntent;
			notification = constructNotificationBehavior(notification);
			mNotificationManager.notify(id, notification);
		}
	}

	private Notification constructNotificationBehavior(Notification notification) {
		// Bits are ORed in, so defaults and flags already on the notification are kept. The LED is
		// opaque green, on for 250 ms and off for 500 ms. FLAG_SHOW_LIGHTS turns on the LED
		// settings.
		notification.defaults |= Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS;
		notification.ledARGB = 0xff00ff00;
		notification.ledOnMS = 250;
		notification.ledOffMS = 500;
		notification.flags |= Notification.FLAG_SHOW_LIGHTS;

		return notification;
	}

	/**
	 * Cancel a specific notification.
	 * 
	 * @param context
	 *            The user interface context.
	 * @param id
	 *            The notification id (the best practice is to use a static constant from the
	 *            MxNotification class)
	 */
	public static void cancelNotification(Context context, int id) {
		// Static, so it can cancel a notification without an instance, given only the ID used with
		// notify.
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(id);
	}

	/**
	 * Check if an activity in the applications process is currently in the foreground.
	 * 
	 * @return true if one application activity is in the foreground, false otherwise.
	 */
	private boolean isForeground() {
		ActivityManager activityManager = (ActivityManager) mContext
				.getSystemService(Context.ACTIVITY_SERVICE);
		// Asks only for the topmost task, so the check looks at that single entry.
		List<ActivityManager.RunningTaskInfo> runningTask = activityManager.getRunningTasks(1);

		boolean isForeground;
		// A null or empty task list counts as not in the foreground, which lets
		// showNotification(int) post.
		if (runningTask != null && !runningTask.isEmpty()) {
			ActivityManager.RunningTaskInfo taskInfo = runningTask.get(0);
			// True only when the top activity's package equals this app's package.
			isForeground = taskInfo.topActivity.getPackageName().equals(mContext.getPackageName());
		} else {
			isForeground = false;
		}
		return isForeground;
	}
}
