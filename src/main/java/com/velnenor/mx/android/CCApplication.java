package com.velnenor.mx.android;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.util.Base64;

import com.velnenor.mx.android.ui.Endpoint;
import com.velnenor.mx.android.util.MxGaUtil;
import com.velnenor.mx.android.util.MxLog;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MxApplication gives access to application global variables and context.
 * @see getApplication() Fetches the application instance
 */
public class CCApplication extends Application {
    /**
     * Set only in onCreate, so the static getters return null before the application has been
     * created.
     */
    private static CCApplication sMxApplication = null;
    private static String sUserAgent = null;
    private static int sAppVersionCode = 0;
    private SharedPreferences mSharedPreferences;
    private static final String PREF_NAME = "mx-android-url";
    private static final String PREF_NAME_URL = "URL";
    private static String sSignatureHash = null;

    /**
     * Returns the SHA-1 signature hash of the sign data for this package
     * @see initSignatureHash()
     * @return Null if it could not be determined, otherwise the Base64 encoded hash.
     */
    public static String getSignatureHash() {
        return sSignatureHash;
    }

    /**
     * Allows other classes to fetch the application instance
     * @return Application instance
     */
    public static synchronized CCApplication getApplication() {
        return sMxApplication;
    }

    /**
     * Returns null when no URL is stored or when the preferences object is null.
     */
    public String getUrl() {
        String url = null;
        if (mSharedPreferences != null) {
            url = mSharedPreferences.getString(PREF_NAME_URL, null);
        }
        return url;
    }

    public boolean setUrl(String url) {
        boolean returnCode = false;
        if ((null != url)
                && (url.startsWith("http://") || url.startsWith("https://"))) {
            SharedPreferences.Editor editor = mSharedPreferences.edit();
            editor.putString(PREF_NAME_URL, url);
            editor.commit();
            returnCode = true;
        }
        return returnCode;
    }

    /**
     * Gets the active type from the URL, which is the same as the environment
     * type running.
     *
     * @return Active type
     */
    public String getActiveType() {
        String activeUrl = getUrl();

        return Endpoint.ACTIVE.getActiveType(activeUrl);
    }

    /**
     * Sets the instance to this one for static access and initializes the
     * user agent and the signature hash.
     */
    @Override
    public void onCreate() {
        // Assigned before super.onCreate and the init calls so that getApplication already returns
        // this instance while they run.
        sMxApplication = this;
        super.onCreate();
        mSharedPreferences = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        // Sets the user agent
        initUserAgent();
        initSignatureHash();
    }

    /**
     * Initialize the SHA-1 signature hash of the sign data for this package.
     * Using Base64 url safe encoding.
     */
    private void initSignatureHash() {
        try {
            PackageManager pkgMgr = getPackageManager();
            PackageInfo pi = pkgMgr.getPackageInfo(getPackageName(),
                    PackageManager.GET_SIGNATURES);

            // Only the first signature is hashed. With no signatures the hash stays null.
            if (pi.signatures != null && pi.signatures.length > 0) {
                Signature signature = pi.signatures[0];
                if (signature != null) {
                    MessageDigest md = MessageDigest.getInstance("SHA1");
                    md.update(signature.toByteArray());
                    // URL_SAFE uses '-' and '_' in place of '+' and '/', and NO_WRAP drops line
                    // breaks. The 20-byte SHA-1 digest becomes one 28-character string ending in a
                    // single '='.
                    sSignatureHash = Base64.encodeToString(md.digest(),
                            Base64.URL_SAFE | Base64.NO_WRAP);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // On either failure the hash stays null, and getSignatureHash reports null.
            MxGaUtil.sendException(this, e);
            MxLog.e("Signature NameNotFoundException:" + e);
        } catch (NoSuchAlgorithmException e) {
            MxGaUtil.sendException(this, e);
            MxLog.e("Signature NameNotFoundException:" + e);
        }
    }

    /**
     * Initiates the user agent with version numbers and current app name
     *
     * @see getUserAgent() To fetch the User Agent
     */
    private void initUserAgent() {
        // Built once per process. Later calls keep the first value.
        if (sUserAgent == null) {
            // Reads the name and package info for device.

            String appVersion = "unknown";
            String packageName = getPackageName();
            try {
                // If the lookup fails, the name stays "unknown" and the code stays 0, but the
                // string is still built. It is the package and version name, then a fixed name
                // with the version code, then the release in parentheses, e.g. ".../2.1 .../21
                // (Android 4.4)".
                appVersion = getPackageManager().getPackageInfo(packageName, 0).versionName;
                sAppVersionCode = getPackageManager().getPackageInfo(packageName, 0).versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                MxGaUtil.sendException(this, e);
                MxLog.e("Package name was incorrect: " + e);
            }
            sUserAgent = packageName
                    + "/"
                    + appVersion
                    + " "
                    + "MyXperia"
                    + "/"
                    + sAppVersionCode
                    + " ("
                    + "Android "
                    + Build.VERSION.RELEASE
                    + ")";
        }
    }

    /**
     * Provides the User Agent
     *
     * @return The User Agent
     * @see initUserAgent() To set up the User Agent
     *
     */
    public static String getUserAgent() {
        return sUserAgent;
    }

    /**
     * Will allow getting the AppVersionCode
     *
     * @return versionCode for this App
     */
    public static int getAppVersionCode() {
        return sAppVersionCode;
    }
}
