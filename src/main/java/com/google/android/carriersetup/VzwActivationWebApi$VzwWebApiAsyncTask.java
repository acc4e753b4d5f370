package com.google.android.carriersetup;

import android.os.AsyncTask;
import android.util.Log;

import com.google.android.carriersetup.util.HttpPostRequest;
import com.google.android.carriersetup.util.HttpPostResponse;
import com.google.android.carriersetup.util.WebUtils;

/**
 * Runs one API call off the main thread and delivers 0 or -1 to the listener in onPostExecute.
 */
class VzwActivationWebApi$VzwWebApiAsyncTask extends AsyncTask<Void, Void, Integer> {
    private HttpPostRequest mRequest;
    private HttpPostResponse mResponse;
    private VzwActivationWebApi$VzwActivationResponseListener mResponseListener;
    private WebUtils.HttpPost mHttpPostImpl;
    private String mPostUrl;
    private int mVzwWebApi;

    VzwActivationWebApi$VzwWebApiAsyncTask(VzwActivationWebApi$VzwActivationResponseListener responseListener, int vzwWebApi, HttpPostRequest request, String postUrl, WebUtils.HttpPost httpPostImpl) {
        this.mResponseListener = responseListener;
        this.mVzwWebApi = vzwWebApi;
        this.mRequest = request;
        this.mPostUrl = postUrl;
        this.mHttpPostImpl = httpPostImpl;
    }

    @Override
    protected Integer doInBackground(Void... params) {
        // mVzwWebApi must be 0..2; it indexes the timeouts and, through createXmlRequest, the API
        // names.
        int timeout = VzwActivationWebApi.VZW_TIMEOUTS[this.mVzwWebApi];
        String authKey = VzwActivationWebApi.createAuthKey();
        String xmlRequest = VzwActivationWebApi.createXmlRequest(this.mVzwWebApi, this.mRequest);
        this.mRequest.addRequestProperty("Authorization", String.format("Basic %s", authKey));
        this.mRequest.addRequestProperty("content-type", "application/xml");
        if (HiddenConstants.Build.IS_DEBUGGABLE) {
            Log.d("VzwActivationWebApi", String.format("url: %s", this.mPostUrl));
            Log.d("VzwActivationWebApi", String.format("request: %s", xmlRequest));
        }
        this.mRequest.setPostUrl(this.mPostUrl);
        this.mRequest.setRequest(xmlRequest);
        try {
            Log.d("VzwActivationWebApi", String.format("mRequest: %s", this.mRequest));
            this.mResponse = (HttpPostResponse) this.mHttpPostImpl.doHttpPost(this.mRequest, timeout);
            // A null from getContent counts as failure, the same as an exception.
            if (this.mResponse != null) {
                return 0;
            }
        } catch (Exception e) {
            Log.e("VzwActivationWebApi", "Activation Web API Call", e);
        }
        return -1;
    }

    @Override
    protected void onPostExecute(Integer result) {
        Log.d("VzwActivationWebApi", String.format("onPostExecute:%d", result));
        VzwActivationWebApi$VzwActivationResponseListener responseListener = this.mResponseListener;
        // With no listener, the result is dropped.
        if (responseListener != null) {
            responseListener.onResponse(result, this.mResponse);
        }
    }
}
