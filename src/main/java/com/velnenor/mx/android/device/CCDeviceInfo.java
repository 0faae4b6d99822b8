/*
 * Builds JSON snapshots of the device's identity, SIM and network, hardware, storage, location,
 * locale and push state. It draws on platform services, system properties, shared preferences and
 * helper classes. get and preRegister_get add keys in nearly the same order and share the private
 * helpers putNA, getPhoneType, getSystemProperty and getTimeZoneOffset, plus the public
 * isDataRoamingEnabled and isXssmEnabled. The pre-registration variant sets preRegister to "yes",
 * writes NA for simPhoneNumber, leaves out imeiNumber and c2dmError, and puts empty strings into
 * googleId, c2dmRegistrationId and pushType. Every method is static and keeps no state of its own;
 * the account helpers query the AccountManager afresh on each call.
 */
package com.velnenor.mx.android.device;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.SystemProperties;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.velnenor.mx.android.CCApplication;
import com.velnenor.mx.android.DeviceIdPref;
import com.velnenor.mx.android.c2dm.C2DMRegistrationId;
import com.velnenor.mx.android.c2dm.C2DMRegistrationService;
import com.velnenor.mx.android.util.DataHelper;
import com.velnenor.mx.android.util.MxGaUtil;
import com.velnenor.mx.android.util.MxLog;
import com.velnenor.mx.android.util.SharedPrefHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class CCDeviceInfo {

    /**
     * Column name read from the provider cursor in isXssmEnabled.
     */
    private static final String ENABLED = "enabled";
    /**
     * Placeholder written when a source yields null or empty; the mcc/mnc code also compares
     * against it to decide whether to fall back to the resource configuration.
     */
    private static final String NA = "NA";
    /**
     * Read through getprop; when the first property is non-empty the two values are joined as
     * "<cust>_<revision>".
     */
    private static final String SYSTEM_PROPERTY_CUSTOMIZATION = "ro.semc.version.cust";
    private static final String SYSTEM_PROPERTY_CUSTOMIZATION_REV = "ro.semc.version.cust_revision";
    /**
     * Public preference key; both report builders read it with NA as the default, so an unset
     * warranty time is reported as "NA".
     */
    public static final String WARRANTY_TIME_PREF = "warranty_time";
    private static final String XSSM_ENABLED_STR = "com.velnenor.superstamina.ENABLED";
    /**
     * The two provider URIs are tried in turn by isXssmEnabled: the stamina one first, then this
     * one only if the first query gave no cursor.
     */
    private static final Uri CONTENT_URI_XSSM_ENABLED = Uri.parse("content://com.velnenor.superstamina.xperiapowerservice.provider/xssm/enabled");
    private static final Uri CONTENT_URI_STAMINA_ENABLED = Uri.parse("content://com.velnenor.superstamina.xperiapowerservice.provider/stamina/enabled");
    private static final String AUTHORITY = "com.velnenor.superstamina.xperiapowerservice.provider";

    /**
     * Builds the full report, using a new JSONObject on each call. A JSONException is reported
     * through MxGaUtil and rethrown as an AssertionError, so callers never handle a checked
     * exception.
     */
    @SuppressLint("HardwareIds")
    public static JSONObject get(final Context context) {
        final JSONObject jsonObject = new JSONObject();

        try {
            // Stored id from DeviceIdPref, put as is; a null value makes org.json drop the key.
            final String deviceId = DeviceIdPref.getStoredDeviceId(context);
            jsonObject.put("deviceId", deviceId);

            // Signifies epoch
            jsonObject.put("timestamp", System.currentTimeMillis());
            //preregister
            jsonObject.put("preRegister", "no");
            // Starts as null so that the system-property fallback below also runs when there is no
            // TelephonyManager at all.
            String imeiNumber = null;
            // On devices without telephony the service can be null; the whole SIM and operator
            // block is then skipped, and mcc and mnc are absent from the report.
            final TelephonyManager telMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (null != telMgr) {
                imeiNumber = telMgr.getDeviceId();
                // putNA turns both null and empty results into "NA", so these keys are always
                // present whenever telMgr exists.
                jsonObject.put("simPhoneNumber", putNA(telMgr.getLine1Number()));
                jsonObject.put("simNetworkCountryIso", putNA(telMgr.getNetworkCountryIso()));
                jsonObject.put("simNetworkOperatorName", putNA(telMgr.getNetworkOperatorName()));
                // Never read from the device; always the constant NA.
                jsonObject.put("simTypeString", NA);
                jsonObject.put("simCountryIso", putNA(telMgr.getSimCountryIso()));
                jsonObject.put("simOperatorName", putNA(telMgr.getSimOperatorName()));
                jsonObject.put("simSerialNumber", putNA(telMgr.getSimSerialNumber()));
                jsonObject.put("phoneType", getPhoneType(telMgr));

                try {
                    // Indexed directly by the SIM state integer, so the order must match the
                    // platform constants 0 to 6; a state of 7 or higher throws and is reported as
                    // NA below.
                    String[] simStateStrings =
                            {"SIM_STATE_UNKNOWN",
                                    "SIM_STATE_ABSENT",
                                    "SIM_STATE_PIN_REQUIRED",
                                    "SIM_STATE_PUK_REQUIRED",
                                    "SIM_STATE_NETWORK_LOCKED",
                                    "SIM_STATE_READY",
                                    "SIM_STATE_CARD_IO_ERROR"};
                    jsonObject.put("simState", simStateStrings[telMgr.getSimState()]);
                } catch (final ArrayIndexOutOfBoundsException e) { // SIM state not covered by the list above
                    MxGaUtil.sendException(context, e);
                    jsonObject.put("simState", NA);
                }

                // The operator string is MCC followed by MNC, e.g. "310260" gives mcc "310" and
                // mnc "260". A string shorter than three characters throws in substring, and both
                // values stay NA. A string of exactly three characters gives an empty mnc, which
                // is not replaced.
                String networkOperatorName = telMgr.getNetworkOperator();
                String sMcc = NA;
                String sMnc = NA;
                if (networkOperatorName != null && !networkOperatorName.isEmpty()) {
                    try {
                        sMcc = networkOperatorName.substring(0, 3);
                        sMnc = networkOperatorName.substring(3);
                    } catch (final IndexOutOfBoundsException e) {
                            MxGaUtil.sendException(context, e);
                            MxLog.e("IndexOutOfBoundsException Info: " + e);
                    }
                }
                // Falls back to the mcc and mnc of the resource configuration when either part is
                // still NA; these are integers, so a configuration without them is reported as
                // "0".
                if (sMcc.equals(NA) || sMnc.equals(NA)) {
                    sMcc = Integer.toString(context.getResources().getConfiguration().mcc);
                    sMnc = Integer.toString(context.getResources().getConfiguration().mnc);
                }
                jsonObject.put("mcc", sMcc);
                jsonObject.put("mnc", sMnc);
            }
            // Written outside the telephony block, so this key is always present: "Yes", "No" or
            // "NA".
            jsonObject.put("is_roaming", isDataRoamingEnabled(context));
            // When the telephony id is missing or empty, the id comes from a system property, with
            // NA when that is unset too.
            if (imeiNumber == null || imeiNumber.isEmpty()) {
                imeiNumber = SystemProperties.get("ro.boot.idid", NA);
            }
            jsonObject.put("imeiNumber", imeiNumber);

            jsonObject.put("device", Build.DEVICE);
            jsonObject.put("manufacturer", Build.MANUFACTURER);
            jsonObject.put("model", Build.MODEL);
            jsonObject.put("product", Build.PRODUCT);
            jsonObject.put("androidSdk", Build.VERSION.SDK_INT);
            jsonObject.put("apkSignatureHash",  CCApplication.getSignatureHash());

            // The setting holds the allowed providers as a list; any non-empty value counts as
            // enabled, stored as the string "true" rather than a boolean.
            String providerName = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            if (providerName == null || providerName.isEmpty()) {
                jsonObject.put("accessLocationEnabled", "false");
            } else {
                jsonObject.put("accessLocationEnabled", "true");
            }
            jsonObject.put("sw_revision", Build.DISPLAY);
            // Two getprop calls: e.g. "ABC" and "R2" give "ABC_R2". If the revision read returns
            // null, Java concatenation yields "ABC_null".
            String cust = getSystemProperty(context, SYSTEM_PROPERTY_CUSTOMIZATION);
            if (cust != null && !cust.equals("")) {
                cust = cust + "_" + getSystemProperty(context, SYSTEM_PROPERTY_CUSTOMIZATION_REV);
            } else {
                cust = NA;
            }
            jsonObject.put("cust_revision", cust);
            jsonObject.put("appVersion", CCApplication.getAppVersionCode());
            // Stored as a JSON boolean, unlike accessLocationEnabled, which is a string.
            jsonObject.put("xssm_enabled", isXssmEnabled(context));
            jsonObject.put("warrantyTime", SharedPrefHelper.readString(context, WARRANTY_TIME_PREF, NA));

            // Null when there are no Google accounts; org.json's put with a null value removes the
            // key, so googleId is then absent.
            final String gmailAccounts = getUserGmailAccountsWithCommaSeparators(context);
            SharedPrefHelper.readInt(context, "account_creation_type", 2);
            jsonObject.put("googleId", gmailAccounts);


            final String timeZoneOffset = getTimeZoneOffset();
            jsonObject.put("timeZoneOffset", timeZoneOffset);
            // Only the exact value "NONE" turns push off; any other value, including a missing
            // preference, reports GCM with the registration id taken from
            // C2DMRegistrationId.toString().
            final String pushType = SharedPrefHelper.readString(context, "pushType", null);
            if ("NONE".equals(pushType)) {
                jsonObject.put("pushType", "NONE");
                jsonObject.put("c2dmRegistrationId", "NONE");
            } else {
                jsonObject.put("pushType", "GCM");
                C2DMRegistrationId regId = new C2DMRegistrationId(context);
                jsonObject.put("c2dmRegistrationId", regId.toString());
            }

            jsonObject.put("apkStatus", "ACTIVE");

            // Value comes straight from DataHelper and is not checked here.
            jsonObject.put("batteryLevel", DataHelper.getBatteryLevel(context));
            // Null when there is no active network, in which case none of the three network keys
            // is written; otherwise each is added only when non-null.
            NetworkInfo ni = DataHelper.getNetwork(context);
            if (ni != null) {
                String networkType = ni.getTypeName();
                String networkSubType = ni.getSubtypeName();
                String networkExtraInfo = ni.getExtraInfo();
                if (networkType != null)
                    jsonObject.put("networkType", networkType);
                if (networkSubType != null)
                    jsonObject.put("networkSubType", networkSubType);
                if (networkExtraInfo != null)
                    jsonObject.put("networkeExtraInfo", networkExtraInfo);
            }
            // The code reads index 0 as available and index 1 as total space for the external
            // storage directory; a null array skips both keys.
            String[] diskspace = null;
            diskspace = DataHelper.memSize(context, Environment.getExternalStorageDirectory().toString());
            if (diskspace != null) {
                String diskAvailSpace = diskspace[0];
                String diskTotalSpace = diskspace[1];
                if (diskAvailSpace != null)
                    jsonObject.put("diskAvailSpace", diskAvailSpace);
                if (diskTotalSpace != null)
                    jsonObject.put("diskTotalSpace", diskTotalSpace);
            }
            String[] diskspacesd = null;
            // Same measurement for the path from DataHelper.getStoragepath, stored under the
            // sd-prefixed keys.
            diskspacesd = DataHelper.memSize(context, DataHelper.getStoragepath(context));
            if (diskspacesd != null) {
                String sddiskAvailSpace = diskspacesd[0];
                String sddiskTotalSpace = diskspacesd[1];
                if (sddiskAvailSpace != null)
                    jsonObject.put("sddiskAvailSpace", sddiskAvailSpace);
                if (sddiskTotalSpace != null)
                    jsonObject.put("sddiskTotalSpace", sddiskTotalSpace);
            }
            // A null last location leaves out all three location keys; getTime is milliseconds
            // since the epoch.
            Location location = DataHelper.getLastKnownLocation(context);
            if (location != null){
                jsonObject.put("lastKnownLocationLatitude", location.getLatitude());
                jsonObject.put("lastKnownLocationLongitude", location.getLongitude());
                jsonObject.put("lastKnownLocationTime", location.getTime());
            }
            
            // Locale string such as "en_US"; an empty string, as the root locale gives, becomes
            // NA.
            String currLocaleStr = Locale.getDefault().toString();
            if(currLocaleStr != null && currLocaleStr.equals(""))
                currLocaleStr = NA;
            jsonObject.put("languageCode", currLocaleStr);

            // Report the last C2DM registration error, if any
            String c2dmError = C2DMRegistrationService.getC2DM_Error();
            // Static value from C2DMRegistrationService; a null value removes the key, as with
            // googleId.
            jsonObject.put("c2dmError", c2dmError);
        } catch (final JSONException e) {
            MxGaUtil.sendException(context, e);
            throw new AssertionError(e);
        }

        return jsonObject;
    }

    /**
     * Pre-registration report. It does not read the telephony device id or the line number, and it
     * does not touch the accounts or the registration id. It keeps the same exception handling as
     * get.
     */
    @SuppressLint("HardwareIds")
    public static JSONObject preRegister_get(final Context context) {
        final JSONObject jsonObject = new JSONObject();

        try {
            final String deviceId = DeviceIdPref.getStoredDeviceId(context);
            jsonObject.put("deviceId", deviceId);

            // Signifies epoch
            jsonObject.put("timestamp", System.currentTimeMillis());

            //preregister
            jsonObject.put("preRegister", "yes");

            final TelephonyManager telMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (null != telMgr) {
                // Fixed NA here, while get reads the line number.
                jsonObject.put("simPhoneNumber", NA);
                jsonObject.put("simNetworkCountryIso", putNA(telMgr.getNetworkCountryIso()));
                jsonObject.put("simNetworkOperatorName", putNA(telMgr.getNetworkOperatorName()));
                jsonObject.put("simTypeString", NA);
                jsonObject.put("simCountryIso", putNA(telMgr.getSimCountryIso()));
                jsonObject.put("simOperatorName", putNA(telMgr.getSimOperatorName()));
                jsonObject.put("simSerialNumber", putNA(telMgr.getSimSerialNumber()));
                jsonObject.put("phoneType", getPhoneType(telMgr));

                try {
                    String[] simStateStrings =
                            {"SIM_STATE_UNKNOWN",
                                    "SIM_STATE_ABSENT",
                                    "SIM_STATE_PIN_REQUIRED",
                                    "SIM_STATE_PUK_REQUIRED",
                                    "SIM_STATE_NETWORK_LOCKED",
                                    "SIM_STATE_READY",
                                    "SIM_STATE_CARD_IO_ERROR"};
                    // Same index-to-name mapping as in get; out-of-range states become NA.
                    jsonObject.put("simState", simStateStrings[telMgr.getSimState()]);
                } catch (final ArrayIndexOutOfBoundsException e) { // SIM state not covered by the list above
                    MxGaUtil.sendException(context, e);
                    jsonObject.put("simState", NA);
                }

                String networkOperatorName = telMgr.getNetworkOperator();
                String sMcc = NA;
                String sMnc = NA;
                if (networkOperatorName != null && !networkOperatorName.isEmpty()) {
                    try {
                        // Same MCC/MNC split and configuration fallback as in get, e.g. "26201"
                        // gives "262" and "01".
                        sMcc = networkOperatorName.substring(0, 3);
                        sMnc = networkOperatorName.substring(3);
                    } catch (final IndexOutOfBoundsException e) {
                            MxGaUtil.sendException(context, e);
                            MxLog.e("IndexOutOfBoundsException Info: " + e);
                    }
                }
                if (sMcc.equals(NA) || sMnc.equals(NA)) {
                    sMcc = Integer.toString(context.getResources().getConfiguration().mcc);
                    sMnc = Integer.toString(context.getResources().getConfiguration().mnc);
                }
                jsonObject.put("mcc", sMcc);
                jsonObject.put("mnc", sMnc);
            }
            // As in get, this key is present even without a TelephonyManager.
            jsonObject.put("is_roaming", isDataRoamingEnabled(context));

            jsonObject.put("device", Build.DEVICE);
            jsonObject.put("manufacturer", Build.MANUFACTURER);
            jsonObject.put("model", Build.MODEL);
            jsonObject.put("product", Build.PRODUCT);
            jsonObject.put("androidSdk", Build.VERSION.SDK_INT);
            jsonObject.put("apkSignatureHash",  CCApplication.getSignatureHash());

            String providerName = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            if (providerName == null || providerName.isEmpty()) {
                jsonObject.put("accessLocationEnabled", "false");
            } else {
                jsonObject.put("accessLocationEnabled", "true");
            }
            jsonObject.put("sw_revision", Build.DISPLAY);

            // Same "<cust>_<revision>" joining as in get, with NA when the first property is empty
            // or null.
            String cust = getSystemProperty(context, SYSTEM_PROPERTY_CUSTOMIZATION);
            if (cust != null && !cust.equals("")) {
                cust = cust + "_" +
                        getSystemProperty(context, SYSTEM_PROPERTY_CUSTOMIZATION_REV);
            } else {
                cust = NA;
            }
            jsonObject.put("cust_revision", cust);
            jsonObject.put("appVersion", CCApplication.getAppVersionCode());
            jsonObject.put("xssm_enabled", isXssmEnabled(context));
            jsonObject.put("warrantyTime", SharedPrefHelper.readString(context, WARRANTY_TIME_PREF, NA));

            final String timeZoneOffset = getTimeZoneOffset();
            jsonObject.put("timeZoneOffset", timeZoneOffset);

            jsonObject.put("apkStatus", "ACTIVE");

            jsonObject.put("batteryLevel", DataHelper.getBatteryLevel(context));
            NetworkInfo ni = DataHelper.getNetwork(context);
            if (ni != null) {
                String networkType = ni.getTypeName();
                String networkSubType = ni.getSubtypeName();
                String networkExtraInfo = ni.getExtraInfo();
                if (networkType != null)
                    jsonObject.put("networkType", networkType);
                if (networkSubType != null)
                    jsonObject.put("networkSubType", networkSubType);
                if (networkExtraInfo != null)
                    jsonObject.put("networkeExtraInfo", networkExtraInfo);
            }
            String[] diskspace = null;
            // Index 0 is read as available and index 1 as total, as in get.
            diskspace = DataHelper.memSize(context, Environment.getExternalStorageDirectory().toString());
            if (diskspace != null) {
                String diskAvailSpace = diskspace[0];
                String diskTotalSpace = diskspace[1];
                if (diskAvailSpace != null)
                    jsonObject.put("diskAvailSpace", diskAvailSpace);
                if (diskTotalSpace != null)
                    jsonObject.put("diskTotalSpace", diskTotalSpace);
            }
            String[] diskspacesd = null;

            diskspacesd = DataHelper.memSize(context, DataHelper.getStoragepath(context));
            if (diskspacesd != null) {

                String sddiskAvailSpace = diskspacesd[0];
                String sddiskTotalSpace = diskspacesd[1];
                if (sddiskAvailSpace != null)
                    jsonObject.put("sddiskAvailSpace", sddiskAvailSpace);
                if (sddiskTotalSpace != null)
                    jsonObject.put("sddiskTotalSpace", sddiskTotalSpace);
            }

            Location location = DataHelper.getLastKnownLocation(context);
            if (location != null){
                jsonObject.put("lastKnownLocationLatitude", location.getLatitude());
                jsonObject.put("lastKnownLocationLongitude", location.getLongitude());
                jsonObject.put("lastKnownLocationTime", location.getTime());
            }

            String currLocaleStr = Locale.getDefault().toString();
            if(currLocaleStr != null && currLocaleStr.equals(""))
                currLocaleStr = NA;
            jsonObject.put("languageCode", currLocaleStr);

            // Empty strings keep these three keys present in the object, unlike a null value,
            // which would remove them.
            jsonObject.put("googleId", "");
            jsonObject.put("c2dmRegistrationId", "");
            jsonObject.put("pushType", "");

        } catch (final JSONException e) {
            MxGaUtil.sendException(context, e);
            throw new AssertionError(e);
        }

        return jsonObject;
    }
    
    /**
     * Returns "Yes" when the roaming setting is 1 and "No" for any other stored value. It returns
     * "NA" when the setting does not exist, after reporting the exception.
     */
    public static String isDataRoamingEnabled(final Context context) {

        String isRoamingEnable = NA;
        try {
            int isRoaming = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.DATA_ROAMING);
            if (isRoaming == 1) {
                isRoamingEnable = "Yes";
            } else {
                isRoamingEnable = "No";
            }
        } catch (Settings.SettingNotFoundException e) {
             MxGaUtil.sendException(context, e);
        }
        return isRoamingEnable;
    }

    /**
     * Checks if XSSM is enabled. The stamina provider is queried first,
     * the xssm provider is used as a fallback.
     *
     * @param context the application context
     * @return true if xssm is enabled
     */
    public static boolean isXssmEnabled(final Context context) {
        // Stays false unless a provider answers and its "enabled" column parses as true.
        boolean enabled = false;
        Cursor cursor = null;
        final ContentResolver resolver = context.getContentResolver();
        boolean enabledValueFound = false;
        try {
            // An IllegalArgumentException, which unknown content URIs can raise, is swallowed and
            // leaves cursor null, so the second provider is tried; the second query swallows any
            // Exception.
            cursor = resolver.query(CONTENT_URI_STAMINA_ENABLED, null, null, null, null);
        } catch (IllegalArgumentException e) {
        }
        if (cursor != null) {
            enabledValueFound = true;
        } else {
            try {
                cursor = resolver.query(CONTENT_URI_XSSM_ENABLED, null, null, null, null);
            } catch (Exception e2) {
            }
            if (cursor != null) {
                enabledValueFound = true;
            }
        }
        // Set only when one of the two queries returned a cursor, so with neither provider present
        // the method returns false without touching a cursor.
        if (enabledValueFound) {
            try {
                if (cursor == null) {
                    enabled = false;
                } else {
                    // Reads the first row only; further rows are ignored.
                    cursor.moveToFirst();
                    final int enabledIndex = cursor.getColumnIndex(ENABLED);
                    // parseBoolean gives true only for "true" in any letter case; null or any
                    // other text gives false.
                    enabled = Boolean.parseBoolean(cursor.getString(enabledIndex));
                }
            } finally {
                // The cursor is closed even when reading the column throws.
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return enabled;
    }

    /**
     * Returns the phone type
     *
     * @param telMgr the telephony manager
     * @return the phone type
     */
    private static String getPhoneType(final TelephonyManager telMgr) {
        // Maps the four known phone type constants to their names; any other value is returned as
        // NA.
        String ret = NA;
        switch (telMgr.getPhoneType()) {
            case TelephonyManager.PHONE_TYPE_NONE:
                ret = "PHONE_TYPE_NONE";
                break;

            case TelephonyManager.PHONE_TYPE_GSM:
                ret = "PHONE_TYPE_GSM";
                break;

            case TelephonyManager.PHONE_TYPE_CDMA:
                ret = "PHONE_TYPE_CDMA";
                break;

            case TelephonyManager.PHONE_TYPE_SIP:
                ret = "PHONE_TYPE_SIP";
                break;

            default:
                break;
        }
        return ret;
    }

    /**
     * Shared normaliser: null or "" becomes NA, anything else is returned unchanged.
     */
    private static String putNA(final String str) {
        return (null == str || str.isEmpty()) ? NA : str;
    }

    // Reads a system property through the getprop command
    private static String getSystemProperty(Context context, String propName) {

        // Stays null if the command fails with an IOException or prints nothing.
        String line = null;

        try {
            // Runs a child process for each call; the property name is appended to the command
            // after a space.
            Process p      = Runtime.getRuntime().exec("getprop " + propName);
            InputStreamReader inStr = new InputStreamReader(p.getInputStream());
            BufferedReader buf = new BufferedReader(inStr);

            // Only the first line of the command's output is kept as the property value.
            line = buf.readLine();
            buf.close();
            inStr.close();

            // The process is destroyed right after its first line has been read.
            p.destroy();
        } catch (IOException e) {
            MxLog.e("java.io.IOException: " + e);
            MxGaUtil.sendException(context, e);
        }
        return line;
    }


  /**
    * Returns the current time zone offset from UTC in milliseconds,
    * including daylight saving time when in effect.
    * 
    * @return the offset as a string
    */
   private static String getTimeZoneOffset() {
       // Uses the default time zone of the JVM. Example: a zone at UTC+1 during daylight time
       // gives 3600000 plus 3600000 savings, so "7200000". Outside daylight time it gives
       // "3600000", and zones west of UTC give negative values.
       Calendar cal = Calendar.getInstance();
       TimeZone tz = cal.getTimeZone();

       final boolean isDaylightSeason = tz.inDaylightTime(new Date());
       int offset = tz.getRawOffset();
       if (isDaylightSeason) {
           offset += tz.getDSTSavings();
       }
       return Integer.toString(offset);
   }

    /**
     * @param context
     * @return An array of strings. Each <code>String</code> represents one
     *         Gmail account on the device. If no Gmail accounts are present
     *         an empty array is returned.
     */
    public static String[] getUserGmailAccounts(final Context context) {
        // Reads the names of all accounts of type "com.google" in the order the AccountManager
        // returns them; no accounts gives an array of length zero.
        Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
        final String[] gmailAccounts = new String[accounts.length];
        for (int i = 0; i < accounts.length; i++) {
            gmailAccounts[i] = accounts[i].name;
        }
        return gmailAccounts;
    }

    /**
     * Calls {@link #getUserGmailAccounts(Context)} and concatenates gmail
     * accounts into a single String, separated by a comma.
     * 
     * @param context
     * @return A single <code>String</code> where the gmail accounts concatenated
     *         and separated by a comma. Or <code>null</code> if no available
     *         accounts were found.
     */
    public static String getUserGmailAccountsWithCommaSeparators(Context context) {
        // Joins the names with commas, e.g. ["a", "b"] gives "a,b". An empty array returns null,
        // not "", which makes get drop googleId.
        String[] mails = getUserGmailAccounts(context);
        StringBuilder sb = new StringBuilder();
        if (null == mails || mails.length <= 0)
            return null;

        // Counts the names already appended so that a comma goes before every name but the first.
        int count = 0;
        for (final String localEmail : mails) {
            if (count > 0) {
                sb.append(",");
            }
            sb.append(localEmail);
            count++;
        }
        return sb.toString();
    }
    
    /**
     * Get the first Gmail address found on the device.
     * 
     * @param context
     * @return The first Gmail account found in the AccountManager
     *         or null is such an account cannot be found.
     */
    public static String getUserPrimaryGmailAccount(final Context context) {
        // Returns element 0 of the array; null when the device has no account of that type.
        String[] mails = getUserGmailAccounts(context);
        if (null != mails && mails.length >= 1) 
            return mails[0];
        else {
            return null;
        }
    }

    /**
     * Check whether or not a Sony Entertainment Network account has been added
     * to the device.
     * 
     * @param context
     * @return A <code>boolean</code>. True if SEN account is present. False
     *         otherwise.
     */
    public static boolean isSenAccountInAccountManager(Context context) {
        // True when the AccountManager holds at least one account of this type, false for an empty
        // result.
        Account[] accounts = AccountManager.get(context).getAccountsByType("com.sony.snei.np.android.account");
        if (0 < accounts.length)
            return true;
        else
            return false;
    }

}
