/*
 * Wraps the stored GCM registration id as a Pref under the "c2dmRegistrationId" key; toString
 * yields the stored value.
 */
package com.velnenor.mx.android.c2dm;

import android.content.Context;

import com.velnenor.mx.android.Pref;

public class C2DMRegistrationId extends Pref {

    private static final String KEY = "c2dmRegistrationId";

    public static final String PREFERENCE = "com.velnenor.cc.android.c2dm";

    public C2DMRegistrationId(Context context) {
        super(context, KEY);
    }

    @Override
    public String toString() {
        return getString();
    }
}
