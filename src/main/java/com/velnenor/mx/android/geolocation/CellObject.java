/*
 * Holds one mobile cell sample: identifiers and readings as strings, plus an id, a timestamp and a
 * connected flag. It can also be written to and rebuilt from a Parcel, and writing and reading
 * must walk the fields in the same order.
 */
package com.velnenor.mx.android.geolocation;

import android.os.Parcel;
import android.os.Parcelable;

public class CellObject implements Parcelable {

    private long mId;
    private long mTimestamp;
    private String mCID;
    /**
     * Not written to the Parcel, so an instance rebuilt through CREATOR reports false.
     */
    private boolean mIsConnected;
    private String mLAC;
    private String mMCC;
    private String mMNC;
    private String mRAT;
    /**
     * MobileCellInfo fills this for GSM cells and puts the same reading into mTimingAdvance for
     * WCDMA cells.
     */
    private String mSignalStrength;
    private String mTimingAdvance;

    public CellObject() {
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

    public String getCID() {
        return mCID;
    }

    public void setCID(String cid) {
        this.mCID = cid;
    }

    public String getLAC() {
        return mLAC;
    }

    public void setLAC(String lac) {
        this.mLAC = lac;
    }

    public String getMCC() {
        return mMCC;
    }

    public void setMCC(String mcc) {
        mMCC = mcc;
    }

    public String getMNC() {
        return mMNC;
    }

    public void setMNC(String mnc) {
        mMNC = mnc;
    }

    public String getRAT() {
        return mRAT;
    }

    public void setRAT(String rat) {
        mRAT = rat;
    }

    public String getSignalStrength() {
        return mSignalStrength;
    }

    public void setSignalStrength(String signalStrength) {
        mSignalStrength = signalStrength;
    }

    public String getTimingAdvance() {
        return mTimingAdvance;
    }

    public void setTimingAdvance(String timingAdvance) {
        mTimingAdvance = timingAdvance;
    }

    public boolean isConnected() {
        return mIsConnected;
    }

    public void setConnected(boolean isConnected) {
        mIsConnected = isConnected;
    }

    /*
     * Methods for supporting Parcelable
     */

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Must match the reading constructor field for field; changing the order on one side alone
        // shifts every later value.
        out.writeLong(mId);
        out.writeLong(mTimestamp);
        out.writeString(mRAT);
        out.writeString(mMCC);
        out.writeString(mMNC);
        out.writeString(mLAC);
        out.writeString(mCID);
        out.writeString(mSignalStrength);
        out.writeString(mTimingAdvance);
    }

    /**
     * The platform finds this static field by name when it rebuilds CellObject instances from a
     * Parcel.
     */
    public static final Parcelable.Creator<CellObject> CREATOR = new Parcelable.Creator<CellObject>() {
        @Override
        public CellObject createFromParcel(Parcel in) {
            return new CellObject(in);
        }

        @Override
        public CellObject[] newArray(int size) {
            // Every slot starts out null.
            return new CellObject[size];
        }
    };

    /**
     * Reads in write order: id, timestamp, RAT, MCC, MNC, LAC, CID, signal strength, timing
     * advance.
     */
    protected CellObject(Parcel in) {
        mId = in.readLong();
        mTimestamp = in.readLong();
        mRAT = in.readString();
        mMCC = in.readString();
        mMNC = in.readString();
        mLAC = in.readString();
        mCID = in.readString();
        mSignalStrength = in.readString();
        mTimingAdvance = in.readString();
    }
}
