package com.google.android.carriersetup;

import android.util.Log;

import com.google.android.carriersetup.util.HttpPostResponse;

/**
 * Handles the validate customer response. The correlation check runs first, then success, which
 * needs customerValidated "Y" and code 0, then the OTP codes 16 and 17. Anything else is a generic
 * validation failure.
 */
class VzwPoaManager$ValidateCustomerListener implements VzwActivationWebApi.VzwActivationResponseListener {
    final VzwPoaManager poaManager;

    VzwPoaManager$ValidateCustomerListener(VzwPoaManager poaManager) {
        this.poaManager = poaManager;
    }

    @Override
    public void onResponse(int status, HttpPostResponse response) {
        if (response == null || status != 0) {
            Log.d(VzwPoaManager.TAG, "Validate customer failed - Network Error");
            poaManager.mServerLog.activationResult = VzwPoaManager.ACTIVATION_RESULT_POA_FAILED;
            poaManager.mServerLog.reasonCode = VzwPoaManager.RESPONSE_CODE_NETWORK_ERROR;
            poaManager.mCallback.onNetworkError();
            return;
        }
        String correlationId = response.getResponseValue(VzwPoaManager.FIELD_CORRELATION_ID);
        String customerValidated = response.getResponseValue(VzwPoaManager.FIELD_CUSTOMER_VALIDATED);
        String errorCode = response.getResponseValue(VzwPoaManager.FIELD_ERROR_CODE);
        // False when the field is missing or holds anything other than "Y".
        boolean retryAllowed = "Y".equals(response.getResponseValue(VzwPoaManager.FIELD_RETRY_ALLOWED));

        if (!VzwPoaManager.compareCorrelationId(poaManager.mCorrelationId, correlationId)) {
            // CorrelationIds don't match
            Log.d(VzwPoaManager.TAG, "CorrelationIds don't match");
            poaManager.mServerLog.activationResult = VzwPoaManager.ACTIVATION_RESULT_POA_FAILED;
            poaManager.mServerLog.reasonCode = VzwPoaManager.RESPONSE_CODE_CORRELATION_ID_MISMATCH;
            // A mismatch always offers a retry, whatever the server's retryAllowed says.
            poaManager.mCallback.onValidateCustomerError(true);
        } else if ("Y".equals(customerValidated) && VzwPoaManager.parseErrorCode(errorCode) == 0) {
            Log.d(VzwPoaManager.TAG, "Validate customer success");
            poaManager.mCallback.showActivationUi();
        } else if (VzwPoaManager.parseErrorCode(errorCode) == 16) {
            Log.d(VzwPoaManager.TAG, "Validate Order Timeout - SMS OTP expired (code 16)");
            poaManager.mServerLog.activationResult = VzwPoaManager.ACTIVATION_RESULT_POA_FAILED;
            poaManager.mServerLog.reasonCode = VzwPoaManager.RESPONSE_CODE_SMS_OTP_EXPIRED;
            poaManager.mCallback.onAuthorizationCodeExpiredError(retryAllowed);
        } else if (VzwPoaManager.parseErrorCode(errorCode) == 17) {
            Log.d(VzwPoaManager.TAG, "Validate Order failed - SMS OTP locked (code 17)");
            poaManager.mServerLog.activationResult = VzwPoaManager.ACTIVATION_RESULT_POA_FAILED;
            poaManager.mServerLog.reasonCode = VzwPoaManager.RESPONSE_CODE_SMS_OTP_LOCKED;
            poaManager.mCallback.onAuthorizationCodeLockedError(retryAllowed);
        } else {
            Log.d(VzwPoaManager.TAG, "Validate customer failed");
            poaManager.mServerLog.activationResult = VzwPoaManager.ACTIVATION_RESULT_POA_FAILED;
            poaManager.mServerLog.reasonCode = VzwPoaManager.RESPONSE_CODE_VALIDATE_CUSTOMER_FAILED;
            poaManager.mCallback.onValidateCustomerError(retryAllowed);
        }
    }
}
