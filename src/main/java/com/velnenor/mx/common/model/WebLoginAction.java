/*
 * Carries the user-agent string of a web login and writes it to, or reads it from, JSON under the
 * userAgent key when present.
 */
package com.velnenor.mx.common.model;

import org.json.JSONException;
import org.json.JSONObject;

public class WebLoginAction extends Action {
	
	protected String userAgent = null;

	public WebLoginAction() {
        super(Action.Type.weblogin);
	}

	public String getUserAgent() {
		return userAgent;
	}

	public void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
	}

    @Override
    protected JSONObject toJsonObject(){
    	JSONObject jo = super.toJsonObject();
		try {
			if (userAgent != null) jo.put("userAgent", userAgent);
			return jo;
		} catch (JSONException e) {
			throw new AssertionError(e);
		}
    }

    public static WebLoginAction fromJsonObject(JSONObject jo) {
		// Null input returns null; otherwise base keys are read first, then the single user-agent
		// key.
		if (jo == null){
		    return null;
		}
		try {
			WebLoginAction wa = new WebLoginAction();
			Action.fromJsonObject(wa, jo);

			if (jo.has("userAgent")) wa.userAgent = jo.getString("userAgent");
			
			return wa;
		} catch (JSONException e) {
			throw new AssertionError(e);
		}    	
    }
}
