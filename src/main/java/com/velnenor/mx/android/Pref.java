package com.velnenor.mx.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;

/**
 *  The basic Pref class. A class to help with setting or getting preferences
 *  from the SharedPreferences.
 */
public abstract class Pref {
    /**
     * Every subclass uses the default SharedPreferences file, so keys must differ between
     * subclasses.
     */
    protected Context mContext;
    protected SharedPreferences mPrefs;
    protected String mKey;

    protected Pref(Context context, String key) {
        this.mContext = context;
        this.mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        this.mKey = key;
    }

    /**
     * Overridable method to set a string to the preferences.
     *
     * @param val a string
     */
    public void set(String val) {
        // commit blocks the caller until the value is written.
        Editor editor = mPrefs.edit();
        editor.putString(mKey, val);
        editor.commit();
    }

    /**
     * Overridable method to set an int to the preferences.
     *
     * @param val an int
     */
    public void set(int val) {
        // Shares the key with set(String). Reading a value with the other type's getter throws
        // ClassCastException.
        Editor editor = mPrefs.edit();
        editor.putInt(mKey, val);
        editor.commit();
    }

    /**
     * Overridable method to clear the preference of this reference.
     */
    public void clear() {
        mPrefs.edit().remove(mKey).commit();
    }

    /**
     * Overridable method to get a string from the preferences.
     *
     * @return A string which is stored in the preferences
     */
    public String getString() {
        // null means nothing is stored.
        return mPrefs.getString(mKey, null);
    }

    /**
     * Overridable method to get an int from the preferences.
     *
     * @return An int which is stored in the preferences, or -1 if not set
     */
    public int getInt() {
        // A stored -1 cannot be told apart from an unset value.
        return mPrefs.getInt(mKey, -1);
    }

    @Override
    public String toString() {
        // Returns null when nothing is stored.
        return getString();
    }

    /**
     * Returns true if the two objects contain the same content.
     *
     * @param A An object to compare
     * @param B An object to compare
     * @return True if they are equal, otherwise false
     */
    public static boolean equals(Object A, Object B) {
        // Two nulls are equal, and one null is not. Otherwise A.equals decides.
        return (A == null) ? (B == null) : A.equals(B);
    }
}
