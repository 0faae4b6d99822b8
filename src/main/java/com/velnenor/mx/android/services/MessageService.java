package com.velnenor.mx.android.services;

import android.app.ActivityManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.IBinder;

import com.velnenor.mx.android.ui.MessageActivity;

import java.util.HashSet;
import java.util.List;

/**
 * Class for MessageService. The MessageService is a background service class
 * that mutes the music stream while it runs and unmutes it when destroyed.
 * The ScreenReceiver class is used to handle screen on events.
 */
public class MessageService extends Service {

    private AudioManager mAudioManager;

    private BroadcastReceiver mScreenReceiver;

    /**
     * Starts true so a SCREEN_ON without an earlier SCREEN_OFF does not open MessageActivity.
     */
    private boolean mScreenOn = true;

    // White list for the activities that are running in the screen while
    // screen on event happens
    private static final HashSet<String> APP_WHITE_LIST = new HashSet<String>() {
        private static final long serialVersionUID = 1L;
        {
            // Entries match either a component's short class name, which starts with '.' for
            // classes inside its package, or a package name.
            add(".ui.AlertActivity");
            add("com.android.phone");
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // This service does not allow binding.
        return null;
    }

    @Override
    public void onCreate() {

        mAudioManager = (AudioManager)getSystemService(AUDIO_SERVICE);

        // Register screen on/off event listener

        IntentFilter screenFilter = new IntentFilter();
        screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
        screenFilter.addAction(Intent.ACTION_SCREEN_ON);
        mScreenReceiver = new ScreenReceiver();
        registerReceiver(mScreenReceiver, screenFilter);
        // The music stream stays muted for the service's lifetime. onDestroy unmutes it.
        mAudioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_REDELIVER_INTENT;
    }

    @Override
    public void onDestroy() {
        if (mScreenReceiver != null) {
            unregisterReceiver(mScreenReceiver);
        }
        mAudioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
    }

    private class ScreenReceiver extends BroadcastReceiver {

        // Activity Manager is used to find the top running task when the
        // screen turns on
        private ActivityManager mManager = (ActivityManager)getSystemService(ACTIVITY_SERVICE);

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                mScreenOn = false;
            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                // Only a transition from off to on opens MessageActivity, and only when the top
                // activity is not whitelisted. getRunningTasks(1) returns at most the top task,
                // and index 0 requires at least one.
                if (!mScreenOn) {
                    List<ActivityManager.RunningTaskInfo> taskInfo = mManager.getRunningTasks(1);
                    ComponentName component = taskInfo.get(0).topActivity;
                    if (isWhiteListed(component)) {
                        return;
                    }
                    Intent i = new Intent(MessageService.this,
                            MessageActivity.class);
                    // NEW_TASK is needed because the activity is started from a service context.
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(i);
                }
                mScreenOn = true;
            }
        }

        private boolean isWhiteListed(ComponentName cn) {
            String className = cn.getShortClassName();
            if (!APP_WHITE_LIST.contains(className)) {
                String pkg = cn.getPackageName();
                if (!APP_WHITE_LIST.contains(pkg)) {
                    return false;
                }
            }
            return true;
        }
    }

}
