package com.velnenor.mx.android;

import android.util.Base64;

import java.security.SecureRandom;

/**
 * A class for handling the generation of a device id. The ID is a base64 encoded
 * 16 byte random byte array. This ID should be considered a semi guarantee that
 * it is unique, since there is a probability that the same ID might be
 * generated twice, but it should barely be noticed.
 */
public class DeviceId {

    private static final int SIZE = 16;

    /**
     * Created lazily. Within one process every caller shares the same bytes until generate runs
     * again.
     */
    private static DeviceId INSTANCE = null;

    private SecureRandom mSecureRandom;

    private byte[] mData;

    private DeviceId() {
        this.mSecureRandom = new SecureRandom();
        this.mData = new byte[SIZE];
        generate();
    }

    /**
     * Returns an instance of the DeviceId for getting the generated data.
     *
     * @return the one and only DeviceId
     */
    public static DeviceId getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new DeviceId();
        }
        return INSTANCE;
    }

    @Override
    public String toString() {
        // 16 bytes encode to 24 characters, the last two being "==" because padding is kept.
        return Base64.encodeToString(this.mData, Base64.URL_SAFE | Base64.NO_WRAP);
    }

    /**
     * Generates a new random ID for this device.
     */
    public void generate() {
        // Overwrites the shared array in place, so toString changes for every holder of the
        // instance.
        this.mSecureRandom.nextBytes(this.mData);
    }
}
