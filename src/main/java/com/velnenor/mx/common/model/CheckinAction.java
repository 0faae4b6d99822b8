/*
 * Check-in action carrying two optional strings, originatingOperationId and appVersion, besides
 * the shared fields. Its toJsonObject adds them after the base keys when non-null. Its
 * fromJsonObject builds a fresh instance, fills the shared fields through the base reader, then
 * copies each of the two keys only when present.
 */
package com.velnenor.mx.common.model;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckinAction extends Action {
    /**
     * Holds an operation id separate from this action's own operationId; the two are written under
     * different keys and never overwrite each other.
     */
    private String originatingOperationId;
    private String appVersion;

    public CheckinAction() {
        super(Type.checkin);
        this.originatingOperationId = null;
        this.appVersion = null;
    }

    public String getOriginatingOperationId() {
        return originatingOperationId;
    }

    public void setOriginatingOperationId(String originatingOperationId) {
        this.originatingOperationId = originatingOperationId;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    @Override
    protected JSONObject toJsonObject() {
        JSONObject jo = super.toJsonObject();

        try {
            if (null != originatingOperationId) {
                jo.put("originatingOperationId", originatingOperationId);
            }

            if (null != appVersion) {
                jo.put("appVersion", appVersion);
            }

        } catch (JSONException e) {
            throw new AssertionError(e);
        }

        return jo;
    }

    public static CheckinAction fromJsonObject(JSONObject jo) {
        CheckinAction ca;

        // A null object yields null rather than an exception, so code calling this factory
        // directly must check the result.
        if (null == jo) {
            return null;
        }

        try {
            ca = new CheckinAction();
            Action.fromJsonObject(ca, jo);

            if (jo.has("originatingOperationId")) {
                ca.originatingOperationId = jo.getString("originatingOperationId");
            }

            if (jo.has("appVersion")) {
                ca.appVersion = jo.getString("appVersion");
            }

        } catch (JSONException e) {
            throw new AssertionError(e);
        }

        return ca;
    }

}
