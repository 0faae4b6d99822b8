package com.velnenor.mx.android.geolocation;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import java.util.ArrayList;
import java.util.List;

public class WifiAccessPointInfo {

    private WifiManager mWifiManager;

    /**
     * Method setWifiManager to set WifiManager
     *
     * @param context context used to get the WifiManager
     */
    public void setWifiManager(Context context) {
        // Must run before startScan or getWiFiAccessPointsInRange, which use mWifiManager without
        // a null check.
        mWifiManager = ((WifiManager) context.getSystemService(Context.WIFI_SERVICE));
    }

    /**
     * Method startScan to start WIFI Scanning
     *
     * @return true if WIFI is enabled
     */
    public boolean startScan() {
        boolean scanStarted = false;

        // With Wi-Fi disabled, no scan is requested and false is returned.
        if (mWifiManager.isWifiEnabled()) {
            // The result is ignored; true only means a scan was requested.
            mWifiManager.startScan();
            scanStarted = true;
        }

        return scanStarted;
    }

    /**
     * Method getWiFiAccessPointsInRange to get WiFi APs in range
     *
     * @return array containing WIFI Objects
     */
    public ArrayList<WiFiObject> getWiFiAccessPointsInRange() {
        ArrayList<WiFiObject> wifiList = new ArrayList<WiFiObject>();

        // Returns the last cached results, which may come from before the most recent startScan
        // completed.
        List<ScanResult> results = mWifiManager.getScanResults();
        if (results != null) {
            for (ScanResult scan : results) {
                WiFiObject wifi = new WiFiObject();
                wifi.setMACAddress(scan.BSSID);
                // ScanResult.level is in dBm.
                wifi.setSignalStrength(String.valueOf(scan.level));
                wifi.setSSID(scan.SSID);
                wifi.setTimestamp(System.currentTimeMillis());
                wifiList.add(wifi);
            }
        }
        return wifiList;
    }
}
