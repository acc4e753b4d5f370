/*
 * Mutable holder for a parsed HTTP response: the status code, the content length, the response
 * type, and XML tag values kept in a map.
 */
package com.google.android.carriersetup.util;

import java.util.HashMap;

public class HttpPostResponse {
    private int mResponseCode;
    private int mContentLength;
    private String mResponseType;
    /**
     * Maps a tag to its text. Adding the same tag again replaces the earlier value.
     */
    private HashMap<String, String> mResponseXmlMap = new HashMap<>();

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

    public HashMap<String, String> getPostResponseXml() {
        // Returns the live map, so edits through it change what getResponseValue returns.
        return this.mResponseXmlMap;
    }

    public void setResponseCode(int responseCode) {
        this.mResponseCode = responseCode;
    }

    public void setContentLength(int contentLength) {
        this.mContentLength = contentLength;
    }

    public void setResponseType(String responseType) {
        this.mResponseType = responseType;
    }

    public void addResponseValue(String tag, String value) {
        mResponseXmlMap.put(tag, value);
    }
}
