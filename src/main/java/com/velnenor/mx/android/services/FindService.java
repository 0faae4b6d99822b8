/*
 * Locates the device for a FindAction passed in the start intent and reports fixes as they arrive.
 * onCreate holds a partial wake lock, starts a handler thread and registers GPS and network
 * listeners, turning those providers on when they are off; on KitKat and later with Play services
 * it also sets the location mode to high accuracy. onStartCommand stores the action, reports the
 * passive last known location, starts a timeout and turns on Wi-Fi. Listener fixes are posted to
 * the handler thread, where setAction copies an accepted fix into the action and queues it through
 * the content provider along with a check-in. When the timer fires, the final state and reason are
 * recorded, the action is queued once more and the service stops, and onDestroy restores only the
 * settings this service changed.
 */
package com.velnenor.mx.android.services;

import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.Process;
import android.provider.Settings;

import com.velnenor.mx.android.c2dm.C2DMManager;
import com.velnenor.mx.android.geolocation.GeoLocationMgr;
import com.velnenor.mx.android.provider.MxActionProvider;
import com.velnenor.mx.android.ui.LocationSettings;
import com.velnenor.mx.android.util.DataHelper;
import com.velnenor.mx.android.util.MxGaUtil;
import com.velnenor.mx.android.util.MxLog;
import com.velnenor.mx.common.model.Action;
import com.velnenor.mx.common.model.FindAction;

import java.io.Serializable;
import java.util.Timer;
import java.util.TimerTask;

public class FindService extends Service {
    // Message to find the location.
    private static final int HANDLE_FIND_LOCATION = 0x10001;

    // Message to send the action.
    private static final int HANDLE_SEND_LOCATION_COMPLETE = 0x10003;

    /**
     * Posted by either listener with the Location in msg.obj, so setAction runs on the handler
     * thread.
     */
    private static final int HANDLE_UPDATE_LOCATION = 0x10004;

    // Timeout: 60 seconds.
    private static final long TIMEOUT = 1000 * 60;

    private static final long LOCATION_PERIOD = 1000 * 5;

    private static final double MIN_ACCURACY = 20;

    /**
     * Set only in onStartCommand; setTimer and the handler cases dereference it, so a FindAction
     * intent must arrive before they run.
     */
    private FindAction mFindAction;

    private LocationManager mLocationManager;

    /**
     * Replaced on each FindAction start and cancelled in resetParams; its task runs on the Timer's
     * own thread.
     */
    private Timer mTimer = null;

    /**
     * Acquired in onCreate and released in the finally block of onDestroy, so the CPU stays awake
     * while fixes are awaited.
     */
    private PowerManager.WakeLock mPMwakelock;

    private Double mAccuracy = Double.MAX_VALUE;

    private long mLastFixTime = 0;

    /**
     * Provider name of the latest fix, written in the HANDLE_UPDATE_LOCATION case.
     */
    private String mProvider = null;

    private HandlerThread mHandlerThread;

    /**
     * Runs all three messages on mHandlerThread's looper, so starting the find, location updates
     * and completion never run at the same time as each other.
     */
    private Handler mHandler;

    private LocationSettings mLocationSettings;

    /**
     * Created lazily by the first HANDLE_FIND_LOCATION and used at completion to record the
     * action.
     */
    GeoLocationMgr mGeoLocationMgr = null;

    /**
     * Accumulates diagnostic text from failed provider requests and last-known lookups, then gets
     * the location mode appended at completion.
     */
    private String mFailedReason = "";

    /**
     * Each of these three flags is set only when this service switched the feature on itself, so
     * cleanup switches off nothing the user had enabled.
     */
    private boolean disableGps = false;

    private boolean disablenetwork = false;

    private boolean disableWifi = false;

    public void onCreate() {
        // Waking up the phone.
        PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU running with the screen off.
        mPMwakelock = pm.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK, "com.velnenor.mx.android.findservice");
        mPMwakelock.acquire();

        mLocationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
        mLocationSettings = new LocationSettings(this);

        initBackgroundThread();

