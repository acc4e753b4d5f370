package com.google.android.carriersetup;

/**
 * Outcomes reported by the manager and its listeners. onNetworkError also covers request timeouts,
 * release code 13 and an MDN wait that timed out.
 */
interface VzwPoaManager$PoaCallback {
    // Network request callbacks
    void onNetworkError();
    // Lookup Order callbacks
    void showValidationUi();
    void onLookupOrderError();
    // Validate Customer and order error callbacks
    void showActivationUi();
    void onValidateCustomerError(boolean retryAllowed);
    void onLostStolenError();
    void onReleaseOrderError();
    void onRestrictedAccount();
    void onAuthorizationCodeExpiredError(boolean retryAllowed);
    void onAuthorizationCodeLockedError(boolean retryAllowed);
    // ActivatePhone callbacks
    void onActivationSuccess();
    void showDataLimitUi();
    void next();
}
