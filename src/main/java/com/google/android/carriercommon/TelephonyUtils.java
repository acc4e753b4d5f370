/*
 * Wraps a TelephonyManager, scoped to one subscription when the id is valid, to read device and
 * SIM identifiers, the SIM carrier id and two platform feature flags that choose which
 * provisioning signals to watch. The static getCurrentOperator path stands apart: it builds its
 * own subscription-scoped manager and splits the SIM operator string into a three-digit MCC and
 * the remaining MNC. It then maps that pair through a nested switch to a small integer code, with
 * -1 when nothing matches.
 */
package com.google.android.carriercommon;

import android.annotation.SuppressLint;
import android.content.Context;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.util.Log;

public class TelephonyUtils {
    public static final String TAG = TelephonyUtils.class.getSimpleName();

    /**
     * Kept only for the PackageManager feature lookups below.
     */
    private final Context mContext;
    private final TelephonyManager mTelephonyManager;

    public TelephonyUtils(Context context, int subId) {
        mContext = context;

        // An invalid id falls back to the unscoped manager, which answers for the default
        // subscription.
        if (SubscriptionManager.isValidSubscriptionId(subId)) {
            mTelephonyManager = ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE)).createForSubscriptionId(subId);
        } else {
            mTelephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        }
    }

    @SuppressLint("HardwareIds")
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
     * Return whether we should listen to Vzw redirect signal besides PCO.
     * @return boolean whether to rely on redirects and PCO or just redirects
     */
    public boolean shouldListenToRedirectBesidesPcoSignal() {
        return mContext.getPackageManager().hasSystemFeature(
                "com.google.android.feature.PIXEL_2017_EXPERIENCE");
    }

    /**
     * Return whether we should listen to the PCO signal.
     * @return boolean whether a provisioning PCO signal should be listened to
     */
    public boolean shouldListenToPcoSignal() {
        return mContext.getPackageManager().hasSystemFeature("com.google.android.feature.PIXEL_EXPERIENCE");
    }

    /**
     * Returns 0 both when the platform reports UNKNOWN_CARRIER_ID and when the call throws a
     * RuntimeException, so callers cannot tell these two cases apart.
     */
    public int getCarrierId() {
        try {
            int carrierId = mTelephonyManager.getSimCarrierId();
            if (carrierId != TelephonyManager.UNKNOWN_CARRIER_ID)
                return carrierId;
        } catch (RuntimeException exception) {
        }

        return 0;
    }

    /**
     * Example: an operator string "310120" gives mcc 310 and mnc 120, which getOperator maps to 3.
     */
    public static int getCurrentOperator(Context context, int subId) {
        TelephonyManager manager = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).createForSubscriptionId(subId);

        String operator = manager.getSimOperator();
        // A null string or one shorter than three characters logs an error and returns -1 without
        // parsing.
        if (operator != null && operator.length() >= 3) {
            int mcc = Integer.parseInt(operator.substring(0, 3));
            // Parsing to int drops leading zeros, so a two-digit MNC "04" and a three-digit "004"
            // both reach case 4.
            int mnc = Integer.parseInt(operator.substring(3));
            return getOperator(manager, mcc, mnc);
        } else {
            Log.e(TAG, "Unknown SIM operator");
            return -1;
        }
    }

    /**
     * Looks up the MCC first and then the MNC, and any pair not listed keeps the initial -1.
     * Several pairs can share a code; for example 310/24 and 313/100 both give 0.
     */
    private static int getOperator(TelephonyManager manager, int mcc, int mnc) {
        int operator = -1;

        switch (mcc) {
            case 204:
                switch (mnc) {
                    case 4: {
                        // Only matches when the group identifier level 1 fits as well
                        String gid1 = manager.getGroupIdLevel1();
                        // Because the literal is the receiver of equalsIgnoreCase, a null GID1
                        // simply fails the match and leaves -1, and letter case is ignored.
                        if ("BAE0000000000000".equalsIgnoreCase(gid1)) {
                            operator = 1;
                        }
                        break;
                    }
                }
                // Without this break, control would fall into case 310 and test the same mnc
                // there, so 204/4 with a non-matching GID1 would still end up as 1.
                break;

            case 310:
                switch (mnc) {
                    case 4:
                        operator = 1;
                        break;
                    case 24:
                    case 56:
                    case 150:
                    case 170:
                    case 280:
                    case 380:
                    case 410:
                    case 560:
                    case 680:
                    case 950:
                        operator = 0;
                        break;
                    case 120:
                        operator = 3;
                        break;
                }
                break;

            case 311:
                switch (mnc) {
                    case 180:
                        operator = 0;
                        break;
                    case 480:
                    case 870:
                        operator = 1;
                        break;
                    case 490:
                        operator = 3;
                        break;
                }
                break;

            case 312:
                switch (mnc) {
                    case 530:
                        operator = 3;
                        break;
                }
                break;

            case 313:
                switch (mnc) {
                    case 100:
                    case 110:
                    case 120:
                    case 130:
                    case 140:
                        operator = 0;
                        break;
                    case 20:
                        operator = 4;
                        break;
                }
                break;

            case 234:
                switch (mnc) {
                    case 10:
                        operator = 6;
                        break;
                    case 15:
                        operator = 5;
                        break;
                }
                break;

            case 440:
                switch (mnc) {
                    case 20:
                        operator = 4;
                        break;
                }
                break;
        }

        return operator;
    }
}
