/*
 * Turns SIM state, default data subscription, PCO and captive-portal redirect broadcasts into a
 * SIM activation state, carrier data on or off, a device-wide background data restriction and an
 * ongoing notification. onReceive gates every broadcast on TelephonyUtils and the system user,
 * then dispatches by action. PCO values are stored per subId in SharePreferenceHelper, and
 * handlePco maps each value to actions, so SIM-loaded and data-subscription events can replay the
 * last stored value. A redirected flag links the redirect notification to the PCO notification,
 * and a background override flag lets background data be restored only after this code restricted
 * it.
 */
package com.google.android.carriersetup;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkPolicyManager;
import android.os.SystemProperties;
import android.os.UserManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.telephony.data.ApnSetting;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.carriersetup.util.SharePreferenceHelper;
import com.google.android.carriersetup.util.TelephonyUtils;

import java.util.Arrays;
import java.util.Iterator;

public class VzwActivationReceiver
  extends BroadcastReceiver
{
  private static final String TAG = "VzwActivationReceiver";
  /**
   * Refreshed at the start of each onReceive; handlers compare a subId against it to decide
   * whether a PCO value may change device-wide background data.
   */
  private int mDefaultSubId = -1;
  
  @Override
  public void onReceive(Context context, Intent intent)
  {
    this.mDefaultSubId = getDefaultDataSubscription();
    // A broadcast without a subscription extra is treated as being for the default data
    // subscription.
    int subId = intent.getIntExtra("android.telephony.extra.SUBSCRIPTION_INDEX", this.mDefaultSubId);
    TelephonyUtils telephonyUtils = getTelephonyUtilsInstance(context, subId);
    // When the helper reports that PCO is not listened to, every action, including the redirect
    // ones, is ignored.
    if (!telephonyUtils.shouldListenToPcoSignal()) {
      return;
    }
    String action = intent.getAction();
    Log.d(TAG, String.format("Action: %s, subId : %d", action, subId));
    // On any non-system user the whole package is disabled and the broadcast itself is not
    // handled.
    if (!((UserManager)context.getSystemService(Context.USER_SERVICE)).isSystemUser())
    {
      PackageManager packageManager = context.getPackageManager();
      Log.d(TAG, "Disabling CarrierSetup for non-system user");
      packageManager.setApplicationEnabledSetting(context.getPackageName(), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
      return;
    }
    if ("android.intent.action.SIM_STATE_CHANGED".equals(action))
    {
      handleSimStateChanged(context, intent, subId);
      return;
    }
    if ("android.intent.action.ACTION_DEFAULT_DATA_SUBSCRIPTION_CHANGED".equals(action))
    {
      handleDataSubscriptionChange(context, subId);
      return;
    }
    if ("android.telephony.action.CARRIER_SIGNAL_PCO_VALUE".equals(action))
    {
      // A PCO value set in system properties replaces the received one for testing
      int testPcoValue = SystemProperties.getInt("persist.radio.test.pco.value", -1);
      // The test subId falls back to the default data subscription, and it is read even when no
      // test value is set.
      int testSubId = SystemProperties.getInt("persist.radio.test.pco.subId", SubscriptionManager.getDefaultDataSubscriptionId());
      if (testPcoValue != -1)
      {
        Log.d(TAG, "PCO testing: read pco from persist.radio.test.pco.value " + testPcoValue + " / subId from persist.radio.test.pco.subId " + testSubId);
        // The extras are rewritten so the test value passes handleCarrierSignalPco's APN type and
        // PCO id checks; the byte cast keeps only the low eight bits, so 300 becomes 44.
        intent.putExtra("android.telephony.extra.APN_TYPE", ApnSetting.TYPE_DEFAULT);
        intent.putExtra("android.telephony.extra.PCO_VALUE", new byte[] { (byte)testPcoValue });
        intent.putExtra("android.telephony.extra.PCO_ID", 65280);
        intent.putExtra("android.telephony.extra.SUBSCRIPTION_INDEX", testSubId);
        subId = testSubId;
      }
      handleCarrierSignalPco(context, intent, subId);
      return;
    }
    // A redirect is acted on only while the stored PCO value is 0, so a restricting or activation
    // PCO state keeps its own notification. The redirect notification uses id subId * 10 + 2 (for
    // example 12 for subId 1), which is separate from the PCO id subId + 1.
    if ((telephonyUtils.shouldListenToRedirectBesidesPcoSignal()) && ("android.telephony.action.CARRIER_SIGNAL_REDIRECTED".equals(action)))
    {
      if (SharePreferenceHelper.getPcoValue(context, subId) == 0)
      {
        Notification notification = getNotification(context, context.getString(R.string.vzw_no_mobile_data_connection_title), CarrierString.getCarrierString(context, R.array.no_mobile_data_connection, subId), subId, false, getCaptivePortalLoginActivityPendingIntent(context, intent));
        showNotification(context, subId * 10 + 2, notification);
        setMeteredApnsEnabled(context, subId, false);
        // The redirected flag takes no subId, so all subscriptions share it.
        SharePreferenceHelper.setRedirectedState(context, true);
      }
    }
    else if ((telephonyUtils.shouldListenToRedirectBesidesPcoSignal()) && ("android.telephony.action.CARRIER_SIGNAL_RESET".equals(action)) && 
      (SharePreferenceHelper.isRedirectedState(context)))
    {
      // Only reached when a redirect was recorded; the reset removes the redirect notification and
      // flag but does not turn carrier data back on.
      clearNotification(context, subId * 10 + 2);
      SharePreferenceHelper.setRedirectedState(context, false);
    }
  }
  
  void handleCarrierSignalPco(Context context, Intent intent, int subId)
  {
    String apnType = ApnSetting.getApnTypeString(intent.getIntExtra("android.telephony.extra.APN_TYPE", -1));
    int pcoId = intent.getIntExtra("android.telephony.extra.PCO_ID", 0);
    int pcoValue = getPcoValue(intent.getByteArrayExtra("android.telephony.extra.PCO_VALUE"));
    // Only PCO id 65280 on the ims or default APN with a usable value is acted on; anything else
    // is dropped without being stored.
    if ((pcoValue != -1) && (pcoId == 65280) && (("ims".equals(apnType)) || ("default".equals(apnType))))
    {
      Log.d(TAG, String.format("APN: %s, pcoId: 0x%04x, PCO: %d, subId: %d", apnType, pcoId, pcoValue, subId));
      // The subId and value are stored before handling so that SIM-loaded and data-subscription
      // events can replay them later.
      SharePreferenceHelper.addSubId(context, subId);
      SharePreferenceHelper.setPcoStatus(context, subId, pcoValue, apnType);
      boolean isDefaultSub = subId == this.mDefaultSubId;
      handlePco(context, pcoValue, subId, isDefaultSub);
    }
  }
  
  /**
   * Applies both states through a TelephonyManager bound to subId, voice first and then data.
   */
  void updateSimActivationState(Context context, int subId, int voiceState, int dataState)
  {
    TelephonyManager telephonyManager = ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE)).createForSubscriptionId(subId);
    Log.d(TAG, String.format("Update sim activation state, voice: %d data: %d", voiceState, dataState));
    telephonyManager.setVoiceActivationState(voiceState);
    telephonyManager.setDataActivationState(dataState);
  }
  
  /**
   * Maps a PCO value to an outcome. 0 restores service unless a redirect is active. 2 and 3
   * restrict data and post a notification, with 3 using carrier-specific strings. 4 marks both
   * states activated and leaves notifications as they are. 5 deactivates and starts the activation
   * flow. Any other value, including a stored -1, is only logged.
   */
  void handlePco(Context context, int pcoValue, int subId, boolean isDefaultSub)
  {
    if (pcoValue != 0)
    {
      if (pcoValue != 2)
      {
        if (pcoValue != 3)
        {
          if (pcoValue != 4)
          {
            if (pcoValue != 5)
            {
              Log.d(TAG, String.format("Unrecognized PCO value %d", pcoValue));
              return;
            }
            updateSimActivationState(context, subId, TelephonyManager.SIM_ACTIVATION_STATE_DEACTIVATED, TelephonyManager.SIM_ACTIVATION_STATE_DEACTIVATED);
            handlePowerOnActivation(context, subId);
            return;
          }
          updateSimActivationState(context, subId, TelephonyManager.SIM_ACTIVATION_STATE_ACTIVATED, TelephonyManager.SIM_ACTIVATION_STATE_ACTIVATED);
          return;
        }
        // Background data is device-wide, so only the default data sub may restrict it; the
        // override flag marks that the restriction came from here, so enableBackgroundData may
        // lift it later.
        if (isDefaultSub)
        {
          setBackgroundDataEnabled(context, subId, false);
          SharePreferenceHelper.setBackgroundDataCarrierOverride(context, true);
        }
        updateSimActivationState(context, subId, TelephonyManager.SIM_ACTIVATION_STATE_ACTIVATED, TelephonyManager.SIM_ACTIVATION_STATE_RESTRICTED);
        showPcoNotification(context, subId, getNotification(context, CarrierString.getCarrierString(context, R.array.redirected_title, subId), CarrierString.getCarrierString(context, R.array.data_redirected, subId), subId, false, null));
        return;
      }
      if (isDefaultSub)
      {
        setBackgroundDataEnabled(context, subId, false);
        SharePreferenceHelper.setBackgroundDataCarrierOverride(context, true);
      }
      updateSimActivationState(context, subId, TelephonyManager.SIM_ACTIVATION_STATE_ACTIVATED, TelephonyManager.SIM_ACTIVATION_STATE_RESTRICTED);
      showPcoNotification(context, subId, getNotification(context, context.getResources().getString(R.string.vzw_data_restricted_title), context.getResources().getString(R.string.vzw_data_restricted), subId, false, null));
      return;
    }
    // While a redirect is recorded, PCO 0 does nothing, which leaves the redirect notification and
    // the disabled carrier data in place.
    if (!SharePreferenceHelper.isRedirectedState(context))
    {
      updateSimActivationState(context, subId, TelephonyManager.SIM_ACTIVATION_STATE_ACTIVATED, TelephonyManager.SIM_ACTIVATION_STATE_ACTIVATED);
      // Removes the PCO notification that showPcoNotification posted under subId + 1.
      clearNotification(context, subId + 1);
      setMeteredApnsEnabled(context, subId, true);
      if (isDefaultSub) {
        enableBackgroundData(context, subId);
      }
    }
  }
  
  /**
   * Only a LOADED SIM replays the stored PCO, and only for a subId that earlier got an accepted
   * PCO signal; every other SIM state triggers a cleanup of stored subIds that are no longer
   * active.
   */
  void handleSimStateChanged(Context context, Intent intent, int subId)
  {
    if ("LOADED".equals(intent.getStringExtra("ss")))
    {
      if ((TelephonyUtils.usePcoPoa(context, subId)) && (SharePreferenceHelper.hasSubId(context, subId)))
      {
        int pcoValue = SharePreferenceHelper.getPcoValue(context, subId);
        boolean isDefaultSub = subId == this.mDefaultSubId;
        handlePco(context, pcoValue, subId, isDefaultSub);
      }
    }
    else {
      handleSimNotLoaded(context);
    }
  }
  
  /**
   * When PCO applies, the new sub's stored value is replayed as the default sub. Otherwise an
   * active background restriction is lifted only when the override flag shows this code set it.
   */
  private void handleDataSubscriptionChange(Context context, int subId)
  {
    int pcoValue = SharePreferenceHelper.getPcoValue(context, subId);
    if (TelephonyUtils.usePcoPoa(context, subId))
    {
      handlePco(context, pcoValue, subId, true);
      return;
    }
    if ((((ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE)).getRestrictBackgroundStatus() == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED) && (SharePreferenceHelper.hasBackgroundDataCarrierOverride(context))) {
      setBackgroundDataEnabled(context, subId, true);
    }
  }
  
  /**
   * Resets the notification, carrier data and background data for each stored subId that is no
   * longer active; entries that don't parse as numbers are skipped.
   */
  void handleSimNotLoaded(Context context)
  {
    Iterator<String> iterator = SharePreferenceHelper.getSubIds(context).iterator();
    while (iterator.hasNext())
    {
      String storedSubId = iterator.next();
      try
      {
        int subId = Integer.parseInt(storedSubId);
        if (!isActiveSubId(context, subId))
        {
          Log.d(TAG, "Clear notification of sub id :" + subId);
          businessAsUsual(context, subId);
        }
      }
      catch (NumberFormatException e) {}
    }
  }
  
  /**
   * Undoes the PCO effects for subId: it clears the PCO notification and turns carrier data back
   * on, and lifts the background restriction only if the override flag is set.
   */
  private void businessAsUsual(Context context, int subId)
  {
    clearNotification(context, subId + 1);
    setMeteredApnsEnabled(context, subId, true);
    enableBackgroundData(context, subId);
  }
  
  /**
   * This is the PCO 5 path: carrier data is turned off and the notification opens VzwSetupActivity
   * for this subId.
   */
  void handlePowerOnActivation(Context context, int subId)
  {
    setMeteredApnsEnabled(context, subId, false);
    showPcoNotification(context, subId, getNotification(context, context.getResources().getString(R.string.vzw_activate_notification_title), context.getResources().getString(R.string.vzw_activate_notification), subId, false, getVzwSetupActivityPendingIntent(context, subId)));
  }
  
  /**
   * The restriction is device-wide and enabled is inverted, so true lifts the restriction and
   * false sets it.
   */
  static void setBackgroundDataEnabled(Context context, int subId, boolean enabled)
  {
    Log.d(TAG, String.format("Setting background data enabled: %b", enabled));
    ((NetworkPolicyManager)context.getSystemService(Context.NETWORK_POLICY_SERVICE)).setRestrictBackground(!enabled);
  }
  
  /**
   * Toggles carrier data for this subId only, through a TelephonyManager bound to it.
   */
  static void setMeteredApnsEnabled(Context context, int subId, boolean enabled)
  {
    Log.d(TAG, String.format("Setting metered apns enabled: %b", enabled));
    ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE)).createForSubscriptionId(subId).setCarrierDataEnabled(enabled);
  }
  
  static void clearNotification(Context context, int notificationId)
  {
    ((NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(notificationId);
  }
  
  /**
   * A PCO notification replaces any redirect notification: the redirect id subId * 10 + 2 and the
   * flag are cleared before posting under subId + 1.
   */
  static void showPcoNotification(Context context, int subId, Notification notification)
  {
    if (SharePreferenceHelper.isRedirectedState(context))
    {
      clearNotification(context, subId * 10 + 2);
      SharePreferenceHelper.setRedirectedState(context, false);
    }
    showNotification(context, subId + 1, notification);
  }
  
  /**
   * The channel is created before every post; creating a channel that already exists with the same
   * id does not duplicate it.
   */
  static void showNotification(Context context, int notificationId, Notification notification)
  {
    NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
    notificationManager.createNotificationChannel(getNotificationChannel(context));
    notificationManager.notify(notificationId, notification);
  }
  
  static NotificationChannel getNotificationChannel(Context context)
  {
    String channelName = context.getString(R.string.app_label);
    return new NotificationChannel("SIM_ACTIVATION_CHANNEL", channelName, NotificationManager.IMPORTANCE_DEFAULT);
  }
  
  /**
   * The title is prefixed with the SIM display name, for example "Work - " before the title. The
   * notification is ongoing unless dismissible, and setOnlyAlertOnce keeps a re-post under the
   * same id from alerting again.
   */
  Notification getNotification(Context context, CharSequence title, CharSequence text, int subId, boolean dismissible, PendingIntent contentIntent)
  {
    Notification.Builder builder = new Notification.Builder(context, "SIM_ACTIVATION_CHANNEL").setContentTitle(TextUtils.concat(getSimDisplayName(context, subId), title)).setContentText(text).setStyle(new Notification.BigTextStyle().bigText(text)).setSmallIcon(R.drawable.ic_sim_card).setOnlyAlertOnce(true).setOngoing(!dismissible);
    // With auto-cancel off, the notification stays after the user taps it.
    if (contentIntent != null) {
      builder.setAutoCancel(false).setContentIntent(contentIntent);
    }
    return builder.build();
  }
  
  PendingIntent getVzwSetupActivityPendingIntent(Context context, int subId)
  {
    Intent intent = new Intent(context, VzwSetupActivity.class);
    intent.putExtra("android.telephony.extra.SUBSCRIPTION_INDEX", subId);
    // Request code 0 with FLAG_UPDATE_CURRENT means a later call updates the extras of the
    // existing PendingIntent, so the most recent subId wins.
    return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }
  
  PendingIntent getCaptivePortalLoginActivityPendingIntent(Context context, Intent intent)
  {
    Intent loginIntent = new Intent();
    // All extras of the redirect broadcast are copied into the login activity's intent.
    loginIntent.putExtras(intent);
    loginIntent.setComponent(ComponentName.unflattenFromString("com.android.carrierdefaultapp/.CaptivePortalLoginActivity"));
    return PendingIntent.getActivity(context, 0, loginIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }
  
  /**
   * Builds a new helper on each call; onReceive calls it once per broadcast.
   */
  TelephonyUtils getTelephonyUtilsInstance(Context context, int subId)
  {
    return new TelephonyUtils(context, subId);
  }
  
  /**
   * Returns an empty prefix when the subscription is inactive or has no display name.
   */
  private CharSequence getSimDisplayName(Context context, int subId)
  {
    SubscriptionManager subscriptionManager = (SubscriptionManager)context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
    SubscriptionInfo subscriptionInfo = subscriptionManager.getActiveSubscriptionInfo(subId);
    if ((subscriptionInfo == null) || (TextUtils.isEmpty(subscriptionInfo.getDisplayName()))) {
      return "";
    }
    return subscriptionInfo.getDisplayName() + " - ";
  }
  
  /**
   * Without a SubscriptionManager, every stored subId counts as inactive, so handleSimNotLoaded
   * resets it.
   */
  private static boolean isActiveSubId(Context context, int subId)
  {
    SubscriptionManager subscriptionManager = (SubscriptionManager)context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
    if (subscriptionManager != null) {
      return subscriptionManager.isActiveSubscriptionId(subId);
    }
    return false;
  }
  
  // The PCO value comes either as a single byte or as the last of four bytes
  private int getPcoValue(byte[] pcoBytes)
  {
    if (pcoBytes == null)
    {
      Log.e(TAG, "PCO array is null");
      return -1;
    }
    Log.d(TAG, "[getPcoValue] value:" + Arrays.toString(pcoBytes));
    // Java bytes are signed, so 0xFF yields -1, which the caller treats like a rejected array, and
    // values above 127 come out negative and end up logged as unrecognized.
    int length = pcoBytes.length;
    if (length != 1)
    {
      if (length != 4)
      {
        Log.e(TAG, "PCO array is wrong length: " + pcoBytes.length);
        return -1;
      }
      return pcoBytes[3];
    }
    return pcoBytes[0];
  }
  
  /**
   * Returns the system's current default data subscription; onReceive reads it once per broadcast.
   */
  int getDefaultDataSubscription()
  {
    return SubscriptionManager.getDefaultDataSubscriptionId();
  }
  
  /**
   * Lifts the background restriction only if the override flag shows this code set it, then clears
   * the flag so later calls leave the setting alone.
   */
  private void enableBackgroundData(Context context, int subId)
  {
    if (SharePreferenceHelper.hasBackgroundDataCarrierOverride(context))
    {
      setBackgroundDataEnabled(context, subId, true);
      SharePreferenceHelper.setBackgroundDataCarrierOverride(context, false);
    }
  }
}
