/*
 * Tests FindService, which CheckinService starts for a FindAction, and GeoLocationMgr's cell list,
 * against an MxServer. startFind sends the action through CheckinService, takes the FindService
 * intent it started and runs that service with a fine-location timer of 1. simulate feeds
 * locations through the LocationManager shadow, and finish waits until the service stops itself,
 * destroys it and lets the queued report be uploaded. ShadowProviderSwitch records provider
 * switches in a static list, which the test that reads it clears first.
 */
package com.velnenor.mx.android.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthNr;
import android.telephony.CellSignalStrengthTdscdma;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import com.velnenor.mx.android.CCApplication;
import com.velnenor.mx.android.Device;
import com.velnenor.mx.android.DeviceIdPref;
import com.velnenor.mx.android.geolocation.GeoLocationMgr;
import com.velnenor.mx.android.ui.ActivePref;
import com.velnenor.mx.common.model.FindAction;
import com.velnenor.mx.stub.MxServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = FindTest.ShadowProviderSwitch.class)
public class FindTest {

    /** Records the provider switches, which change nothing on SDK 35. */
    @Implements(Settings.Secure.class)
    public static class ShadowProviderSwitch extends ShadowSettings.ShadowSecure {
        /**
         * Static because the shadowed method is static; entries build up across calls until
         * cleared.
         */
        static final List<String> CALLS = new ArrayList<String>();

        @Implementation
        protected static void setLocationProviderEnabled(ContentResolver cr, String provider,
                boolean enabled) {
            // Entries look like "gps on" or "network off".
            CALLS.add(provider + (enabled ? " on" : " off"));
        }
    }

    private MxServer mServer;
    private Context mApp;
    private LocationManager mLocations;
    private WifiManager mWifi;

    @Before
    public void setUp() throws Exception {
        mServer = MxServer.start();
        mApp = Device.app();
        CCApplication.getApplication().setUrl(mServer.url());
        new ActivePref(mApp).setActive(true);
        mLocations = (LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE);
        mWifi = (WifiManager) mApp.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Wi-Fi starts off so the first test can show that a find turns it on to scan and off
        // again afterwards.
        mWifi.setWifiEnabled(false);
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    @Test
    public void findTakesTheLastKnownFixThenBetterOnesAndReports() throws Exception {
        mLocations.setTestProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The last known location has accuracy 10, better than any fresh one sent later.
        shadowOf(mLocations).setLastKnownLocation(LocationManager.PASSIVE_PROVIDER,
                fix(LocationManager.NETWORK_PROVIDER, 55.6, 13.0, 10));
        ScanResult ap = new ScanResult();
        ap.BSSID = "aa:bb:cc:dd:ee:ff";
        ap.SSID = "home";
        ap.level = -60;
        shadowOf(mWifi).setScanResults(Collections.singletonList(ap));

        ServiceController<FindService> find = startFind();
        assertTrue(mWifi.isWifiEnabled());
        // A fresh fix replaces the last known one; later fixes only when more accurate.
        simulate(fix(LocationManager.GPS_PROVIDER, 55.7, 13.1, 50));
        simulate(fix(LocationManager.GPS_PROVIDER, 55.8, 13.2, 20));
        simulate(fix(LocationManager.GPS_PROVIDER, 55.9, 13.3, 80));
        // Trace: the last known location (10 m) gives way to the first fresh one (50 m); the 20 m
        // one replaces that, and the 80 m one is ignored, leaving 55.8, 13.2 and 20.
        JSONObject result = finish(find);

        assertEquals("COMPLETE", result.getString("state"));
        assertEquals(55.8, result.getDouble("latitude"), 1e-9);
        assertEquals(13.2, result.getDouble("longitude"), 1e-9);
        assertEquals(20, result.getDouble("accuracy"), 1e-9);
        // Each access point is written as BSSID#/SSID#/level followed by a comma.
        assertTrue(result.getString("wifiInfo").contains("aa:bb:cc:dd:ee:ff#/home#/-60,"));
        assertFalse(mWifi.isWifiEnabled());
    }

    @Test
    public void findWithoutAnyFixReportsFailed() throws Exception {
        Device.locationProviders();
        // Cleared just before the find starts so that only its own switches are recorded.
        ShadowProviderSwitch.CALLS.clear();
        ServiceController<FindService> find = startFind();
        // The providers that were off stay on until the timer fires, then onDestroy restores them.
        assertEquals(Arrays.asList("gps on", "network on"), ShadowProviderSwitch.CALLS);
        JSONObject result = finish(find);
        assertEquals(Arrays.asList("gps on", "network on", "gps off", "network off"),
                ShadowProviderSwitch.CALLS);
        assertEquals("FAILED", result.getString("state"));
        // With no location at all, latitude and longitude stay 0 and the failure reason says so.
        assertTrue(result.getString("failedReason").contains("-LatLong is 0"));
    }

    @Test
    @Config(instrumentedPackages = "com.velnenor.mx.android.geolocation")
    public void cellInfoHoldsTheConnectedCellItsSignalAndCellsOfTheLastMinute() {
        TelephonyManager phone = (TelephonyManager) mApp.getSystemService(Context.TELEPHONY_SERVICE);
        // The operator string shows up split as 240 and 001 in each cell entry.
        shadowOf(phone).setNetworkOperator("24001");
        GeoLocationMgr geo = new GeoLocationMgr(mApp);
        // The -80 given first to the CDMA strength is the signal value each cell entry reports.
        shadowOf(phone).setSignalStrength(new SignalStrength(new CellSignalStrengthCdma(-80, -100, -120, -100, 5),
                new CellSignalStrengthGsm(), new CellSignalStrengthWcdma(), new CellSignalStrengthTdscdma(),
                new CellSignalStrengthLte(), new CellSignalStrengthNr()));
        // Cell 0x2b is current first, then 50 s later 0x2c replaces it; both have LAC 1.
        shadowOf(phone).setCellLocation(cell(0x2b));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(50));
        shadowOf(phone).setCellLocation(cell(0x2c));
        FindAction action = new FindAction();
        geo.insertCellObjects(action);
        // Entries run newest first, each as type, the two operator parts, LAC and cell id as four
        // hex digits, signal, then null.
        assertEquals("G#/240#/001#/0001#/002c#/-80#/null,G#/240#/001#/0001#/002b#/-80#/null,",
                action.getCellInfo());
        // 100 s after it was left, the first cell is no longer reported.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(50));
        geo.insertCellObjects(action);
        assertEquals("G#/240#/001#/0001#/002c#/-80#/null,", action.getCellInfo());
    }

