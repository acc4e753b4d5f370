// Device stand-in: network requests made with a PendingIntent, which Robolectric does not keep.
// The phone holds each request until it is released; when its network comes up, the phone sends
// the PendingIntent. A network that is already up answers each new callback request at once.
package com.google.android.carriersetup.stubs;

import android.app.PendingIntent;
import android.net.ConnectivityManager;
import android.net.ConnectivityManager.NetworkCallback;
import android.net.Network;
import android.net.NetworkRequest;

import java.util.LinkedHashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowConnectivityManager;

@Implements(ConnectivityManager.class)
public class ShadowPhoneConnectivityManager extends ShadowConnectivityManager {
    private final Map<PendingIntent, NetworkRequest> mPendingIntentRequests = new LinkedHashMap<>();
    private Network mAvailableNetwork;

    public void setAvailableNetwork(Network network) {
        mAvailableNetwork = network;
    }

    @Implementation
    protected void requestNetwork(NetworkRequest request, NetworkCallback callback, int timeoutMs) {
        super.requestNetwork(request, callback, timeoutMs);
        if (mAvailableNetwork != null) {
            callback.onAvailable(mAvailableNetwork);
        }
    }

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
