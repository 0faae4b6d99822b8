/*
 * Turns each signal strength update into a dBm string and passes it to GeoLocationMgr as the
 * connected cell's strength.
 */
package com.velnenor.mx.android.geolocation;

import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;

public class SignalStrengthsListener extends PhoneStateListener {

    private GeoLocationMgr mGmgr;

    public SignalStrengthsListener(GeoLocationMgr Gmgr) {
        mGmgr = Gmgr;
    }

    @Override
    public void onSignalStrengthsChanged(SignalStrength signalStrength) {
        super.onSignalStrengthsChanged(signalStrength);
        // GSM readings come in asu, so asu 20 becomes 2 * 20 - 113 = -73 dBm.
        if (signalStrength.isGsm()) {
            /*
             * Convert asu signalStrength to dbm
             */
            mGmgr.setConnectedSignalStrength(
                    String.valueOf(2 * signalStrength.getGsmSignalStrength() - 113));
        } else {
            // getCdmaDbm is already in dBm.
            mGmgr.setConnectedSignalStrength(String.valueOf(signalStrength.getCdmaDbm()));
        }
    }
}
