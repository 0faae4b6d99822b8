/*
 * Backup action carrying an integer status and a string boxAccountEmail on top of the shared
 * fields, written and read under keys with the same names.
 */
package com.velnenor.mx.common.model;

import org.json.JSONException;
import org.json.JSONObject;

public class BackupAction extends Action {

    /**
     * Boxed so null means unset and is left out of the JSON; setStatus takes a primitive int, so
     * it cannot set the field back to null.
     */
    protected Integer status;
    protected String boxAccountEmail;

    public BackupAction() {
        super(Type.backup);
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getBoxAccountEmail() {
        return boxAccountEmail;
    }

    public void setBoxAccountEmail(String boxAccountEmail) {
        this.boxAccountEmail = boxAccountEmail;
    }

    @Override
    protected JSONObject toJsonObject() {
        JSONObject jo = super.toJsonObject();

        try {
            if (null != status) {
                jo.put("status", status);
            }
            if (null != boxAccountEmail) {
                jo.put("boxAccountEmail", boxAccountEmail);
            }
        } catch (JSONException e) {
            throw new AssertionError(e);
        }

        return jo;
    }

    /**
     * Returns null for a null object; the base reader runs first, then the two own keys. A bad
     * state name escapes as IllegalArgumentException, since only JSONException is caught here.
     */
    public static BackupAction fromJsonObject(JSONObject jo) {
        BackupAction rba;

        if (null == jo) {
            return null;
        }

        try {
            rba = new BackupAction();
            Action.fromJsonObject(rba, jo);

            if (jo.has("status")) {
                rba.status = jo.getInt("status");
            }
            if (jo.has("boxAccountEmail")) {
                rba.boxAccountEmail = jo.getString("boxAccountEmail");
            }
        } catch (JSONException e) {
            throw new AssertionError(e);
        }

        return rba;
    }
}
