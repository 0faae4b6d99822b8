/*
 * Carries a lock request's pin, display message and callback number and serialises them to and
 * from JSON, skipping null fields on write and leaving absent keys null on read. Its constructor
 * also sets the inherited cancelOperations to true.
 */
package com.velnenor.mx.common.model;

import org.json.JSONException;
import org.json.JSONObject;

public class LockAction extends Action {
    protected String pin;
    protected String message;
    protected String callbackNumber;
    
    public LockAction() {
        super(Action.Type.lock);
        this.cancelOperations = Boolean.TRUE;
    }
    
    public String getPin() {
        return pin;
    }
    public void setPin(String pin) {
        this.pin = pin;
    }
    
    public String getMessage() {
        return message;
    }
    public void setMessage(String message) {
        this.message = message;
    }
    
    public String getCallbackNumber() {
        return callbackNumber;
    }
    public void setCallbackNumber(String number) {
        this.callbackNumber = number;
    }
	
	@Override
    protected JSONObject toJsonObject() {
		JSONObject jo = super.toJsonObject();
		try {
			if (pin != null) jo.put("pin", pin);
			if (message != null) jo.put("message", message);
			if (callbackNumber != null) jo.put("callbackNumber", callbackNumber);
			return jo;
		} catch (JSONException e) {
			throw new AssertionError(e);
		}
	}
	
    /**
     * Null JSON gives null; a key that is present is copied even if its string is empty, so an
     * empty value and a missing key stay distinct.
     */
    public static LockAction fromJsonObject(JSONObject jo) {
		if (jo == null) {
		    return null;
		}
		try {
			LockAction la = new LockAction();
			// Base keys are loaded by Action before the three lock fields.
			Action.fromJsonObject(la, jo);
			if (jo.has("pin")) la.pin = jo.getString("pin");
			if (jo.has("message")) la.message = jo.getString("message");
			if (jo.has("callbackNumber")) la.callbackNumber = jo.getString("callbackNumber");
			return la;
		} catch (JSONException e) {
			throw new AssertionError(e);
		}
	}
}
