package com.google.android.carriersetup;

import android.util.Log;

import com.google.android.carriersetup.util.HttpPostResponse;

/**
 * Handles the release order response. A correlation mismatch wins over any error code in the same
 * response. Code 13 is reported as a network error, not a release failure.
 */
class VzwPoaManager$ReleaseOrderListener implements VzwActivationWebApi.VzwActivationResponseListener {
    final VzwPoaManager poaManager;

    VzwPoaManager$ReleaseOrderListener(VzwPoaManager poaManager) {
        this.poaManager = poaManager;
    }

    @Override
    public void onResponse(int status, HttpPostResponse response) {
        if (response == null || status != 0) {
            Log.d(VzwPoaManager.TAG, "Release Order Failed - Network Error");
            poaManager.mServerLog.activationResult = VzwPoaManager.ACTIVATION_RESULT_POA_FAILED;
            poaManager.mServerLog.reasonCode = VzwPoaManager.RESPONSE_CODE_NETWORK_ERROR;
            poaManager.mCallback.onNetworkError();
            return;
        }

        String correlationId = response.getResponseValue(VzwPoaManager.FIELD_CORRELATION_ID);
        String orderReleased = response.getResponseValue(VzwPoaManager.FIELD_ORDER_RELEASED);
        String errorCode = response.getResponseValue(VzwPoaManager.FIELD_ERROR_CODE);

        if (!VzwPoaManager.compareCorrelationId(poaManager.mCorrelationId, correlationId)) {
            // CorrelationIds don't match
            Log.d(VzwPoaManager.TAG, "CorrelationIds don't match");
            poaManager.mServerLog.activationResult = VzwPoaManager.ACTIVATION_RESULT_POA_FAILED;
            poaManager.mServerLog.reasonCode = VzwPoaManager.RESPONSE_CODE_CORRELATION_ID_MISMATCH;
            poaManager.mCallback.onReleaseOrderError();
        } else if (VzwPoaManager.parseErrorCode(errorCode) == 13) {
            Log.d(VzwPoaManager.TAG, "Release Order Timeout - error code 13");
            poaManager.mServerLog.activationResult = VzwPoaManager.ACTIVATION_RESULT_POA_FAILED;
            poaManager.mServerLog.reasonCode = VzwPoaManager.RESPONSE_CODE_RELEASE_ORDER_TIMEOUT;
            poaManager.mCallback.onNetworkError();
        } else if ("Y".equals(orderReleased) && VzwPoaManager.parseErrorCode(errorCode) == 0) {
            Log.d(VzwPoaManager.TAG, "Release Order Success");
            // Start the detach timer only when receive success response to releaseOrder
            poaManager.mWaitNetworkDetached = true;
            // The flag must be set before this call so the network loss that follows counts as the
            // expected detach. After 15 s without that loss, the radio is rebooted.
            poaManager.activatePhone(VzwPoaManager.REBOOT_RADIO_TIMEOUT_MS);
        } else {
            Log.d(VzwPoaManager.TAG, "Release Order Failed");
            poaManager.mServerLog.activationResult = VzwPoaManager.ACTIVATION_RESULT_POA_FAILED;
            poaManager.mServerLog.reasonCode = VzwPoaManager.RESPONSE_CODE_RELEASE_ORDER_FAILED;
            poaManager.mCallback.onReleaseOrderError();
        }
    }
}
