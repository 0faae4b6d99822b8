/*
 * Drives the activation reminder notifications shown while the app is not active, and dispatches a
 * few other scheduled actions. ALARM_START_INTENT picks either a daily no-Google-account alarm or
 * a five-day has-Google-account alarm. Each firing of that alarm increments one counter stored
 * under COUNT_ALARM. After the first firing, the handler shows the notification, switches alarm
 * type or cancels the alarm at its limit. The static helpers set and cancel alarms aimed at this
 * receiver and identified only by action, so one action string both sets and cancels one alarm.
 */
package com.velnenor.mx.android.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import com.velnenor.mx.android.R;
import com.velnenor.mx.android.c2dm.C2DMManager;
import com.velnenor.mx.android.services.NetworkService;
import com.velnenor.mx.android.ui.ActivePref;
import com.velnenor.mx.android.ui.MxNotification;
import com.velnenor.mx.android.ui.WelcomeActivity;
import com.velnenor.mx.android.ui.WipeControl;
import com.velnenor.mx.android.util.EnableServices;
import com.velnenor.mx.android.util.SharedPrefHelper;

public class AlarmReceiver extends BroadcastReceiver {

    public static final String ALARM_INTENT = "sony.intent.action.TRIGGER_ACTIVATION_ALARM";

    public static final String ALARM_START_INTENT = "sony.intent.action.START_ACTIVATION_ALARM";

    public static final String ALARM_HAS_GOOGLE_ACC = "com.velnenor.mx.android.alarm.HAS_GOOGLE_ACC";

    public static final String ALARM_NO_GOOGLE_ACC = "com.velnenor.mx.android.alarm.NO_GOOGLE_ACC";

    public static final String ALARM_DISMISS_NOTIFICATION = "com.velnenor.mx.android.alarm.DISMISS_NOTIFICATION";

    public static final String ALARM_WIPE = "com.velnenor.mx.android.alarm.START_WIPE";

    public static final String COUNT_ALARM = "alarm_count";

    public static final String HAS_GOOGLE_ACC_COUNT = "google_on_count";

    public static final String NO_GOOGLE_ACC_COUNT = "google_off_count";

    /**
     * Firing count above which the has-Google-account alarm is cancelled.
     */
    public static final int HAS_GOOGLE_ACC_REMINDER_MAX_TIME = 3;

    public static final int HAS_GOOGLE_ACC_REMINDER_INTERVAL_DAY = 5;

    /**
     * Firing count above which the no-Google-account alarm is cancelled. At one firing per day,
     * the ninth firing cancels it after notifications on firings two to eight.
     */
    public static final int NO_GOOGLE_ACC_REMINDER_MAX_DAY = 8;

    public static final int NUMBER_OF_DAY_NEXT_ALARM = 1;

    /**
     * Notification id used by both reminders and by the dismiss action when cancelling.
     */
    public static final int ACTIVATION_NOTIFY_ID = 101;

    public static final String IS_SECONDTIME_NOTIFICATION = "is_second_time_notif";

    /**
     * Preference flag that cancelAlarm sets to true on every call.
     */
    public static final String DONT_SET_ALARM = "dont_set_alarm";

    /**
     * Extra key holding the alarm action that ALARM_DISMISS_NOTIFICATION cancels.
     */
    public static final String ACTION_NAME = "notification";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        ActivePref activePref = new ActivePref(context);

        if (action == null) {
            return;
        }

        if (!EnableServices.isOwner()) {
            return;
        }

        EnableServices.GoogleCheck googleCheck = new EnableServices.GoogleCheck(context);

