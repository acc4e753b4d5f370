package com.google.android.carriersetup.emergencynotification;

/** The data class of the parsed JSON result from the VZW consent URI **/
public class VzwConsentContent$Result {
    private String mTitle;
    private String mSummary;
    private boolean mHasUpdatedData;

    /**
     * An empty string is ignored and leaves the flag unchanged; a null argument throws.
     */
    public void setTitle(String title) {
        if(!title.isEmpty()) {
            mTitle = title;
            mHasUpdatedData = true;
        }
    }

    public void setSummary(String summary) {
        if(!summary.isEmpty()) {
            mSummary = summary;
            mHasUpdatedData = true;
        }
    }

    public String getTitle() {
        return mTitle;
    }

    public String getSummary() {
        return mSummary;
    }

    /** To confirm the JSON request process is finished with the updated data **/
    public boolean hasUpdatedData() {
        return mHasUpdatedData;
    }
}
