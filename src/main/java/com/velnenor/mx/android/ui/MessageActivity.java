/*
 * Shows the lock message and callback button from the stored LockAction in a window that appears
 * over the lock screen. onCreate picks the content by API level: a blinds layout from Jelly Bean
 * on, and a sliding tab below that. Either one closes the activity when dismissed. The call button
 * is wired only when hasModem finds a device ID. onResume and onNewIntent reload the callback
 * number from LockActionPref and then show or hide the button. onResume also decodes the stored
 * Base64 message into lock_msg.
 */
package com.velnenor.mx.android.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.view.Choreographer;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.velnenor.mx.android.R;
import com.velnenor.mx.android.repackaged.com.android.internal.widget.BlindsListener;
import com.velnenor.mx.android.repackaged.com.android.internal.widget.BlindsRelativeLayout;
import com.velnenor.mx.android.repackaged.com.android.internal.widget.ChoreographerFrameRenderer;
import com.velnenor.mx.android.repackaged.com.android.internal.widget.RealBlindsDrawer;
import com.velnenor.mx.android.repackaged.com.android.internal.widget.ResourceBlindsSettings;
import com.velnenor.mx.android.repackaged.com.android.internal.widget.SlidingTabSemc;
import com.velnenor.mx.common.model.LockAction;

public class MessageActivity extends Activity {
    private TextView lockMsg;
    public static final int JELLY_BEAN_SDK_VERSION = Build.VERSION_CODES.JELLY_BEAN;
    private Button mCallbackButton = null;
    protected BlindsRelativeLayout mBlindsRelativeTab;
    public static final String CALLBACK_NUMBER = "CallbackNumber";
    private String mCallbackNumber;

    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature must run before any content view is set, and both init methods
        // below call setContentView. The flags let the window appear over the keyguard and dismiss
        // a non-secure one.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        super.onCreate(savedInstanceState);
        // isTablet is a resource boolean, so its value follows the resource qualifiers of the
        // device. Tablets rotate with the sensor and other devices stay in portrait.
        boolean isTablet = getResources().getBoolean(R.bool.isTablet);
        if (isTablet) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // The layout set here must contain button_call when hasModem is true, because findViewById
        // below runs against whichever layout was chosen.
        if (Build.VERSION.SDK_INT >= JELLY_BEAN_SDK_VERSION) {
            initSliderUpdown();
        } else {
            initSlider();
        }
        // Without a modem, mCallbackButton stays null, and updatebtnVisibility then does nothing.
        if (hasModem(this)) {
            mCallbackButton = (Button) findViewById(R.id.button_call);
            mCallbackButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The button is visible only when mCallbackNumber is non-empty, so this number
                    // comes from the last updateCallbacknumber. ACTION_CALL places the call
                    // directly and needs the CALL_PHONE permission.
                    String uri = "tel:" + mCallbackNumber;
                    Intent intent = new Intent(Intent.ACTION_CALL);
                    intent.setData(Uri.parse(uri));
                    startActivity(intent);
                }
            });
        }
    }

    /**
     * A missing telephony service or a null or empty device ID counts as no modem. For example, a
     * device whose getDeviceId() returns null yields false.
     */
    public boolean hasModem(Context ctx) {
        String deviceID = null;
        TelephonyManager telMgr = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        if (telMgr != null) {
            deviceID = telMgr.getDeviceId();
        }
        return deviceID != null && !deviceID.isEmpty();
    }

    private void updatebtnVisibility() {
        if (mCallbackButton != null) {
            if (mCallbackNumber != null && mCallbackNumber.length() > 0) {
                mCallbackButton.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE keeps the button's space in the layout, unlike GONE.
                mCallbackButton.setVisibility(View.INVISIBLE);
            }
        }
    }

    private void initSlider() {
        setContentView(R.layout.message_slider);
        SlidingTabSemc tab = (SlidingTabSemc) findViewById(R.id.slidingTab);
        tab.setOnTriggerListener(new SlidingTabSemc.OnTriggerListener() {

            @Override
            public void onTrigger(View v, int which) {
                switch (which) {
                    // Only the left handle finishes the activity. Any other trigger value is
                    // ignored.
                    case SlidingTabSemc.OnTriggerListener.LEFT_HANDLE:
                        MessageActivity.this.finish();
                        break;
                }
            }

            @Override
            public void onGrabbedStateChange(View v, int grabbedState) {
                // not used
            }
        });
        // All four right-handle resources are transparent, so the right handle is not seen.
        tab.setRightTabResources(android.R.color.transparent, android.R.color.transparent,
                android.R.color.transparent, android.R.color.transparent);
        tab.setVisibility(View.VISIBLE);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void initSliderUpdown() {
        setContentView(R.layout.message_slider_jellybean);
        mBlindsRelativeTab = (BlindsRelativeLayout) findViewById(R.id.slide_layout);
        // If the layout lacks slide_layout, the activity stays up with no way to dismiss it by
        // sliding.
        if (mBlindsRelativeTab != null) {
            mBlindsRelativeTab.setListener(new BlindsListener() {
                @Override
                public void onExitTransitionFinished() {
                    if (mBlindsRelativeTab != null) {
                        // The cached drawing is released before the activity finishes.
                        mBlindsRelativeTab.destroyDrawingCache();
                    }
                    MessageActivity.this.finish();
                }

                @Override
                public void onBlindsTapped() {
                    /* Do nothing */
                }
            });
            // The layout and the drawer get the same settings object, so they read the same blinds
            // settings.
            ResourceBlindsSettings settings = new ResourceBlindsSettings(getResources());
            mBlindsRelativeTab.setBlindsSettings(settings);
            // Choreographer.getInstance() returns the instance of the calling thread. Here that is
            // the UI thread, because onCreate runs on it.
            mBlindsRelativeTab.setFrameRenderer(new ChoreographerFrameRenderer(Choreographer.getInstance()));
            mBlindsRelativeTab.setBlindsDrawer(new RealBlindsDrawer(settings, mBlindsRelativeTab));
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // The new intent's contents are not read. The callback number is reloaded from the stored
        // action instead.
        super.onNewIntent(intent);
        updateCallbacknumber();
        updatebtnVisibility();
    }

    private void setMessage(String msg) {

        // A null or empty message becomes blank text. Any other value is decoded as standard
        // Base64, and android.util.Base64 throws IllegalArgumentException on bad input. The bytes
        // become a String in the platform default charset.
        if (msg == null || (msg != null && msg.isEmpty())) {
            msg = "";
        } else {
            byte[] decoded = Base64.decode(msg, Base64.DEFAULT);
            msg = new String(decoded);
        }

        lockMsg = (TextView) findViewById(R.id.lock_msg);
        lockMsg.setText(msg);
    }

    private void updateCallbacknumber() {
        getResources().getBoolean(R.bool.isTablet);
        LockActionPref laf = new LockActionPref(this);
        // The stored action is read only when a modem exists. If no action is stored,
        // mCallbackNumber keeps its previous value.
        if (laf != null && hasModem(this)) {
            LockAction la = laf.get();
            if (la != null) {
                mCallbackNumber = la.getCallbackNumber();
            }
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // The number is loaded before the visibility update, which depends on it.
        updateCallbacknumber();
        updatebtnVisibility();
        LockAction la = new LockActionPref(this).get();
        String msg = null;
        if (la != null) {
            msg = la.getMessage();
        }
        // An empty or missing message leaves lock_msg untouched, so it keeps any earlier text or
        // the layout's default.
        if (msg != null && !msg.isEmpty()) {
            this.setMessage(msg);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
}
