package com.velnenor.mx.android.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Helper class for the shared preference.
 */
public class SharedPrefHelper {
    /**
     * All helpers read and write this single file, so clearPreferences(Context) removes every key
     * declared below.
     */
    private static final String MYXPERIASHAREDPREF_FILE = "MyxperiaSharedPreference";

    // SharedPreference keys
    public static final String IS_TIMER_SET = "is_timerset";
    public static final String ALARMDATE = "alarm_trigger_date";
    public static final String KEY_REREGISTER_COUNT = "key_reregister_count";

    public static final String SNEIACCOUNT = "snei_account";

    public static final String IS_MYXPERIA_ACTIVATED = "is_myxperia_activated";
    public static final String LICENSE_KEY_EXIST = "license_key_exist";
    public static final String GOOGLE_COUNT = "google_count_ids";

    public static final String ACCOUNT_CREATION_TYPE = "account_creation_type";
    public static final String LAST_NETWORK_EXP = "last_network_exception";
    public static final String HTTP_RETRY_TIME = "http_retry_time";

    public static final String ACTIVATION_FROM_NOTIFICATION = "activation_from_notification";
    public static final String IS_UPDATE_NOTIFICATION_SHOWN = "is_update_notification_shown";

    public static final String NPAM_API_SUPPORT = "npam_api_supported";
    /**
     * Writes the boolean value to the shared preference.
     *
     * @param context The application context
     * @param key The key to store the value.
     * @param val The value to be stored.
     */
    public static void writeboolean(Context context, String key, boolean val) {
        // A null context makes every write a silent no-op, and every read then returns defValue
        // unchanged.
        if (context != null) {
            SharedPreferences myxperiaPreference = context.getSharedPreferences(
                    MYXPERIASHAREDPREF_FILE, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = myxperiaPreference.edit();
            editor.putBoolean(key, val);
            // commit blocks until the value has been written to disk and reports the result, which
            // is ignored here.
            editor.commit();
        }
    }

    /**
     * Writes the int value to the shared preference.
     *
     * @param context The application context
     * @param key The key to store the value.
     * @param val The value to be stored.
     */
    public static void writeInt(Context context, String key, int val) {
        if (context != null) {
            SharedPreferences myxperiaPreference = context.getSharedPreferences(
                    MYXPERIASHAREDPREF_FILE, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = myxperiaPreference.edit();
            editor.putInt(key, val);
            editor.commit();
        }
    }

    /**
     * Reads the integer from Shared Preference.
     *
     * @param context The application context
     * @param key The key to get the value.
     * @param defValue In case the key is not found then defValue will be
     *            returned.
     * @return The stored value, or defValue.
     */
    public static int readInt(Context context, String key, int defValue) {
        int intVal = defValue;
        if (context != null) {
            SharedPreferences myxperiaPreference = context.getSharedPreferences(
                    MYXPERIASHAREDPREF_FILE, Context.MODE_PRIVATE);
            try {
                // A key stored under a different type throws ClassCastException. It is reported
                // and logged, and defValue is returned instead of the exception reaching the
                // caller.
                intVal = myxperiaPreference.getInt(key, defValue);
            } catch (ClassCastException e) {
                MxGaUtil.sendException(context, e);
                MxLog.e("Exception: " + e.getMessage());
            }
        }

        return intVal;
    }

    /**
     * Writes the long value to the shared preference.
     *
     * @param context The application context
     * @param key The key to store the value.
     * @param val The value to be stored.
     */
    public static void writeLong(Context context, String key, Long val) {
        if (context != null) {
            SharedPreferences myxperiaPreference = context.getSharedPreferences(
                    MYXPERIASHAREDPREF_FILE, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = myxperiaPreference.edit();
            // putLong takes a primitive, so a null val throws NullPointerException on unboxing
            // when a context is given. Callers must pass a non-null value.
            editor.putLong(key, val);
            editor.commit();
        }
    }

    /**
     * Reads the long value from Shared Preference.
     *
     * @param context The application context.
     * @param key The key name to be searched for.
     * @param defValue The default value to be returned if it is not found.
     * @return The stored value, or defValue.
     */
    public static Long readLong(Context context, String key, Long defValue) {
        Long longVal = defValue;
        if (context != null) {
            SharedPreferences myxperiaPreference = context.getSharedPreferences(
                    MYXPERIASHAREDPREF_FILE, Context.MODE_PRIVATE);
            try {
                // defValue is unboxed before the call, so a null defValue throws
                // NullPointerException whenever a context is given, even if the key exists. With a
                // null context, a null defValue is returned as is.
                longVal = myxperiaPreference.getLong(key, defValue);
            } catch (ClassCastException e) {
                MxGaUtil.sendException(context, e);
                MxLog.e("Exception: " + e.getMessage());
            }
        }

        return longVal;
    }

    /**
     * Writes the String to the shared preference.
     *
     * @param context The application context
     * @param key The key to store the value.
     * @param val The value to be stored.
     */
    public static void writeString(Context context, String key, String val) {
        if (context != null) {
            SharedPreferences myxperiaPreference = context.getSharedPreferences(
                    MYXPERIASHAREDPREF_FILE, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = myxperiaPreference.edit();
            // Passing a null val to putString removes the key rather than storing null. A later
            // read then returns its defValue.
            editor.putString(key, val);
            editor.commit();
        }
    }

    /**
     * Reads the boolean from Shared Preference.
     *
     * @param context The application context
     * @param key The key to get the value.
     * @param defValue In case the key is not found then defValue will be
     *            returned.
     * @return The stored value, or defValue.
     */
    public static boolean readBoolean(Context context, String key, boolean defValue) {
        boolean booleanVal = defValue;
        if (context != null) {
            SharedPreferences myxperiaPreference = context.getSharedPreferences(
                    MYXPERIASHAREDPREF_FILE, Context.MODE_PRIVATE);
            try {
                booleanVal = myxperiaPreference.getBoolean(key, defValue);
            } catch (ClassCastException e) {
                MxGaUtil.sendException(context, e);
                MxLog.e("Exception: " + e.getMessage());
            }
        }
        return booleanVal;
    }

    /**
     * Reads the String from Shared Preference.
     *
     * @param context The application context
     * @param key The key to get the value.
     * @param defValue In case the key is not found then defValue will be
     *            returned.
     * @return The stored value, or defValue.
     */
    public static String readString(Context context, String key, String defValue) {
        String stringVal = defValue;
        if (context != null) {
            SharedPreferences myxperiaPreference = context.getSharedPreferences(
                    MYXPERIASHAREDPREF_FILE, Context.MODE_PRIVATE);
            try {
                stringVal = myxperiaPreference.getString(key, defValue);
            } catch (ClassCastException e) {
                MxGaUtil.sendException(context, e);
                MxLog.e("Exception: " + e.getMessage());
            }
        }

        return stringVal;
    }

    /**
     * Remove all entries stored in myxperia shared preferences.
     *
     * @param context The {@link Context} is used to access the
     *            SharedPreferences file.
     */
    public static void clearPreferences(Context context) {
        // Unlike the read and write helpers, neither clear method checks for null, so context must
        // be non-null.
        SharedPreferences sharedPref = context.getSharedPreferences(
                MYXPERIASHAREDPREF_FILE,
                Context.MODE_PRIVATE);
        sharedPref.edit().clear().commit();
    }

    /**
     * Remove an entry stored in MyXperia shared preferences.
     *
     * @param context The {@link Context} is used to access the
     *            SharedPreferences file.
     * @param key The key to delete the value
     */
    public static void clearPreferences(Context context, String key) {
        SharedPreferences sharedPref = context.getSharedPreferences(
                MYXPERIASHAREDPREF_FILE,
                Context.MODE_PRIVATE);
        // Removing a key that is not present leaves the file contents unchanged, but commit still
        // runs.
        sharedPref.edit().remove(key).commit();
    }
}
