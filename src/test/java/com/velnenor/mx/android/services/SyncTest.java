/*
 * Tests registration, check-in and the request queue that NetworkService drains, against an
 * MxServer whose request log and report lists the tests read. Requests wait as rows in
 * MxActionProvider; rows() counts them, and 0 means every request was sent and removed. setUp
 * points the application at the server and keeps the stored device id, by which the server keys
 * devices and reports.
 */
package com.velnenor.mx.android.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlarmManager;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;

import com.velnenor.mx.android.CCApplication;
import com.velnenor.mx.android.Device;
import com.velnenor.mx.android.DeviceIdPref;
import com.velnenor.mx.android.RegisteredPref;
import com.velnenor.mx.android.c2dm.C2DMManager;
import com.velnenor.mx.android.c2dm.C2DMRegistrationService;
import com.velnenor.mx.android.provider.MxActionProvider;
import com.velnenor.mx.android.receivers.AlarmReceiver;
import com.velnenor.mx.android.ui.ActivePref;
import com.velnenor.mx.android.util.SharedPrefHelper;
import com.velnenor.mx.stub.MxServer;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    private MxServer mServer;
    private CCApplication mApp;
    private String mDeviceId;

    @Before
    public void setUp() throws Exception {
        mServer = MxServer.start();
        mApp = CCApplication.getApplication();
        assertTrue(mApp.setUrl(mServer.url()));
        mDeviceId = DeviceIdPref.getStoredDeviceId(mApp);
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    @Test
    public void registrationFetchesATokenAndRetries() throws Exception {
        // The com.google account supplies the googleId that registration sends to the server.
        shadowOf(AccountManager.get(mApp)).addAccount(new Account("owner@gmail.com", "com.google"));
        C2DMRegistrationService.registerMx(mApp, false);
        Device.runServices();

        String device = "/myxperia/cc/devices/" + mDeviceId;
        List<String> log = mServer.log();
        // Trace: the first PUT to the device path gets 401, a POST for an access token gets 200,
        // and the PUT is retried with 200. Each line is passed as the message so a failure shows
        // it.
        assertTrue(log.get(0), log.get(0).startsWith("PUT " + device + "?currentTime=") && log.get(0).endsWith(" 401"));
        assertTrue(log.get(1), log.get(1).startsWith("POST /oauthv2/accesstoken") && log.get(1).endsWith(" 200"));
        assertTrue(log.get(2), log.get(2).startsWith("PUT " + device) && log.get(2).endsWith(" 200"));
        assertNotNull(SharedPrefHelper.readString(mApp, "AUTH_TOKEN", null));
        assertTrue(new RegisteredPref(mApp).isRegistered());
        assertEquals("owner@gmail.com", mServer.device(mDeviceId).getString("googleId"));
        // The registration request left no row behind in the queue.
        assertEquals(0, rows());

        // A pre-registration learns from the server how the account was made.
        C2DMRegistrationService.registerMx(mApp, true);
        Device.runServices();
        // A device the server already knows yields account_creation_type 1; an unknown one yields
        // 2, as in the next test.
        assertEquals(1, SharedPrefHelper.readInt(mApp, "account_creation_type", 0));
    }

    @Test
    public void preRegistrationOfAnUnknownDeviceStoresItsAccountType() {
        C2DMRegistrationService.registerMx(mApp, true);
        Device.runServices();
        assertEquals(2, SharedPrefHelper.readInt(mApp, "account_creation_type", 0));
        assertEquals("yes", mServer.device(mDeviceId).optString("preRegister"));
    }

    @Test
    public void checkInRunsQueuedActionsAndReportsThem() throws Exception {
        new ActivePref(mApp).setActive(true);
        // queue returns the operation id the server gives the action, and the report must carry it
        // back.
        String operationId = mServer.queue(mDeviceId, new JSONObject().put("type", "status"));
        C2DMManager.checkIn(mApp);
        List<Intent> ran = Device.runServices();

        // The check-in runs CheckinService as its second service, at index 1.
        assertEquals(CheckinService.class.getName(), ran.get(1).getComponent().getClassName());
        List<JSONObject> reports = mServer.reports(mDeviceId);
        assertEquals(1, reports.size());
        assertEquals("status", reports.get(0).getString("type"));
        assertEquals(operationId, reports.get(0).getString("operationId"));
        assertEquals("COMPLETE", reports.get(0).getString("state"));
        assertEquals(0, rows());
    }

    @Test
    public void failedRequestsStayQueuedAndAreRetriedWithBackOff() throws Exception {
        // The port is taken from the URL after its last colon, so a restarted server answers at
        // the URL the app already holds.
        int port = Integer.parseInt(mServer.url().replaceAll(".*:", ""));
        mServer.stop();
        // Queued while the server is down, so the send fails and the row stays.
        queuePut("{\"type\":\"status\",\"operationId\":\"7\",\"state\":\"COMPLETE\"}");
        Device.runServices();

        assertEquals(1, rows());
        // "NA" is the default when nothing is stored, so any other value means the failure was
        // recorded.
        assertFalse("NA".equals(SharedPrefHelper.readString(mApp, "last_network_exception", "NA")));
        // After one failure the stored retry time reads 9000 ms, while the alarm below is set
        // about 3000 ms ahead; a successful send resets the stored value to 3000.
        assertEquals(9000L, (long) SharedPrefHelper.readLong(mApp, "http_retry_time", 0L));
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) mApp
                .getSystemService(CCApplication.ALARM_SERVICE)).getNextScheduledAlarm();
        Intent check = shadowOf(alarm.operation).getSavedIntent();
        assertEquals("com.velnenor.mx.intent.CHECK_QUEUE", check.getAction());
        // 1000 ms of slack covers the time the test itself takes.
        assertEquals(3000L, alarm.triggerAtTime - System.currentTimeMillis(), 1000L);

        mServer = MxServer.start(port);
        // Delivering the CHECK_QUEUE intent by hand plays the alarm firing, and the queue is then
        // drained.
        new AlarmReceiver().onReceive(mApp, check);
        Device.runServices();
        assertEquals(0, rows());
        JSONObject report = mServer.reports(mDeviceId).get(0);
        // The earlier network failure is sent along with the next report.
        assertTrue(report.has("lastnetworkexception"));
        assertEquals(3000L, (long) SharedPrefHelper.readLong(mApp, "http_retry_time", 0L));
    }

    @Test
    public void malformedRowIsDroppedAndTheQueueGoesOn() throws Exception {
        // An unparseable row is removed instead of blocking the queue, so the valid row after it
        // is still sent.
        queuePut("not json");
        queuePut("{\"type\":\"status\",\"operationId\":\"8\",\"state\":\"COMPLETE\"}");
        Device.runServices();
        assertEquals(0, rows());
        assertEquals("8", mServer.reports(mDeviceId).get(0).getString("operationId"));
    }

    /**
     * Inserts a PUT row and starts NetworkService; the caller's runServices runs it.
     */
    private void queuePut(String json) {
        ContentValues row = new ContentValues();
        row.put(MxActionProvider.REQTYPE, MxActionProvider.PUT);
        row.put(MxActionProvider.JSONACTION, json);
        mApp.getContentResolver().insert(MxActionProvider.CONTENT_URI, row);
        mApp.startService(new Intent(mApp, NetworkService.class));
    }

    private int rows() {
        // try-with-resources closes the cursor after it is counted.
        try (Cursor c = mApp.getContentResolver().query(MxActionProvider.CONTENT_URI, null, null,
                null, null)) {
            return c.getCount();
        }
    }
}
