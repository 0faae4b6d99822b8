package com.velnenor.mx.android.geolocation;

import android.content.Context;
import android.telephony.CellLocation;
import android.telephony.NeighboringCellInfo;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import com.velnenor.mx.android.util.MxGaUtil;
import com.velnenor.mx.android.util.MxLog;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

/**
 * Builds the cell list from the connected GSM cell, its neighbours and cells connected within the
 * last minute.
 */
public class MobileCellInfo {

    public static final int QUERY_EXCEPTION = 1;
    public static final int QUERY_OK = 0;
    protected static final int SEARCH_RESULT = 1;
    private String mMNC;
    private String mMCC;

    private TelephonyManager mManager;
    private String mConnectedSignalStrength;
    private final Context mContext;
    private Queue<CellObject> mLastConnectedCells;

    /**
     * Window, in milliseconds, for keeping a previously connected cell: 60 s.
     */
    private static final int RANGE_TIME = 60000;
    private static final int LAC_LENGTH = 4;
    /**
     * At most this many previously connected cells are kept; the oldest is dropped first.
     */
    private static final int LAST_MOBILE_CELL_QUEUE_SIZE = 10;

    /**
     * Interface method for cell change listener. When cell change, we receive
     * event on this method and we call method getConnectedCell of this class to
     * get the current connected cell information
     */
    private PhoneStateListener mListenCellLocation = new PhoneStateListener() {

        // Records the current cell on every location change. A null cell (a non-GSM location) is
        // not queued; once the queue holds 10 cells, the head is removed before adding.
        public void onCellLocationChanged(CellLocation location) {
            if (mLastConnectedCells == null) {
                mLastConnectedCells = new LinkedList<CellObject>();
            }
            CellObject newCellObject = getConnectedCell();
            if (newCellObject != null) {
                if (mLastConnectedCells.size() == 0) {
                    mLastConnectedCells.add(newCellObject);
                } else if (mLastConnectedCells.size() == LAST_MOBILE_CELL_QUEUE_SIZE) {
                    mLastConnectedCells.remove();
                    mLastConnectedCells.add(newCellObject);
                } else {
                    mLastConnectedCells.add(newCellObject);
                }
            }
        }
    };

    public MobileCellInfo(Context context) {
        mContext = context;
        mLastConnectedCells = new LinkedList<CellObject>();
    }

    public void setTelephonyManager(TelephonyManager manager) {
        mManager = manager;
        mManager.listen(mListenCellLocation, PhoneStateListener.LISTEN_CELL_LOCATION);
    }

    /**
     * Get the previously connected cells within the given range time
     *
     * @param curTimestamp
     *            the current timestamp
     * @param rangeTime
     *            the range time
     * @return a list of cellObject
     */
    private ArrayList<CellObject> getMobileCellsInRange(long curTimestamp, long rangeTime) {
        // Get all cellObjects within the range time
        ArrayList<CellObject> lastConectedCells = new ArrayList<CellObject>();
        if (mLastConnectedCells == null) {
            mLastConnectedCells = new LinkedList<CellObject>();
        }
        for (CellObject cell : mLastConnectedCells) {
            // An unknown cell id of -1 is queued as "ffffffff" (see getConnectedCell).
            if (cell.getCID().equals("ffffffff")) {
                continue;
            }
            long timeDiff = curTimestamp - cell.getTimestamp();
            // A copy is returned, so the queued cell keeps the time it was connected and leaves
            // the window one minute after that, however often the list is asked for.
            if (timeDiff < rangeTime) {
                CellObject copy = new CellObject();
                copy.setCID(cell.getCID());
                copy.setLAC(cell.getLAC());
                copy.setRAT(cell.getRAT());
                copy.setSignalStrength(cell.getSignalStrength());
                copy.setTimingAdvance(cell.getTimingAdvance());
                copy.setConnected(cell.isConnected());
                // need to set the current time as time stamp
                copy.setTimestamp(curTimestamp);
                // Set to the operator currently registered, not the one seen when the cell was
                // queued.
                copy.setMCC(mMCC);
                copy.setMNC(mMNC);
                lastConectedCells.add(copy);
            }
        }
        return lastConectedCells;
    }

