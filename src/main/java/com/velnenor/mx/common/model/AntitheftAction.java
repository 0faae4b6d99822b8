/*
 * Shared base for the anti-theft lock and unlock actions, adding three optional strings (googleId,
 * imeiNumber, s1cert) to the common set. Its toJsonObject first takes the shared keys from Action
 * and then appends these three when non-null. Its protected reader fills the shared fields before
 * these three, so each concrete factory only constructs an instance and calls it.
 */
package com.velnenor.mx.common.model;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AntitheftAction extends Action {

    protected String googleId = null;
    protected String imeiNumber = null;
    protected String s1cert = null;

    public AntitheftAction(Type type) {
        super(type);
    }

    public String getGoogleId() {
        return googleId;
    }

    public void setGoogleId(String googleId) {
        this.googleId = googleId;
    }

    public String getImeiNumber() {
        return imeiNumber;
    }

    public void setImeiNumber(String imeiNumber) {
        this.imeiNumber = imeiNumber;
    }

    public String getS1cert() {
        return s1cert;
    }

    public void setS1cert(String s1cert) {
        this.s1cert = s1cert;
    }

    @Override
    protected JSONObject toJsonObject() {
        JSONObject jo = super.toJsonObject();

        try {
            if (null != googleId) {
                jo.put("googleId", googleId);
            }
            if (null != imeiNumber) {
                jo.put("imeiNumber", imeiNumber);
            }
            if (null != s1cert) {
                jo.put("s1cert", s1cert);
            }
        } catch (JSONException e) {
            throw new AssertionError(e);
        }

        return jo;
    }

    protected static void fromJsonObject(AntitheftAction a, JSONObject jo) {
        try {
            // A null action or object makes this a silent no-op instead of an error; the concrete
            // factories check jo for null before calling.
            if ((null == a) || (null == jo)) {
                return;
            }

            Action.fromJsonObject(a, jo);

            if (jo.has("googleId")) {
                a.googleId = jo.getString("googleId");
            }
            if (jo.has("imeiNumber")) {
                a.imeiNumber = jo.getString("imeiNumber");
            }
            if (jo.has("s1cert")) {
                a.s1cert = jo.getString("s1cert");
            }

        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }
}
