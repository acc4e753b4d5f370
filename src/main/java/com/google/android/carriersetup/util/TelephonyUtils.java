/*
 * Wraps TelephonyManager and PackageManager lookups for one subscription: SIM and device
 * identifiers, the current time, two feature-flag checks, and a static carrier ID check.
 */
package com.google.android.carriersetup.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.util.Log;

/**
 * Utils for getting some info from telephony APIs of Android.
 */
public class TelephonyUtils {
    public static final String TAG = TelephonyUtils.class.getSimpleName();
    private final Context mContext;
    private final TelephonyManager mTelephonyManager;
    private final ConnectivityManager mConnectivityManager;

    public TelephonyUtils(Context context, int subscriptionId) {
        mContext = context;
        // An invalid subscription ID falls back to the default TelephonyManager, which is not
        // bound to any subscription.
        mTelephonyManager = SubscriptionManager.isValidSubscriptionId(subscriptionId) ?
                context.getSystemService(TelephonyManager.class)
                        .createForSubscriptionId(subscriptionId) :
                context.getSystemService(TelephonyManager.class);
        mConnectivityManager = context.getSystemService(ConnectivityManager.class);
    }

    public String getImei() {
        return mTelephonyManager.getImei();
    }

    public String getImsi() {
        return mTelephonyManager.getSubscriberId();
    }

    public String getIccId() {
        return mTelephonyManager.getSimSerialNumber();
    }

    public long getTimeStamp() {
        return System.currentTimeMillis();
    }

    /**
     * True when the package manager reports the named system feature.
     */
    public boolean shouldListenToRedirectBesidesPcoSignal() {
        return mContext.getPackageManager().
                hasSystemFeature("com.google.android.feature.PIXEL_2017_EXPERIENCE");
    }

    public boolean shouldListenToPcoSignal() {
        return mContext.getPackageManager().
                hasSystemFeature("com.google.android.feature.PIXEL_EXPERIENCE");
    }

    /**
     * Returns the SIM carrier ID for subId. It returns 0 when the ID is unknown or when the lookup
     * throws a RuntimeException, so callers can't tell those two cases apart.
     */
    public static int getCarrierId(Context context, int subId) {
        try {
            TelephonyManager telephonyManager = context.getSystemService(TelephonyManager.class);
            int carrierId = telephonyManager.createForSubscriptionId(subId).getSimCarrierId();
            if (carrierId != TelephonyManager.UNKNOWN_CARRIER_ID) {
                return carrierId;
            }
        } catch (RuntimeException re) {
            Log.e(TAG, "Failed to get carrier ID" + re.getMessage());
        }
        // If carrierId from TM is not valid, fall back to default
        return 0;
    }

    /**
     * True only for carrier IDs 1839, 2032 and 2126. A failed lookup gives 0, which yields false.
     */
    public static boolean usePcoPoa(Context context, int subId) {
        int carrierId = getCarrierId(context, subId);
        return carrierId == 1839
                || carrierId == 2032
                || carrierId == 2126;
    }
}
