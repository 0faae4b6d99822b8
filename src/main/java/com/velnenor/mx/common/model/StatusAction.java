/*
 * Reports device status as three integer codes (battery status, network type and battery level)
 * and converts them to and from JSON. Each is boxed so that null means not reported; null codes
 * are omitted from the JSON, and absent keys stay null when parsed.
 */
package com.velnenor.mx.common.model;

import org.json.JSONException;
import org.json.JSONObject;

public class StatusAction extends Action {
	
	/**
	 * Codes are stored as given; nothing here checks their range or meaning.
	 */
	private Integer batteryStatus = null;

	private Integer networkType = null;

	/* Battery level */
	private Integer batteryLevel = null;


    
    public StatusAction() {
        super(Action.Type.status);
    }
    
    
	public Integer getBatteryStatus() {
		return batteryStatus;
	}
	public void setBatteryStatus(Integer batteryStatus) {
		this.batteryStatus = batteryStatus;
	}
	public Integer getNetworkType() {
		return networkType;
	}
	public void setNetworkType(Integer networkType) {
		this.networkType = networkType;
	}
	public Integer getBatteryLevel() {
		return batteryLevel;
	}
	public void setBatteryLevel(Integer batteryLevel) {
		this.batteryLevel = batteryLevel;
	}

	
    @Override
    protected JSONObject toJsonObject() {
		JSONObject jo = super.toJsonObject();
		try {
			
			if (batteryLevel != null) jo.put("batteryLevel", batteryLevel);
			if (batteryStatus != null) jo.put("batteryStatus", batteryStatus);
			if (networkType != null) jo.put("networkType", networkType);
			return jo;
		} catch (JSONException e) {
			throw new AssertionError(e);
		}
	}
    
    public static StatusAction fromJsonObject(JSONObject jo) {
		if (jo == null){
		    return null;
		}
		try {
			StatusAction sa= new StatusAction();
			Action.fromJsonObject(sa, jo);
			
			// getInt converts a fractional JSON number by truncation, so 87.9 arrives as 87.
			if (jo.has("batteryLevel")) sa.batteryLevel= jo.getInt("batteryLevel");
			if (jo.has("batteryStatus")) sa.batteryStatus = jo.getInt("batteryStatus");
			if (jo.has("networkType")) sa.networkType = jo.getInt("networkType");
			return sa;
		} catch (JSONException e) {
			throw new AssertionError(e);
		}
    }
    
}
