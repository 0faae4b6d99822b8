/*
 * Holds one Wi-Fi access point sample (BSSID, SSID and level as strings, plus an id and a
 * timestamp). It can be written to and rebuilt from a Parcel, with both directions walking the
 * fields in the same order.
 */
package com.velnenor.mx.android.geolocation;

import android.os.Parcel;
import android.os.Parcelable;

public class WiFiObject implements Parcelable {
    private long mId;
    private long mTimestamp;
    private String mMACAddress;
    private String mSSID;
    /**
     * Filled from the scan level as a decimal string, for example "-60".
     */
    private String mSignalStrength;

    public WiFiObject() {
    }

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        mId = id;
    }

    public long getTimestamp() {
        return mTimestamp;
    }

    public void setTimestamp(long timestamp) {
        mTimestamp = timestamp;
    }

    public String getMACAddress() {
        return mMACAddress;
    }

    public void setMACAddress(String macAddress) {
        mMACAddress = macAddress;
    }

    public String getSSID() {
        return mSSID;
    }

    public void setSSID(String serviceSetId) {
        mSSID = serviceSetId;
    }

    public String getSignalStrength() {
        return mSignalStrength;
    }

    public void setSignalStrength(String signalStrength) {
        mSignalStrength = signalStrength;
    }

    /*
     * Methods for supporting Parcelable
     */

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Must match the reading constructor field for field; changing one side alone shifts the
        // later values.
        out.writeLong(mId);
        out.writeLong(mTimestamp);
        out.writeString(mMACAddress);
        out.writeString(mSSID);
        out.writeString(mSignalStrength);
    }

    public static final Parcelable.Creator<WiFiObject> CREATOR = new Parcelable.Creator<WiFiObject>() {
        @Override
        public WiFiObject createFromParcel(Parcel in) {
            return new WiFiObject(in);
        }

        @Override
        public WiFiObject[] newArray(int size) {
            // Every slot starts out null.
            return new WiFiObject[size];
        }
    };

    /**
     * Reads in write order: id, timestamp, MAC address, SSID, signal strength.
     */
    protected WiFiObject(Parcel in) {
        mId = in.readLong();
        mTimestamp = in.readLong();
        mMACAddress = in.readString();
        mSSID = in.readString();
        mSignalStrength = in.readString();
    }
}
