/*
 * Reacts to the cellular request made by init. When the network is available it binds the process
 * to it and starts the PCO load. An unavailable network or an unexpected loss releases the request
 * and reports a network error. While mWaitNetworkDetached is set after an order release, a loss
 * counts as the expected detach.
 */
package com.google.android.carriersetup;

import android.net.ConnectivityManager;
import android.net.Network;
import android.util.Log;

class VzwPoaManagerNetworkCallback extends ConnectivityManager.NetworkCallback {
    final VzwPoaManager poaManager;

    VzwPoaManagerNetworkCallback(VzwPoaManager poaManager) {
        this.poaManager = poaManager;
    }

    @Override
    public void onAvailable(Network network) {
        Log.d(VzwPoaManager.TAG, "Network available: " + network);
        // Binding routes the process's later web API requests over this network until
        // cleanUpConnections unbinds it.
        poaManager.mConnectivityManager.bindProcessToNetwork(network);
        poaManager.loadPcoValue();
    }

    @Override
    public void onUnavailable() {
        Log.d(VzwPoaManager.TAG, "Network unavailable");
        onNetworkError();
    }

    @Override
    public void onLost(Network network) {
        if (!poaManager.mWaitNetworkDetached) {
            Log.d(VzwPoaManager.TAG, "Network lost: " + network);
            onNetworkError();
        } else {
            Log.d(VzwPoaManager.TAG, "Network lost because network triggers Detach in 15s: " + network);
            poaManager.stopNetworkDetachedTimeoutTimer();
            poaManager.cleanUpConnections();
        }
    }

    private void onNetworkError() {
        poaManager.cleanUpConnections();
        poaManager.mCallback.onNetworkError();
    }
}
