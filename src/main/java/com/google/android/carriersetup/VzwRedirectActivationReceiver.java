/*
 * Broadcast receiver that drives SIM activation from carrier redirect signals on devices not set
 * to listen for PCO signals. A redirect to an accepted URL marks the SIM as processing and
 * requests a cellular FOTA network through a PendingIntent that broadcasts
 * ACTION_REQUEST_NETWORK_SUCCESS back to this package. That success enables metered APNs and marks
 * the SIM activated. Failures on the fota APN are counted, persisted through SharePreferenceHelper
 * together with the redirect time, and retried until FAILURE_THRESHOLD is reached; at that point
 * the SIM is treated as cold and a notification is shown.
 */
package com.google.android.carriersetup;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.android.carriersetup.util.SharePreferenceHelper;

public class VzwRedirectActivationReceiver extends VzwActivationReceiver {
    private static final String TAG = "VzwActivationReceiver";

    private static final String ACTION_DATA_CONNECTION_REDIRECTED =
            "com.android.internal.telephony.CARRIER_SIGNAL_REDIRECTED";
    private static final String ACTION_REQUEST_NETWORK_SUCCESS =
            "com.google.android.carriersetup.REQUEST_NETWORK_SUCCESS";
    private static final String ACTION_REQUEST_NETWORK_FAILED =
            "com.android.internal.telephony.CARRIER_SIGNAL_REQUEST_NETWORK_FAILED";

    // 5 minutes
    private static final long TIMEOUT = 300000L;
    /**
     * Number of fota failures within TIMEOUT of a redirect that marks the SIM as cold.
     */
    private static final long FAILURE_THRESHOLD = 3L;

    /**
     * Each of these is passed as both state arguments to updateSimActivationState.
     */
    private static final int SIM_PROCESSING = 1;
    private static final int SIM_ACTIVATED = 2;
    private static final int SIM_COLD = 3;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Defaults to the default data subscription when the intent has no index extra.
        int subId = SubscriptionManager.getDefaultDataSubscriptionId();
        subId = intent.getIntExtra("android.telephony.extra.SUBSCRIPTION_INDEX", subId);

        // On PCO devices the receiver returns before the action is even read, so SIM state changes
        // are ignored as well.
        if (getTelephonyUtilsInstance(context, subId).shouldListenToPcoSignal()) {
            return;
        }

        String action = intent.getAction();
        Log.d(TAG, String.format("Action: %s", action));

        // SIM state changes return before the retry values are loaded or saved, so they never
        // touch the stored counters.
        if ("android.intent.action.SIM_STATE_CHANGED".equals(action)) {
            handleSimStateChanged(context, intent, subId);
            return;
        }

        // These loaded values are a working copy: each branch updates them, and the single save at
        // the end persists them, so an unrecognised action writes them back unchanged.
        long timeRetried = SharePreferenceHelper.getStartTime(context);
        int attempts = SharePreferenceHelper.getAttempts(context);

