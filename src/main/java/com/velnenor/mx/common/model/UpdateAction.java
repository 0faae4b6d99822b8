/*
 * Carries a minimum version, a current version and a download URL for an update, and moves them in
 * and out of JSON by matching key names, dropping nulls on write. The setters take int, so a
 * version can be set but not cleared back to null except by building a new instance.
 */
package com.velnenor.mx.common.model;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateAction extends Action {
    private Integer minVersion = null;
    private Integer currentVersion = null;
    private String currentUrl = null;
    
    public UpdateAction() {
        super(Action.Type.update);
    }

	public Integer getMinVersion() {
		return minVersion;
	}

	public Integer getCurrentVersion() {
		return currentVersion;
	}

	public String getCurrentUrl() {
		return currentUrl;
	}

	public void setMinVersion(int min) {
		this.minVersion = min;
	}

	public void setCurrentVersion(int current) {
		this.currentVersion = current;
	}

	public void setCurrentUrl(String url) {
		this.currentUrl = url;
	}
	
    @Override
    protected JSONObject toJsonObject() {
		JSONObject jo = super.toJsonObject();
		try {
			if (minVersion != null) jo.put("minVersion", minVersion);
			if (currentVersion != null) jo.put("currentVersion", currentVersion);
			if (currentUrl != null) jo.put("currentUrl", currentUrl);
			return jo;
		} catch (JSONException e) {
			throw new AssertionError(e);
		}
	}
    
    /**
     * Returns null for null input; otherwise each missing key leaves its field null, so callers
     * must null-check the boxed versions before unboxing them.
     */
    public static UpdateAction fromJsonObject(JSONObject jo) {
		if (jo == null){
		    return null;
		}
		try {
			UpdateAction ua = new UpdateAction();
			Action.fromJsonObject(ua, jo);
			if (jo.has("minVersion")) ua.minVersion = jo.getInt("minVersion");
			if (jo.has("currentVersion")) ua.currentVersion = jo.getInt("currentVersion");
			if (jo.has("currentUrl")) ua.currentUrl = jo.getString("currentUrl");
			
			return ua;
		} catch (JSONException e) {
			throw new AssertionError(e);
		}
	}
}
