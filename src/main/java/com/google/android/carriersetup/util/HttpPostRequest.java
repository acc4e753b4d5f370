/*
 * Mutable holder for an HTTP POST: the target URL, the body text, a map of named values and a map
 * of request properties. WebUtils.HttpPost.doHttpPost reads the URL, the body and the properties.
 */
package com.google.android.carriersetup.util;

import java.util.HashMap;
import java.util.Map;

public class HttpPostRequest {
    private String mPostUrl;
    private String mRequest;
    /**
     * Lookup values for callers; doHttpPost does not send them.
     */
    private Map<String, String> mValues = new HashMap<>();
    /**
     * doHttpPost adds each entry as a request header. A repeated key keeps only the last value.
     */
    private Map<String, String> mProperties = new HashMap<>();

    public String getPostUrl() {
        return mPostUrl;
    }

    public String getRequest() {
        return mRequest;
    }

    public boolean hasRequestValue(String key) {
        return mValues.containsKey(key);
    }

    public String getRequestValue(String key) {
        return mValues.get(key);
    }

    public Map<String, String> getRequestProperties() {
        // Returns the live map, so changes made through it change what is sent.
        return mProperties;
    }

    public void setPostUrl(String url) {
        mPostUrl = url;
    }

    public void setRequest(String request) {
        mRequest = request;
    }

    public void addRequestValue(String k, String v) {
        mValues.put(k, v);
    }

    public void addRequestProperty(String k, String v) {
        mProperties.put(k, v);
    }
}
