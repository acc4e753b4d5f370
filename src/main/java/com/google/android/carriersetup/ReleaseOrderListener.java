/*
 * Interprets the reply to the release-order request. A reply whose correlationID differs from the
 * one saved at lookup fails as a mismatch. A matching reply with error code 13 is reported through
 * the network-error callback. A released order with error code 0 sets the manager's detach-wait
 * flag and starts phone activation. Every failure path logs a failed activation and a reason code
 * in the manager's server log before calling back, and any other matching reply ends in a generic
 * release-order error.
 */
package com.google.android.carriersetup;

import android.util.Log;

import com.google.android.carriersetup.util.HttpPostResponse;

class ReleaseOrderListener implements VzwActivationWebApi.VzwActivationResponseListener {
  final VzwPoaManager poaManager;

  ReleaseOrderListener(VzwPoaManager poaManager) {
    this.poaManager = poaManager;
  }

  @Override
  public void onResponse(int result, HttpPostResponse response) {
    // release order request completed
    if (response != null && result == 0) {
      // release order response values
      String correlationId = response.getResponseValue("correlationID");
      String orderReleased = response.getResponseValue("orderReleased");
      String errorCode = response.getResponseValue("errorCode");

      // Checked before the error code, so a mismatched reply is rejected even if it reports a
      // successful release.
      if (VzwPoaManager.compareCorrelationId(poaManager.mCorrelationId, correlationId)) {

        // The user sees this timeout as a network error, but the server log keeps a distinct
        // reason code for it.
        if (VzwPoaManager.parseErrorCode(errorCode) == 13) {
          Log.d(VzwPoaManager.TAG, "Release Order Timeout - error code 13");

          poaManager.mServerLog.activationResult = VzwPoaManager.ACTIVATION_RESULT_POA_FAILED;
          poaManager.mServerLog.reasonCode = VzwPoaManager.RESPONSE_CODE_RELEASE_ORDER_TIMEOUT;

          poaManager.mCallback.onNetworkError();
          return;
        } else if ("Y".equals(orderReleased) && VzwPoaManager.parseErrorCode(errorCode) == 0) {
          Log.d(VzwPoaManager.TAG, "Release Order Success");
          // Set before activatePhone is called, so the flag is already in place when activation
          // begins.
          poaManager.mWaitNetworkDetached = true;
          poaManager.activatePhone(VzwPoaManager.REBOOT_RADIO_TIMEOUT_MS);
          return;
        }
      } else {
        Log.d(VzwPoaManager.TAG, "CorrelationIds don't match");

        poaManager.mServerLog.activationResult = VzwPoaManager.ACTIVATION_RESULT_POA_FAILED;
        poaManager.mServerLog.reasonCode = VzwPoaManager.RESPONSE_CODE_CORRELATION_ID_MISMATCH;

        poaManager.mCallback.onReleaseOrderError();
        return;
      }
    } else {
      // Reached for a null response or any nonzero result.
      Log.d(VzwPoaManager.TAG, "Release Order Failed - Network Error");

      poaManager.mServerLog.activationResult = VzwPoaManager.ACTIVATION_RESULT_POA_FAILED;
      poaManager.mServerLog.reasonCode = VzwPoaManager.RESPONSE_CODE_NETWORK_ERROR;

      poaManager.mCallback.onNetworkError();
      return;
    }

    // activation failed, inform user
    Log.d(VzwPoaManager.TAG, "Release Order Failed");

    poaManager.mServerLog.activationResult = VzwPoaManager.ACTIVATION_RESULT_POA_FAILED;
    poaManager.mServerLog.reasonCode = VzwPoaManager.RESPONSE_CODE_RELEASE_ORDER_FAILED;

    poaManager.mCallback.onReleaseOrderError();
  }
}