    /**
     * Get the mobile base stations with current connection and historical.
     *
     * @return list of CellObject
     */
    public ArrayList<CellObject> getMobileCellsInRange() {
        ArrayList<CellObject> mobileCells = new ArrayList<CellObject>();
        // Falls back when setTelephonyManager was never called. The cell-location listener is then
        // not registered, so the history stays empty.
        if (mManager == null) {
            mManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
            if (mManager == null) {
                return mobileCells;
            }
        }

        String networkOperator = mManager.getNetworkOperator();
        mMCC = getMCCFromCell(networkOperator);
        mMNC = getMNCFromCell(networkOperator);

        CellObject connectedCell = getConnectedCell();
        if (connectedCell != null) {
            mobileCells.add(connectedCell);
        }
        // Get neighboring cells
        List<NeighboringCellInfo> neighboringList = mManager.getNeighboringCellInfo();
        if (neighboringList != null) {
            for (NeighboringCellInfo neighbor : neighboringList) {
                CellObject cell = new CellObject();
                // Discard neighbors with an unknown cell id
                if (neighbor.getCid() == NeighboringCellInfo.UNKNOWN_CID) {
                    continue;
                }
                // Cell id is written as hex, zero-padded to 8 digits for WCDMA and 4 for GSM.
                // Example: 300 on GSM gives "012c".
                cell.setCID(getPaddedHex(neighbor.getCid(), getCellIdLength(neighbor.getNetworkType())));
                cell.setMCC(mMCC);
                cell.setMNC(mMNC);
                cell.setLAC(getPaddedHex(neighbor.getLac(), LAC_LENGTH));
                cell.setTimestamp(System.currentTimeMillis());
                String rat = getRAT(neighbor.getNetworkType());
                int rssi = neighbor.getRssi();
                // for unknown rssi, a value of 99 shall be reported.
                String signalStrength =
                        String.valueOf(rssi != NeighboringCellInfo.UNKNOWN_RSSI ?
                        getSignalStrengthByNetworkType(neighbor.getRssi(),
                                getNetworkType(neighbor.getNetworkType())) :
                                    NeighboringCellInfo.UNKNOWN_RSSI);
                cell.setRAT(rat);
                // GSM keeps the dBm value as signal strength. Every other RAT stores the same
                // number in the timing-advance field.
                if (rat.equals(NetworkType.GSM.getRAT())) {
                    cell.setSignalStrength(signalStrength);
                } else {
                    cell.setTimingAdvance(signalStrength);
                }
                cell.setConnected(false);
                mobileCells.add(cell);
            }
        }
        // History is merged only when a connected cell exists. Duplicates are detected by CID
        // alone, so a queued cell with the same CID but another LAC is dropped.
        if (connectedCell != null) {
            List<CellObject> lastConnectedCells =
                    getMobileCellsInRange(connectedCell.getTimestamp(), RANGE_TIME);
            for (CellObject cellObject : lastConnectedCells) {
                boolean exist = false;
                for (CellObject anotherCellObject : mobileCells) {
                    if (cellObject.getCID().toString()
                            .equals(anotherCellObject.getCID().toString())) {
                        exist = true;
                    }
                }
                if (!exist) {
                    mobileCells.add(cellObject);
                }
            }
        }
        return mobileCells;
    }

    public void startScan() {
    }

    /**
     * Get the current connected cell.
     *
     * @return CellObject
     */
    private CellObject getConnectedCell() {
        CellObject connectedCell = null;
        CellLocation cellLoc = mManager.getCellLocation();
        // Only GSM cell locations produce a connected cell; any other location type gives null.
        if (cellLoc != null && cellLoc instanceof GsmCellLocation) {
            GsmCellLocation cellLocation = (GsmCellLocation) cellLoc;

            if (cellLocation != null) {
                connectedCell = new CellObject();
                // An unknown cid of -1 becomes "ffffffff" through the hex conversion.
                connectedCell.setCID(getPaddedHex(cellLocation.getCid(),
                        getCellIdLength(mManager.getNetworkType())));
                connectedCell.setMCC(mMCC);
                connectedCell.setMNC(mMNC);
                connectedCell.setLAC(getPaddedHex(cellLocation.getLac(), LAC_LENGTH));
                connectedCell.setTimestamp(System.currentTimeMillis());
                String rat = getRAT(mManager.getNetworkType());
                connectedCell.setRAT(rat);
                if (rat.equals(NetworkType.GSM.getRAT())) {
                    // Holds the last listener value; it stays null until the first signal-strength
                    // callback.
                    connectedCell.setSignalStrength(mConnectedSignalStrength);
                } else {
                    connectedCell.setTimingAdvance(mConnectedSignalStrength);
                }
                connectedCell.setConnected(true);
            }
        }
        return connectedCell;
    }

