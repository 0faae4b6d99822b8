/*
 * Works through a queue of pending requests stored in MxActionProvider on a background
 * HandlerThread, holding a partial wake lock while it runs. Each start command posts one message
 * to that thread. The handler checks for an active network and then calls checkPendingReq, which
 * takes the queue's first row by priority, handles it and queries again. A server failure stops
 * the run, saves the error text and arms a CHECK_QUEUE alarm whose delay triples after each
 * failure. Emptying the queue resets that delay to 3000 ms.
 */
package com.velnenor.mx.android.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.Process;

import com.velnenor.mx.android.provider.MxActionProvider;
import com.velnenor.mx.android.receivers.AlarmReceiver;
import com.velnenor.mx.android.ui.MxResource;
import com.velnenor.mx.android.ui.MxResourceException;
import com.velnenor.mx.android.ui.WipeControl;
import com.velnenor.mx.android.util.EnableServices;
import com.velnenor.mx.android.util.MxGaUtil;
import com.velnenor.mx.android.util.MxLog;
import com.velnenor.mx.android.util.SharedPrefHelper;
import com.velnenor.mx.common.model.Action;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class NetworkService extends Service {

    private Context myContext;
    /**
     * Message code for the only case the handler acts on; any other code falls to the default
     * branch and does nothing.
     */
    private static final int HANDLE_NETWORK_REQ = 65537;
    private HandlerThread mHandlerThread;
    /**
     * Factor applied to the stored retry delay after each failure, so successive delays run 3000,
     * 9000, 27000 ms and so on.
     */
    private static int HTTP_RETRY_TIME = 3;
    /**
     * Created on the first handled message, together with mConnMgr, and reused for later messages.
     */
    private PowerManager.WakeLock mPMwakelock;
    private Handler mHandler;
    /**
     * Stays null until getWakelock runs, so hasNetwork only reports a network when called from
     * handleMessage.
     */
    private ConnectivityManager mConnMgr;

    /**
     * Returns true only when there is an active network that reports itself available. In that
     * case it also cancels the alarm matching a CHECK_QUEUE broadcast, because the queue is about
     * to be handled right away.
     */
    private boolean hasNetwork() {

        NetworkInfo ntInfo = null;
        boolean state = false;

        if (mConnMgr != null) {
            ntInfo = mConnMgr.getActiveNetworkInfo();
        }

        if (ntInfo != null && ntInfo.isAvailable()) {

            AlarmManager am = (AlarmManager) myContext.getSystemService(Context.ALARM_SERVICE);
            am.cancel(PendingIntent.getBroadcast(myContext, 0, new Intent("com.velnenor.mx.intent.CHECK_QUEUE"), PendingIntent.FLAG_CANCEL_CURRENT));
            state = true;
        }
        return state;
    }

    private boolean good2go() {

        return hasNetwork();

    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        myContext = getApplicationContext();

        // The handler has to exist before onStartCommand posts to it; the platform calls onCreate
        // before the first onStartCommand.
        initBackgroundThread();
    }

    @Override
    public void onDestroy() {
        if (null != mHandlerThread) {
            // Quitting the looper ends the background thread, and any messages still queued are
            // discarded.
            Looper looper = mHandlerThread.getLooper();
            if (null != looper)
                looper.quit();
            mHandlerThread = null;
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Each start, including a redelivered one, posts one request message; several starts are
        // handled one after another on the background thread.
        Message msg = mHandler.obtainMessage();
        msg.what = HANDLE_NETWORK_REQ;
        mHandler.sendMessage(msg);

        // If the process is killed before the service stops itself, the system restarts it and
        // delivers the intent again.
        return Service.START_REDELIVER_INTENT;
    }

    private void getWakelock() {
        if (mPMwakelock == null) {

            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            mPMwakelock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    "com.velnenor.mx.android.networkservice");
            mConnMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        }
        // Acquired for every message and released in the handler's finally block, so the CPU is
        // held awake for one message at a time.
        mPMwakelock.acquire();
    }

    private void releaseWakelock() {
        // Release is attempted only while the lock is held.
        if (mPMwakelock.isHeld()) {
            mPMwakelock.release();
        }
    }

    private void initBackgroundThread() {
        // Queue work runs off the main thread at a lower priority.
        mHandlerThread = new HandlerThread("NetworkService", Process.THREAD_PRIORITY_LESS_FAVORABLE);
        mHandlerThread.start();

        mHandler = new Handler(mHandlerThread.getLooper()) {
            public void handleMessage(Message msg) {
                try {
                    getWakelock();

                    // Without a network the message is dropped; nothing is scheduled and the
                    // service is not stopped at this point.
                    if (good2go()) {
                        switch (msg.what) {

                            case HANDLE_NETWORK_REQ: {

                                if (checkPendingReq()) {
                                    stopSelf();
                                }

                                break;
                            }

                            default: {

                                break;
                            }

                        }
                    }
                }

                finally {
                    releaseWakelock();
                }
            }
        };
    }

    /**
     * Returns true when the loop ended because the queue was empty, and false when a server
     * failure cut it short and a retry was scheduled. Each pass reads only the first row of a
     * fresh priority-ordered query, so a row is revisited only if it was not deleted.
     */
    private boolean checkPendingReq() {
        boolean noMoreRequests = true;
        Cursor curs = null;
        try {
            curs = myContext.getContentResolver().query(MxActionProvider.MX_ACTION_URI,
                    null, null, null, "priority");
            // Runs until the query returns null or an empty cursor.
            while (curs != null && curs.getCount() > 0) {

                // Moves onto the first row, which is the only row handled in this pass.
                if (curs.moveToNext()) {
                    String reqContent = curs.getString(MxActionProvider.JSONACTION_COLUMN);
                    try {
                        JSONObject jo = new JSONObject(reqContent);
                        try {
                            MxResource mxs = new MxResource(myContext);
                            // A "get" row fetches actions for the row's OPERATION_ID; opId stays
                            // null when the JSON has no such key.
                            if (curs.getString(MxActionProvider.REQTYPE_COLUMN).equals("get")) {
                                String opId = null;

                                if (jo.has("OPERATION_ID"))
                                    opId = jo.getString("OPERATION_ID");
                                List<Action> actions = mxs.getActions(opId);

                                if (actions != null && !actions.isEmpty()) {

                                    for (Action action : actions) {
                                        // The cursor variable is reused for the "get" sub-query,
                                        // so the queue cursor is closed first.
                                        curs.close();

                                        Uri getUri = Uri.parse(MxActionProvider.MX_ACTION_URI + "/get");
                                        curs = myContext.getContentResolver().query(getUri, null, null, null, null);
                                        if (curs != null) {
                                            for (int i = 0; i < curs.getCount(); i++) {
                                                curs.moveToNext();
                                                // Each row is deleted before it is compared, so the
                                                // row whose OPERATION_ID matches the action is
                                                // deleted too and the scan then stops. With rows A,
                                                // B, C and an action for B, rows A and B are removed
                                                // and C stays.
                                                deleteContent(curs);
                                                JSONObject queuedJo = new JSONObject(curs.getString(MxActionProvider.JSONACTION_COLUMN));
                                                if (queuedJo.has("OPERATION_ID")) {
                                                    String queuedOpId = queuedJo.getString("OPERATION_ID");
                                                    if (action.getOperationId() != null && action.getOperationId().equals(queuedOpId)) {
                                                        break;
                                                    }
                                                }

                                            }
                                        } else {
                                            // If the sub-query returns null, the remaining actions
                                            // are not handed to CheckinService.
                                            break;
                                        }
                                        // CheckinService is started for the action even if no
                                        // queued row matched its operation id.
                                        Intent newIntent = new Intent();
                                        newIntent.setAction("com.velnenor.mx.intent.CHECKIN");
                                        newIntent.putExtra("ACTION", action);
                                        newIntent.setClass(myContext, CheckinService.class);
                                        myContext.startService(newIntent);
                                    }

                                } else {
                                    // With no actions returned, the "get" request itself is
                                    // dropped from the queue.
                                    deleteContent(curs);
                                }
                            } else if (curs.getString(MxActionProvider.REQTYPE_COLUMN).equals("nonet_reg")){
                                deleteContent(curs);
                                // The row is deleted before the services are enabled.
                                EnableServices.enableAll(myContext, true);
                            } else {
                                // Any other request type is sent through setAction, with the last
                                // recorded network error attached if one exists.
                                String lastException = SharedPrefHelper.readString(myContext,
                                        "last_network_exception", "NA");
                                // "NA" is the default when no error has been recorded, so the
                                // field is added only after an earlier failure.
                                if (!lastException.equals("NA")) {
                                    jo.put("lastnetworkexception", lastException);
                                }
                                mxs.setAction(jo);
                                // The row is deleted only after setAction returns, so a failing
                                // upload leaves it in the queue for the retry.
                                deleteContent(curs);
                            }
                        } catch (MxResourceException e) {
                            MxGaUtil.sendException(this, e);
                            MxLog.e("connection failure - scheduling a retry " + e);
                            SharedPrefHelper.writeString(myContext, "last_network_exception", e.toString());
                            if (curs != null) {
                                curs.close();
                            }
                            // retryHttp schedules the alarm and raises the delay. Setting
                            // noMoreRequests to false keeps the finally block from resetting that
                            // delay.
                            retryHttp();
                            noMoreRequests = false;
                            break;
                        }

                    } catch (JSONException e) {
                        MxGaUtil.sendException(this, e);
                        MxLog.e("error parsing JSON in MxProvider" + e);
                        // A row whose JSON cannot be parsed is removed so it cannot stay at the
                        // head of the queue.
                        deleteContent(curs);
                    }
                }

                if (curs != null) {
                    curs.close();
                }

                // Re-querying picks up the new head of the queue, including rows added while the
                // last one was handled.
                curs = myContext.getContentResolver().query(MxActionProvider.MX_ACTION_URI,
                        null, null, null, "priority");
            }

        } finally {
            if (curs != null) {
                curs.close();
            }

            if (noMoreRequests) {
                resetExceptionTimer();
            }
            // The service stops itself whether the queue was emptied or a retry was scheduled.
            stopSelf();
        }
        // Runs after either outcome of the loop, and only when the wipe-in-progress flag is set in
        // preferences.
        if (SharedPrefHelper.readBoolean(getApplicationContext(), WipeControl.WIPE_IN_PROGRESS, false)) {
            new WipeControl(getApplicationContext()).wipe();
        }

        return noMoreRequests;

    }

    private void resetExceptionTimer() {
        // Same value as the default read in retryHttp, so the next failure again starts at 3000
        // ms.
        long httpTime = 3000L;

        SharedPrefHelper.writeLong(myContext, "http_retry_time", httpTime);
    }

    private void deleteContent(Cursor curs) {

        Uri uriDelete = Uri.parse(MxActionProvider.MX_ACTION_URI + "/" + curs.getString(MxActionProvider.ID_COLUMN));
        myContext.getContentResolver().delete(uriDelete, null, null);
    }

    private void retryHttp() {
        // The current delay arms this alarm and is then tripled for the next failure; for example
        // 3000 ms is used now and 9000 ms is stored.
        long httpTime = SharedPrefHelper.readLong(myContext, "http_retry_time", (3 * 1000L));
        AlarmReceiver.setNonRepeating(myContext, httpTime, "com.velnenor.mx.intent.CHECK_QUEUE");

        httpTime = httpTime * HTTP_RETRY_TIME;

        SharedPrefHelper.writeLong(myContext, "http_retry_time", httpTime);
        stopSelf();
    }
}
