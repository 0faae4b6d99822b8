/*
 * Anti-theft lock action with no fields of its own; its factory returns null for a null object and
 * wraps any exception during filling, IllegalArgumentException included, in AssertionError.
 */
package com.velnenor.mx.common.model;

import org.json.JSONObject;

public class AntitheftLockAction extends AntitheftAction {

    public AntitheftLockAction() {
        super(Type.antitheftlock);
    }

    public static AntitheftLockAction fromJsonObject(JSONObject jo) {
        AntitheftLockAction ala;

        if (null == jo) {
            return null;
        }

        try {
            ala = new AntitheftLockAction();
            AntitheftAction.fromJsonObject(ala, jo);
        } catch (Exception e) {
            throw new AssertionError(e);
        }

        return ala;
    }
}