    private static GsmCellLocation cell(int cid) {
        GsmCellLocation cell = new GsmCellLocation();
        // LAC 1 appears as 0001 in the entries.
        cell.setLacAndCid(1, cid);
        return cell;
    }

    private ServiceController<FindService> startFind() {
        FindAction action = new FindAction();
        action.setOperationId("21");
        // A timer of 1 keeps the wait in finish short.
        action.setFineLocationTimer(1);
        Device.run(new Intent(mApp, CheckinService.class).putExtra("ACTION", action));
        // Robolectric records started services instead of running them, so the FindService intent
        // is taken from the queue and the service is built by hand.
        Intent intent = shadowOf(Device.app()).getNextStartedService();
        assertEquals(FindService.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildService(FindService.class, intent).create().startCommand(0, 1);
    }

    /** Waits for the find's timer, then sends what it queued; returns its last report. */
    private JSONObject finish(ServiceController<FindService> find) throws Exception {
        // Polls up to 300 times at 20 ms, about six seconds. The main looper is idled each time so
        // that callbacks posted to it, such as the timer, run.
        for (int i = 0; !shadowOf(find.get()).isStoppedBySelf(); i++) {
            assertTrue("find did not finish", i < 300);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        find.destroy();
        Device.runServices();
        List<JSONObject> reports = mServer.reports(DeviceIdPref.getStoredDeviceId(mApp));
        // The last report is the one this find produced.
        return reports.get(reports.size() - 1);
    }

    /** A fix from the provider, a while after the one before. */
    private void simulate(Location fix) {
        // Advancing the clock 500 ms before stamping elapsed realtime makes each location newer
        // than the one before.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(mLocations).simulateLocation(fix);
    }

    private static Location fix(String provider, double lat, double lon, float accuracy) {
        Location l = new Location(provider);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAccuracy(accuracy);
        // Wall-clock time is set to now so the location does not look stale.
        l.setTime(System.currentTimeMillis());
        return l;
    }
}
