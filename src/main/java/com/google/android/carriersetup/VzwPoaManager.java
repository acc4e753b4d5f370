/*
 * Runs a carrier activation flow for one subscription. init() requests a cellular internet
 * network. When the network callback reports it available, loadPcoValue reads a stored PCO value
 * and APN type, retrying on a timer, and then chooses one of five paths: the web order flow, a
 * data-limit screen, waiting for an MDN, immediate success, or moving on. The order flow chains
 * lookupOrder, validateCustomer and releaseOrder; each response listener records an outcome in
 * mServerLog and calls PoaCallback. lookupOrder sets mRequestId and mCorrelationId, which the
 * later two requests reuse. After a successful release, activatePhone waits for a SIM-loaded
 * broadcast carrying a provisioned number, and reboots the radio if the network has not dropped in
 * time.
 */
package com.google.android.carriersetup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.carriersetup.nano.CarrierSetupProtos.VerizonCarrierSetup;
import com.google.android.carriersetup.util.HttpPostRequest;
import com.google.android.carriersetup.util.HttpPostResponse;
import com.google.android.carriersetup.util.SharePreferenceHelper;
import com.google.android.carriersetup.util.TelephonyUtils;

public class VzwPoaManager {
    static final String TAG = VzwPoaManager.class.getSimpleName();

    static final String PREF_FILE_NAME = "CarrierEntitlement";

    static final String ACTION_SIM_STATE_CHANGED = "android.intent.action.SIM_STATE_CHANGED";
    /**
     * Key of the SIM state extra that the receiver reads and that triggerSimChange sets on its
     * synthetic intent.
     */
    static final String EXTRA_SIM_STATE = "ss";
    static final String SIM_STATE_LOADED = "LOADED";

    // Request and response fields of the activation web API
    static final String FIELD_REQUEST_ID = "requestID";
    static final String FIELD_IMSI = "imsi";
    static final String FIELD_IMEI = "imei";
    static final String FIELD_ICCID = "iccId";
    static final String FIELD_CORRELATION_ID = "correlationID";
    static final String FIELD_SECURITY_RESPONSE = "securityResponse";
    static final String FIELD_SECURITY_QUESTION_ID = "securityQuestionID";
    static final String FIELD_PRIORITY = "priority";
    static final String FIELD_ACCOUNT_RESTRICTED = "accountRestricted";
    static final String FIELD_ORDER_FOUND = "orderFound";
    static final String FIELD_ORDER_TYPE = "orderType";
    static final String FIELD_ORDER_RELEASED = "orderReleased";
    static final String FIELD_CUSTOMER_VALIDATED = "customerValidated";
    static final String FIELD_RETRY_ALLOWED = "retryAllowed";
    static final String FIELD_ERROR_CODE = "errorCode";

    /**
     * Security question ids as they appear in the lookup response; mIdentityMode holds one of
     * them, PIN by default.
     */
    static final int SECURITY_QUESTION_ID_PIN = 1;
    static final int SECURITY_QUESTION_ID_OTP = 3;

    /**
     * loadPcoValue counts attempts against this: attempt 1 and attempt 2 each schedule a 5-second
     * wait, and attempt 3 gives up, so there are about 10 seconds of waiting in all.
     */
    static final long MAX_ATTEMPTS = 3L;
    /**
     * 150 seconds before the MDN wait's timeout message is delivered to mMdnHandler.
     */
    static final long MDN_TIMEOUT_MS = 150000L;
    /**
     * Delay after a successful order release before the radio is rebooted, if the network has not
     * been lost by then.
     */
    static final long REBOOT_RADIO_TIMEOUT_MS = 15000L;

    // Messages handled by mMdnHandler
    static final int ACTIVATION_TIMEOUT = 0;
    static final int MDN_UPDATE_SUCCESS = 1;
    static final int MDN_UPDATE_FAILED = 2;

    // Values of mServerLog.activationResult
    static final int ACTIVATION_RESULT_SUCCESS = 1;
    static final int ACTIVATION_RESULT_FAILED = 2;
    static final int ACTIVATION_RESULT_POA_FAILED = 3;
    static final int ACTIVATION_RESULT_BARRED = 4;

