package com.google.android.carriersetup.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.text.TextUtils;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * All state lives in the private "CarrierEntitlement" file. Writes use apply(), so readers in this
 * process see them at once while the disk write happens later.
 */
public abstract class SharePreferenceHelper {
    private static final String TAG = SharePreferenceHelper.class.getSimpleName();

    /**
     * Stored as "subId,pco,apnInfo" under a per-subscription key. For example, subId 3, pco 5 and
     * apn "ims" give "3,5,ims". Readers take field 2 as the APN, so text after a further comma is
     * not returned.
     */
    public static void setPcoStatus(Context context, int subId, int pco, String apnInfo) {
        String pcoStatus = subId + "," + pco + "," + apnInfo;
        Log.d(TAG, "set PCO status : " + pcoStatus);
        Editor sharePreferenceEditor = getSharedPreferenceEditor(context);
        sharePreferenceEditor.putString("data_of_pco_status_" + subId,
                pcoStatus);
        sharePreferenceEditor.apply();
    }

    /**
     * Returns -1 when nothing is stored or the pco field is empty.
     */
    public static int getPcoValue(Context context, int subId) {
        String pcoStatus =
                getSharedPreferences(context).getString("data_of_pco_status_" + subId,
                        "");
        if (TextUtils.isEmpty(pcoStatus)) {
            Log.w(TAG, "There is no PCO status data");
            return -1;
        }

        // The -1 limit keeps empty fields, so "3,,ims" yields an empty field 1 instead of a
        // shorter array.
        String[] pcoStatusPart = pcoStatus.split(",", -1);
        if (pcoStatusPart == null || TextUtils.isEmpty(pcoStatusPart[1])) {
            return -1;
        }

        Log.d(TAG, "get PCO value : " + pcoStatusPart[1]);
        return Integer.valueOf(pcoStatusPart[1]);
    }

    /**
     * Returns "" when nothing is stored or the APN field is empty.
     */
    public static String getApnInfo(Context context, int subId) {
        String pcoStatus =
                getSharedPreferences(context).getString("data_of_pco_status_" + subId,
                        "");
        if (TextUtils.isEmpty(pcoStatus)) {
            Log.w(TAG, "There is no APN info in PCO status data");
            return "";
        }

        String[] pcoStatusPart = pcoStatus.split(",", -1);
        if (pcoStatusPart == null || TextUtils.isEmpty(pcoStatusPart[2])) {
            return "";
        }

        Log.d(TAG, "get APN info : " + pcoStatusPart[2]);
        return pcoStatusPart[2];
    }

    public static void addSubId(Context context, int subId) {
        // Copies the stored set first, because a set returned by SharedPreferences must not be
        // modified.
        Set<String> subIdList = new HashSet<>(getSubIdListFromSharePreference(context));
        String subIdToSave = String.valueOf(subId);
        if (!subIdList.contains(subIdToSave)) {
            subIdList.add(subIdToSave);
        }
        Editor sharePreferenceEditor = getSharedPreferenceEditor(context);
        sharePreferenceEditor.putStringSet("dataset_of_subscription_id", subIdList);
        sharePreferenceEditor.apply();
    }

    /**
     * Get the subscription ids in the share preference
     */
    public static Set<String> getSubIds(Context context) {
        return getSubIdListFromSharePreference(context);
    }

    /**
     * Save the subscription id which the Emergency notification setup flow is called with
     *
     * @param subId the subscription id to save in share preference
     */
    public static void addSubIdForEmergencyNotification(Context context, int subId) {
        // Uses the same copy-then-put pattern; adding an id that is already there leaves the set
        // unchanged.
        Set<String> subIds = new HashSet<>(
                getSharedPreferences(context).
                        getStringSet("dataset_of_subscription_id_for_en",
                                new HashSet<>()));
        subIds.add(String.valueOf(subId));
        Editor sharePreferenceEditor = getSharedPreferenceEditor(context);
        sharePreferenceEditor.putStringSet(
                "dataset_of_subscription_id_for_en", subIds);
        sharePreferenceEditor.apply();
    }

    /**
     * Get the subscription ids which the Emergency notification setup flow is called with
     */
    public static Set<Integer> getSubIdsForEmergencyNotification(Context context) {
        // Ids are stored as strings and parsed back to integers here.
        return getSharedPreferences(context).
                getStringSet("dataset_of_subscription_id_for_en",
                new HashSet<>())
                .stream()
                .map(subIdString -> Integer.parseInt(subIdString))
                .collect(Collectors.toSet());
    }

    /**
     * Check the subscription id which the Emergency notification setup flow is called with
     *
     * @param subId the subscription id to check
     */
    public static boolean isSubIdExistedForEmergencyNotification(Context context, int subId) {
        return getSubIdsForEmergencyNotification(context).contains(subId);
    }

    /**
     * Check the specific subscription id existed in share preference or not
     */
    public static boolean hasSubId(Context context, int subId) {
        Set<String> subIdList = getSubIdListFromSharePreference(context);
        String subIdToSave = String.valueOf(subId);
        if (subIdList.contains(subIdToSave)) {
            return true;
        }
        return false;
    }

    /**
     * Callers must not modify the returned set; addSubId copies it before changing it.
     */
    private static Set<String> getSubIdListFromSharePreference(Context context) {
        return getSharedPreferences(context).getStringSet(
                "dataset_of_subscription_id", new HashSet<String>());
    }

    /**
     * get the redirected state
     */
    public static boolean isRedirectedState(Context context) {
        return getSharedPreferences(context).getBoolean(
                "redirectedState", false);
    }

    /**
     * set the redirected state, default is False
     */
    public static void setRedirectedState(Context context, boolean isRedirected) {
        Editor sharePreferenceEditor = getSharedPreferenceEditor(context);
        sharePreferenceEditor.putBoolean("redirectedState", isRedirected);
        sharePreferenceEditor.apply();
    }

    /**
     * get the status representing whether the background data carrier overwritten or not
     */
    public static boolean hasBackgroundDataCarrierOverride(Context context) {
        return getSharedPreferences(context).getBoolean(
                "backgroundDataCarrierOverride", false);
    }

    /**
     * set the status representing whether the background data carrier overwritten or not
     */
    public static void setBackgroundDataCarrierOverride(Context context, boolean isOverwritten) {
        Editor sharePreferenceEditor = getSharedPreferenceEditor(context);
        sharePreferenceEditor
                .putBoolean("backgroundDataCarrierOverride",
                        isOverwritten);
        sharePreferenceEditor.apply();
    }

    /**
     * get the start time of the redirect activation retries, 0 when none is running
     */
    public static long getStartTime(Context context) {
        return getSharedPreferences(context).getLong("startTime", 0L);
    }

    /**
     * get the number of failed redirect activation attempts
     */
    public static int getAttempts(Context context) {
        return getSharedPreferences(context).getInt("attempts", 0);
    }

    /**
     * save the start time and the number of attempts of the redirect activation retries
     */
    public static void saveRetryValues(Context context, long startTime, int attempts) {
        Editor sharePreferenceEditor = getSharedPreferenceEditor(context);
        sharePreferenceEditor.putLong("startTime", startTime);
        sharePreferenceEditor.putInt("attempts", attempts);
        sharePreferenceEditor.apply();
    }

    private static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences("CarrierEntitlement", Context.MODE_PRIVATE);
    }

    private static Editor getSharedPreferenceEditor(Context context) {
        return getSharedPreferences(context).edit();
    }
}
