package com.google.android.carriersetup;

import android.util.Log;

import com.google.android.carriersetup.util.HttpPostResponse;
import com.google.android.carriersetup.util.WebUtils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * Reads status, type and length, then parses the body XML into the response's map.
 */
class VzwActivationWebApi$VzwApi extends WebUtils.HttpPost {
    VzwActivationWebApi$VzwApi() {
    }

    @Override
    public HttpPostResponse getContent(HttpURLConnection urlConnection) throws IOException {
        HttpPostResponse postResponse = new HttpPostResponse();
        BufferedInputStream response;
        postResponse.setResponseCode(urlConnection.getResponseCode());
        postResponse.setResponseType(urlConnection.getContentType());
        postResponse.setContentLength(urlConnection.getContentLength());
        if (HiddenConstants.Build.IS_DEBUGGABLE) {
            Log.d("VzwActivationWebApi", String.format("response code: %s", new Object[]{Integer.valueOf(postResponse.getResponseCode())}));
            Log.d("VzwActivationWebApi", String.format("response type: %s", new Object[]{postResponse.getResponseType()}));
            Log.d("VzwActivationWebApi", String.format("content length: %s", new Object[]{Integer.valueOf(postResponse.getContentLength())}));
        }
        // An IOException, such as getInputStream on an error status, is logged. The error body is
        // logged on debuggable builds, and null is returned so the task reports -1; a failed read
        // of the error body is thrown on, which the task reports as -1 too.
        try {
            VzwActivationWebApi.parseXmlResponse(urlConnection.getInputStream(), postResponse.getPostResponseXml());
            return postResponse;
        } catch (IOException e) {
            Log.e("VzwActivationWebApi", "HTTP response indicated error: " + e);
            response = new BufferedInputStream(urlConnection.getErrorStream());
            if (HiddenConstants.Build.IS_DEBUGGABLE) {
                Log.e("VzwActivationWebApi", WebUtils.inputStreamToString(response));
            }
            return null;
        } catch (Exception e2) {
            Log.e("VzwActivationWebApi", "API response XML parsing failure", e2);
            return null;
        }
    }

}
