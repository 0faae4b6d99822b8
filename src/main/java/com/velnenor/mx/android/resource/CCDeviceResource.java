/*
 * Registers the device with the backend by sending its collected device information, plus the app
 * version code, as a JSON PUT to a per-device URL built from the active or test endpoint and the
 * stored device id. The first request uses the stored auth token; on an invalid-token status it
 * fetches a new token, stores it and retries once. Only after a successful response does it mark
 * the device registered in preferences and broadcast a status-update intent for the UI.
 */
package com.velnenor.mx.android.resource;

import android.content.Context;
import android.content.Intent;

import com.velnenor.mx.android.CCApplication;
import com.velnenor.mx.android.DeviceIdPref;
import com.velnenor.mx.android.RegisteredPref;
import com.velnenor.mx.android.device.CCDeviceInfo;
import com.velnenor.mx.android.ui.Endpoint;
import com.velnenor.mx.android.ui.MxHttpClient;
import com.velnenor.mx.android.ui.MxHttpClientException;
import com.velnenor.mx.android.util.MxGaUtil;
import com.velnenor.mx.android.util.MxLog;
import com.velnenor.mx.android.util.SharedPrefHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Device resource for MXCC.
 */
public class CCDeviceResource {

    /**
     * Set once by the constructor and used for device info, preferences, exception reporting and
     * the final broadcast.
     */
    Context mContext;

    /**
     * Default constructor
     * 
     * @param context
     */
    public CCDeviceResource(Context context) {
        mContext = context;
    }

    /**
     * Register to MX Device
     * 
     * @throws CCResourceException HTTP error, see status
     */
    public void register() throws CCResourceException {
        // A null device info ends the method silently: no request, no flag change and no
        // exception.
        JSONObject deviceInfo = CCDeviceInfo.get(mContext);
        if (deviceInfo != null) {
            String endpoint = Endpoint.ACTIVE.getUrl();
            // The application URL replaces the active endpoint only when the test flag is on and
            // that URL is set.
            if (MxLog.getTestFlag() && CCApplication.getApplication().getUrl() != null) {
                endpoint = CCApplication.getApplication().getUrl();
            }
            String url = endpoint;

            // Hosts containing that string get no extra path segment, so endpoint E and stored id
            // 7 give E/cc/devices/7; any other endpoint gets the segment inserted before /cc.
            if (!endpoint.contains("elasticbeanstalk.com")) {
                url = url + "/myxperia";
            }
            url = url + "/cc/devices/" + DeviceIdPref.getStoredDeviceId(mContext);
            try {
                deviceInfo.put("appVersion", CCApplication.getAppVersionCode());
            } catch (JSONException e1) {
                // A failed put is only reported, and the PUT still goes out without appVersion.
                MxGaUtil.sendException(mContext, e1);
            }
            String authToken = SharedPrefHelper.readString(mContext,
                    "AUTH_TOKEN", "");
            // An empty stored token is replaced with a fixed literal, so the first PUT never sends
            // an empty token.
            if (authToken.isEmpty()){
                authToken = "defaulttoken";
            }
            final MxHttpClient httpClient = new MxHttpClient(url);
            try {
                httpClient.put(deviceInfo.toString(), authToken);

                if (httpClient.getStatus() == MxHttpClient.MX_HTTP_INVALID_TOKEN) {
                    // The token URL is built from the bare endpoint, not from url, so it never
                    // carries the device path; only one retry is made with the new token.
                    String tokenUrl = endpoint + "/oauthv2/accesstoken";
                    authToken = httpClient.getToken(tokenUrl);
                    SharedPrefHelper.writeString(mContext, "AUTH_TOKEN", authToken);
                    httpClient.put(deviceInfo.toString(), authToken);
                }

                if (!httpClient.isSuccess()) {
                    throw new CCResourceException("unsuccessful operation, status is not 200");
                }

                // set device as registered
                RegisteredPref isRegistered = new RegisteredPref(mContext);
                isRegistered.setRegistered(true);

                // Send a intent to update UI by registered flag
                Intent intent = new Intent("com.velnenor.mx.android.ACTION.UPDAT_STATUS_ACTION");
                mContext.sendBroadcast(intent);
            } catch (MxHttpClientException e) {
                // Client errors are reported and logged but not rethrown, so callers get
                // CCResourceException only for a non-success status.
                MxGaUtil.sendException(mContext, e);
                MxLog.e("error in MxHttpClient" + e);
            }
        }
    }
}
