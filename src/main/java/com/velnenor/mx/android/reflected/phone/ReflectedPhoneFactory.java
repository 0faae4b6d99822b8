package com.velnenor.mx.android.reflected.phone;

import android.content.Context;

import com.velnenor.mx.android.util.MxGaUtil;
import com.velnenor.mx.android.util.MxLog;

/**
 * Reaches the platform's hidden PhoneFactory through reflection.
 */
public class ReflectedPhoneFactory {

    private static final String PHONE_FACTORY = "com.android.internal.telephony.PhoneFactory";

    private ReflectedPhoneFactory() {
    }

    public static void makeDefaultPhone(Context context) {
        try {
            Class.forName(PHONE_FACTORY).getMethod("makeDefaultPhone", Context.class)
                    .invoke(null, context);
        } catch (Exception e) {
            MxGaUtil.sendException(context, e);
            MxLog.e("could not make default phone: " + e);
        }
    }

    /**
     * @return the default phone, or null where the platform lacks it
     */
    public static ReflectedPhone getDefaultPhone(Context context) {
        try {
            Object phone = Class.forName(PHONE_FACTORY).getMethod("getDefaultPhone").invoke(null);
            return phone == null ? null : new ReflectedPhone(phone);
        } catch (Exception e) {
            MxGaUtil.sendException(context, e);
            MxLog.e("could not get default phone: " + e);
            return null;
        }
    }
}
