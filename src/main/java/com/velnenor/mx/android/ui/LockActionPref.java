/*
 * Stores a single LockAction as JSON text in shared preferences under the key "message", through
 * the mPrefs and mKey that Pref holds. Storing null removes the entry. get() then returns null and
 * isSet() returns false.
 */
package com.velnenor.mx.android.ui;

import android.content.Context;

import com.velnenor.mx.android.Pref;
import com.velnenor.mx.common.model.LockAction;

public class LockActionPref extends Pref {

    public LockActionPref(Context context) {
        super(context, "message");
    }

    public void set(LockAction action) {
        String value = action != null ? action.toJson() : null;
        mPrefs.edit().putString(mKey, value).commit();
    }

    public LockAction get() {
        LockAction action = null;
        String json = mPrefs.getString(mKey, null);

        if (json != null) {
            action = (LockAction) LockAction.fromJson(json);
        }

        return action;
    }

    public boolean isSet() {
        return get() != null;
    }

    @Override
    public String toString() {
        return mPrefs.getString(mKey, null);
    }

}
