// Device stand-in: a subscription is active while the phone lists its SubscriptionInfo.
package com.google.android.carriersetup.stubs;

import android.telephony.SubscriptionManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSubscriptionManager;

@Implements(SubscriptionManager.class)
public class ShadowPhoneSubscriptionManager extends ShadowSubscriptionManager {
    @Implementation
    protected boolean isActiveSubscriptionId(int subId) {
        return getActiveSubscriptionInfo(subId) != null;
    }
}
