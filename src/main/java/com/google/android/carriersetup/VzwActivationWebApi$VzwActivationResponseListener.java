package com.google.android.carriersetup;

import com.google.android.carriersetup.util.HttpPostResponse;

public interface VzwActivationWebApi$VzwActivationResponseListener {
    /**
     * result is 0 when a response object was produced and -1 otherwise; response is then null.
     */
    void onResponse(int result, HttpPostResponse response);
}