        requestGpsLocation();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && C2DMManager.checkPlayServices(getApplicationContext())) {
            Settings.Secure.putInt(getContentResolver(),
                    Settings.Secure.LOCATION_MODE,
                    Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);

            // Reads the mode back with a sensors-only default; network updates are requested only
            // if the mode now includes network sources. With the constants off 0, sensors-only 1,
            // battery saving 2 and high accuracy 3, a mode still at 1 after the write skips the
            // network request.
            int locationMode = Settings.Secure.getInt(getContentResolver(),
                    Settings.Secure.LOCATION_MODE,
                    Settings.Secure.LOCATION_MODE_SENSORS_ONLY);
            if (locationMode > Settings.Secure.LOCATION_MODE_SENSORS_ONLY) {

                requestNetworkLocation();
            }
        } else {

            // Below KitKat, or without Play services, the mode is left as it is and network
            // updates are requested directly.
            requestNetworkLocation();
        }
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent comes from a restart with nothing to redeliver, so there is no action to
        // serve.
        if (intent == null) {
            stopSelf();
            return Service.START_NOT_STICKY;
        }

        Object obj = intent.getSerializableExtra("ACTION");
        if (obj instanceof FindAction) {
            mFindAction = (FindAction)obj;
            // Starting from MAX_VALUE makes any real accuracy smaller, so the first live fix
            // passes the comparison in setAction.
            mFindAction.setAccuracy(Double.MAX_VALUE);

            // Use the last known location until a fresh fix arrives
            Location loc = mLocationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
            if (loc != null) {
                // Marked as last known, so in setAction the next fix of any accuracy replaces it.
                setAction(loc, true);
            }

            // Cancels an earlier timer before setTimer installs a new one, so a second or
            // redelivered intent leaves only one timeout pending. The providers stay on.
            if (mTimer != null) {
                mTimer.cancel();
            }
            setTimer();
            // The find message resets state on the handler thread; startMessageHandler first
            // removes any pending copy so it is not queued twice.
            startMessageHandler(HANDLE_FIND_LOCATION);
            turnOnWifi();
        } else {
            stopSelf();
            return Service.START_NOT_STICKY;
        }

        // Redelivery restarts a killed service with the same FindAction intent.
        return Service.START_REDELIVER_INTENT;
    }

    /**
     * Enables Wi-Fi only when it is off, and records that in disableWifi so onDestroy switches it
     * off again.
     */
    private void turnOnWifi() {
        WifiManager wifiManager = (WifiManager)getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null) {
            if (!wifiManager.isWifiEnabled()) {
                wifiManager.setWifiEnabled(true);
                disableWifi = true;
            }
        }
    }

    private void startMessageHandler(int handle) {
        mHandler.removeMessages(handle);
        Message msg = mHandler.obtainMessage();
        msg.what = handle;
        mHandler.sendMessage(msg);
    }

    private void setTimer() {
        long timeout = FindService.TIMEOUT;
        if (mFindAction.getFineLocationTimer() != null) {
            // The action's timer is in seconds, e.g. 30 gives 30000 ms; without one the 60000 ms
            // default applies.
            timeout = mFindAction.getFineLocationTimer().intValue() * 1000;
        }

        mTimer = new Timer();
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Stops both listeners before completion so no further fix changes the action
                // after the final state is set, and posts completion so it runs on the handler
                // thread.
                mLocationManager.removeUpdates(mGpsListener);
                mLocationManager.removeUpdates(mNetworkListener);
                mHandler.sendEmptyMessage(FindService.HANDLE_SEND_LOCATION_COMPLETE);
            }
        }, timeout);
    }

    private void initBackgroundThread() {
        // A lower-priority background thread keeps location handling off the main thread.
        mHandlerThread = new HandlerThread("FindService",
                Process.THREAD_PRIORITY_LESS_FAVORABLE);
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper()) {
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case FindService.HANDLE_FIND_LOCATION:
                        if (mGeoLocationMgr == null) {
                            mGeoLocationMgr = new GeoLocationMgr(FindService.this);
                            mGeoLocationMgr.init();
                        }

                        // Clears the fix bookkeeping for a fresh find.
                        mFindAction.setState(Action.State.IN_PROGRESS);
                        mLastFixTime = 0;
                        mAccuracy = Double.MAX_VALUE;

                        // If the Action comes with a location, and it's not
                        // last knonw,
                        // it's a Fine Location Action.
                        if (mFindAction.getLatitude() != null &&
                                mFindAction.getLongitude() != null &&
                                mFindAction.getAccuracy() == null) {
                        }
                        break;

                    case FindService.HANDLE_SEND_LOCATION_COMPLETE:
                        // The state defaults to FAILED and becomes COMPLETE only when coordinates
                        // were stored by an earlier accepted fix.
                        mFindAction.setState(Action.State.FAILED);

                        // Records whether any location provider is allowed before the result is
                        // reported.
                        setActionAccessLocationEnabled();

                        if (mFindAction != null) {
                            if (mFindAction.getLatitude() != null
                                    && mFindAction.getLongitude() != null) {
                                mFindAction.setState(Action.State.COMPLETE);

                                // Appends the current location mode, followed by a legend of the
                                // mode values, so the server can read the device setting.
                                mFailedReason = mFailedReason
                                        + Settings.Secure.getInt(getContentResolver(), Settings.Secure.LOCATION_MODE, 0)
                                        + "(" + Settings.Secure.LOCATION_MODE_OFF + ":off,"
                                        + Settings.Secure.LOCATION_MODE_SENSORS_ONLY + ":gps,"
                                        + Settings.Secure.LOCATION_MODE_BATTERY_SAVING + ":wifi+cell,"
                                        + Settings.Secure.LOCATION_MODE_HIGH_ACCURACY + ":ALL)";

                                mFindAction.setFailedreason(mFailedReason);
                            } else {
                                mFailedReason = mFailedReason
                                        + " -LatLong is 0 : Device Setting: "
                                        + Settings.Secure.getInt(getContentResolver(), Settings.Secure.LOCATION_MODE, 0)
                                        + "(" + Settings.Secure.LOCATION_MODE_OFF + ":off,"
                                        + Settings.Secure.LOCATION_MODE_SENSORS_ONLY + ":gps,"
                                        + Settings.Secure.LOCATION_MODE_BATTERY_SAVING + ":wifi+cell,"
                                        + Settings.Secure.LOCATION_MODE_HIGH_ACCURACY + ":ALL)";

                                mFindAction.setFailedreason(mFailedReason);
                            }
                        }

                        if (mFindAction != null) {
                            mGeoLocationMgr.insertGeoAction(mFindAction);
                        }

                        // This final send carries the terminal state; stopSelf then leads to
                        // onDestroy, which restores the settings.
                        justSendAction(mFindAction);
                        stopSelf();
                        break;

                    case FindService.HANDLE_UPDATE_LOCATION:
                        // Live fixes are passed with lastKnown false, so later ones are sent only
                        // when more accurate.
                        Location l = (Location)msg.obj;
                        mProvider = l.getProvider();
                        setAction(l, false);
                        break;
                }
            }
        };
    }

    /**
     * Prefers a cached passive fix that came from GPS and otherwise falls back to the DataHelper
     * lookup.
     */
    private void setLastPassiveLocation() {
        Location loc = null;
        try {
            loc = mLocationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
        } catch (IllegalArgumentException e) {
            MxGaUtil.sendException(this, e);
        }

        if (loc != null) {
            // If it's from GPS, accept it.
            if (loc.getProvider().equals(LocationManager.GPS_PROVIDER)) {
                setAction(loc, true);
            } else {
                setLastKnownLocation();
            }
        } else {
            setLastKnownLocation();
        }
    }

    private void setLastKnownLocation() {
        Location loc = DataHelper.getLastKnownLocation(mLocationManager);
        if (loc == null) {
            // Leaves a marker in the reason when no cached location exists, without changing the
            // coordinates.
            mFailedReason = mFailedReason + " -LastKnownLocation:FALSE" ;
            mFindAction.setFailedreason(mFailedReason);
        } else {
            setAction(loc, true);
        }
    }

    private void requestGpsLocation() {
        // mLocationSettings turns the provider on if it is off, and disableGps remembers to turn
        // it back off in resetParams.
        if (!mLocationSettings.isEnabled("gps")) {
            disableGps = true;
            mLocationSettings.setEnabled("gps", true);
        }
        try {
            // A 100 ms minimum interval and zero minimum distance mean every new fix is delivered.
            mLocationManager.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER, 100, 0, mGpsListener);
        } catch (IllegalArgumentException e) {
            MxGaUtil.sendException(this, e);
            mFailedReason = mFailedReason + "- " + e.getMessage();

            MxLog.e("IllegalArgumentException :- " + e);
        } catch (RuntimeException e) {
            MxGaUtil.sendException(this, e);
            mFailedReason = mFailedReason + "- " + e.getMessage();
            MxLog.e("RuntimeException :- " + e);
        }
    }

    private void requestNetworkLocation() {
        // Same pattern as requestGpsLocation, but for the network provider and its flag.
        if (!mLocationSettings.isEnabled("network")) {
            disablenetwork = true;
            mLocationSettings.setEnabled("network", true);
        }
        try {
            mLocationManager.requestLocationUpdates(
                    LocationManager.NETWORK_PROVIDER, 100, 0, mNetworkListener);
        } catch (IllegalArgumentException e) {
            MxGaUtil.sendException(this, e);
            mFailedReason = mFailedReason + "- " + e.getMessage();

            MxLog.e("IllegalArgumentException :- " + e);
        } catch (RuntimeException e) {
            MxGaUtil.sendException(this, e);
            mFailedReason = mFailedReason + "- " + e.getMessage();
            MxLog.e("RuntimeException :- " + e);
        }
    }

    /**
     * Each flag is cleared after use, so a second call does nothing more. It is called from
     * onDestroy.
     */
    private void resetParams() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        if (disableGps) {
            mLocationSettings.setEnabled("gps", false);
            disableGps = false;
        }
        if (disablenetwork) {
            mLocationSettings.setEnabled("network", false);
            disablenetwork = false;
        }
    }

    public void onDestroy() {
        try {
            // Listeners are removed again because the service can be destroyed before the timer
            // task has run.
            mLocationManager.removeUpdates(mGpsListener);
            mLocationManager.removeUpdates(mNetworkListener);
            resetParams();

            if (mHandlerThread != null) {
                Looper looper = mHandlerThread.getLooper();
                if (looper != null) {
                    // Quitting the looper ends the handler thread; messages still queued are
                    // dropped.
                    looper.quit();
                }
                mHandlerThread = null;
            }
        } finally {
            // The finally block releases the wake lock and restores Wi-Fi even if the cleanup
            // above throws.
            if (mPMwakelock.isHeld()) {
                mPMwakelock.release();
            }

            // Restore Wi-Fi if this service turned it on
            if (disableWifi) {
                WifiManager wifiManager = (WifiManager)getSystemService(Context.WIFI_SERVICE);
                if (wifiManager != null) {
                    wifiManager.setWifiEnabled(false);
                }
                disableWifi = false;
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void justSendAction(FindAction action) {
        if (action != null) {
            // Serializes the action to JSON and stores it as a put request in MxActionProvider,
            // then starts NetworkService with the check-in action to deliver it. Called for each
            // accepted fix and at completion, so several updates can go out for one find.
            ContentValues cv = new ContentValues();
            cv.put("jsonaction", action.toJson());
            cv.put("reqtype", "put");
            getContentResolver().insert(MxActionProvider.CONTENT_URI, cv);

            Intent intent = new Intent();
            intent.setAction("com.velnenor.mx.intent.CHECKIN");
            intent.setClass(this, NetworkService.class);
            startService(intent);
        }
    }

    private void printtimelogs(Location loc) {
    }

    /**
     * Synchronized because it is called both from onStartCommand on the main thread and from the
     * handler thread.
     */
    private synchronized void setAction(Location loc, boolean lastKnown) {
        boolean bSend = false;
        if (mFindAction != null) {
            Double latitude = Double.valueOf(loc.getLatitude());
            Double longitude = Double.valueOf(loc.getLongitude());
            Double accuracy = Double.valueOf(loc.getAccuracy());
            Long fixTime = Long.valueOf(loc.getTime());

            printtimelogs(loc);

            // A fix with either coordinate exactly zero is ignored.
            if (latitude.doubleValue() != 0 && longitude.doubleValue() != 0) {
                // No stored flag means always send; a stored live fix is replaced only by a
                // smaller accuracy (stored 35 m: a new 12 m fix sends, a 50 m fix does not); a
                // stored last-known fix is replaced by any fix.
                if (mFindAction.getLastKnown() == null) {
                    bSend = true;
                } else if (mFindAction.getLastKnown() == false) {
                    if (accuracy < mFindAction.getAccuracy()) {
                        bSend = true;
                    }
                } else {
                    bSend = true;
                }

                if (bSend) {
                    mFindAction.setLatitude(latitude);
                    mFindAction.setLongitude(longitude);
                    mFindAction.setAccuracy(accuracy);
                    mFindAction.setLastKnown(lastKnown);
                    mFindAction.setFixTime(fixTime);

                    justSendAction(mFindAction);
                }
            }
        }
    }

    private void setActionAccessLocationEnabled() {

        String isAccessLocationSet = Settings.Secure.getString(this.getContentResolver(),
                Settings.Secure.LOCATION_PROVIDERS_ALLOWED);

        // A non-empty allowed-providers string means at least one location provider is permitted.
        if (isAccessLocationSet != null && !isAccessLocationSet.isEmpty()) {
            mFindAction.setAccessLocationEnabled(true);
        } else {
            mFindAction.setAccessLocationEnabled(false);
        }
    }

    /**
     * Does no work in the callback thread; each fix is handed to the handler thread as
     * HANDLE_UPDATE_LOCATION.
     */
    private class FindLocationListener implements LocationListener {
        @Override
        public void onLocationChanged(Location location) {
            Message msg = mHandler.obtainMessage();
            msg.what = FindService.HANDLE_UPDATE_LOCATION;
            msg.obj = location;
            mHandler.sendMessage(msg);
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    }

    /**
     * Separate instances for GPS and network let each registration be removed on its own.
     */
    private FindLocationListener mGpsListener = new FindLocationListener();

    private FindLocationListener mNetworkListener = new FindLocationListener();

}
