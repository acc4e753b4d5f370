/*
 * Sends two intents to MVS for one subscription, a setup activation intent and then a
 * setup-complete intent, once the device has finished setup and the MVS package is enabled.
 * onStartJob checks both conditions and, for an unmet one, registers either a PACKAGE_CHANGED
 * receiver or an observer on the DEVICE_PROVISIONED setting. The receiver, once MVS becomes
 * enabled, sends right away or falls through to the observer. The observer sends once the device
 * is provisioned. The send runs on an AsyncTask thread and calls jobFinished with the parameters
 * saved in onStartJob, and onDestroy unregisters both listeners.
 */
package com.google.android.carriersetup.emergencynotification;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.SubscriptionManager;
import android.util.Log;

import com.google.android.carriersetup.util.SharePreferenceHelper;

/**
 * The service sends configged intents to MVS
 */
public class VzwMvsIntentSenderService extends JobService {
    static final String TAG = VzwMvsIntentSenderService.class.getSimpleName();
    private BroadcastReceiver mMvsPackageDetectReceiver;
    /**
     * Saved so the background send can call jobFinished for this job.
     */
    private JobParameters mJobParameters;
    /**
     * Set in onStartJob and read later on the background thread.
     */
    private int mSubId;

    /**
     * onChange runs on the main thread and unregisters the observer before sending, so a later
     * change to the setting cannot start a second send.
     */
    ContentObserver mDeviceProvisionedObserver = new ContentObserver(
            new Handler(Looper.getMainLooper())) {
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            if (VzwEmergencyNotification.isDeviceProvisioned(VzwMvsIntentSenderService.this)) {
                Log.d(TAG, "[onChange] SuW finished.");
                getContentResolver().unregisterContentObserver(this);
                sendConfigsToMvsAsyncAndFinishJob();
            }
        }
    };

    /**
     * Creates the receiver once and reuses it. It reacts only to PACKAGE_CHANGED for the MVS
     * package once it is enabled, then either sends now or waits for provisioning.
     */
    private void initializeBroadcastReceiver() {
        if (mMvsPackageDetectReceiver == null) {
            mMvsPackageDetectReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (Intent.ACTION_PACKAGE_CHANGED.equals(intent.getAction()) &&
                            getPackageName(intent).equals("com.verizon.mips.services") &&
                            isMvsEnabled(VzwMvsIntentSenderService.this)) {
                        Log.d(TAG, "[onReceive] action " + intent.getAction() +
                                " / package name: " + getPackageName(intent));
                        if (VzwEmergencyNotification.isDeviceProvisioned(
                                VzwMvsIntentSenderService.this)) {
                            sendConfigsToMvsAsyncAndFinishJob();
                        } else {
                            registerDeviceProvisionedObserver(VzwMvsIntentSenderService.this,
                                    mDeviceProvisionedObserver);
                        }
                    }
                }
            };
        } else {
            Log.d(TAG, "MvsPackageDetectReceiver is initialized.");
        }
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        Log.d(TAG, "[onStartJob]");
        // A job scheduled with any other action ends at once, and returning false tells the
        // scheduler no work is pending.
        if (!"action_of_prepare_to_send_intent_to_mvs"
                .equals(params.getExtras().getString("action_of_intent"))) {
            return false;
        }
        mJobParameters = params;
        // Falls back to the default data subscription when the extra is absent.
        mSubId = params.getExtras().getInt("android.telephony.extra.SUBSCRIPTION_INDEX",
                SubscriptionManager.getDefaultDataSubscriptionId());

        // If the device is provisioned and MVS is enabled, the intents are sent now. If MVS is
        // disabled, the job waits on the receiver whether or not the device is provisioned. If MVS
        // is enabled but the device is not provisioned, it waits on the observer.
        if (VzwEmergencyNotification.isDeviceProvisioned(this)) {
            if (isMvsEnabled(this)) {
                sendConfigsToMvsAsyncAndFinishJob();
            } else {
                registerMvsPackageDetectReceiver();
            }
        } else {
            if (isMvsEnabled(this)) {
                registerDeviceProvisionedObserver(this, mDeviceProvisionedObserver);
            } else {
                registerMvsPackageDetectReceiver();
            }
        }

        // Returning true keeps the job running until the background send calls jobFinished.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        Log.d(TAG, "[onStopJob]");
        // Returning false means the job is not rescheduled when the system stops it.
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.d(TAG, "[onDestroy]");
        if (mMvsPackageDetectReceiver != null) {
            unregisterReceiver(mMvsPackageDetectReceiver);
            mMvsPackageDetectReceiver = null;
        }
        getContentResolver().unregisterContentObserver(mDeviceProvisionedObserver);
    }

    private void registerMvsPackageDetectReceiver() {
        Log.d(TAG, "Ready to listen intent of MVS enabled");
        initializeBroadcastReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        // PACKAGE_CHANGED broadcasts carry a package: URI, so without this scheme the filter would
        // match none of them.
        filter.addDataScheme("package");
        registerReceiver(mMvsPackageDetectReceiver, filter);
    }

    static void registerDeviceProvisionedObserver(Context context,
            ContentObserver deviceProvisionedObserver) {
        Log.d(TAG, "monitor SuW action completed");
        // notifyForDescendants is false, so only this exact setting URI triggers onChange.
        context.getContentResolver().registerContentObserver(
                Settings.Global.getUriFor(Settings.Global.DEVICE_PROVISIONED),
                false,
                deviceProvisionedObserver);
    }

    private static boolean isMvsEnabled(Context context) {
        PackageManager packageManager = context.getPackageManager();
        ApplicationInfo applicationInfo = null;

        try {
            // getApplicationInfo throws NameNotFoundException when the package is not installed,
            // and that case counts as disabled.
            applicationInfo =
                packageManager.getApplicationInfo("com.verizon.mips.services", 0);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "MVS was disabled : " + e.toString());
            return false;
        }

        return applicationInfo != null && applicationInfo.enabled;
    }

    static String getPackageName(Intent intent) {
        Uri data = intent.getData();
        if (data != null) {
            // For a URI such as package:com.example.app this returns com.example.app. Without
            // data, the empty result never equals the MVS package name.
            return data.getSchemeSpecificPart();
        }
        return "";
    }

    /**
     * Sends the configs to MVS on a background thread, then finishes the job.
     */
    final void sendConfigsToMvsAsyncAndFinishJob() {
        // Runs off the main thread because the send blocks for 10 seconds.
        AsyncTask.execute(() -> {
            sendAllIntentWithConfigToMvs();
            jobFinished(mJobParameters, false);
        });
    }

    private void sendAllIntentWithConfigToMvs() {
        // A subscription already recorded for the emergency notification flow is skipped, and this
        // method does not record it.
        if (SharePreferenceHelper.isSubIdExistedForEmergencyNotification(this, mSubId)) {
            Log.d(TAG, "The subscription id existed already, subid : " + mSubId);
            return;
        }
        VzwEmergencyNotification.sendSuwActivationIntentToMvs(this, mSubId);
        // Waits 10 seconds between the activation intent and the setup-complete intent.
        SystemClock.sleep(10000);
        VzwEmergencyNotification.sendSetupCompleteIntentToMvs(this, false, 0, mSubId);
    }
}
