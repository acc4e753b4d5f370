/*
 * Tests the redirect activation path with the PCO feature switched off. A redirect to an accepted
 * URL raises the data activation state and requests a FOTA network through a PendingIntent, and
 * delivering that intent activates data. FOTA request failures are tracked in shared preferences
 * as a start time and an attempt count. The tests read mRequests, fetched once in setUp, after
 * later steps and rely on it showing requests as they are added and released.
 */
package com.google.android.carriersetup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.google.android.carriersetup.stubs.Phone;
import com.google.android.carriersetup.stubs.ShadowPhoneConnectivityManager;
import com.google.android.carriersetup.util.SharePreferenceHelper;

import java.time.Duration;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
public class VzwRedirectActivationReceiverTest {
    Phone mPhone;
    Map<PendingIntent, NetworkRequest> mRequests;

    @Before
    public void setUp() {
        CarrierString.sArrCarrierId.clear();
        mPhone = new Phone(1839, "311480000000001");
        // With the PCO feature off, the PCO path cannot act, so only the redirect path runs in
        // these tests.
        shadowOf(mPhone.app.getPackageManager()).setSystemFeature(Phone.FEATURE_PCO, false);
        mRequests = ((ShadowPhoneConnectivityManager) Shadow.extract(mPhone.connectivityManager))
                .getPendingIntentRequests();
    }

    void send(String action, String extraName, String extra) {
        mPhone.app.sendBroadcast(new Intent(action).putExtra(extraName, extra)
                .putExtra(SubscriptionManager.EXTRA_SUBSCRIPTION_INDEX, Phone.SUB_ID));
        Phone.idle();
    }

    void redirect(String url) {
        // The app decides which URLs it accepts: in these tests activate.carrier.example is
        // accepted over http and https, and elsewhere.example is not.
        send("com.android.internal.telephony.CARRIER_SIGNAL_REDIRECTED", "redirectionUrl", url);
    }

    void fotaFailed() {
        send("com.android.internal.telephony.CARRIER_SIGNAL_REQUEST_NETWORK_FAILED", "apnType",
                "fota");
    }

    Notification coldNotification() {
        return shadowOf(mPhone.app.getSystemService(NotificationManager.class)).getNotification(2);
    }

    @Test
    public void listedRedirectRequestsFotaNetworkAndItsSuccessActivates() throws Exception {
        redirect("http://activate.carrier.example/start?sim=1");
        assertEquals(1, mPhone.telephonyManager.getDataActivationState());
        assertEquals(1, mRequests.size());
        // Sending the PendingIntent the app registered, then idling, runs its handler. The state
        // moves to 2, carrier data is enabled and no retry window is left.
        PendingIntent operation = mRequests.keySet().iterator().next();
        assertTrue(mRequests.get(operation).hasCapability(NetworkCapabilities.NET_CAPABILITY_FOTA));

        operation.send();
        Phone.idle();
        assertEquals(2, mPhone.telephonyManager.getDataActivationState());
        assertTrue(mPhone.telephonyManager.isDataEnabledForReason(
                TelephonyManager.DATA_ENABLED_REASON_CARRIER));
        assertEquals(0, SharePreferenceHelper.getStartTime(mPhone.app));
    }

    @Test
    public void failureBeforeRedirectAndUnlistedRedirectAreIgnored() {
        // A failure before any redirect starts no retry window.
        fotaFailed();
        assertEquals(0, SharePreferenceHelper.getStartTime(mPhone.app));
        redirect("http://elsewhere.example/");
        assertTrue(mRequests.isEmpty());
        assertEquals(0, mPhone.telephonyManager.getDataActivationState());
    }

    @Test
    public void thirdFotaFailureWithinFiveMinutesMakesTheSimCold() {
        redirect("https://activate.carrier.example/");
        fotaFailed();
        fotaFailed();
        // After two failures the count is 2, the request stays and the SIM is not cold. The third
        // failure resets the count to 0, releases the request, sets the state to 3 and posts the
        // notification.
        assertEquals(2, SharePreferenceHelper.getAttempts(mPhone.app));
        assertEquals(1, mRequests.size());
        assertNull(coldNotification());
        fotaFailed();
        assertEquals("Your SIM couldn't be activated. Contact customer service.",
                coldNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(3, mPhone.telephonyManager.getDataActivationState());
        assertTrue(mRequests.isEmpty());
        assertEquals(0, SharePreferenceHelper.getAttempts(mPhone.app));
    }

    @Test
    public void failuresAfterFiveMinutesStartCountingAgain() {
        redirect("https://activate.carrier.example/");
        fotaFailed();
        fotaFailed();
        // The window started 5 minutes and a second ago.
        SharePreferenceHelper.saveRetryValues(mPhone.app,
                System.currentTimeMillis() - Duration.ofMinutes(5).plusSeconds(1).toMillis(), 2);
        fotaFailed();
        assertNull(coldNotification());
        assertEquals(0, SharePreferenceHelper.getAttempts(mPhone.app));
        assertEquals(0, SharePreferenceHelper.getStartTime(mPhone.app));
    }
}
