/*
 * Carries the last initiated and last completed backup times plus the device's current time, all
 * as opaque strings, and maps them to and from JSON under keys matching the field names. Null
 * fields are left out when writing, and absent keys stay null when reading.
 */
package com.velnenor.mx.common.model;

import org.json.JSONException;
import org.json.JSONObject;

public class LastBackupAction extends Action {	
    protected String lastInitiatedBackupTime;
    protected String lastCompletedBackupTime;
	protected String deviceTime; // current time on the device
	
	public LastBackupAction() {
		super(Action.Type.lastbackup);
	}
	
    public String getLastInitiatedBackupTime() {
        return lastInitiatedBackupTime;
    }
    public void setLastInitiatedBackupTime(String time) {
        this.lastInitiatedBackupTime = time;
    }	
    public String getLastCompletedBackupTime() {
        return lastCompletedBackupTime;
    }
    public void setLastCompletedBackupTime(String time) {
        this.lastCompletedBackupTime = time;
    }
    public String getDeviceTime() {
        return deviceTime;
    }
    public void setDeviceTime(String time) {
        this.deviceTime = time;
    }
	
	@Override
    protected JSONObject toJsonObject() {
		// The three backup keys are added to the object the superclass already built, so the same
		// keys appear only when their fields are set.
		JSONObject jo = super.toJsonObject();
		try {
			if (lastInitiatedBackupTime != null) jo.put("lastInitiatedBackupTime", lastInitiatedBackupTime);
			if (lastCompletedBackupTime != null) jo.put("lastCompletedBackupTime", lastCompletedBackupTime);
			if (deviceTime != null) jo.put("deviceTime", deviceTime);			
			return jo;
		} catch (JSONException e) {
			throw new AssertionError(e);
		}
	}
	
    public static LastBackupAction fromJsonObject(JSONObject jo) {
		// Null input returns null rather than an empty action, so callers must check the result.
		if (jo == null) {
		    return null;
		}
		try {
			LastBackupAction ba = new LastBackupAction();
			// Action reads its shared keys into ba before the backup times are copied.
			Action.fromJsonObject(ba, jo);
			if (jo.has("lastInitiatedBackupTime")) ba.lastInitiatedBackupTime = jo.getString("lastInitiatedBackupTime");
			if (jo.has("lastCompletedBackupTime")) ba.lastCompletedBackupTime = jo.getString("lastCompletedBackupTime");
			if (jo.has("deviceTime")) ba.deviceTime = jo.getString("deviceTime");			
			return ba;
		} catch (JSONException e) {
			throw new AssertionError(e);
		}
	}
}
