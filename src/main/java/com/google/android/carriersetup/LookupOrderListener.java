/*
 * Interprets the server's reply to the lookup-order request, recording any failure in the
 * manager's server log and choosing which manager callback to call. A null response or nonzero
 * result counts as a network error. Otherwise the error code and the restriction and order-found
 * flags pick among lost/stolen, restricted account, success and a catch-all lookup failure. On
 * success it stores the correlation ID, the upgrade flag and the identity-mode choices on the
 * shared VzwPoaManager before asking for the validation UI. The release and validate listeners
 * later compare their replies' correlation IDs against the stored one.
 */
package com.google.android.carriersetup;

import android.util.Log;

import com.google.android.carriersetup.util.HttpPostResponse;

/** Handles the response of the POA lookup order request. */
class LookupOrderListener implements VzwActivationWebApi.VzwActivationResponseListener {
  /**
   * The manager whose fields this listener writes and whose callback it drives; set once in the
   * constructor.
   */
  final VzwPoaManager poaManager;

  LookupOrderListener(VzwPoaManager poaManager) {
    this.poaManager = poaManager;
  }

  @Override
  public void onResponse(int result, HttpPostResponse response) {
    // lookup order request successful. proceed to user
    // authentication
    if (response != null && result == 0) {
      // lookup order response values
      String accountRestricted = response.getResponseValue("accountRestricted");
      String orderFound = response.getResponseValue("orderFound");
      String orderType = response.getResponseValue("orderType");
      String errorCode = response.getResponseValue("errorCode");

      // handles lost/stolen error case
      if (VzwPoaManager.parseErrorCode(errorCode) == 9) {
        Log.d(VzwPoaManager.TAG, "Lookup order: lost/stolen device or SIM");

        poaManager.mServerLog.activationResult = VzwPoaManager.ACTIVATION_RESULT_POA_FAILED;
        poaManager.mServerLog.reasonCode = VzwPoaManager.RESPONSE_CODE_LOST_STOLEN;

        poaManager.mCallback.onLostStolenError();
        return;
      }

      // handles account restricted error case
      if (VzwPoaManager.parseErrorCode(errorCode) == 6 && "Y".equals(accountRestricted)) {
        Log.d(VzwPoaManager.TAG, "Account restricted");

        poaManager.mServerLog.activationResult = VzwPoaManager.ACTIVATION_RESULT_POA_FAILED;
        poaManager.mServerLog.reasonCode = VzwPoaManager.RESPONSE_CODE_ACCOUNT_RESTRICTED;

        poaManager.mCallback.onRestrictedAccount();
        return;
      }

      // general success case
      if ("Y".equals(orderFound) && VzwPoaManager.parseErrorCode(errorCode) == 0) {
        Log.d(VzwPoaManager.TAG, "Lookup order success");

        // save correlationId
        poaManager.mCorrelationId = response.getResponseValue("correlationID");

        // determine upgrade process, assume activation if no value given
        poaManager.mIsUpgrade = "U".equals(orderType);

        // Selects the Identity Mode with the highest
        // priority. If not specified, defaults to
        // mode 1.
        String[] identityModes = response.getResponseValue("securityQuestionID").split(",");
        String[] priorities = response.getResponseValue("priority").split(",");
        // Default used when no entry carries priority 1.
        poaManager.mIdentityMode = VzwPoaManager.SECURITY_QUESTION_ID_PIN;
        // Pairs ids and priorities by position and stops at the shorter list, so ids "4,5,6" with
        // priorities "1,2" examine only the first two.
        for (int i = 0; i < Math.min(identityModes.length, priorities.length); i++) {
          int identityMode = Integer.valueOf(identityModes[i]);
          switch (identityMode) {
            case VzwPoaManager.SECURITY_QUESTION_ID_OTP:
              poaManager.mOtpAvailable = true;
              break;
            case VzwPoaManager.SECURITY_QUESTION_ID_PIN:
              poaManager.mPinAvailable = true;
            default:
              break;
          }

          // If several entries have priority 1, the last one wins; e.g. ids "3,5" with priorities
          // "2,1" select 5.
          if (Integer.valueOf(priorities[i]).intValue() == 1) {
            poaManager.mIdentityMode = identityMode;
          }
        }

        // show user the validation page
        poaManager.mCallback.showValidationUi();
        return;
      }
    } else {
      // Reached for a null response or any nonzero result.
      Log.d(VzwPoaManager.TAG, "Lookup order failed - Network Error");

      poaManager.mServerLog.activationResult = VzwPoaManager.ACTIVATION_RESULT_POA_FAILED;
      poaManager.mServerLog.reasonCode = VzwPoaManager.RESPONSE_CODE_NETWORK_ERROR;

      poaManager.mCallback.onNetworkError();
      return;
    }

    // lookup order failed
    Log.d(VzwPoaManager.TAG, "Lookup order failed");

    // Reached when the reply arrived but matched none of the three cases, e.g. orderFound "N", or
    // error code 6 with accountRestricted not "Y".
    poaManager.mServerLog.activationResult = VzwPoaManager.ACTIVATION_RESULT_POA_FAILED;
    poaManager.mServerLog.reasonCode = VzwPoaManager.RESPONSE_CODE_LOOKUP_ORDER_FAILED;

    poaManager.mCallback.onLookupOrderError();
  }
}
