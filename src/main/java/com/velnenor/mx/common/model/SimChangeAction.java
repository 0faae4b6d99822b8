/*
 * Records a SIM change as the previous and current identifiers plus a number, all strings, and
 * round-trips them through JSON; only non-null values are written, and only keys that are present
 * are read back.
 */
package com.velnenor.mx.common.model;

import org.json.JSONException;
import org.json.JSONObject;

public class SimChangeAction extends Action {
	private String previousId;
	private String currentId;
	private String number;
	
	public String getPreviousId() {
		return previousId;
	}
	public void setPreviousId(String previousId) {
		this.previousId = previousId;
	}
	public String getCurrentId() {
		return currentId;
	}
	public void setCurrentId(String currentId) {
		this.currentId = currentId;
	}
	/**
	 * Leaves cancelOperations at its inherited value, unlike the find, lock and wipe actions.
	 */
	public SimChangeAction () {
        super(Action.Type.simchange);
    }
	public String getNumber() {
		return number;
	}
	public void setNumber(String number) {
		this.number = number;
	}
	@Override
	protected JSONObject toJsonObject() {
		JSONObject jo = super.toJsonObject();
		try {
			if (previousId != null) jo.put("previousId", previousId);
			if (currentId != null) jo.put("currentId", currentId);
            if (number != null) jo.put("number", number);
			return jo;
		} catch (JSONException e) {
			throw new AssertionError(e);
		}
	}
	
    public static SimChangeAction fromJsonObject(JSONObject jo) {
		// Null input returns null instead of an empty action.
		if (jo == null) {
		    return null;
		}
		try {
			SimChangeAction sca = new SimChangeAction();
			// Base keys are loaded by Action before the three SIM keys.
			Action.fromJsonObject(sca, jo);
			if (jo.has("previousId")) sca.previousId = jo.getString("previousId");
			if (jo.has("currentId")) sca.currentId = jo.getString("currentId");
            if (jo.has("number")) sca.number = jo.getString("number");
			return sca;
		} catch (JSONException e) {
			throw new AssertionError(e);
		}
	}
}
