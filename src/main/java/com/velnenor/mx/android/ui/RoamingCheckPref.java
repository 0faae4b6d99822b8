/*
 * Persists one boolean under the "roamingCheck" key through the Pref base class; it reads as true
 * until setCheck stores a value, and writes are committed synchronously.
 */
package com.velnenor.mx.android.ui;

import android.content.Context;

import com.velnenor.mx.android.Pref;

public class RoamingCheckPref extends Pref {

    public RoamingCheckPref(Context context) {
        super(context, "roamingCheck");
    }

    public boolean isCheck() {
        return mPrefs.getBoolean(mKey, true);
    }

    public void setCheck(boolean check) {
        mPrefs.edit().putBoolean(mKey, check).commit();
    }

    @Override
    public String toString() {
        return Boolean.toString(isCheck());
    }
}
