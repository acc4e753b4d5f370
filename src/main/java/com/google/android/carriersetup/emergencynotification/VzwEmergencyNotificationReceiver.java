/*
 * Reacts to SIM state broadcasts: when a SIM reports loaded for a subscription where the feature
 * is on and setup has not been recorded, it schedules a job for VzwMvsIntentSenderService with the
 * subscription id in its extras. The job id is fixed, so while one job is pending, later
 * broadcasts schedule nothing until it has run.
 */
package com.google.android.carriersetup.emergencynotification;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PersistableBundle;
import android.telephony.SubscriptionManager;
import android.util.Log;

import com.google.android.carriersetup.util.SharePreferenceHelper;

/**
 * The VzwEmergencyNotificationReceiver class is to handle received broadcast.
 */
public class VzwEmergencyNotificationReceiver extends BroadcastReceiver {

    private static final String TAG = VzwEmergencyNotificationReceiver.class.getSimpleName();

    /**
     * The extras tell the service which action to perform and for which subscription.
     */
    private void scheduleJob(Context context, int jobId, int latencyMillis, int subId) {
        JobScheduler jobScheduler =
                (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);

        PersistableBundle extras = new PersistableBundle();
        extras.putString("action_of_intent", "action_of_prepare_to_send_intent_to_mvs");
        extras.putInt(SubscriptionManager.EXTRA_SUBSCRIPTION_INDEX, subId);

        // The check is by job id only, so any pending job with this id, for whatever subscription,
        // makes this call return without scheduling.
        if (jobScheduler.getPendingJob(jobId) != null) {
            Log.e(TAG, "There is already a job service in process, skip new jobScheduler");
            return;
        }

        JobInfo.Builder builder = new JobInfo.Builder(jobId,
                new ComponentName(context, VzwMvsIntentSenderService.class));
        builder.setExtras(extras);

        // A latency of 0 lets the job run as soon as the scheduler allows.
        builder.setMinimumLatency(latencyMillis);
        jobScheduler.schedule(builder.build());
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Falls back to the default data subscription when the broadcast carries no index.
        int subId = intent.getIntExtra(SubscriptionManager.EXTRA_SUBSCRIPTION_INDEX,
                SubscriptionManager.getDefaultDataSubscriptionId());

        String action = intent.getAction();
        Log.d(TAG, "action: " + action);

        // Only SIM_STATE_CHANGED with the "ss" extra equal to "LOADED" is handled; other actions
        // are logged and ignored.
        if ("android.intent.action.SIM_STATE_CHANGED".equals(action) &&
                "LOADED".equals(intent.getStringExtra("ss"))) {
            boolean isSubIdExisted = SharePreferenceHelper.isSubIdExistedForEmergencyNotification(
                    context, subId);
            // Only logged; the decision below uses the feature state and the subscription record.
            boolean isDeviceProvisioned = VzwEmergencyNotification.isDeviceProvisioned(context);
            boolean isFeatureOn = VzwEmergencyNotification.isFeatureOn(context, subId);

            Log.d(TAG, "isSubIdExisted : " + isSubIdExisted
                    + " / isDeviceProvisioned : " + isDeviceProvisioned
                    + " / isFeatureOn : " + isFeatureOn);

            if (isFeatureOn && !isSubIdExisted) {
                // Minimum latency before the job runs; the job still runs only once.
                int scheduleJobDelay = 0;
                scheduleJob(context, 4369, scheduleJobDelay, subId);
            }
        }
    }
}
