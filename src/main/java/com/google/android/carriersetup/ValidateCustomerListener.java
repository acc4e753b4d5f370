/*
 * Interprets the reply to the validate-customer request. As in the release step, the reply's
 * correlationID must first match the one saved at lookup. A matching reply either succeeds
 * (validated with error code 0, leading to the activation wait screen), reports an expired or
 * locked one-time code, or falls to a generic validation failure. Each failure logs a reason in
 * the manager's server log. The server's retryAllowed flag is passed to the expired, locked and
 * generic error callbacks.
 */
package com.google.android.carriersetup;

import android.util.Log;

import com.google.android.carriersetup.util.HttpPostResponse;

class ValidateCustomerListener implements VzwActivationWebApi.VzwActivationResponseListener {
  final VzwPoaManager poaManager;

  ValidateCustomerListener(VzwPoaManager poaManager) {
    this.poaManager = poaManager;
  }

  @Override
  public void onResponse(int result, HttpPostResponse response) {
    // Stays false unless a reply arrives; the network-error path never reads it.
    boolean retry = false;
    // validate customer request completed
    if (response != null && result == 0) {
      // customer validation response values
      String correlationId = response.getResponseValue("correlationID");
      String customerValidated = response.getResponseValue("customerValidated");
      String errorCode = response.getResponseValue("errorCode");
      // Only the value "Y" allows a retry; any other value, or none, means no retry.
      retry = "Y".equals(response.getResponseValue("retryAllowed"));

      // The mismatch check comes before any error code, so a mismatched reply never reaches the
      // success or one-time-code cases.
      if (VzwPoaManager.compareCorrelationId(poaManager.mCorrelationId, correlationId)) {

        if ("Y".equals(customerValidated) && VzwPoaManager.parseErrorCode(errorCode) == 0) {
          Log.d(VzwPoaManager.TAG, "Validate customer success");

          // show wait screen
          poaManager.mCallback.showActivationUi();
          return;
        } else if (VzwPoaManager.parseErrorCode(errorCode) == 16) {
          Log.d(VzwPoaManager.TAG, "Validate Order Timeout - SMS OTP expired (code 16)");

          poaManager.mServerLog.activationResult = VzwPoaManager.ACTIVATION_RESULT_POA_FAILED;
          poaManager.mServerLog.reasonCode = VzwPoaManager.RESPONSE_CODE_SMS_OTP_EXPIRED;

          poaManager.mCallback.onAuthorizationCodeExpiredError(retry);

          return;
        } else if (VzwPoaManager.parseErrorCode(errorCode) == 17) {
          Log.d(
              VzwPoaManager.TAG,
              "Validate Order failed - SMS OTP locked (code 17)");

          poaManager.mServerLog.activationResult = VzwPoaManager.ACTIVATION_RESULT_POA_FAILED;
          poaManager.mServerLog.reasonCode = VzwPoaManager.RESPONSE_CODE_SMS_OTP_LOCKED;

          poaManager.mCallback.onAuthorizationCodeLockedError(retry);

          return;
        }
      } else {
        Log.d(VzwPoaManager.TAG, "CorrelationIds don't match");

        poaManager.mServerLog.activationResult = VzwPoaManager.ACTIVATION_RESULT_POA_FAILED;
        poaManager.mServerLog.reasonCode = VzwPoaManager.RESPONSE_CODE_CORRELATION_ID_MISMATCH;

        // A mismatch always offers retry (true), whatever retryAllowed said.
        poaManager.mCallback.onValidateCustomerError(true);
        return;
      }
    } else {
      // Reached for a null response or any nonzero result; no retry flag is passed here.
      Log.d(VzwPoaManager.TAG, "Validate customer failed - Network Error");

      poaManager.mServerLog.activationResult = VzwPoaManager.ACTIVATION_RESULT_POA_FAILED;
      poaManager.mServerLog.reasonCode = VzwPoaManager.RESPONSE_CODE_NETWORK_ERROR;

      poaManager.mCallback.onNetworkError();
      return;
    }

    // validation failed, inform user
    Log.d(VzwPoaManager.TAG, "Validate customer failed");

    poaManager.mServerLog.activationResult = VzwPoaManager.ACTIVATION_RESULT_POA_FAILED;
    poaManager.mServerLog.reasonCode = VzwPoaManager.RESPONSE_CODE_VALIDATE_CUSTOMER_FAILED;

    poaManager.mCallback.onValidateCustomerError(retry);
  }
}