    // Values of mServerLog.reasonCode
    static final int RESPONSE_CODE_LOOKUP_ORDER_FAILED = 1;
    static final int RESPONSE_CODE_VALIDATE_CUSTOMER_FAILED = 2;
    static final int RESPONSE_CODE_RELEASE_ORDER_FAILED = 3;
    static final int RESPONSE_CODE_ACCOUNT_RESTRICTED = 4;
    static final int RESPONSE_CODE_LOST_STOLEN = 5;
    static final int RESPONSE_CODE_NETWORK_ERROR = 6;
    static final int RESPONSE_CODE_CORRELATION_ID_MISMATCH = 7;
    static final int RESPONSE_CODE_RELEASE_ORDER_TIMEOUT = 8;
    static final int RESPONSE_CODE_SMS_OTP_EXPIRED = 9;
    static final int RESPONSE_CODE_SMS_OTP_LOCKED = 10;

    Context mContext;
    PoaCallback mCallback;
    TelephonyUtils mTelephonyUtil;
    VzwActivationWebApi mWebApi;
    int mSubId;

    ConnectivityManager mConnectivityManager;
    /**
     * Non-null only while a network request is registered; cleanUpConnections treats null as
     * nothing to release.
     */
    ConnectivityManager.NetworkCallback mNetworkCallback;
    TelephonyManager mTelephonyManager;
    SharedPreferences mPreferences;
    VerizonCarrierSetup mServerLog;
    /**
     * Pending PCO retry timer; kept so that a successful load can cancel it before it fires again.
     */
    CountDownTimer mTimer;
    /**
     * Non-null while registered for SIM state changes; the MDN handler unregisters it and sets it
     * back to null.
     */
    BroadcastReceiver mMdnReceiver;
    Handler mMdnHandler;
    Handler mRebootTimerHandler;

    String mApnType;
    /**
     * Set by lookupOrder and sent again by validateCustomer and releaseOrder, so those two depend
     * on a prior lookup.
     */
    String mRequestId;
    /**
     * Taken from a successful lookup response; later responses must carry the same id before the
     * sequence suffix.
     */
    String mCorrelationId;
    int mPcoValue;
    String mMdn;
    boolean mIsUpgrade = false;
    int mIdentityMode = SECURITY_QUESTION_ID_PIN;
    /**
     * These availability flags are reset by init; the lookup listener sets the PIN and OTP flags
     * when those question ids are offered.
     */
    boolean mOtpAvailable = false;
    boolean mSsnAvailable = false;
    boolean mPinAvailable = false;
    int mAttempts = 0;
    /**
     * True from a successful release until the network is lost or the reboot check runs; the
     * network callback reads it to tell an expected detach from an error.
     */
    boolean mWaitNetworkDetached = false;
    long mStartTimestamp;

    public boolean isUpgrade() {
        return mIsUpgrade;
    }

    boolean isOtpIdentityMode() {
        return mIdentityMode == SECURITY_QUESTION_ID_OTP;
    }

    void setIdentityMode(int mode) {
        mIdentityMode = mode;
    }

    /**
     * Duration is recomputed on each call as the time elapsed since init, so it reflects the
     * moment the log is read.
     */
    VerizonCarrierSetup getServerLog() {
        mServerLog.duration = mTelephonyUtil.getTimeStamp() - mStartTimestamp;
        return mServerLog;
    }

