/*
 * Gathers the mobile cells and Wi-Fi access points around the device and writes them into a
 * FindAction as two delimited strings. The constructor registers a signal-strength listener that
 * calls back into setConnectedSignalStrength, so the connected cell carries whatever strength the
 * last callback sent. It also hooks MobileCellInfo to the telephony manager and sets up Wi-Fi
 * access. insertGeoAction fills the cell string first, then the Wi-Fi string.
 */
package com.velnenor.mx.android.geolocation;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.velnenor.mx.android.util.MxLog;
import com.velnenor.mx.common.model.FindAction;

import java.util.ArrayList;

public class GeoLocationMgr {

    private MobileCellInfo mMobileCellInfo;
    private final WifiAccessPointInfo mWifiAccessPointInfo;
    private final SignalStrengthsListener mListener;

    public GeoLocationMgr(Context ctx) {
        mMobileCellInfo = new MobileCellInfo(ctx);
        TelephonyManager telephonyManager =
                (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        mListener = new SignalStrengthsListener(this);
        telephonyManager.listen(mListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
        mMobileCellInfo.setTelephonyManager(telephonyManager);
        mWifiAccessPointInfo = new WifiAccessPointInfo();
        mWifiAccessPointInfo.setWifiManager(ctx);
    }

    public void setConnectedSignalStrength(String signalStrength) {
        mMobileCellInfo.setConnectedSignalStrength(signalStrength);
    }

    /**
     * Separates the fields within one record; every record, the last included, ends with a comma,
     * and an empty list gives an empty string.
     */
    private static final String DELIMITER = "#/";

    private ArrayList<CellObject> getCellInfo() {
        ArrayList<CellObject> mobileCells = mMobileCellInfo.getMobileCellsInRange();
        // A single clock reading is set on every cell, so all cells in one report share the same
        // timestamp.
        long timeStamp = System.currentTimeMillis();
        for (CellObject cellObject : mobileCells) {
            cellObject.setTimestamp(timeStamp);
        }
        return mobileCells;
    }

    public void init() {
        startAccessPointsScan();
    }

    public boolean startAccessPointsScan() {
        // Returns false when Wi-Fi is off; the scan finishes later, so reading results right away
        // returns whatever the platform last collected.
        return mWifiAccessPointInfo.startScan();
    }

    public ArrayList<WiFiObject> getWiFiAccessPointsInRange() {
        return mWifiAccessPointInfo.getWiFiAccessPointsInRange();
    }

    public void insertCellObjects(FindAction fa) {
        ArrayList<CellObject> list = getCellInfo();
        StringBuilder sb = new StringBuilder();
        for (CellObject cellObject : list) {
            // Example record: RAT "G", MCC "240", MNC "001", LAC "00a1", CID "1f2e", strength
            // "-75" and no timing advance give "G#/240#/001#/00a1#/1f2e#/-75#/null,", because a
            // null field is appended as "null".
            sb.append(cellObject.getRAT())
                    .append(DELIMITER)
                    .append(cellObject.getMCC())
                    .append(DELIMITER)
                    .append(cellObject.getMNC())
                    .append(DELIMITER)
                    .append(cellObject.getLAC())
                    .append(DELIMITER)
                    .append(cellObject.getCID())
                    .append(DELIMITER)
                    .append(cellObject.getSignalStrength())
                    .append(DELIMITER)
                    .append(cellObject.getTimingAdvance())
                    .append(",");
        }
        if (MxLog.getTestFlag()) {
            MxLog.d("Cell Info : " + sb.toString());
        }
        fa.setCellInfo(sb.toString());
    }

    public void insertGeoAction(FindAction fa) {
        // Each call sets its own field on fa, so their order does not change the result.
        insertCellObjects(fa);
        insertWiFiObjects(fa);
    }

    public void insertWiFiObjects(FindAction fa) {
        ArrayList<WiFiObject> list = this.getWiFiAccessPointsInRange();
        StringBuilder sb = new StringBuilder();
        for (WiFiObject wifiObject : list) {
            sb.append(wifiObject.getMACAddress())
                    .append(DELIMITER)
                    .append(wifiObject.getSSID())
                    .append(DELIMITER)
                    .append(wifiObject.getSignalStrength())
                    .append(",");
        }
        if (MxLog.getTestFlag()) {
            MxLog.d("Wifi Info : " + sb.toString());
        }
        fa.setWifiInfo(sb.toString());
    }
}
