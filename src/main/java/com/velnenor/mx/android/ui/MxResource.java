/*
 * Sends device data to a remote service and fetches pending actions from it over HTTP through
 * MxHttpClient. The constructor picks the base endpoint once. Both request methods build their URL
 * from that endpoint and the stored device id, adding a "/myxperia" segment unless the endpoint
 * contains "elasticbeanstalk.com". Each request carries the stored auth token. If the first
 * response status is MX_HTTP_INVALID_TOKEN, a new token is fetched from "/oauthv2/accesstoken",
 * saved to shared preferences, and the same request is sent once more. HTTP client errors are
 * logged, reported through MxGaUtil and rethrown as MxResourceException, and an unsuccessful
 * status is also thrown as MxResourceException.
 */
package com.velnenor.mx.android.ui;

import android.content.Context;

import com.velnenor.mx.android.CCApplication;
import com.velnenor.mx.android.DeviceIdPref;
import com.velnenor.mx.android.RegisteredPref;
import com.velnenor.mx.android.util.MxGaUtil;
import com.velnenor.mx.android.util.MxLog;
import com.velnenor.mx.android.util.SharedPrefHelper;
import com.velnenor.mx.common.model.Action;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MxResource {
    /**
     * Shared-preference key for the auth token; both request methods read it and overwrite it
     * after a token refresh.
     */
    public static final String SHAREDPREF_TOKEN_KEY = "AUTH_TOKEN";
    private Context mContext;
    private String mEndpoint;
    
    public MxResource(Context context) {
        mContext = context;
        // Endpoint.ACTIVE is the default; the application URL replaces it only when the MxLog test
        // flag is set and that URL is non-null.
        mEndpoint = Endpoint.ACTIVE.getUrl();
        if (MxLog.getTestFlag() && CCApplication.getApplication().getUrl() != null) {
            mEndpoint = CCApplication.getApplication().getUrl();
        }
    }

    public void setAction(JSONObject json) throws MxResourceException {
        boolean setRegistered = false;
        String url = mEndpoint;
        try {
            if (json.has("type")) {
                if (!mEndpoint.contains("elasticbeanstalk.com")) {
                    url += "/myxperia";
                }
                url += "/mxservice/" + DeviceIdPref.getStoredDeviceId(mContext) + "/" + json.getString("type")
                        + "/" + json.getString("operationId");
            } else if (json.has("pushType")) {
                setRegistered = true;
                if (!mEndpoint.contains("elasticbeanstalk.com")) {
                    url += "/myxperia";
                }
                url += "/cc/devices/" + DeviceIdPref.getStoredDeviceId(mContext);
            } else {
                setRegistered = true;
                if (!mEndpoint.contains("elasticbeanstalk.com")) {
                    url += "/myxperia";
                }
                url += "/cc/devices/" + DeviceIdPref.getStoredDeviceId(mContext);
            }
        } catch (JSONException e) {
            MxGaUtil.sendException(mContext, e);
            MxLog.e("error parsing JSON " + e);
            throw new MxResourceException(e.getMessage());
        }

        // An unset token reads as "" and is replaced by the placeholder; a real token is obtained
        // only after the server answers MX_HTTP_INVALID_TOKEN.
        String token = SharedPrefHelper.readString(mContext, SHAREDPREF_TOKEN_KEY, "");
        if(token.isEmpty()) {
            token = "defaulttoken";
        }
        
        // Do request 1

        MxHttpClient client = new MxHttpClient(url);
        String putResponse = null;
        try {
            putResponse = client.put(json.toString(), token);

            // Validate token and request a new one if needed
            if (client.getStatus() == MxHttpClient.MX_HTTP_INVALID_TOKEN) {
                // The token URL is built from mEndpoint alone, without the "/myxperia" segment
                // used for the service paths.
                String tokenUrl = mEndpoint + "/oauthv2/accesstoken";
                token = client.getToken(tokenUrl);

                // Do request 2
                SharedPrefHelper.writeString(mContext, SHAREDPREF_TOKEN_KEY, token);
                putResponse = client.put(json.toString(), token);
            }

            // Success is judged on the last response only, so after a refresh the retried PUT
            // decides the outcome.
            if (client.isSuccess()) {
                if (setRegistered) {
                    RegisteredPref pref = new RegisteredPref(mContext);
                    pref.setRegistered(true);
                }

                // Only the exact string "yes" marks pre-registration; a JSONException here is
                // logged and treated as not pre-registered, not as a failure.
                boolean isPreRegister = false;
                if (json.has("preRegister")) {
                    try {
                        if ("yes".equals(json.getString("preRegister"))) {

                            isPreRegister = true;
                        }
                    } catch (JSONException e) {
                        MxGaUtil.sendException(mContext, e);
                        MxLog.e("JSONException: " + e);
                    }
                }

                // account_creation_type becomes 1 when the response's accountCreationType is
                // "GOOGLE", and 2 for any other value or an empty or null response. It stays
                // unchanged if the response lacks that key or is not valid JSON.
                if (isPreRegister == true) {
                    if (putResponse == null || putResponse.length() <= 0) {
                        SharedPrefHelper.writeInt(mContext, "account_creation_type", 2);
                    } else {
                        try {
                            JSONObject putJson = new JSONObject(putResponse);
                            if (putJson.has("accountCreationType") == true) {
                                String accountCreationType = putJson.getString("accountCreationType");
                                if ("GOOGLE".equals(accountCreationType)) {
                                    SharedPrefHelper.writeInt(mContext, "account_creation_type", 1);
                                } else {
                                    SharedPrefHelper.writeInt(mContext, "account_creation_type", 2);
                                }
                            }
                        } catch (JSONException e) {
                            MxGaUtil.sendException(mContext, e);
                            MxLog.e("JSONException on put Response");
                        }
                    }
                }
            } else {
                throw new MxResourceException("Status code is not 200");
            }
        } catch (MxHttpClientException e) {
            MxGaUtil.sendException(mContext, e);
            MxLog.e("MxHttpClientException " + e);
            throw new MxResourceException(e.getMessage());
        }
    }

    /**
     * Sends a GET to mxservice/<deviceId>?appVersion=<code>, adding &opid=<origOpId> only when it
     * is non-null. Auth and retry work as in setAction.
     */
    public List<Action> getActions(String origOpId) throws MxResourceException {

        String url = mEndpoint;
        if (!mEndpoint.contains("elasticbeanstalk.com")) {
            url += "/myxperia";
        }
        url += "/mxservice/" + DeviceIdPref.getStoredDeviceId(mContext);
        url += "?appVersion=" + CCApplication.getAppVersionCode();

        if (origOpId != null) {
            url += "&opid=" + origOpId;
        }

        // Same token handling as setAction: the placeholder is used when nothing is stored, and a
        // single refresh and retry follows an invalid-token status.
        String token = SharedPrefHelper.readString(mContext, SHAREDPREF_TOKEN_KEY, "");
        if (token.isEmpty()) {
            token = "defaulttoken";
        }

        MxHttpClient client = new MxHttpClient(url);

        try {
            String jsonArray = client.get(token);
            
            // Validate token and request a new one if needed
            if (client.getStatus() == MxHttpClient.MX_HTTP_INVALID_TOKEN) {
                String tokenUrl = mEndpoint + "/oauthv2/accesstoken";
                token = client.getToken(tokenUrl);
                
                // Do request 2
                SharedPrefHelper.writeString(mContext, SHAREDPREF_TOKEN_KEY, token);
                jsonArray = client.get(token);
            }

            // A successful response with a null body yields an empty list; otherwise parsing is
            // left to Action.fromJsonArray.
            if (client.isSuccess()) {
                if (jsonArray != null) {
                    return Action.fromJsonArray(jsonArray);
                } else {
                    return new ArrayList<Action>();
                }
            } else {
                // The failing status code is put in the message, but unlike client errors this
                // case is not reported through MxGaUtil.
                throw new MxResourceException("Unsuccessful get operation:" + client.getStatus());
            }
        } catch (MxHttpClientException e) {
            MxGaUtil.sendException(mContext, e);
            MxLog.e("MxHttpClientException " + e);
            throw new MxResourceException(e.getMessage());
        }
    }
}
