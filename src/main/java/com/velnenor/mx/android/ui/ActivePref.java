/*
 * Keeps one boolean under the key "myxperia-active" in the preferences supplied by Pref; it reads
 * as false until it is set, and writes are committed at once.
 */
package com.velnenor.mx.android.ui;

import android.content.Context;

import com.velnenor.mx.android.Pref;

public class ActivePref extends Pref {

    public ActivePref(Context context) {
        super(context, "myxperia-active");
    }

    public boolean isActivate() {
        return mPrefs.getBoolean(mKey, false);
    }

    public void setActive(boolean active) {
        mPrefs.edit().putBoolean(mKey, active).commit();
    }

    @Override
    public String toString() {
        return Boolean.toString(isActivate());
    }
}
