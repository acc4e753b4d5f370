package com.google.android.carriersetup;

import android.util.Log;

import com.google.android.carriersetup.util.HttpPostResponse;

/**
 * Handles the lookup order response. Checks run in this order: transport failure, code 9, code 6
 * with accountRestricted "Y", then success, which needs orderFound "Y" and code 0.
 */
class VzwPoaManager$LookupOrderListener implements VzwActivationWebApi.VzwActivationResponseListener {
    final VzwPoaManager poaManager;

    VzwPoaManager$LookupOrderListener(VzwPoaManager poaManager) {
        this.poaManager = poaManager;
    }

    @Override
    public void onResponse(int status, HttpPostResponse response) {
        if (response == null || status != 0) {
            Log.d(VzwPoaManager.TAG, "Lookup order failed - Network Error");
            poaManager.mServerLog.activationResult = VzwPoaManager.ACTIVATION_RESULT_POA_FAILED;
            poaManager.mServerLog.reasonCode = VzwPoaManager.RESPONSE_CODE_NETWORK_ERROR;
            poaManager.mCallback.onNetworkError();
            return;
        }

        String accountRestricted = response.getResponseValue(VzwPoaManager.FIELD_ACCOUNT_RESTRICTED);
        String orderFound = response.getResponseValue(VzwPoaManager.FIELD_ORDER_FOUND);
        String orderType = response.getResponseValue(VzwPoaManager.FIELD_ORDER_TYPE);
        String errorCode = response.getResponseValue(VzwPoaManager.FIELD_ERROR_CODE);

        // Lookup Order Error Code 9: Lost/Stolen device or SIM
        if (VzwPoaManager.parseErrorCode(errorCode) == 9) {
            Log.d(VzwPoaManager.TAG, "Lookup order: lost/stolen device or SIM");
            poaManager.mServerLog.activationResult = VzwPoaManager.ACTIVATION_RESULT_POA_FAILED;
            poaManager.mServerLog.reasonCode = VzwPoaManager.RESPONSE_CODE_LOST_STOLEN;
            poaManager.mCallback.onLostStolenError();
            return;
        }

        // Code 6 without accountRestricted "Y" is not treated as restricted and ends in the
        // generic lookup failure.
        if (VzwPoaManager.parseErrorCode(errorCode) == 6 && "Y".equals(accountRestricted)) {
            // Lookup Order Error Code 6: Account Restricted
            Log.d(VzwPoaManager.TAG, "Account restricted");
            poaManager.mServerLog.activationResult = VzwPoaManager.ACTIVATION_RESULT_POA_FAILED;
            poaManager.mServerLog.reasonCode = VzwPoaManager.RESPONSE_CODE_ACCOUNT_RESTRICTED;
            poaManager.mCallback.onRestrictedAccount();
            return;
        }

        if ("Y".equals(orderFound) && VzwPoaManager.parseErrorCode(errorCode) == 0) {
            Log.d(VzwPoaManager.TAG, "Lookup order success");

            // Kept for validateCustomer and releaseOrder. Their responses must carry the same ID
            // before the sequence number.
            poaManager.mCorrelationId = response.getResponseValue(VzwPoaManager.FIELD_CORRELATION_ID);
            poaManager.mIsUpgrade = "U".equals(orderType);
            String securityIds = response.getResponseValue(VzwPoaManager.FIELD_SECURITY_QUESTION_ID);
            String priorities = response.getResponseValue(VzwPoaManager.FIELD_PRIORITY);
            String[] split_ids = securityIds.split(",");
            String[] split_priorities = priorities.split(",");

            // PIN stays the mode when no entry has priority 1.
            poaManager.mIdentityMode = VzwPoaManager.SECURITY_QUESTION_ID_PIN;

            // securityQuestionID and priority are parallel comma lists, and entries past the
            // shorter list are ignored. For example, ids "1,3" with priorities "2,1" mark PIN and
            // OTP available and select OTP. If several entries have priority 1, the last one wins.
            for (int i = 0; i < Math.min(split_ids.length, split_priorities.length); i++) {
                int id = Integer.valueOf(split_ids[i]);

                switch (id) {
                case VzwPoaManager.SECURITY_QUESTION_ID_PIN:
                    poaManager.mPinAvailable = true;
                    break;
                case VzwPoaManager.SECURITY_QUESTION_ID_OTP:
                    poaManager.mOtpAvailable = true;
                    break;
                default:
                    break;
                }

                int priority = Integer.valueOf(split_priorities[i]);

                if (priority == 1) {
                    poaManager.mIdentityMode = id;
                }
            }
            poaManager.mCallback.showValidationUi();
        } else {
            Log.d(VzwPoaManager.TAG, "Lookup order failed");
            poaManager.mServerLog.activationResult = VzwPoaManager.ACTIVATION_RESULT_POA_FAILED;
            poaManager.mServerLog.reasonCode = VzwPoaManager.RESPONSE_CODE_LOOKUP_ORDER_FAILED;
            poaManager.mCallback.onLookupOrderError();
        }
    }
}
