/*
 * Reads a warranty timestamp once from a system binder service and stores it as a formatted date
 * in shared preferences. onCreate takes a partial wake lock, starts a background handler thread
 * and binds to the service. The connection callback keeps the binder and posts one message, and
 * the handler thread then does the read, writes the preference and stops the service. onDestroy
 * unbinds, quits the thread and releases the wake lock, so the CPU stays awake from creation until
 * the read finishes or binding fails.
 */
package com.velnenor.mx.android.device;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.Process;
import android.os.RemoteException;

import com.sonyericsson.android.bootinfoif.IMiscTaService;
import com.velnenor.mx.android.util.DateFormatHelper;
import com.velnenor.mx.android.util.MxGaUtil;
import com.velnenor.mx.android.util.MxLog;
import com.velnenor.mx.android.util.SharedPrefHelper;

import java.util.List;

public class MiscTaBinder extends Service {

    public static final String MISC_TA_SERVICE_ACTION_NAME =
            "com.sonyericsson.android.bootinfoif.IMiscTaService";
    /**
     * Code of the one job the handler knows; a message with any other code skips the read but
     * still stops the service.
     */
    private static final int READ_WARRANTY_TIME_MSG = 0x10010;
    private HandlerThread mHandlerThread;

    private Handler mHandler;
    private IMiscTaService mMiscTaService = null;

    /**
     * Held from onCreate until onDestroy, so the device cannot sleep between binding and the end
     * of the read.
     */
    private PowerManager.WakeLock mPMwakelock;

    @Override
    public void onCreate() {
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        mPMwakelock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, 
                "com.velnenor.mx.android.device.misctabinder");
        
        mPMwakelock.acquire();
        // Must run before bindService, because onServiceConnected posts to mHandler and needs it
        // to exist.
        initBackgroundThread();
        try {
            Intent miscTaServiceIntent =
                    new Intent(MISC_TA_SERVICE_ACTION_NAME);
            // Comes back null unless exactly one service matches the action.
            miscTaServiceIntent = createExplicitFromImplicitIntent(this, miscTaServiceIntent);
            if (miscTaServiceIntent == null) {
                // Nothing is bound, so onDestroy has nothing to unbind.
                mConnection = null;
                stopSelf();
            } else if (!bindService(miscTaServiceIntent, mConnection, Context.BIND_AUTO_CREATE)) {
                // No connection callback will come to stop the service.
                stopSelf();
            }
        } catch (SecurityException e) {
            MxLog.e("Unable to bind to MiscTA service: " + e);
            MxGaUtil.sendException(this, e);
            // Any bind failure ends the service at once; onDestroy still releases the thread and
            // the wake lock.
            stopSelf();
        }
    }

    // Turns the implicit intent into an explicit one when exactly one service matches it,
    // otherwise returns null.
    public static Intent createExplicitFromImplicitIntent(Context context, Intent implicitIntent) {
        Intent explicitIntent = null;
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> resolveInfo = pm.queryIntentServices(implicitIntent, 0);
        // Zero or several matches leave explicitIntent null, and the caller then stops the
        // service.
        if (resolveInfo != null && resolveInfo.size() == 1) {
            ResolveInfo serviceInfo = resolveInfo.get(0);
            String packageName = serviceInfo.serviceInfo.packageName;
            String className = serviceInfo.serviceInfo.name;
            ComponentName component = new ComponentName(packageName, className);

            // Copies the implicit intent's action and other contents, then pins the copy to the
            // one resolved component.
            explicitIntent = new Intent(implicitIntent);
            explicitIntent.setComponent(component);
        }
        return explicitIntent;
    }

    private void initBackgroundThread() {
        mHandlerThread = new HandlerThread("MiscTaBinder", Process.THREAD_PRIORITY_LESS_FAVORABLE);
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch(msg.what) {
                    case READ_WARRANTY_TIME_MSG:
                        readWarrantyTime();
                        break;
                    default:
                }
                // Runs after every message, so the service ends after one attempt whatever its
                // outcome.
                stopSelf();
            }
        };
    }

    @Override
    public void onDestroy() {
        // Null only when no single service matched and nothing was bound.
        if (mConnection != null) {
            unbindService(mConnection);
        }
        mHandlerThread.quit();
        // Releasing a wake lock that is not held would throw, so release only while it is held.
        if(mPMwakelock.isHeld()) {
            mPMwakelock.release();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Null means clients cannot bind; the service runs only when it is started.
        return null;
    }

    private void readWarrantyTime() {
        long result = 0;
        // If the connection dropped before the message ran, the reference is null and the result
        // stays 0, which is stored as "NA".
        if(mMiscTaService != null){
            int status[] = new int[1];
            try {
                byte[] warrantyStatus = mMiscTaService.readUnit(10020, status);
                // A null array or a negative status leaves result at 0.
                if (warrantyStatus != null && status[0] >= 0) {
                    // Little-endian seconds since epoch
                    for (int i = 0; i < warrantyStatus.length; i++) {
                        // Each byte is masked to 0..255 before shifting, so sign extension cannot
                        // spill into higher bytes; for example, bytes {0x10, 0x27, 0x00, 0x00}
                        // give 0x2710 = 10000.
                        result += ((long) warrantyStatus[i] & 0xFFL) << (8 * i);
                    }
                }
            } catch (RemoteException e) {
                MxGaUtil.sendException(this, e);
                MxLog.e("Failure in reading warranty time: " + e);
            } catch (RuntimeException e){
                MxGaUtil.sendException(this, e);
                MxLog.e("RuntimeException: " + e);
            }
        }

        // A failed read and a stored zero both end here, and both are written as "NA".
        if (result == 0) {
            SharedPrefHelper.writeString(this, "warranty_time", "NA");
        } else {
            // Seconds are scaled to milliseconds before formatting, so 10000 becomes 10000000.
            SharedPrefHelper.writeString(this, "warranty_time",
                    DateFormatHelper.convertToDateFormat(result * 1000));
        }
    }

    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is stored before the message is posted, so readWarrantyTime finds it set.
            mMiscTaService = IMiscTaService.Stub.asInterface(service);
            Message msg = mHandler.obtainMessage();
            msg.what = READ_WARRANTY_TIME_MSG;
            mHandler.sendMessage(msg);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only clears the reference; a read that runs later finds null and writes "NA".
            mMiscTaService = null;
        }
    };
}
