/*
 * Turns push messages into queued MX requests, but only while the app is active and only for the
 * RECEIVE action. The payload JSON comes from the "message" extra or, if that is missing, from
 * "data.message". Each entry in its "topics" object inserts one "get" row into MxActionProvider
 * and sends a CHECKIN to NetworkService. Parse errors are logged and reported, never rethrown.
 */
package com.velnenor.mx.android.c2dm;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import com.velnenor.mx.android.provider.MxActionProvider;
import com.velnenor.mx.android.services.NetworkService;
import com.velnenor.mx.android.ui.ActivePref;
import com.velnenor.mx.android.util.MxGaUtil;
import com.velnenor.mx.android.util.MxLog;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the C2D messages by acting whether the received message is of type RECEIVE and 
 * sends the info to the network services.
 */
public class C2DMMessageReceiver extends C2DMReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        ActivePref active = new ActivePref(context);
        if (active.isActivate()) {
            if ((action != null) && action.equals(C2DMIntent.INTENT_RECEIVE)) {
                try {
                    doReceive(context, intent);
                } catch (JSONException e) {
                    MxLog.e("error parsing JSON: " + e);
                    MxGaUtil.sendException(context, e);
                }
            }
        }
    }

    private void doReceive(Context context, Intent intent) throws JSONException {
        // Fire specific intent to MX
        String message = intent.getExtras().getString("message");

        // A payload with neither extra is ignored silently, before any JSON parsing.
        if (message == null) {
            message = intent.getExtras().getString("data.message");
            if (message == null) {
                return;
            }
        }
        JSONObject messageJo = new JSONObject(message);

        // Messages without "topics" parse without error but queue nothing.
        if (messageJo.has("topics")) {
            JSONObject topicsJo = messageJo.getJSONObject("topics");

            ContentValues data = new ContentValues();

            Iterator<String> i = topicsJo.keys();
            while (i.hasNext()) {
                String topic = i.next();
                // A topic whose value is not a JSON object throws here and abandons the remaining
                // topics; rows already inserted stay.
                JSONObject topicJo = topicsJo.getJSONObject(topic);
                if (topicJo.has("extras")) {
                    data.put("jsonaction", topicJo.getJSONObject("extras")
                            .toString());
                }

                data.put("reqtype", "get");
                context.getContentResolver().insert(MxActionProvider.CONTENT_URI, data);
                // Clearing the reused ContentValues keeps a topic without "extras" from inheriting
                // the previous topic's jsonaction. For example, topics {a:{extras:{…}}, b:{}} give
                // one row with jsonaction and then one row with only reqtype.
                data.clear();

                // A check-in is started once per topic, so two topics start NetworkService twice.
                Intent myIntent = new Intent();
                myIntent.setAction("com.velnenor.mx.intent.CHECKIN");
                myIntent.setClass(context, NetworkService.class);
                context.startService(myIntent);
            }
        }
    }

}
