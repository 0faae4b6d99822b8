/*
 * Describes a wipe request with an optional erase flag, serialised under the erase key only when
 * set; the constructor sets cancelOperations to true.
 */
package com.velnenor.mx.common.model;

import org.json.JSONException;
import org.json.JSONObject;

public class WipeAction extends Action {
	private Boolean erase = null;


    public WipeAction() {
        super(Action.Type.wipe);
        this.cancelOperations = Boolean.TRUE;
    }
    
	public Boolean getErase() {
		return erase;
	}
	/**
	 * Null reads as false here, while getErase keeps the null, so callers can tell an unset flag
	 * from an explicit false.
	 */
	public boolean isErase() {
		return erase == null ? false : erase;
	}

	public void setErase(Boolean erase) {
		this.erase = erase;
	}
	
    @Override
    protected JSONObject toJsonObject() {
		JSONObject jo = super.toJsonObject();
		try {
			if (erase != null)
			    jo.put("erase", erase);
			
			return jo;
		} catch (JSONException e) {
			throw new AssertionError(e);
		}
	}
	
    public static WipeAction fromJsonObject(JSONObject jo) {
		if (jo == null){
		    return null;
		}
		try {
			WipeAction wa = new WipeAction();
			Action.fromJsonObject(wa, jo);
			if (jo.has("erase")) wa.erase = jo.getBoolean("erase");
            
			return wa;
		} catch (JSONException e) {
			throw new AssertionError(e);
		}
	}
}
