/*
 * Starts CallForwardService with the target number placed in the "NUMBER" extra.
 */
package com.velnenor.mx.android.ui;

import android.content.Context;
import android.content.Intent;

import com.velnenor.mx.android.services.CallForwardService;

public class CallForwardControl {
    private Context mContext;

    public CallForwardControl(Context context) {
        mContext = context;
    }

    public void forward(String number) {
        Intent intent = new Intent(mContext, CallForwardService.class);
        intent.putExtra("NUMBER", number);
        mContext.startService(intent);
    }
}
