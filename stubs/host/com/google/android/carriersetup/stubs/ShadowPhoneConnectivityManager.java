// Device stand-in: network requests made with a PendingIntent, which Robolectric does not keep.
// The phone holds each request until it is released; when its network comes up, the phone sends
// the PendingIntent.
package com.google.android.carriersetup.stubs;

import android.app.PendingIntent;
import android.net.ConnectivityManager;
import android.net.NetworkRequest;

import java.util.LinkedHashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowConnectivityManager;

@Implements(ConnectivityManager.class)
public class ShadowPhoneConnectivityManager extends ShadowConnectivityManager {
    private final Map<PendingIntent, NetworkRequest> mPendingIntentRequests = new LinkedHashMap<>();

    @Implementation
    protected void requestNetwork(NetworkRequest request, PendingIntent operation) {
        mPendingIntentRequests.put(operation, request);
    }

    @Implementation
    protected void releaseNetworkRequest(PendingIntent operation) {
        mPendingIntentRequests.remove(operation);
    }

    public Map<PendingIntent, NetworkRequest> getPendingIntentRequests() {
        return mPendingIntentRequests;
    }
}
