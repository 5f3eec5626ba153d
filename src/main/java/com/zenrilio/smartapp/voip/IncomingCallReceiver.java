/*
 * Relays a call broadcast to the call screen: it copies the type, uuid, mobile number, name, IP
 * address and port extras into a new intent and starts IncomingCallActivity with it.
 */
package com.zenrilio.smartapp.voip;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class IncomingCallReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent callIntent) {
        Log.i("Voip", "onReceive - fired");
        // forward the call details to IncomingCallActivity
        Intent intent = new Intent(context, IncomingCallActivity.class);
        intent.putExtra("type", callIntent.getStringExtra("type"));
        intent.putExtra("uuid", callIntent.getStringExtra("uuid"));
        intent.putExtra("mobileNumber", callIntent.getStringExtra("mobileNumber"));
        intent.putExtra("name", callIntent.getStringExtra("name"));
        intent.putExtra("ipAddress", callIntent.getStringExtra("ipAddress"));
        intent.putExtra("port", callIntent.getIntExtra("port", 0));
        // NEW_TASK is needed to start an activity from a receiver's context. EXCLUDE_FROM_RECENTS
        // keeps the call screen out of the recent-apps list.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

        context.startActivity(intent);
    }
}
