package com.velnenor.mx.android.reflected.phone;

import android.content.Context;
import android.os.Message;

import com.velnenor.mx.android.util.MxGaUtil;
import com.velnenor.mx.android.util.MxLog;

/**
 * Wraps the platform's hidden Phone object.
 */
public class ReflectedPhone {

    private final Object mPhone;

    ReflectedPhone(Object phone) {
        mPhone = phone;
    }

    public void setCallForwardingOption(Context context, int action, int reason, String number,
            int timerSeconds, Message onComplete) {
        try {
            mPhone.getClass().getMethod("setCallForwardingOption", int.class, int.class,
                    String.class, int.class, Message.class)
                    .invoke(mPhone, action, reason, number, timerSeconds, onComplete);
        } catch (Exception e) {
            MxGaUtil.sendException(context, e);
            MxLog.e("could not set call forwarding: " + e);
        }
    }
}