    /**
     * The TelephonyManager is narrowed to subId, so getLine1Number, getNetworkSpecifier and
     * rebootRadio act on that subscription; both handlers run on the main looper.
     */
    VzwPoaManager(Context context, PoaCallback callback,
                  VzwActivationWebApi webApi, int subId) {
        mContext = context;
        mCallback = callback;
        mTelephonyUtil = new TelephonyUtils(context, subId);
        mWebApi = webApi;
        mSubId = subId;

        mConnectivityManager = context.getSystemService(ConnectivityManager.class);
        mTelephonyManager = context.getSystemService(TelephonyManager.class);
        mTelephonyManager = mTelephonyManager.createForSubscriptionId(subId);
        mPreferences = mContext.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
        mServerLog = new VerizonCarrierSetup();
        mMdnHandler = new VzwPoaManagerMdnHandler(this, Looper.getMainLooper());
        mRebootTimerHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Resets per-run state and clears the server log. Any earlier network callback is unregistered
     * first, so only one request is active at a time.
     */
    synchronized void init() {
        Log.d(TAG, "Setting up connection");
        mAttempts = 0;
        mIsUpgrade = false;
        mIdentityMode = SECURITY_QUESTION_ID_PIN;
        mOtpAvailable = false;
        mSsnAvailable = false;
        mPinAvailable = false;
        mServerLog.clear();
        mStartTimestamp = mTelephonyUtil.getTimeStamp();
        cleanUpConnections();

        NetworkRequest networkRequest = new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                // Request internet access.
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                // Remove NOT_RESTRICTED capability so that a restricted network can match too.
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED)
                // Get Network object of current carrier from current SIM subscription.
                .setNetworkSpecifier(mTelephonyManager.getNetworkSpecifier())
                .build();
        mNetworkCallback = new VzwPoaManagerNetworkCallback(this);
        // If no matching network appears within 160 seconds, the request times out and
        // onUnavailable reports a network error.
        int timeoutMs = 160000;
        mConnectivityManager.requestNetwork(networkRequest, mNetworkCallback, timeoutMs);
    }

    /**
     * Can be called repeatedly: after the first call mNetworkCallback is null, so later calls do
     * nothing.
     */
    synchronized void cleanUpConnections() {
        if (mNetworkCallback != null) {
            mConnectivityManager.unregisterNetworkCallback(mNetworkCallback);
            // Releases the process from the network that onAvailable bound it to.
            mConnectivityManager.bindProcessToNetwork(null);
            mNetworkCallback = null;
        }
    }

    /**
     * Called first from onAvailable and then from each PCO timer finish; each call counts as one
     * attempt.
     */
    void loadPcoValue() {
        mAttempts++;
        Log.d(TAG, String.format("Load PCO value, attempt(%d/%d)", mAttempts, MAX_ATTEMPTS));
        final long TIME_DELAY_MS = 5000;

        // Get MDN of the current subscription
        mMdn = mTelephonyManager.getLine1Number();

        if (SharePreferenceHelper.hasSubId(mContext, mSubId)) {
            Log.d(TAG, "Loading PCO value");

            // Stops the retry loop: the attempt count is reset and any pending timer is cancelled,
            // so a late timer cannot re-enter this method.
            mAttempts = 0;
            if (mTimer != null) {
                mTimer.cancel();
                mTimer = null;
            }

            mApnType = SharePreferenceHelper.getApnInfo(mContext, mSubId);
            mPcoValue = SharePreferenceHelper.getPcoValue(mContext, mSubId);

            Log.d(TAG, String.format("APN: %s", mApnType));
            Log.d(TAG, String.format("PCO: %d", mPcoValue));
            Log.d(TAG, String.format("SUB ID: %d", mSubId));
            mServerLog.pco = mPcoValue;

            // Handle activation flow
            if (mPcoValue == 0x05 && (mApnType.equals("ims") || mApnType.equals("default"))) {
                lookupOrder();
            } else if (mPcoValue == 0x02 || mPcoValue == 0x03) {
                mServerLog.activationResult = ACTIVATION_RESULT_BARRED;
                cleanUpConnections();
                Log.d(TAG, "Data is Limited.");
                mCallback.showDataLimitUi();
            } else if (mPcoValue == 0x00) {
                if (!isMdnProvisioned(mMdn)) {
                    Log.d(TAG, "MDN is not provisioned");
                    cleanUpConnections();
                    // Passing MDN_UPDATE_FAILED as the timeout message means a timeout here ends
                    // in next() rather than in a network error.
                    waitForMdn(MDN_TIMEOUT_MS, MDN_UPDATE_FAILED);
                } else {
                    mServerLog.activationResult = ACTIVATION_RESULT_SUCCESS;
                    cleanUpConnections();
                    Log.d(TAG, "MDN is provisioned.");
                    mCallback.onActivationSuccess();
                }
            } else {
                proceedWithoutPoa();
            }
        } else {
            // PCO value is not stored yet
            if (mAttempts < MAX_ATTEMPTS) {
                Log.d(TAG, "Waiting for PCO value");
                waitForPcoValue(TIME_DELAY_MS);
            } else {
                Log.d(TAG, "All attemps to get PCO value failed. Checking for MDN...");
                if (!isMdnProvisioned(mMdn)) {
                    Log.d(TAG, "MDN is not provisioned while failed to get PCO");
                    cleanUpConnections();
                    // In this branch the timeout message is ACTIVATION_TIMEOUT, so a timeout
                    // reports a network error instead of moving on.
                    waitForMdn(MDN_TIMEOUT_MS, ACTIVATION_TIMEOUT);
                } else {
                    mServerLog.activationResult = ACTIVATION_RESULT_SUCCESS;
                    cleanUpConnections();
                    Log.d(TAG, "MDN is provisioned while PCO hasn't arrived.");
                    mCallback.onActivationSuccess();
                }
            }
        }
    }

