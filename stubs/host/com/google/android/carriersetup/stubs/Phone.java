// Device stand-in: a phone with one SIM, built from Robolectric's shadows, and the parts of the
// phone and its network that the app waits for (PCO signal, data network, SIM reload). Used by
// the start command and the tests; nothing here computes what the app computes.
package com.google.android.carriersetup.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.PersistableBundle;
import android.provider.Settings;
import android.telephony.CarrierConfigManager;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.telephony.data.ApnSetting;

import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowSubscriptionManager;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;
import org.robolectric.shadows.ShadowTelephonyManager;

public class Phone {
    public static final int SUB_ID = 1;
    public static final String FEATURE_PCO = "com.google.android.feature.PIXEL_EXPERIENCE";
    public static final String FEATURE_REDIRECT =
            "com.google.android.feature.PIXEL_2017_EXPERIENCE";

    public final Application app = RuntimeEnvironment.getApplication();
    public final TelephonyManager telephonyManager = app.getSystemService(TelephonyManager.class);
    public final ShadowTelephonyManager telephony = shadowOf(telephonyManager);
    public final ConnectivityManager connectivityManager =
            app.getSystemService(ConnectivityManager.class);

    /** A phone with the PCO feature and a SIM of the carrier, with no number yet. */
    public Phone(int carrierId, String imsi) {
        shadowOf(app.getPackageManager()).setSystemFeature(FEATURE_PCO, true);
        // The app is a privileged one on the phone.
        shadowOf(app).grantPermissions(Manifest.permission.MODIFY_PHONE_STATE,
                Manifest.permission.READ_PRIVILEGED_PHONE_STATE);
        ShadowSubscriptionManager.setDefaultDataSubscriptionId(SUB_ID);
        ShadowSubscriptionManager.setDefaultSubscriptionId(SUB_ID);
        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(SUB_ID).setDisplayName("SIM 1")
                        .setCarrierId(carrierId).buildSubscriptionInfo());
        telephony.setTelephonyManagerForSubscriptionId(SUB_ID, telephonyManager);
        telephony.setSimCarrierId(carrierId);
        telephony.setNetworkSpecifier(String.valueOf(SUB_ID));
        telephony.setSubscriberId(imsi);
        telephony.setImei("358240051111110");
        telephony.setSimSerialNumber("89148000000000000001");
        PersistableBundle config = new PersistableBundle();
        config.putString(CarrierConfigManager.KEY_CARRIER_SETUP_APP_STRING,
                "com.google.android.carriersetup");
        shadowOf(app.getSystemService(CarrierConfigManager.class))
                .setConfigForSubId(SUB_ID, config);
    }

    /** The carrier's PCO signal on the default APN, with the value as one byte. */
    public void sendPco(int value) {
        Intent intent = new Intent("android.telephony.action.CARRIER_SIGNAL_PCO_VALUE");
        intent.putExtra("android.telephony.extra.APN_TYPE", ApnSetting.TYPE_DEFAULT);
        intent.putExtra("android.telephony.extra.PCO_ID", 0xFF00);
        intent.putExtra("android.telephony.extra.PCO_VALUE", new byte[] {(byte) value});
        intent.putExtra(SubscriptionManager.EXTRA_SUBSCRIPTION_INDEX, SUB_ID);
        app.sendBroadcast(intent);
        idle();
    }

    /** The cellular data network comes up for every pending request. */
    public void networkAvailable() {
        eachNetworkRequest(callback -> callback.onAvailable(ShadowNetwork.newInstance(SUB_ID)));
    }

    /** The cellular data network is up before the app asks for it. */
    public void networkAlreadyUp() {
        ((ShadowPhoneConnectivityManager) Shadow.extract(connectivityManager))
                .setAvailableNetwork(ShadowNetwork.newInstance(SUB_ID));
    }

    /**
     * Whether the running app has registered a receiver for SIM state changes, as it does to wait
     * for its number (receivers of the manifest aside).
     */
    public boolean simStateWatched() {
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            try {
                app.getPackageManager().getReceiverInfo(
                        new ComponentName(app, wrapper.getBroadcastReceiver().getClass()), 0);
            } catch (PackageManager.NameNotFoundException e) {
                if (wrapper.getIntentFilter().hasAction(
                        "android.intent.action.SIM_STATE_CHANGED")) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The data network detaches, as it does once the carrier has released an order. */
    public void networkLost() {
        eachNetworkRequest(callback -> callback.onLost(ShadowNetwork.newInstance(SUB_ID)));
    }

    /** The SIM reloads, with the line number the network gave it (null for none). */
    public void simLoaded(String lineNumber) {
        telephony.setLine1Number(lineNumber);
        Intent intent = new Intent("android.intent.action.SIM_STATE_CHANGED");
        intent.putExtra("ss", "LOADED");
        intent.putExtra(SubscriptionManager.EXTRA_SUBSCRIPTION_INDEX, SUB_ID);
        app.sendBroadcast(intent);
        idle();
    }

    /**
     * The dialer's secret code, sent to each receiver whose filter names it. Robolectric's own
     * delivery leaves out the data part of manifest filters, so each one gets it by name.
     */
    public void dialSecretCode(String code) {
        Intent intent = new Intent("android.provider.Telephony.SECRET_CODE",
                Uri.parse("android_secret_code://" + code));
        for (ResolveInfo info : app.getPackageManager().queryBroadcastReceivers(intent, 0)) {
            app.sendBroadcast(new Intent(intent).setClassName(info.activityInfo.packageName,
                    info.activityInfo.name));
        }
        idle();
    }

    /** The network request finds no network within its timeout. */
    public void networkUnavailable() {
        eachNetworkRequest(ConnectivityManager.NetworkCallback::onUnavailable);
    }

    private void eachNetworkRequest(Consumer<ConnectivityManager.NetworkCallback> event) {
        for (ConnectivityManager.NetworkCallback callback :
                new ArrayList<>(shadowOf(connectivityManager).getNetworkCallbacks())) {
            event.accept(callback);
        }
        idle();
    }

    /** The setup wizard has finished: the settings provider notifies its observers. */
    public void setProvisioned(boolean provisioned) {
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.DEVICE_PROVISIONED,
                provisioned ? 1 : 0);
        app.getContentResolver().notifyChange(
                Settings.Global.getUriFor(Settings.Global.DEVICE_PROVISIONED), null);
        idle();
    }

    /** The job scheduler starts a pending job: its service is created and the job handed in. */
    public <T extends JobService> T runJob(Class<T> serviceClass, int jobId) {
        JobScheduler scheduler = app.getSystemService(JobScheduler.class);
        JobInfo job = scheduler.getPendingJob(jobId);
        scheduler.cancel(jobId);
        T service = Robolectric.buildService(serviceClass).create().get();
        service.onStartJob(new JobParameters(null, null, jobId, job.getExtras(), new Bundle(),
                null, 0, false, false, false, null, null, null));
        idle();
        return service;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void idleFor(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    /** Runs the main looper until the condition holds, such as a web answer having arrived. */
    public static boolean waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return false;
    }
}
