/*
 * Watches SIM state changes during an MDN wait. On a LOADED state it rereads the line number, and
 * once that number is provisioned it cancels the wait's timeout and sends MDN_UPDATE_SUCCESS to
 * the handler. Sticky replays are ignored, so the SIM state already stored when the receiver
 * registers does not count.
 */
package com.google.android.carriersetup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

class VzwPoaManagerMdnReceiver extends BroadcastReceiver {
    final VzwPoaManager poaManager;
    final int timeoutMessage;

    VzwPoaManagerMdnReceiver(VzwPoaManager poaManager, int timeoutMessage) {
        super();
        this.poaManager = poaManager;
        this.timeoutMessage = timeoutMessage;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (isInitialStickyBroadcast()) {
            return;
        }
        if (VzwPoaManager.ACTION_SIM_STATE_CHANGED.equals(intent.getAction()) &&
                VzwPoaManager.SIM_STATE_LOADED.equals(
                        intent.getStringExtra(VzwPoaManager.EXTRA_SIM_STATE))) {
            Log.d(VzwPoaManager.TAG, "SIM loaded");
            poaManager.mMdn = poaManager.mTelephonyManager.getLine1Number();

            // A LOADED event with an unprovisioned number leaves the timeout pending, so the wait
            // continues until a later event or the timeout.
            if (VzwPoaManager.isMdnProvisioned(poaManager.mMdn)) {
                Log.d(VzwPoaManager.TAG, "MDN loaded");

                // Cancel the pending timeout message.
                poaManager.mMdnHandler.removeMessages(timeoutMessage);
                poaManager.mMdnHandler.sendEmptyMessage(VzwPoaManager.MDN_UPDATE_SUCCESS);
            }
        }
    }
}
