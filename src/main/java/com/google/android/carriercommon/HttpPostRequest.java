/*
 * Holds the parts of an HTTP POST that a caller assembles: a target URL, a request body string,
 * header properties, and a separate map of named request values. WebUtils.HttpPost.doHttpPost
 * reads the URL, body and properties, and the value map is read back through hasRequestValue and
 * getRequestValue.
 */
package com.google.android.carriercommon;

import java.util.HashMap;
import java.util.Map;

public class HttpPostRequest {

    private String mPostUrl;
    private Map<String, String> mValues;
    private Map<String, String> mProperties;
    private String mRequest;

    public HttpPostRequest() {
        mValues = new HashMap<>();
        mProperties = new HashMap<>();
    }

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

    /**
     * Returns the live map rather than a copy, so callers see later additions and can change it;
     * doHttpPost turns each entry into a request header.
     */
    public Map<String, String> getRequestProperties() {
        return mProperties;
    }

    public void setPostUrl(String postUrl) {
        mPostUrl = postUrl;
    }

    public void setRequest(String request) {
        mRequest = request;
    }

    /**
     * Adding an existing key replaces its earlier value, since both maps are HashMaps.
     */
    public void addRequestValue(String key, String value) {
        mValues.put(key, value);
    }

    public void addRequestProperty(String key, String value) {
        mProperties.put(key, value);
    }
}
