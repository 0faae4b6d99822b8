/*
 * Anti-theft unlock action with no fields of its own; its factory returns null for a null object
 * and wraps any exception during filling, IllegalArgumentException included, in AssertionError.
 */
package com.velnenor.mx.common.model;

import org.json.JSONObject;

public class AntitheftUnlockAction extends AntitheftAction {

    public AntitheftUnlockAction() {
        super(Type.antitheftunlock);
    }

    public static AntitheftUnlockAction fromJsonObject(JSONObject jo) {
        AntitheftUnlockAction aua;

        if (null == jo) {
            return null;
        }

        try {
            aua = new AntitheftUnlockAction();
            AntitheftAction.fromJsonObject(aua, jo);
        } catch (Exception e) {
            throw new AssertionError(e);
        }

        return aua;
    }
}
