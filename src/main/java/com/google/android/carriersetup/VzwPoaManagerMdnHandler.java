/*
 * Turns the three MDN-wait messages into a final server-log result and a callback. Success calls
 * onActivationSuccess, MDN_UPDATE_FAILED calls next(), and ACTIVATION_TIMEOUT calls
 * onNetworkError. After any of them it unregisters the manager's SIM receiver and clears the
 * field, so each receiver serves one wait; other messages return early and leave the receiver
 * registered.
 */
package com.google.android.carriersetup;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

class VzwPoaManagerMdnHandler extends Handler {
    final VzwPoaManager poaManager;

    VzwPoaManagerMdnHandler(VzwPoaManager poaManager, Looper looper) {
        super(looper);
        this.poaManager = poaManager;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case VzwPoaManager.MDN_UPDATE_SUCCESS:
                Log.d(VzwPoaManager.TAG, "MDN update succeed");
                poaManager.mServerLog.activationResult = VzwPoaManager.ACTIVATION_RESULT_SUCCESS;
                poaManager.mCallback.onActivationSuccess();
                break;
            case VzwPoaManager.MDN_UPDATE_FAILED:
                Log.d(VzwPoaManager.TAG, "MDN update failed; continue");
                poaManager.mServerLog.activationResult = VzwPoaManager.ACTIVATION_RESULT_FAILED;
                // Posted rather than called directly, so next() runs after this handleMessage has
                // finished unregistering the receiver.
                post(() -> poaManager.mCallback.next());
                break;
            case VzwPoaManager.ACTIVATION_TIMEOUT:
                Log.d(VzwPoaManager.TAG, "MDN update failed");
                poaManager.mServerLog.activationResult = VzwPoaManager.ACTIVATION_RESULT_FAILED;
                poaManager.mCallback.onNetworkError();
                break;
            default:
                return;
        }
        if (poaManager.mMdnReceiver != null) {
            poaManager.mContext.unregisterReceiver(poaManager.mMdnReceiver);
            poaManager.mMdnReceiver = null;
        }
    }
}
