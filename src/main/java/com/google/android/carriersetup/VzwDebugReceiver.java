/*
 * Lets a debuggable build trigger the activation receiver's carrier-signal handling from a dialed
 * secret code. When the secret-code broadcast carries the expected code, it builds a
 * carrier-signal intent and calls VzwActivationReceiver.onReceive directly.
 */
package com.google.android.carriersetup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

public class VzwDebugReceiver extends BroadcastReceiver {
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.d("VzwDebugReceiver", action);
        // Non-debuggable builds ignore the broadcast after logging the action.
        if ("android.provider.Telephony.SECRET_CODE".equals(action)
                && HiddenConstants.Build.IS_DEBUGGABLE) {
            Uri data = intent.getData();
            if (data == null) {
                Log.e("VzwDebugReceiver", "Unable to get data from intent");
                return;
            }
            // The dialed code is carried as the host part of the intent's data URI.
            String code = data.getHost();
            if (TextUtils.isEmpty(code)) {
                Log.e("VzwDebugReceiver", "Unable to get code from intent");
            } else if (code.equals("899726")) {
                Intent pcoIntent = new Intent(context, VzwActivationReceiver.class);
                pcoIntent.setAction("android.telephony.action.CARRIER_SIGNAL_PCO_VALUE");
                // The intent is never broadcast; a new receiver instance handles it synchronously
                // in this receiver's own context.
                new VzwActivationReceiver().onReceive(context, pcoIntent);
            }
        }
    }
}
