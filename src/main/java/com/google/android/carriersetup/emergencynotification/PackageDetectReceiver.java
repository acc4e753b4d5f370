/*
 * Reacts to a package-changed broadcast for one fixed package name by having the owning service
 * send its configs at once if the device is provisioned, or else by registering the service's
 * provisioning observer.
 */
package com.google.android.carriersetup.emergencynotification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

class PackageDetectReceiver extends BroadcastReceiver {
    /**
     * Serves as the Context for the provisioning check and as the target of the config send and
     * observer registration.
     */
    final VzwMvsIntentSenderService service;

    PackageDetectReceiver(final VzwMvsIntentSenderService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_PACKAGE_CHANGED.equals(intent.getAction())
                && VzwMvsIntentSenderService.getPackageName(intent).equals("com.verizon.mips.services")) {
            Log.d(VzwMvsIntentSenderService.TAG,
                    "[onReceive] action " + intent.getAction() + " / package name: "
                            + VzwMvsIntentSenderService.getPackageName(intent));

            // When the device is not yet provisioned, no send happens here; only the observer is
            // registered.
            if (VzwEmergencyNotification.isDeviceProvisioned(service)) {
                service.sendConfigsToMvsAsyncAndFinishJob();
            } else {
                VzwMvsIntentSenderService.registerDeviceProvisionedObserver(service,
                        service.mDeviceProvisionedObserver);
            }
        }
    }
}
