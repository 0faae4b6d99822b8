/*
 * Robolectric tests for the lock and alert screens: the message screen and its blinds exit, the
 * blinds drawer on its own, the screen-on watch kept by MessageService, the unlock on user
 * present, and the alert's sound, flashing and vibration. setUp fetches the shared Context and
 * AudioManager, and each test sets its state through prefs or shadows before driving an activity,
 * service or receiver. Results are then read back from shadows, the prefs and the window
 * attributes. Tests advance the main looper themselves with idle or idleFor, so posted work runs
 * only when a test asks. The two alert tests also sleep in real time, so they take seconds to a
 * minute to run.
 */
package com.velnenor.mx.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Vibrator;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.velnenor.mx.android.Device;
import com.velnenor.mx.android.R;
import com.velnenor.mx.android.receivers.UnlockReceiver;
import com.velnenor.mx.android.repackaged.com.android.internal.widget.RealBlindsDrawer;
import com.velnenor.mx.android.repackaged.com.android.internal.widget.ResourceBlindsSettings;
import com.velnenor.mx.android.repackaged.com.android.internal.widget.StaticBlindsSettings;
import com.velnenor.mx.android.services.LockService;
import com.velnenor.mx.android.services.MessageService;
import com.velnenor.mx.common.model.LockAction;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class LockScreenTest {

    private Context mApp;
    private AudioManager mAudio;

    @Before
    public void setUp() {
        mApp = Device.app();
        mAudio = (AudioManager) mApp.getSystemService(Context.AUDIO_SERVICE);
        // Every test starts with this device id on the shadow telephony manager, so any read of it
        // during a test sees the same fixed value.
        shadowOf((TelephonyManager) mApp.getSystemService(Context.TELEPHONY_SERVICE))
                .setDeviceId("356938035643809");
    }

    @Test
    public void messageScreenShowsTheMessageCallsBackAndEndsOnTheBlindsGesture() {
        LockAction lock = new LockAction();
        lock.setPin("1111");
        lock.setMessage("dGVzdCBsb2NrZWQsIHBpbjogMTExMQ==");
        lock.setCallbackNumber("62345678");
        // The lock is stored before the activity is built; the message text and call button
        // checked below come from this stored lock.
        new LockActionPref(mApp).set(lock);

        MessageActivity message = Robolectric.buildActivity(MessageActivity.class).setup().get();
        assertEquals("test locked, pin: 1111",
                ((TextView) message.findViewById(R.id.lock_msg)).getText().toString());
        View call = message.findViewById(R.id.button_call);
        // The call button is visible because a callback number was set, and clicking it must start
        // ACTION_CALL with tel: followed by that number.
        assertEquals(View.VISIBLE, call.getVisibility());
        call.performClick();
        Intent dial = shadowOf(message).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, dial.getAction());
        assertEquals(Uri.parse("tel:62345678"), dial.getData());

        View blinds = message.findViewById(R.id.slide_layout);
        long down = SystemClock.uptimeMillis();
        // A downward drag from y=150 to y=400 in three events 30 ms apart, 250 px in all, is the
        // gesture that ends the message screen.
        blinds.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 160, 150, 0));
        blinds.dispatchTouchEvent(MotionEvent.obtain(down, down + 30, MotionEvent.ACTION_MOVE, 160, 280, 0));
        blinds.dispatchTouchEvent(MotionEvent.obtain(down, down + 60, MotionEvent.ACTION_UP, 160, 400, 0));
        // The gesture alone does not finish the activity; that happens only after the blinds have
        // animated.
        assertFalse(message.isFinishing());
        // The frames the device draws while the blinds animate.
        Canvas frame = new Canvas(Bitmap.createBitmap(blinds.getWidth(), blinds.getHeight(),
                Bitmap.Config.ARGB_8888));
        // At most 20 steps of 50 ms, one second of looper time, each followed by a drawn frame;
        // the loop stops once the activity is finishing, and the assert below fails if it never
        // is.
        for (int i = 0; i < 20 && !message.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            blinds.draw(frame);
        }
        assertTrue(message.isFinishing());
    }

    @Test
    public void blindsEndTheirExitTransitionOnce() {
        final int[] finished = new int[1];
        // The counter lives in a one-element array because a lambda can only capture effectively
        // final locals, and it still needs to increment the count.
        RealBlindsDrawer drawer = new RealBlindsDrawer(new ResourceBlindsSettings(mApp.getResources()),
                () -> finished[0]++);
        drawer.startExitTransition(false);
        long start = AnimationUtils.currentAnimationTimeMillis();
        // Frames every 16 ms, well past the 200 ms unlock duration.
        for (int frame = 1; frame <= 30; frame++) {
            drawer.update(start + frame * 16);
        }
        // Exactly one call: 30 frames reach 480 ms past the start, so every update after the
        // transition has ended must not call the callback again.
        assertEquals(1, finished[0]);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void withoutTheExpandingFadeEveryBlindFadesAlike() {
        RealBlindsDrawer drawer = new RealBlindsDrawer(
                new StaticBlindsSettings(mApp.getResources().getDisplayMetrics()) {
                    @Override
                    public boolean getExpandingFadeEnabled() {
                        return false;
                    }
                }, () -> { });
        drawer.startExitTransition(false);
        // Advances the exit transition by 100 ms, the half-way point named in the comment below.
        drawer.update(AnimationUtils.currentAnimationTimeMillis() + 100);
        // An opaque white source, so any alpha below 255 in the output comes from the fade alone.
        Bitmap screen = Bitmap.createBitmap(10, 170, Bitmap.Config.ARGB_8888);
        screen.eraseColor(Color.WHITE);
        Bitmap frame = Bitmap.createBitmap(10, 170, Bitmap.Config.ARGB_8888);
        drawer.drawBlinds(new Canvas(frame), screen);
        // Half way through the simple fade, the middle and the last blind are equally faded.
        int alpha = Color.alpha(frame.getPixel(5, 85));
        assertTrue(alpha > 0 && alpha < 255);
        // The frame is 170 px tall, so y=85 is the middle and y=165 is near the bottom; equal
        // alpha shows the fade does not depend on position.
        assertEquals(alpha, Color.alpha(frame.getPixel(5, 165)));
    }

    @Test
    public void screenOnReopensTheMessageUnlessTheTopActivityIsWhitelisted() {
        ServiceController<MessageService> service =
                Robolectric.buildService(MessageService.class).create().startCommand(0, 1);
        // Music stays muted while MessageService runs; the last assert shows that destroy unmutes
        // it again.
        assertTrue(mAudio.isStreamMute(AudioManager.STREAM_MUSIC));
        ActivityManager am = (ActivityManager) mApp.getSystemService(Context.ACTIVITY_SERVICE);

        // With a foreign launcher on top, turning the screen off and on must bring MessageActivity
        // back.
        top(am, new ComponentName("com.example.home", "com.example.home.Launcher"));
        screenOffThenOn();
        assertEquals(MessageActivity.class.getName(),
                shadowOf(Device.app()).getNextStartedActivity().getComponent().getClassName());

        top(am, new ComponentName(mApp, AlertActivity.class));
        screenOffThenOn();
        // With AlertActivity on top, the screen-on event starts nothing.
        assertNull(shadowOf(Device.app()).getNextStartedActivity());

        service.destroy();
        assertFalse(mAudio.isStreamMute(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void userPresentEndsTheLock() {
        LockAction lock = new LockAction();
        lock.setPin("1111");
        new LockActionPref(mApp).set(lock);
        new com.velnenor.mx.android.ui.PinCodePref(mApp).set(true);
        new AdbEnabledPref(mApp).setEnabled(true);
        // The pref says adb was enabled while the system setting says 0; the final assert shows
        // that the unlock writes 1 back.
        Settings.Secure.putInt(mApp.getContentResolver(), Settings.Secure.ADB_ENABLED, 0);

        mApp.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        // The broadcast is delivered only when the main looper is idled.
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(new LockActionPref(mApp).get());
        NotificationManager nm = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(nm).getNotification(UnlockReceiver.NOTIFICATION_ID));
        List<String> stopped = new ArrayList<String>();
        Intent i;
        // Drains every stopped-service intent, because only membership is checked below, not
        // order.
        while ((i = shadowOf(Device.app()).getNextStoppedService()) != null) {
            stopped.add(i.getComponent().getClassName());
        }
        assertTrue(stopped.contains(LockService.class.getName()));
        assertTrue(stopped.contains(MessageService.class.getName()));
        assertEquals(1, Settings.Secure.getInt(mApp.getContentResolver(), Settings.Secure.ADB_ENABLED, 0));
    }

    @Test
    public void alertFlashesVibratesAndSoundsUntilItsButton() throws Exception {
        Uri timing = Uri.parse("android.resource://" + mApp.getPackageName() + "/" + R.raw.timing);
        // Registers a 1000 ms duration and zero preparation delay for the timing sound, so the
        // shadow player can prepare and start it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(mApp, timing),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
        // Collects each shadow player as it is created, so the test can read the first one's data
        // source and state.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));

        AlertActivity alert = Robolectric.buildActivity(AlertActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(DataSource.toDataSource(mApp, timing), players.get(0).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());

        // The flasher turns on after 4 s, then alternates every second.
        ShadowVibrator vibrator = shadowOf((Vibrator) mApp.getSystemService(Context.VIBRATOR_SERVICE));
        // Each awaitBrightness call waits in real time for the next switch; vibration runs while
        // the screen is at full brightness and stops at 0.1.
        awaitBrightness(alert, 1.0f);
        assertTrue(vibrator.isVibrating());
        awaitBrightness(alert, 0.1f);
        assertFalse(vibrator.isVibrating());
        awaitBrightness(alert, 1.0f);

        LockAction lock = new LockAction();
        lock.setPin("1111");
        // With a lock stored, the alert button finishes the alert and leads to MessageActivity.
        new LockActionPref(mApp).set(lock);
        alert.findViewById(R.id.button_alert).performClick();
        assertTrue(alert.isFinishing());
        assertEquals(MessageActivity.class.getName(),
                shadowOf(alert).getNextStartedActivity().getComponent().getClassName());

        alert = Robolectric.buildActivity(AlertActivity.class).setup().get();
        // A fresh alert shows that volume down ends it too; onKeyDown returns true to mark the key
        // as consumed.
        assertTrue(alert.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
        assertTrue(alert.isFinishing());
    }

    @Test
    public void alertEndsByItselfAfterAMinute() throws Exception {
        AlertActivity alert = Robolectric.buildActivity(AlertActivity.class).setup().get();
        // Sleeps 61 s of real time, one second past a minute, then idles the main looper so work
        // posted to it in the meantime runs.
        Thread.sleep(61000);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(alert.isFinishing());
    }

    /**
     * Polls up to 150 times, idling the main looper and then sleeping 50 ms, for at most about 7.5
     * s of real time, which covers the 4 s before the first flash; == is an exact comparison, so
     * the window must hold exactly 1.0f or 0.1f.
     */
    private static void awaitBrightness(AlertActivity alert, float brightness) throws Exception {
        for (int i = 0; i < 150; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (alert.getWindow().getAttributes().screenBrightness == brightness) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("brightness never became " + brightness);
    }

    /**
     * Replaces the shadow's running task list with a single task whose top activity is the given
     * component.
     */
    private static void top(ActivityManager am, ComponentName component) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = component;
        shadowOf(am).setTasks(Collections.singletonList(task));
    }

    /**
     * Both broadcasts are sent before a single idle, so receivers see screen off and then screen
     * on in one pass.
     */
    private void screenOffThenOn() {
        mApp.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        mApp.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
