/*
 * Drives the activation receiver with broadcasts on a stub phone and checks what it leaves behind:
 * the stored PCO value, notifications under ids 2 and 12, carrier data enablement, the background
 * restriction and the telephony activation states. send and sendPco broadcast with the
 * subscription index and then idle the looper, so the receiver has run before any assertion. setUp
 * clears the static CarrierString.sArrCarrierId so that what one test leaves there does not carry
 * into the next.
 */
package com.google.android.carriersetup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkPolicyManager;
import android.os.UserManager;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.telephony.data.ApnSetting;

import com.google.android.carriersetup.stubs.Phone;
import com.google.android.carriersetup.util.SharePreferenceHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemProperties;

@RunWith(RobolectricTestRunner.class)
public class VzwActivationReceiverTest {
    Phone mPhone;

    @Before
    public void setUp() {
        CarrierString.sArrCarrierId.clear();
        mPhone = new Phone(1839, "311480000000001");
    }

    /**
     * Returns null when no notification with that id is posted, which the assertNull checks rely
     * on.
     */
    Notification notification(int id) {
        return shadowOf(mPhone.app.getSystemService(NotificationManager.class)).getNotification(id);
    }

    /**
     * Throws when the notification is absent, so use it only where one is expected.
     */
    String title(int id) {
        return notification(id).extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    boolean meteredApnsOn() {
        return mPhone.telephonyManager.isDataEnabledForReason(
                TelephonyManager.DATA_ENABLED_REASON_CARRIER);
    }

    int backgroundStatus() {
        return mPhone.connectivityManager.getRestrictBackgroundStatus();
    }

    /**
     * Extras are read as name/value pairs: send(a, "ss", "ABSENT") puts the extra "ss" = "ABSENT".
     * An odd count throws on the last index.
     */
    void send(String action, String... extras) {
        Intent intent = new Intent(action).putExtra(SubscriptionManager.EXTRA_SUBSCRIPTION_INDEX,
                Phone.SUB_ID);
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        mPhone.app.sendBroadcast(intent);
        Phone.idle();
    }

    /**
     * Unlike Phone.sendPco, this sets the APN type, PCO id and raw bytes directly, so the test can
     * choose which combinations the receiver sees.
     */
    void sendPco(int apnType, int pcoId, byte... value) {
        mPhone.app.sendBroadcast(new Intent("android.telephony.action.CARRIER_SIGNAL_PCO_VALUE")
                .putExtra(SubscriptionManager.EXTRA_SUBSCRIPTION_INDEX, Phone.SUB_ID)
                .putExtra("android.telephony.extra.APN_TYPE", apnType)
                .putExtra("android.telephony.extra.PCO_ID", pcoId)
                .putExtra("android.telephony.extra.PCO_VALUE", value));
        Phone.idle();
    }

    @Test
    public void pcoFiveStoresItAndNotifiesActivation() {
        mPhone.sendPco(5);
        assertEquals(5, SharePreferenceHelper.getPcoValue(mPhone.app, Phone.SUB_ID));
        assertEquals("SIM 1 - Activate your SIM", title(2));
        Intent tap = shadowOf(notification(2).contentIntent).getSavedIntent();
        assertEquals(VzwSetupActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(Phone.SUB_ID,
                tap.getIntExtra(SubscriptionManager.EXTRA_SUBSCRIPTION_INDEX, 0));
        assertFalse(meteredApnsOn());
        assertEquals(3, mPhone.telephonyManager.getDataActivationState());
    }

    @Test
    public void pcoValuesRestrictAndRestoreService() {
        mPhone.sendPco(2);
        assertEquals("SIM 1 - Mobile data is limited", title(2));
        assertEquals(ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED, backgroundStatus());
        assertEquals(4, mPhone.telephonyManager.getDataActivationState());

        // PCO 0 removes the notification and lifts both limits that PCO 2 set: carrier data comes
        // back on and background restriction is disabled.
        mPhone.sendPco(0);
        assertNull(notification(2));
        assertTrue(meteredApnsOn());
        assertEquals(ConnectivityManager.RESTRICT_BACKGROUND_STATUS_DISABLED, backgroundStatus());
        assertEquals(2, mPhone.telephonyManager.getDataActivationState());

        mPhone.sendPco(3);
        assertEquals("SIM 1 - Mobile data is paused", title(2));

        // Resetting to 0 first clears the paused notification, so the null check shows that 4
        // posts none of its own.
        mPhone.sendPco(0);
        mPhone.sendPco(4);
        assertNull(notification(2));
        assertEquals(2, mPhone.telephonyManager.getVoiceActivationState());
    }

    @Test
    public void onlyPcoIdFF00OnImsOrDefaultApnCounts() {
        // The four bytes 0, 0, 0, 5 are stored as 5. Each of the next three broadcasts differs
        // from this one in APN type, PCO id or value bytes, and none of them changes the stored 5.
        sendPco(ApnSetting.TYPE_IMS, 0xFF00, (byte) 0, (byte) 0, (byte) 0, (byte) 5);
        assertEquals(5, SharePreferenceHelper.getPcoValue(mPhone.app, Phone.SUB_ID));
        sendPco(ApnSetting.TYPE_MMS, 0xFF00, (byte) 2);
        sendPco(ApnSetting.TYPE_DEFAULT, 0xFF01, (byte) 2);
        sendPco(ApnSetting.TYPE_DEFAULT, 0xFF00, (byte) 0, (byte) 2);
        assertEquals(5, SharePreferenceHelper.getPcoValue(mPhone.app, Phone.SUB_ID));
    }

    @Test
    public void testPropertyReplacesTheReceivedPco() {
        // With these overrides the receiver stores 3 in place of the 5 the broadcast carries, as
        // the paused title confirms.
        ShadowSystemProperties.override("persist.radio.test.pco.value", "3");
        ShadowSystemProperties.override("persist.radio.test.pco.subId", "1");
        mPhone.sendPco(5);
        assertEquals(3, SharePreferenceHelper.getPcoValue(mPhone.app, Phone.SUB_ID));
        assertEquals("SIM 1 - Mobile data is paused", title(2));
    }

    @Test
    public void nonSystemUserDisablesTheAppAndDeviceWithoutFeatureIgnoresPco() {
        // For a non-system user the receiver stores nothing for the subscription and disables the
        // app package.
        shadowOf(mPhone.app.getSystemService(UserManager.class)).setIsSystemUser(false);
        mPhone.sendPco(5);
        assertFalse(SharePreferenceHelper.hasSubId(mPhone.app, Phone.SUB_ID));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, mPhone.app.getPackageManager()
                .getApplicationEnabledSetting(mPhone.app.getPackageName()));

        shadowOf(mPhone.app.getSystemService(UserManager.class)).setIsSystemUser(true);
        // In the second half the system user is restored but the PCO feature is switched off, and
        // the broadcast is still dropped.
        shadowOf(mPhone.app.getPackageManager()).setSystemFeature(Phone.FEATURE_PCO, false);
        mPhone.sendPco(5);
        assertFalse(SharePreferenceHelper.hasSubId(mPhone.app, Phone.SUB_ID));
    }

    @Test
    public void simLoadedReplaysTheStoredPcoAndOtherStatesResetInactiveSubs() {
        mPhone.sendPco(5);
        // Notifications are cleared first so that the title check proves simLoaded posted it again
        // from the stored value.
        mPhone.app.getSystemService(NotificationManager.class).cancelAll();
        mPhone.simLoaded(null);
        assertEquals("SIM 1 - Activate your SIM", title(2));

        mPhone.app.getSystemService(NotificationManager.class).cancelAll();
        // After the carrier id changes, the same reload posts nothing.
        mPhone.telephony.setSimCarrierId(1);
        mPhone.simLoaded(null);
        assertNull(notification(2));

        send("android.intent.action.SIM_STATE_CHANGED", "ss", "ABSENT");
        assertFalse(meteredApnsOn());
        // Called with no arguments, this leaves no active subscriptions. The second ABSENT then
        // turns carrier data back on, while the first, with the subscription still active, left it
        // off.
        shadowOf(mPhone.app.getSystemService(SubscriptionManager.class))
                .setActiveSubscriptionInfos();
        send("android.intent.action.SIM_STATE_CHANGED", "ss", "ABSENT");
        assertTrue(meteredApnsOn());
    }

    @Test
    public void defaultDataSubChangeReplaysPcoOrLiftsItsRestriction() {
        mPhone.sendPco(2);
        // The user lifts the restriction in Settings.
        ((NetworkPolicyManager) mPhone.app.getSystemService("netpolicy"))
                .setRestrictBackground(false);
        // Replaying the stored PCO 2 restores the restriction the user lifted.
        send("android.intent.action.ACTION_DEFAULT_DATA_SUBSCRIPTION_CHANGED");
        assertEquals(ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED, backgroundStatus());

        // Under another carrier id, the same change lifts the restriction instead.
        mPhone.telephony.setSimCarrierId(1);
        send("android.intent.action.ACTION_DEFAULT_DATA_SUBSCRIPTION_CHANGED");
        assertEquals(ConnectivityManager.RESTRICT_BACKGROUND_STATUS_DISABLED, backgroundStatus());
    }

    @Test
    public void redirectWithPcoZeroNotifiesNoDataUntilReset() {
        // The redirect feature is switched on and PCO 0 is stored before the redirect arrives; the
        // redirect then posts notification 12.
        shadowOf(mPhone.app.getPackageManager()).setSystemFeature(Phone.FEATURE_REDIRECT, true);
        mPhone.sendPco(0);
        send("android.telephony.action.CARRIER_SIGNAL_REDIRECTED", "redirectionUrl", "http://x/");
        assertEquals("SIM 1 - No mobile data connection", title(12));
        Intent login = shadowOf(notification(12).contentIntent).getSavedIntent();
        // The notification's tap opens the captive portal login and passes on the redirect URL.
        assertEquals("com.android.carrierdefaultapp/.CaptivePortalLoginActivity",
                login.getComponent().flattenToShortString());
        assertEquals("http://x/", login.getStringExtra("redirectionUrl"));
        assertFalse(meteredApnsOn());

        send("android.telephony.action.CARRIER_SIGNAL_RESET");
        assertNull(notification(12));
    }

    @Test
    public void secretCodeIsIgnoredOnABuildThatIsNotDebuggable() {
        // ro.debuggable is unset here, so HiddenConstants.Build.IS_DEBUGGABLE is false and dialing
        // the code stores nothing even though the test property is set; VzwDebugReceiverTest
        // covers the debuggable build.
        ShadowSystemProperties.override("persist.radio.test.pco.value", "5");
        mPhone.dialSecretCode("899726");
        assertFalse(SharePreferenceHelper.hasSubId(mPhone.app, Phone.SUB_ID));
    }
}