    /**
     * The 1-second tick interval has no effect because onTick is empty; only onFinish triggers the
     * next attempt.
     */
    void waitForPcoValue(final long timeMillis) {
        mTimer = new VzwPoaManagerPcoTimer(this, timeMillis, 1000);
        mTimer.start();
    }

    /**
     * Delay POA flow
     */
    void postponeActivation() {
        Log.d(TAG, "User skipped POA");
        proceedWithoutPoa();
    }

    void proceedWithoutPoa() {
        Log.d(TAG, "POA not available, moving on");
        mCallback.next();
    }

    /**
     * Produces "request" followed by the current epoch milliseconds, so two calls within the same
     * millisecond produce the same id.
     */
    String createRequestId() {
        return "request" + System.currentTimeMillis();
    }

    /**
     * Begins a new order session with a fresh request id; LookupOrderListener handles the response
     * and may set the correlation id and identity mode.
     */
    void lookupOrder() {
        Log.d(TAG, "Looking up order");

        mRequestId = createRequestId();

        HttpPostRequest request = new HttpPostRequest();
        request.addRequestValue(FIELD_REQUEST_ID, mRequestId);
        request.addRequestValue(FIELD_IMSI, mTelephonyUtil.getImsi());
        request.addRequestValue(FIELD_IMEI, mTelephonyUtil.getImei());

        mWebApi.lookupOrder(new LookupOrderListener(this), request);
    }

    /**
     * Uses the request id and correlation id from the last successful lookup; the response is
     * handled by ValidateCustomerListener.
     */
    void validateCustomer(String securityResponse, String securityId) {
        Log.d(TAG, "Validating customer");

        HttpPostRequest request = new HttpPostRequest();
        request.addRequestValue(FIELD_REQUEST_ID, mRequestId);
        request.addRequestValue(FIELD_CORRELATION_ID, mCorrelationId);
        request.addRequestValue(FIELD_SECURITY_RESPONSE, securityResponse);
        request.addRequestValue(FIELD_SECURITY_QUESTION_ID, securityId);

        mWebApi.validateCustomer(new ValidateCustomerListener(this), request);
    }

    /**
     * Sends the SIM's ICCID and the device IMEI with the session ids; only a successful response
     * from ReleaseOrderListener leads on to activatePhone.
     */
    void releaseOrder() {
        Log.d(TAG, "Releasing order");
        HttpPostRequest request = new HttpPostRequest();
        request.addRequestValue(FIELD_REQUEST_ID, mRequestId);
        request.addRequestValue(FIELD_CORRELATION_ID, mCorrelationId);
        request.addRequestValue(FIELD_ICCID, mTelephonyUtil.getIccId());
        request.addRequestValue(FIELD_IMEI, mTelephonyUtil.getImei());

        mWebApi.releaseOrder(new ReleaseOrderListener(this), request);
    }

    /**
     * Reset radio
     */
    void rebootRadio() {
        mTelephonyManager.rebootRadio();
    }

