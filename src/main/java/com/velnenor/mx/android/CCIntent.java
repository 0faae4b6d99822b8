package com.velnenor.mx.android;

public interface CCIntent {
    /**
     * Action string with a different path from the C2DM INIT action sent by CCInitReceiver.
     */
    String INTENT_INIT = "com.velnenor.cc.android.intent.INIT";
}