    /**
     * Mobile country code
     *
     * @param networkOperator
     *            numeric network operator (MCC + MNC)
     * @return mcc
     */
    private String getMCCFromCell(String networkOperator) {
        String mcc = "";
        // An empty or short operator string gives "". Example: "310260" gives "310".
        if (networkOperator.length() >= 3) {
            try {
                mcc = getPaddedInt(Integer.parseInt(networkOperator.substring(0, 3)), 3);
            } catch (NumberFormatException e) {
                MxGaUtil.sendException(mContext, e);
                MxLog.e("NumberFormate exception : " + e);
                mcc = "";
            }
        }
        return mcc;
    }

    /**
     * Get the MNC Mobile Network Code
     *
     * @param networkOperator
     *            numeric network operator (MCC + MNC)
     * @return mnc
     */
    private String getMNCFromCell(String networkOperator) {
        String mnc = "";
        if (networkOperator.length() >= 3) {
            try {
                // Takes everything after the MCC and pads it to three digits, so "24001" gives
                // "001". A string of exactly three characters parses "" and falls into the catch.
                mnc = getPaddedInt(Integer.parseInt(networkOperator.substring(3)), 3);
            } catch (NumberFormatException e) {
                MxGaUtil.sendException(mContext, e);
                MxLog.e("NumberFormate exception : " + e);
                mnc = "";
            }
        }
        return mnc;
    }

    /**
     * Get cell id length (3G=8, 2G=4)
     *
     * @param networkType network type
     *
     * @return cellIdLength
     */
    private int getCellIdLength(int networkType) {
        return getNetworkType(networkType).getCellIdLength();
    }

    /**
     * Get radio access technology
     *
     * @param networkType network type
     * @return rat
     */
    private String getRAT(int networkType) {
        return getNetworkType(networkType).getRAT();
    }

    /**
     * Get network type of the current phone.
     *
     * @param networkType of the current phone.
     * @return WCDMA or GSM(default)
     */
    private NetworkType getNetworkType(int networkType) {
        // Only these four types count as WCDMA; LTE, CDMA and unknown types are all treated as
        // GSM.
        switch (networkType) {
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
                return NetworkType.WCDMA;
            default:
                return NetworkType.GSM;

        }
    }

    /**
     * Left-pads with zeros; longer strings are unchanged. A negative number pads in front of the
     * sign, so -5 with length 3 gives "0-5".
     */
    private String getPaddedInt(int nr, int minLen) {
        String str = Integer.toString(nr);
        if (str != null) {
            while (str.length() < minLen) {
                str = "0" + str;
            }
        }
        return str;
    }

    /**
     * Negative values are printed as unsigned 32-bit hex. Example: 0x2b with length 4 gives
     * "002b".
     */
    String getPaddedHex(int nr, int minLen) {
        String str = Integer.toHexString(nr);
        if (str != null) {
            while (str.length() < minLen) {
                str = "0" + str;
            }
        }
        return str;
    }

    /**
     * GSM ASU 20 gives 2*20-113 = -73 dBm; WCDMA 10 gives 10-116 = -106 dBm.
     */
    private int getSignalStrengthByNetworkType(int signalStrength, NetworkType networkType) {
        switch (networkType) {
            case GSM:
                return 2 * signalStrength - 113; /* -> dBm */
            case WCDMA:
                return signalStrength - 116; /* -> dBm */
            default:
                return signalStrength;
        }
    }

    public String getConnectedSignalStrength() {
        return mConnectedSignalStrength;
    }

    public void setConnectedSignalStrength(String signalStrength) {
        mConnectedSignalStrength = signalStrength;
    }

    private enum NetworkType {
        /**
         * Hex width of the cell id and the one-letter RAT written into the cell string.
         */
        WCDMA(8, "W"), GSM(4, "G");

        private final int mCellIdLength;
        private final String mRAT;

        NetworkType(int length, String RAT) {
            mCellIdLength = length;
            mRAT = RAT;
        }

        public int getCellIdLength() {
            return mCellIdLength;
        }

        public String getRAT() {
            return mRAT;
        }
    }
}