        if (ACTION_DATA_CONNECTION_REDIRECTED.equals(action)) {
            // A new redirect restarts the five-minute window and the failure count, even while an
            // earlier attempt is still running.
            timeRetried = System.currentTimeMillis();
            attempts = 0;
            handleUrlRedirected(context, intent, subId);
        } else if (ACTION_REQUEST_NETWORK_SUCCESS.equals(action)) {
            setMeteredApnsEnabled(context, subId, true);
            updateSimActivationState(context, subId, SIM_ACTIVATED, SIM_ACTIVATED);

            // Activation successful, no need to retry so clear the retry counters.
            timeRetried = 0;
            attempts = 0;
        } else if (ACTION_REQUEST_NETWORK_FAILED.equals(action)) {
            long now = System.currentTimeMillis();

            // A failure without a preceding redirect is ignored.
            if (timeRetried == 0) {
                Log.e(TAG, "ACTION_REQUEST_NETWORK_FAILED received before ACTION_DATA_CONNECTION_REDIRECTED");
                return;
            }

            // If the activation hasn't happened within 5 mins then reset the retries.
            if ((now - timeRetried) > TIMEOUT) {
                Log.e(TAG, "Timeout after 5 minutes");
                timeRetried = 0;
                attempts = 0;
            } else {
                String apnType = intent.getStringExtra("apnType");
                Log.d(TAG, String.format("APN Type: %s", apnType));

                // Failures for other APN types go straight to the save with the counters
                // unchanged.
                if ("fota".equals(apnType)) {
                    // Drops the request registered under the shared PendingIntent before either
                    // retrying or giving up.
                    releaseNetwork(context);

                    // Example: with a redirect at minute 0, failures at minutes 1 and 2 raise
                    // attempts to 1 and 2 and request again, and a third at minute 3 reaches 3 and
                    // marks the SIM cold. A failure at minute 6 would instead have hit the timeout
                    // branch.
                    if (++attempts >= FAILURE_THRESHOLD) {
                        handleColdSim(context, subId);

                        // Reset everything because this is an unrecoverable state.
                        timeRetried = 0;
                        attempts = 0;
                    } else {
                        requestNetwork(context, subId);
                    }
                }
            }
        }

        SharePreferenceHelper.saveRetryValues(context, timeRetried, attempts);
    }

    /**
     * A URL that matches none of the configured prefixes does nothing more, although onReceive has
     * already reset the counters for it.
     */
    void handleUrlRedirected(Context context, Intent intent, int subId) {
        String redirectUrl = intent.getStringExtra("redirectionUrl");
        Log.d(TAG, String.format("Redirection URL: %s", redirectUrl));

        String[] urls = context.getResources().getStringArray(R.array.vzw_redirect_urls);

        boolean valid = false;
        for (String validUrl: urls) {
            if (redirectUrl.startsWith(validUrl)) {
                valid = true;
                break;
            }
        }

        if (valid) {
            updateSimActivationState(context, subId, SIM_PROCESSING, SIM_PROCESSING);
            requestNetwork(context, subId);
        }
    }

    void releaseNetwork(Context context) {
        Log.v(TAG, "Releasing Network");

        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        connectivityManager.releaseNetworkRequest(getNetworkPendingIntent(context));
    }

    void requestNetwork(Context context, int subId) {
        Log.v(TAG, "Requesting FOTA Network");

        final TelephonyManager tm = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).createForSubscriptionId(subId);
        // The network specifier ties the FOTA network to this subscription's SIM.
        NetworkRequest request = new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_FOTA)
                .setNetworkSpecifier(tm.getNetworkSpecifier())
                .build();

        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        connectivityManager.requestNetwork(request, getNetworkPendingIntent(context));
    }

    /**
     * Each call builds an equal intent with request code 0, so the same PendingIntent token comes
     * back each time; this is what lets releaseNetwork cancel the request made by requestNetwork.
     */
    PendingIntent getNetworkPendingIntent(Context context) {
        Intent intent = new Intent(ACTION_REQUEST_NETWORK_SUCCESS);
        intent.setPackage(context.getPackageName());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        return PendingIntent.getBroadcast(context, 0, intent, 0);
    }

    void handleColdSim(Context context, int subId) {
        Log.d(TAG, String.format("Unsuccessful after %d attempts, SIM is cold.", FAILURE_THRESHOLD));

        // Turns off the metered APNs that the success path enables, before setting the state to
        // SIM_COLD.
        setMeteredApnsEnabled(context, subId, false);
        updateSimActivationState(context, subId, SIM_COLD, SIM_COLD);

        // Show Notification
        String title = context.getResources().getString(R.string.vzw_activate_title);
        String text = CarrierString.getCarrierString(context, R.array.cold_notification, subId).toString();

        Notification notification = getNotification(context, title, text, subId, false, null);
        // Using subId + 1 as the notification id gives each subscription its own notification
        // slot.
        showNotification(context, subId + 1, notification);
    }
}
