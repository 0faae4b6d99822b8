/*
 * Alert action whose cancelOperations defaults to true; a cancelOperations key read from JSON
 * overrides that default.
 */
package com.velnenor.mx.common.model;

import org.json.JSONObject;

public class AlertAction extends Action {

    public AlertAction() {
        super(Type.alert);
        cancelOperations = true;
    }

    public static AlertAction fromJsonObject(JSONObject jo) {
        AlertAction aa = new AlertAction();
        Action.fromJsonObject(aa, jo);
        return aa;
    }
}