    /**
     * Registers the SIM state receiver and schedules the given timeout message. The receiver
     * cancels that message and sends MDN_UPDATE_SUCCESS once a provisioned number loads, and the
     * handler unregisters the receiver after either message.
     */
    void waitForMdn(final long timeout, final int timeoutMessage) {
        mMdnReceiver = new VzwPoaManagerMdnReceiver(this, timeoutMessage);
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_SIM_STATE_CHANGED);
        Log.d(TAG, "Register SIM_STATE_CHANGED receiver.");
        mContext.registerReceiver(mMdnReceiver, filter);
        mMdnHandler.sendEmptyMessageDelayed(timeoutMessage, timeout);

        // In POA test mode, we want to fake activation success without waiting for MDN update.
        if (isMdnProvisioned(mMdn)) {
            Log.d(TAG, "In POA test mode, fake activation success in 2 sec.");
            mMdnHandler.removeMessages(timeoutMessage);
            mMdnHandler.sendEmptyMessageDelayed(MDN_UPDATE_SUCCESS, 2000);
        }
    }

    /**
     * Hands the receiver a synthetic SIM-loaded intent directly, without a broadcast; it does
     * nothing unless an MDN wait is in progress.
     */
    void triggerSimChange() {
        if (mMdnReceiver != null) {
            Intent intent = new Intent(ACTION_SIM_STATE_CHANGED);
            intent.putExtra(EXTRA_SIM_STATE,
                    SIM_STATE_LOADED);
            mMdnReceiver.onReceive(mContext, intent);
        }
    }

    /**
     * correlationId format is <actual correlation id>:<sequence number>
     * removeSequenceNumberFromCorrelationId() removes the colon sequence
     * to do a comparison with the received correlation id
     */
    static boolean compareCorrelationId(String correlationId1, String correlationId2) {
        // A missing or empty id on either side counts as a mismatch, so a response without a
        // correlation id fails the check.
        if (TextUtils.isEmpty(correlationId1) || TextUtils.isEmpty(correlationId2)) {
            return false;
        }

        // Example: "abc:1" and "abc:2" both reduce to "abc" and match; "abc" and "abc:5" also
        // match.
        return TextUtils.equals(removeSequenceNumberFromCorrelationId(correlationId1),
                removeSequenceNumberFromCorrelationId(correlationId2));
    }

    private static String removeSequenceNumberFromCorrelationId(String correlationId) {
        // Keeps only the text before the first colon, so "abc:1:2" becomes "abc".
        String[] tokens = correlationId.split(":");
        return tokens[0];
    }

    /**
     * Starts the MDN wait with ACTIVATION_TIMEOUT and schedules a reboot check. If the network is
     * lost first, onLost clears the flag and removes the check.
     */
    void activatePhone(long rebootTimeout) {
        waitForMdn(MDN_TIMEOUT_MS, ACTIVATION_TIMEOUT);

        Log.d(TAG, "Start a timer(15s) to wait for Network detach");
        mRebootTimerHandler.postDelayed(() -> {
            // The flag is still set only if the network was not lost within the timeout, so the
            // network is released and the radio is rebooted.
            if (mWaitNetworkDetached) {
                cleanUpConnections();
                Log.d(TAG, "rebootRadio due to timeout");
                rebootRadio();
            }
            stopNetworkDetachedTimeoutTimer();
        }, rebootTimeout);

    }

    void stopNetworkDetachedTimeoutTimer() {
        if (mRebootTimerHandler != null) {
            Log.d(TAG, "Stop NETWORK_DETACH_TIMEOUT timer");
            // Passing null removes every pending runnable and message on this handler; in this
            // code only the reboot check is posted to it.
            mRebootTimerHandler.removeCallbacksAndMessages(null);
        }
        mWaitNetworkDetached = false;
    }

    /**
     * Null or non-numeric input returns -1. Every success test requires 0, so a missing error code
     * counts as a failure and matches none of the specific codes.
     */
    static int parseErrorCode(String errorCode) {
        try {
            return Integer.valueOf(errorCode);
        } catch (NumberFormatException e) {
            Log.e(TAG, String.format("Failed to parse ErrorCode %s. Exception: %s",
                    errorCode, e));
            // Return invalid error code to indicate the failed parse
            return -1;
        }
    }

    static boolean isMdnProvisioned(String mdn) {
        // The pattern matches strings made only of non-digits and zeros. For example, "0000000000"
        // or "+0" counts as unprovisioned, "5551234" counts as provisioned, and null or "" counts
        // as unprovisioned.
        return !TextUtils.isEmpty(mdn) && !mdn.matches("[\\D0]+");
    }

    /**
     * Implemented by the screen that owns this manager; the listeners, the MDN handler and the
     * network callback report each stage's outcome through it.
     */
    interface PoaCallback {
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

    static class LookupOrderListener implements VzwActivationWebApi.VzwActivationResponseListener {
        final VzwPoaManager poaManager;

        LookupOrderListener(VzwPoaManager poaManager) {
            this.poaManager = poaManager;
        }

        @Override
        public void onResponse(int status, HttpPostResponse response) {
            // A non-zero status or a missing response is treated as a network error before any
            // field is read.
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

                poaManager.mCorrelationId = response.getResponseValue(VzwPoaManager.FIELD_CORRELATION_ID);
                // An order type of "U" marks an upgrade; any other value, including a missing one,
                // means not an upgrade.
                poaManager.mIsUpgrade = "U".equals(orderType);
                String securityIds = response.getResponseValue(VzwPoaManager.FIELD_SECURITY_QUESTION_ID);
                String priorities = response.getResponseValue(VzwPoaManager.FIELD_PRIORITY);
                // Ids and priorities are parallel comma-separated lists. Example: ids "1,3" with
                // priorities "2,1" mark PIN and OTP available and set the mode to OTP. Extra
                // entries beyond the shorter list are ignored.
                String[] splitIds = securityIds.split(",");
                String[] splitPriorities = priorities.split(",");

                // Reset before the loop so that PIN is the mode when no pair has priority 1; if
                // several pairs do, the last one wins.
                poaManager.mIdentityMode = VzwPoaManager.SECURITY_QUESTION_ID_PIN;

                for (int i = 0; i < Math.min(splitIds.length, splitPriorities.length); i++) {
                    int id = Integer.valueOf(splitIds[i]);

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

                    int priority = Integer.valueOf(splitPriorities[i]);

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

    static class ValidateCustomerListener implements VzwActivationWebApi.VzwActivationResponseListener {
        final VzwPoaManager poaManager;

        ValidateCustomerListener(VzwPoaManager poaManager) {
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
            // Only "Y" allows a retry; a missing field means no retry.
            boolean retryAllowed = "Y".equals(response.getResponseValue(VzwPoaManager.FIELD_RETRY_ALLOWED));

            // The correlation check comes before anything else, so a mismatch is reported with
            // retry allowed regardless of the server's retryAllowed value.
            if (!VzwPoaManager.compareCorrelationId(poaManager.mCorrelationId, correlationId)) {
                // CorrelationIds don't match
                Log.d(VzwPoaManager.TAG, "CorrelationIds don't match");
                poaManager.mServerLog.activationResult = VzwPoaManager.ACTIVATION_RESULT_POA_FAILED;
                poaManager.mServerLog.reasonCode = VzwPoaManager.RESPONSE_CODE_CORRELATION_ID_MISMATCH;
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

    static class ReleaseOrderListener implements VzwActivationWebApi.VzwActivationResponseListener {
        final VzwPoaManager poaManager;

        ReleaseOrderListener(VzwPoaManager poaManager) {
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

            // The order of checks matters: mismatch, then code 13, then success. Code 13 is logged
            // as a release timeout but reported through onNetworkError.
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
                poaManager.activatePhone(VzwPoaManager.REBOOT_RADIO_TIMEOUT_MS);
            } else {
                Log.d(VzwPoaManager.TAG, "Release Order Failed");
                poaManager.mServerLog.activationResult = VzwPoaManager.ACTIVATION_RESULT_POA_FAILED;
                poaManager.mServerLog.reasonCode = VzwPoaManager.RESPONSE_CODE_RELEASE_ORDER_FAILED;
                poaManager.mCallback.onReleaseOrderError();
            }
        }
    }
}
