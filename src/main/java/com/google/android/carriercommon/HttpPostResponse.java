/*
 * Carries the result of an HTTP POST: status code, content length, a response type string and a
 * map of key/value pairs filled one entry at a time through addResponseValue. It does no parsing
 * of its own, so every field is set from outside.
 */
package com.google.android.carriercommon;

import java.util.HashMap;

public class HttpPostResponse {

    /**
     * Both ints stay 0 until set, so a 0 code or length can also mean the setter was never called.
     */
    private int mResponseCode;
    private int mContentLength;
    private String mResponseType;
    private HashMap<String, String> mResponseXmlMap;

    public HttpPostResponse() {
        mResponseXmlMap = new HashMap<>();
    }

    public int getResponseCode() {
        return mResponseCode;
    }

    public int getContentLength() {
        return mContentLength;
    }

    public String getResponseType() {
        return mResponseType;
    }

    public String getResponseValue(String key) {
        return mResponseXmlMap.get(key);
    }

    /**
     * Returns the backing map itself, so changes made through it show up in getResponseValue.
     */
    public HashMap<String, String> getPostResponseXml() {
        return mResponseXmlMap;
    }

    public void setResponseCode(int responseCode) {
        mResponseCode = responseCode;
    }

    public void setContentLength(int contentLength) {
        mContentLength = contentLength;
    }

    public void setResponseType(String responseType) {
        mResponseType = responseType;
    }

    public void addResponseValue(String key, String value) {
        mResponseXmlMap.put(key, value);
    }
}
