/*
 * Static helpers for the emergency notification feature: a feature gate on carrier id and a system
 * property, a provisioning check, a switch to enable or disable the consent activity, and
 * broadcasts to the MVS package. A per-subscription record kept by SharePreferenceHelper ties them
 * together: sendSetupCompleteIntentToMvs adds the subscription, and sendSuwActivationIntentToMvs
 * and the receiver skip subscriptions already recorded.
 */
package com.google.android.carriersetup.emergencynotification;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.SystemProperties;
import android.provider.Settings;
import android.util.Log;

import com.google.android.carriersetup.util.SharePreferenceHelper;
import com.google.android.carriersetup.util.TelephonyUtils;

/**
 * Abstract and holding only static members, so it serves as a holder and is not instantiated.
 */
public abstract class VzwEmergencyNotification {

    private static final String TAG = VzwEmergencyNotification.class.getSimpleName();

    /**
     * Broadcasts only for unrecorded subscriptions but does not record one itself, so repeated
     * calls before setup completes each send again.
     */
    public static void sendSuwActivationIntentToMvs(Context context, int subId) {
        // Send the activation intent to MVS once per subscription.
        if (SharePreferenceHelper.isSubIdExistedForEmergencyNotification(context, subId)) {
            Log.d(TAG, "The subscription id existed already, subid : " + subId);
        } else {
            Log.d(TAG, "send activationIntent to MVS, subid : " + subId);

            Intent intent = new Intent("com.verizon.mips.services.SUW_ACTIVATION_SCREEN_STATUS");
            // Restrict the intent to the MVS package.
            intent.setPackage("com.verizon.mips.services");
            context.sendBroadcast(intent);
        }
    }

    /**
     * result is the consent switch state, sent as "enabled" or "disabled"; the subscription is
     * recorded before any broadcast, so later activation calls for it are skipped.
     */
    public static void sendSetupCompleteIntentToMvs(Context context, boolean result, int pageIndex,
            int subId) {
        Log.d(TAG, "[sendSetupCompleteIntentToMvs] Subid :" + subId
                + " / result of app info : " + result);

        SharePreferenceHelper.addSubIdForEmergencyNotification(context, subId);

        Intent intent = new Intent("com.verizon.mips.services.PAGE_SETUP_COMPLETE");
        // Restrict the intent to the MVS package.
        intent.setPackage("com.verizon.mips.services");

        // A fixed value; only the app-info extra varies with the user's choice.
        intent.putExtra("mvslocation", "undefined");

        String mvsappinfo = result ? "enabled" : "disabled";
        intent.putExtra("mvsappinfo", mvsappinfo);

        intent.putExtra("page_index", pageIndex);

        // Only receivers holding this permission get the broadcast.
        context.sendBroadcast(intent,
                "com.verizon.mips.services.RECEIVE_SUW_CARRIER_SCREENS_UPDATE");

        // A second broadcast follows with the scenario extra.
        sendScenarioIntentToMvs(context);
    }

    private static void sendScenarioIntentToMvs(Context context) {
        // Send the setup wizard scenario to MVS.
        Intent intent = new Intent("com.verizon.provider.Settings.SUW_ACTIVATION_SCREEN_STATUS");
        intent.putExtra("scenario", "SUW");
        intent.setPackage("com.verizon.mips.services");
        context.sendBroadcast(intent);
    }

    /**
     * Both conditions must hold; the property defaults to false, so a device that does not set it
     * never shows the page.
     */
    public static boolean isFeatureOn(Context context, int subId) {
        // 1839 is the carrier id of Verizon.
        boolean isCarrierSupport = TelephonyUtils.getCarrierId(context, subId) == 1839;
        boolean isDeviceSupport =
                SystemProperties.getBoolean("ro.carriersetup.vzw_consent_page", false);
        Log.e(TAG, "isCarrierSupport : " + isCarrierSupport
                + "isDeviceSupport : " + isDeviceSupport);
        return isCarrierSupport && isDeviceSupport;
    }

    /**
     * A missing setting counts as not provisioned.
     */
    public static boolean isDeviceProvisioned(Context context) {
        try {
            return Settings.Global.getInt(context.getContentResolver(),
                    Settings.Global.DEVICE_PROVISIONED) == 1;
        } catch (Settings.SettingNotFoundException e) {
            Log.e(TAG, "SettingNotFoundException : " + e);
        }
        return false;
    }

    /**
     * DONT_KILL_APP keeps the app process alive while the component state changes.
     */
    public static void setActivityEnabled(
            Context context, boolean isEnabled) {
        context.getPackageManager().setComponentEnabledSetting(
                new ComponentName(context, VzwConsentActivity.class),
                isEnabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED :
                        PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }
}
