/*
 * Drives the push flow end to end under Robolectric against a local MxServer stub. It covers
 * registration with the push service, the re-registration rules, the unregister and retry
 * broadcasts, incoming messages turned into queued action rows, the INIT path that reads the
 * warranty time from a TA service, and the weekly alarm. setUp starts a fresh stub and points the
 * application URL at it before any test code runs, and tearDown stops it. The helpers sent and
 * getRows read results back from the recorded broadcasts and from MxActionProvider.
 */
package com.velnenor.mx.android.c2dm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.os.Looper;

import com.sonyericsson.android.bootinfoif.IMiscTaService;
import com.velnenor.mx.android.CCApplication;
import com.velnenor.mx.android.CCIntent;
import com.velnenor.mx.android.Device;
import com.velnenor.mx.android.DeviceIdPref;
import com.velnenor.mx.android.device.MiscTaBinder;
import com.velnenor.mx.android.provider.MxActionProvider;
import com.velnenor.mx.android.services.NetworkService;
import com.velnenor.mx.android.ui.ActivePref;
import com.velnenor.mx.android.util.DateFormatHelper;
import com.velnenor.mx.android.util.SharedPrefHelper;
import com.velnenor.mx.stub.MxServer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * Started per test; its device records are how the test sees what the app actually sent to the
     * server.
     */
    private MxServer mServer;
    private Context mApp;

    @Before
    public void setUp() throws Exception {
        mServer = MxServer.start();
        mApp = Device.app();
        // Must follow MxServer.start, because the URL comes from the running stub; without it the
        // app would contact its configured host instead.
        CCApplication.getApplication().setUrl(mServer.url());
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    @Test
    public void pushRegistrationStoresTheIdAndRegistersWithTheServer() throws Exception {
        C2DMManager.register(mApp);
        // The test relies on Device.settle(300) to let the registration broadcast be recorded
        // before it is read; get(0) below throws if none was sent.
        Device.settle(300);
        Intent registration = sent(C2DMIntent.INTENT_GCM_REGISTRATION).get(0);
        String id = registration.getStringExtra(C2DMIntent.EXTRA_REGISTRATION_ID);
        assertEquals(id, new C2DMRegistrationId(mApp).getString());
        assertEquals("GCM", SharedPrefHelper.readString(mApp, "pushType", null));
        // Storing the id starts C2DMRegistrationService first. The ran list holds the intents of
        // the services that Device.runServices ran. After that, the stub holds the same id and
        // push type GCM under the stored device id.
        List<Intent> ran = Device.runServices();
        assertEquals(C2DMRegistrationService.class.getName(), ran.get(0).getComponent().getClassName());
        JSONObject device = mServer.device(DeviceIdPref.getStoredDeviceId(mApp));
        assertEquals(id, device.getString("c2dmRegistrationId"));
        assertEquals("GCM", device.getString("pushType"));

        // The same id again changes nothing.
        mApp.sendBroadcast(registration);
        // An empty list means replaying the identical registration started no service at all.
        assertTrue(Device.runServices().isEmpty());

        // From the fourth re-registration on, the count resets and the device registers again.
        SharedPrefHelper.writeInt(mApp, "key_reregister_count", 4);
        mApp.sendBroadcast(registration);
        assertEquals(C2DMRegistrationService.class.getName(),
                Device.runServices().get(0).getComponent().getClassName());
        // Reading 0, and not the -1 default, shows the counter was written back to zero rather
        // than removed.
        assertEquals(0, SharedPrefHelper.readInt(mApp, "key_reregister_count", -1));

        // An unregistration carries no id, and once the main looper idles the stored id is null.
        mApp.sendBroadcast(new Intent(C2DMIntent.INTENT_GCM_REGISTRATION)
                .putExtra(C2DMIntent.EXTRA_UNREGISTERED, "yes"));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(new C2DMRegistrationId(mApp).getString());

        // Clearing first makes get(0) below pick the retry's registration and not the one from the
        // start of the test.
        shadowOf(CCApplication.getApplication()).clearBroadcastIntents();
        mApp.sendBroadcast(new Intent(C2DMIntent.INTENT_GCM_REGISTRATION_RETRY));
        Device.settle(300);
        // The retry registers anew, and the test expects the same id as the first registration.
        assertEquals(id, sent(C2DMIntent.INTENT_GCM_REGISTRATION).get(0)
                .getStringExtra(C2DMIntent.EXTRA_REGISTRATION_ID));
    }

    @Test
    public void withTheCtaPackageNoPushRegistrationIsMade() {
        PackageInfo cta = new PackageInfo();
        cta.packageName = "com.velnenor.cta";
        // Only the presence of a package named com.velnenor.cta differs from the first test, and
        // it is enough for register to send no registration broadcast.
        shadowOf(mApp.getPackageManager()).installPackage(cta);
        C2DMManager.register(mApp);
        Device.settle(300);
        assertTrue(sent(C2DMIntent.INTENT_GCM_REGISTRATION).isEmpty());
    }

    @Test
    public void pushMessageQueuesAGetRowPerTopic() {
        // The topics object has two entries, mx with an extras object and b empty, and the
        // category is the app's own package name.
        Intent push = new Intent(C2DMIntent.INTENT_RECEIVE).addCategory(mApp.getPackageName())
                .putExtra("message", "{\"topics\":{\"mx\":{\"extras\":{\"OPERATION_ID\":\"5\"}},\"b\":{}}}");
        // While the device is not active, the message queues nothing.
        new C2DMMessageReceiver().onReceive(mApp, push);
        assertEquals(0, getRows().size());

        // Once active, each topic becomes one get row, so two here. The mx row holds just its
        // extras object, and NetworkService is started to work the queue.
        new ActivePref(mApp).setActive(true);
        new C2DMMessageReceiver().onReceive(mApp, push);
        List<String> rows = getRows();
        assertEquals(2, rows.size());
        assertTrue(rows.contains("{\"OPERATION_ID\":\"5\"}"));
        assertEquals(NetworkService.class.getName(),
                shadowOf(CCApplication.getApplication()).getNextStartedService().getComponent().getClassName());

        // A data.message without a topics key adds no row. The malformed JSON in the next call
        // adds none either; it is only logged under tag MX.
        new C2DMMessageReceiver().onReceive(mApp, new Intent(C2DMIntent.INTENT_RECEIVE)
                .putExtra("data.message", "{\"other\":1}"));
        assertEquals(2, getRows().size());
        new C2DMMessageReceiver().onReceive(mApp, new Intent(C2DMIntent.INTENT_RECEIVE)
                .putExtra("message", "{topics"));
        assertEquals(2, getRows().size());
        // Scans every MX log line, because the parse error only has to appear in one of them.
        boolean logged = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MX")) {
            logged |= item.msg.startsWith("error parsing JSON");
        }
        assertTrue(logged);
    }

    @Test
    public void initReadsTheWarrantyTimeAndRegistersAgainWhileActive() {
        // A one-element array lets the anonymous Stub record the unit it was asked for; a plain
        // local int could not be assigned from inside it.
        final int[] unitRead = new int[1];
        IMiscTaService.Stub ta = new IMiscTaService.Stub() {
            @Override
            public byte[] readUnit(int unit, int[] status) {
                unitRead[0] = unit;
                status[0] = 0;
                // 1700000000 s, little-endian
                return new byte[] {0x00, (byte) 0xF1, 0x53, 0x65};
            }
        };
        // These package manager entries let the app resolve the TA service by its action.
        // setComponentNameAndServiceForBindService makes bindService hand back the fake stub.
        ComponentName taService = new ComponentName("com.sonyericsson.android.bootinfoif", "MiscTaService");
        shadowOf(mApp.getPackageManager()).addServiceIfNotPresent(taService);
        shadowOf(mApp.getPackageManager()).addIntentFilterForService(taService,
                new IntentFilter(MiscTaBinder.MISC_TA_SERVICE_ACTION_NAME));
        shadowOf(CCApplication.getApplication()).setComponentNameAndServiceForBindService(taService, ta);
        // Being active is what makes this INIT also raise the re-registration count to 1 and send
        // a new registration.
        new ActivePref(mApp).setActive(true);

        // CCInitReceiver forwards its INIT as the C2DM INIT.
        mApp.sendBroadcast(new Intent(CCIntent.INTENT_INIT));
        // Idling delivers the INIT to its receivers, then Device.runServices runs the services
        // they started, among them the TA reader.
        shadowOf(Looper.getMainLooper()).idle();
        Device.runServices();
        assertEquals(10020, unitRead[0]);
        // The stored warranty_time is the millisecond form of the seconds value the fake returns,
        // formatted by DateFormatHelper.
        assertEquals(DateFormatHelper.convertToDateFormat(1700000000000L),
                SharedPrefHelper.readString(mApp, "warranty_time", null));
        assertEquals(1, SharedPrefHelper.readInt(mApp, "key_reregister_count", 0));
        Device.settle(300);
        assertFalse(sent(C2DMIntent.INTENT_GCM_REGISTRATION).isEmpty());
    }

    @Test
    public void warrantyReaderStopsWhenNoTaServiceCanBeBound() {
        // No TA service on the device.
        Device.run(new Intent(mApp, MiscTaBinder.class));
        // With no service answering the TA action, running the reader must still end with its wake
        // lock released.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

        // One TA service, which refuses the bind.
        ComponentName taService = new ComponentName("com.sonyericsson.android.bootinfoif", "MiscTaService");
        shadowOf(mApp.getPackageManager()).addServiceIfNotPresent(taService);
        shadowOf(mApp.getPackageManager()).addIntentFilterForService(taService,
                new IntentFilter(MiscTaBinder.MISC_TA_SERVICE_ACTION_NAME));
        // declareActionUnbindable makes the bind fail for that action, so the reader finds a
        // service but cannot bind it; the wake lock must again be released.
        shadowOf(CCApplication.getApplication()).declareActionUnbindable(MiscTaBinder.MISC_TA_SERVICE_ACTION_NAME);
        Device.run(new Intent(mApp, MiscTaBinder.class));
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void weeklyAlarmIsSetAndRemovedWhenInactive() {
        AlarmManager am = (AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE);
        C2DMManager.scheduleRegistration(mApp);
        ShadowAlarmManager.ScheduledAlarm weekly = shadowOf(am).peekNextScheduledAlarm();
        // One week in milliseconds: 7 × 24 × 3,600,000 = 604,800,000. The PendingIntent fires
        // C2DMIntent.INTENT_INIT.
        assertEquals(604800000L, weekly.interval);
        assertEquals(C2DMIntent.INTENT_INIT, shadowOf(weekly.operation).getSavedIntent().getAction());
        // The device is not active here, so handling that INIT cancels the alarm and none remains.
        mApp.sendBroadcast(new Intent(C2DMIntent.INTENT_INIT));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(am).peekNextScheduledAlarm());
    }

    /**
     * Returns recorded broadcasts with the given action in send order, or an empty list.
     * Recordings pile up over a test unless they are cleared.
     */
    private List<Intent> sent(String action) {
        List<Intent> found = new ArrayList<Intent>();
        for (Intent i : shadowOf(CCApplication.getApplication()).getBroadcastIntents()) {
            if (action.equals(i.getAction())) {
                found.add(i);
            }
        }
        return found;
    }

    /**
     * Reads the JSONACTION column of every row under the /get URI. try-with-resources closes the
     * cursor even when a read fails.
     */
    private List<String> getRows() {
        List<String> rows = new ArrayList<String>();
        try (Cursor c = mApp.getContentResolver().query(
                android.net.Uri.parse(MxActionProvider.CONTENT_URI + "/get"), null, null, null, null)) {
            while (c.moveToNext()) {
                rows.add(c.getString(MxActionProvider.JSONACTION_COLUMN));
            }
        }
        return rows;
    }
}
