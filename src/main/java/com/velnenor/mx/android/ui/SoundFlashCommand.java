/*
 * Plays a looping bundled sound on the system stream. It acts as a Flasher.FlashCommand: on and
 * off switch the player between full and low volume. start saves the stream volume and ringer
 * mode, disables Bluetooth, and forces normal ringer mode, in-call audio mode, speakerphone and
 * maximum stream volume. It then prepares the player asynchronously and begins playback once
 * prepared. stop releases the player, restores the saved volume and ringer mode, and returns audio
 * mode and speakerphone to normal; Bluetooth stays as start left it.
 */
package com.velnenor.mx.android.ui;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;

import com.velnenor.mx.android.R;
import com.velnenor.mx.android.util.MxGaUtil;
import com.velnenor.mx.android.util.MxLog;

import java.io.IOException;

public class SoundFlashCommand implements Flasher.FlashCommand {

    private static final int STREAM_TYPE = AudioManager.STREAM_SYSTEM;
    private Context mContext;
    /**
     * -1 means no volume has been saved yet, and restoreVolume then skips the restore; mRingerMode
     * follows the same rule.
     */
    private int mVolume = -1;
    private int mRingerMode = -1;
    /**
     * Null before start, after stop, and after a failed start; on, off and stop check for null
     * before use.
     */
    private MediaPlayer mMediaPlayer;

    private AudioManager mAudioManager;

    public SoundFlashCommand(Context context) {
        mContext = context;
        mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Full volume while the flash is on and 0.2 while off, so the sound pulses with the flasher
     * instead of going silent.
     */
    @Override
    public void on() {
        if (mMediaPlayer != null) {
            mMediaPlayer.setVolume(1.0f, 1.0f);
        }
    }

    @Override
    public void off() {
        if (mMediaPlayer != null) {
            mMediaPlayer.setVolume(0.2f, 0.2f);
        }
    }

    /**
     * No-op when the device has no Bluetooth adapter (getDefaultAdapter returns null) or when
     * Bluetooth is already off.
     */
    private void turnBToff() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if (bluetoothAdapter != null) {
            if (bluetoothAdapter.isEnabled()) {
                bluetoothAdapter.disable();
            }
        }
    }

    @Override
    public void start() {
        // Saved before any change so stop restores the level from before start; it is saved even
        // if a later step throws.
        saveVolume();
        try {
            turnBToff();
            saveRingerMode();
            mAudioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
            setAudioMode(AudioManager.MODE_IN_CALL);
            setSpeakerPhoneOn(true);
            // Raises the system stream to its maximum after the saved value is recorded, so
            // restoreVolume can return to the original level.
            setMaxVolume();
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setAudioStreamType(STREAM_TYPE);
            mMediaPlayer.setLooping(true);
            // Starts at zero volume, so the sound stays silent until the first on() call; looping
            // keeps it going until stop().
            mMediaPlayer.setVolume(0.0f, 0.0f);
            // The sound is the bundled raw resource timing, addressed by an android.resource URI
            // built from the package name.
            mMediaPlayer.setDataSource(mContext,
                    Uri.parse("android.resource://" + mContext.getPackageName() + "/" + R.raw.timing));
            mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                @Override
                public void onPrepared(MediaPlayer mp) {
                    if (mp != null) {
                        mp.start();
                    }

                }
            });
            // Returns at once; the listener above starts playback only after preparation
            // completes, so on or off calls made earlier still change the volume.
            mMediaPlayer.prepareAsync();
        } catch (IllegalArgumentException e) {
            MxGaUtil.sendException(mContext, e);

            MxLog.e("error preparing media player" + e);
            // The player is released and dropped, so on, off and stop skip it. Audio mode, speaker
            // and volume changes made before the failure stay until stop().
            mMediaPlayer.release();
            mMediaPlayer = null;
        } catch (SecurityException e) {
            MxGaUtil.sendException(mContext, e);

            MxLog.e("error preparing media player" + e);
            if (mMediaPlayer != null) {
                mMediaPlayer.release();
            }
            mMediaPlayer = null;
        } catch (IllegalStateException e) {
            MxGaUtil.sendException(mContext, e);

            MxLog.e("error preparing media player" + e);
            if (mMediaPlayer != null) {
                mMediaPlayer.release();
            }
            mMediaPlayer = null;
        } catch (IOException e) {
            MxGaUtil.sendException(mContext, e);

            MxLog.e("error preparing media player" + e);
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    @Override
    public void stop() {
        // Works whether or not start succeeded. The player is released only if present, and volume
        // and ringer mode are restored only if recorded. Audio mode and speakerphone are always
        // reset.
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        restoreVolume();
        restoreRingerMode();
        setAudioMode(AudioManager.MODE_NORMAL);
        setSpeakerPhoneOn(false);
    }

    /**
     * Example: if the stream's maximum is 7, the volume is set to 7. Flags 0 means no volume UI or
     * sound accompanies the change.
     */
    private void setMaxVolume() {
        int maxVolume;
        maxVolume = mAudioManager.getStreamMaxVolume(STREAM_TYPE);
        mAudioManager.setStreamVolume(STREAM_TYPE, maxVolume, 0);
    }

    private void restoreVolume() {
        if (mVolume != -1) {
            mAudioManager.setStreamVolume(STREAM_TYPE, mVolume, 0);
        }
    }

    private void saveVolume() {
        mVolume = mAudioManager.getStreamVolume(STREAM_TYPE);
    }


    private void restoreRingerMode() {
        if (mRingerMode != -1) {
            mAudioManager.setRingerMode(mRingerMode);
        }

    }

    private void saveRingerMode() {
        mRingerMode = mAudioManager.getRingerMode();

    }


    private void setSpeakerPhoneOn(boolean on) {
        mAudioManager.setSpeakerphoneOn(on);
    }

    private void setAudioMode(int mode) {
        mAudioManager.setMode(mode);
    }

}