        // The counter is not reset here, so a restart keeps counting from whatever value an
        // earlier run stored.
        if (action.equals(ALARM_START_INTENT)) {
            /*
             * Start the reminder alarm that matches the current Google
             * account state.
             */
            if (!activePref.isActivate()) {

                // Both alarms start at the current time. The first firing therefore comes almost
                // at once and only raises the counter to 1, without notifying.
                if (!googleCheck.isNominal() && C2DMManager.checkPlayServices(context)) {
                    /*
                     * Google account wasn't available on the device, we set
                     * ALARM_NO_GOOGLE_ACC
                     */
                    setRepeatingAlarm(context, ALARM_NO_GOOGLE_ACC, NUMBER_OF_DAY_NEXT_ALARM,
                            System.currentTimeMillis());

                } else {
                    // Google account was available on the device, we set
                    // ALARM_HAS_GOOGLE_ACC
                    setRepeatingAlarm(context, ALARM_HAS_GOOGLE_ACC,
                            HAS_GOOGLE_ACC_REMINDER_INTERVAL_DAY, System.currentTimeMillis());
                }
            }
        } else if (action.equals(ALARM_NO_GOOGLE_ACC)) {

            if (!activePref.isActivate()) {

                // use shared pref to keep track of alarm count
                int count = SharedPrefHelper.readInt(context, COUNT_ALARM, 0);
                // Counter 1 is the firing right after scheduling, and notifications start from 2.
                // The counter is shared with the has-Google-account alarm, which is why switching
                // over resets it.
                count++;
                SharedPrefHelper.writeInt(context, COUNT_ALARM, count);

                // Checks run in this order: switch alarm type, cancel past
                // NO_GOOGLE_ACC_REMINDER_MAX_DAY, hold while setup is incomplete, otherwise
                // notify. Example: on the ninth daily firing the counter is 9, above 8, so the
                // alarm is cancelled.
                if (count > 1) {

                    // Switching resets the counter to 0 and starts the five-day alarm now. Its
                    // immediate first firing brings the counter to 1 and, as on a fresh start,
                    // shows nothing.
                    if (googleCheck.isNominal() || !C2DMManager.checkPlayServices(context)) {
                        /*
                         * Switch over to the has-Google-account reminder
                         */
                        SharedPrefHelper.writeInt(context, COUNT_ALARM, 0);
                        cancelAlarm(context, ALARM_NO_GOOGLE_ACC);
                        setRepeatingAlarm(context, ALARM_HAS_GOOGLE_ACC,
                                HAS_GOOGLE_ACC_REMINDER_INTERVAL_DAY, System.currentTimeMillis());

                    } else if (count > NO_GOOGLE_ACC_REMINDER_MAX_DAY) {
                        // remove alarm
                        cancelAlarm(context, ALARM_NO_GOOGLE_ACC);
                    } else if (!isSetupWizardCompleted(context)) {
                        // set counter = 1, but don't cancel the alarm
                        // in this way it will be reset with the next alarm
                        SharedPrefHelper.writeInt(context, COUNT_ALARM, 1);
                    } else {
                        // Builds the activation reminder that opens WelcomeActivity.
                        // ACTIVATION_NOTIFY_ID, this alarm's action and the disable_notification
                        // text are passed to showNotification.
                        Intent intentActivity = new Intent(context, WelcomeActivity.class);
                        MxNotification notif = new MxNotification(context,
                                R.string.status_notification_title,
                                R.string.status_notification_text, intentActivity, true);

                        notif.showNotification(ACTIVATION_NOTIFY_ID, ALARM_NO_GOOGLE_ACC,
                                context.getString(R.string.disable_notification));

                    }
                }
            }
        } else if (action.equals(ALARM_HAS_GOOGLE_ACC)) {

            if (!activePref.isActivate()) {

                // use shared pref to keep track of alarm count
                int count = SharedPrefHelper.readInt(context, COUNT_ALARM, 0);
                count++;
                SharedPrefHelper.writeInt(context, COUNT_ALARM, count);

                // has google account and everything wasn't working so will set
                // up a reminder every X days
                if (count > 1) {

                    // Example: firings 2 and 3 notify, five and ten days after the start, and
                    // firing 4 gives a count of 4, above 3, so the alarm is cancelled. While setup
                    // is incomplete the counter is held at 1, so the limit is not reached.
                    if (count > HAS_GOOGLE_ACC_REMINDER_MAX_TIME) { // remove
                                                                    // alarm

                        cancelAlarm(context, ALARM_HAS_GOOGLE_ACC);

                    } else if (!isSetupWizardCompleted(context)) {

                        // set counter = 1, but don't cancel the alarm
                        // in this way it will be reset with the next alarm
                        SharedPrefHelper.writeInt(context, COUNT_ALARM, 1);

                    } else {

                        Intent intentActivity = new Intent(context, WelcomeActivity.class);
                        MxNotification notif = new MxNotification(context,
                                R.string.status_notification_title,
                                R.string.status_notification_text, intentActivity, true);

                        notif.showNotification(ACTIVATION_NOTIFY_ID, ALARM_HAS_GOOGLE_ACC,
                                context.getString(R.string.disable_notification));

                    }

                }
            }

        } else if (action.equals(ALARM_DISMISS_NOTIFICATION)) {
            // The extra names the alarm action to cancel. Without it, neither the alarm nor the
            // notification is cancelled.
            String cancel_action = intent.getExtras().getString(ACTION_NAME);
            if (cancel_action != null) {
                cancelAlarm(context, cancel_action);
                MxNotification.cancelNotification(context, ACTIVATION_NOTIFY_ID);
            }
        } else if (action.equals("com.velnenor.mx.intent.CHECK_QUEUE")) {
            // Set by setNonRepeating from NetworkConnectivityReceiver after a back-off. Only the
            // owner check applies here, not the active flag.
            Intent myIntent = new Intent();
            myIntent.setClass(context, NetworkService.class);
            context.startService(myIntent);
        } else if (action.equals(ALARM_WIPE)) {
            // Runs the wipe whenever this action arrives for the device owner, whether or not the
            // app is active.
            WipeControl wiper = new WipeControl(context);
            wiper.wipe();

        }
    }

    /**
     * Set a recurring alarm that fires every given number of days.
     * 
     * @param context the application context
     */
    public static void setRepeatingAlarm(Context context, String action, int interval, long startTime) {

        // The PendingIntent uses request code 0 and no flags, so it matches any earlier one with
        // the same action and component, and setRepeating replaces the alarm already set for it.
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.setAction(action);
        PendingIntent pIntent = PendingIntent.getBroadcast(context, 0, intent, 0);

        // The int day count is widened to long before multiplying. For example, 5 days gives 5 ×
        // 86,400,000 = 432,000,000 ms between firings, and startTime is when the first firing
        // happens.
        long time = interval * AlarmManager.INTERVAL_DAY;
        am.setRepeating(AlarmManager.RTC_WAKEUP, startTime, time, pIntent);

    }

    /**
     * Schedules one firing of the action timeInMillis after now. It is matched by action like the
     * repeating alarms, so a later call with the same action moves the pending one.
     */
    public static void setNonRepeating(Context context, long timeInMillis, String action) {

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.setAction(action);
        PendingIntent pIntent = PendingIntent.getBroadcast(context, 0, intent, 0);

        am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + timeInMillis, pIntent);
    }

    /**
     * Cancels the args alert if it was set
     * 
     * @param context the application context
     */
    public static void cancelAlarm(Context context, String action) {

        // The flag is written even when no alarm with this action is set.
        SharedPrefHelper.writeboolean(context, DONT_SET_ALARM, true);
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.setAction(action);
        // An intent rebuilt with the same action and component yields a PendingIntent matching the
        // one used when setting, which lets cancel find the alarm from either setter.
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, 0);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(sender);
    }

    /**
     * Reads the secure setting user_setup_complete. An absent setting counts as 0, meaning not
     * completed.
     */
    private boolean isSetupWizardCompleted(Context context) {
        int completed = Settings.Secure.getInt(context.getContentResolver(),
                "user_setup_complete", 0);

        return completed != 0;
    }
}
