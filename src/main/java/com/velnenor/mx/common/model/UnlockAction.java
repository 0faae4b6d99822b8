package com.velnenor.mx.common.model;

import org.json.JSONObject;

/**
 * Carries only the base Action fields.
 */
public class UnlockAction extends Action {

    public UnlockAction() {
        super(Action.Type.unlock);
    }
    
    // UnlockAction has no fields of its own, so it does not override toJsonObject.
    public static UnlockAction fromJsonObject(JSONObject jo) {
    	// The type comes from the constructor, and only base fields are parsed.
    	UnlockAction ua = new UnlockAction();
    	Action.fromJsonObject(ua, jo);
    	return ua;
    }
    
}
