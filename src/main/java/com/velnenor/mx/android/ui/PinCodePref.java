/*
 * Persists one boolean flag under the "pinCode" key through the Pref base class, which supplies
 * mPrefs and mKey; it reads as false until set.
 */
package com.velnenor.mx.android.ui;

import android.content.Context;

import com.velnenor.mx.android.Pref;

public class PinCodePref extends Pref {

    private static final String PREF_KEY = "pinCode";

    public PinCodePref(Context context) {
        super(context, PREF_KEY);
    }

    public void set(boolean isPinChanged) {
        // commit() writes synchronously on the calling thread; its boolean result is ignored.
        mPrefs.edit().putBoolean(mKey, isPinChanged).commit();
    }

    public boolean isPinChanged() {
        return mPrefs.getBoolean(mKey, false);
    }

    @Override
    public String toString() {
        return Boolean.toString(isPinChanged());
    }
}
