// Device stand-in: the phone's network policy. Restricting background data shows in
// ConnectivityManager.getRestrictBackgroundStatus, as on a phone.
package com.google.android.carriersetup.stubs;

import android.net.ConnectivityManager;
import android.net.NetworkPolicyManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowConnectivityManager;

@Implements(value = NetworkPolicyManager.class, isInAndroidSdk = false)
public class ShadowPhoneNetworkPolicyManager {
    private boolean mRestrictBackground;

    @Implementation
    protected void setRestrictBackground(boolean restrictBackground) {
        mRestrictBackground = restrictBackground;
        ConnectivityManager cm =
                RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        ((ShadowConnectivityManager) Shadow.extract(cm)).setRestrictBackgroundStatus(
                restrictBackground ? ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED
                        : ConnectivityManager.RESTRICT_BACKGROUND_STATUS_DISABLED);
    }

    @Implementation
    protected boolean getRestrictBackground() {
        return mRestrictBackground;
    }
}
