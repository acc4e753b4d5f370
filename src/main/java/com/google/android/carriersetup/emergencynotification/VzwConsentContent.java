/*
 * Fetches the consent page's title and summary as JSON over HTTP and caches them in private shared
 * preferences tied to the current default locale. requestConsentContent returns the cached Result
 * when one exists for this locale. Otherwise it builds the URL from a string resource with carrier
 * id, environment and locale, reads the body and passes it to parseJsonData, which stores the
 * parsed text for next time. A non-200 status, I/O error, empty body or JSON error yields an empty
 * Result whose hasUpdatedData is false, so callers fall back to built-in text.
 */
package com.google.android.carriersetup.emergencynotification;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.carriersetup.HiddenConstants;
import com.google.android.carriersetup.R;
import com.google.android.carriersetup.util.TelephonyUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Get VZW json file. */
public class VzwConsentContent {

    private static final String TAG = VzwConsentContent.class.getSimpleName();
    private Context mContext;
    private int mSubId;

    public VzwConsentContent(Context context, int subId) {
        mSubId = subId;
        mContext = context;
    }

    /**
     * Send http request to get the consent content, or return the cached one if available.
     *
     * @return the consent content
     */
    public Result requestConsentContent() {
        // Use existed one if updated data available to avoid redundant http request.
        Result oldResult = getExistedResult(mContext);
        if (oldResult.hasUpdatedData()) {
            return oldResult;
        }

        URL jsonUrl = getJsonUrl();

        // Connect and read timeout in milliseconds.
        int httpTimeout = 5000;

        HttpURLConnection urlConnection = null;
        // Starts empty so an empty body reaches parseJsonData as empty and is treated as no data.
        String json = "";

        try {
            urlConnection = (HttpURLConnection) jsonUrl.openConnection();
            urlConnection.setRequestMethod("GET");

            urlConnection.setConnectTimeout(httpTimeout);
            urlConnection.setReadTimeout(httpTimeout);
            urlConnection.connect();

            Log.d(TAG, "The response code of JSON data request : "
                    + urlConnection.getResponseCode());
            // Any status other than 200, including other 2xx codes, returns an empty Result
            // without reading the body.
            if (urlConnection.getResponseCode() != 200) {
                return new Result();
            }

            InputStream in = urlConnection.getInputStream();
            // Without an explicit charset, InputStreamReader uses the platform default, which is
            // UTF-8 on Android.
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            String line = "";
            // Line breaks are dropped; JSON needs none between tokens.
            while ((line = reader.readLine()) != null) {
                json += line;
            }
        } catch (IOException e) {
            // Connect and read timeouts land here as well, since SocketTimeoutException is an
            // IOException.
            Log.e(TAG, "IOException : " + e.getMessage());
            return new Result();
        } finally {
            // Runs on every path, including the early return for a non-200 status.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return parseJsonData(json);
    }

    /**
     * Expects an object whose "components" array has, as its first entry, an object with an
     * "elements" array; each element may carry "title" and/or "summary".
     */
    private Result parseJsonData(String jsonData) {
        if (jsonData.isEmpty()) {
            Log.e(TAG, "There is no JSON data.");
            return new Result();
        }

        try {
            final String key = "elements";
            final JSONObject jObj = new JSONObject(jsonData);

            // A missing key or an empty components array throws JSONException, which is handled
            // below.
            JSONObject components = (JSONObject) jObj.getJSONArray("components").get(0);

            JSONArray elements = components.getJSONArray(key);

            Result result = new Result();

            // Later elements overwrite earlier ones, except with empty strings: for titles "A"
            // then "" then "B", the result keeps "B", while "A" then "" keeps "A".
            for (int index = 0; index < elements.length(); index++) {
                JSONObject jsonObject = (JSONObject) elements.get(index);
                if (jsonObject.has("title")) {
                    result.setTitle(jsonObject.getString("title"));
                }
                if (jsonObject.has("summary")) {
                    result.setSummary(jsonObject.getString("summary"));
                }
            }

            // Cache the result in the shared preferences.
            setResult(mContext, result.getTitle(), result.getSummary());
            return result;
        } catch (JSONException jExp) {
            Log.e(TAG, "JSON data error : " + jExp.getMessage());
            return new Result();
        }
    }

    /**
     * Example: a default locale that prints as "zh_CN_#Hans" becomes "zh_CN/Hans" in the path,
     * while "en_US" is left as is.
     */
    private URL getJsonUrl() {
        int carrierId = TelephonyUtils.getCarrierId(mContext, mSubId);

        // Use the dev environment on debuggable builds.
        String environment = HiddenConstants.Build.IS_DEBUGGABLE ? "dev" : "prod";

        // Replace the script separator of the locale string with a path separator.
        String locale = Locale.getDefault().toString();
        if (locale.contains("_#")) {
            locale = locale.replace("_#", "/");
        } else if (locale.contains("#")) {
            locale = locale.replace("#", "/");
        }

        // Build the URL from the string resource.
        String websiteLink =
                String.format(mContext.getString(R.string.vzw_emergency_notification_website),
                        carrierId, environment, locale);
        URL jsonUrl;
        try {
            // The formatted resource must parse as a URL; if it does not, this becomes an
            // unchecked IllegalStateException rather than an empty Result.
            jsonUrl = new URL(websiteLink);
        } catch (MalformedURLException e) {
            throw new IllegalStateException("Malformed JSON file URL : " + websiteLink);
        }
        Log.d(TAG, "VZW JSON data url : " + jsonUrl);
        return jsonUrl;
    }

    /**
     * Stores the locale with the text; getExistedResult accepts the cache only while that locale
     * still matches.
     */
    private static void setResult(Context context,
            String title, String summary) {
        SharedPreferences.Editor sp = getConsentSharePreference(context).edit();
        sp.putString("locale", Locale.getDefault().toString());
        sp.putString("title", title);
        sp.putString("summary", summary);
        // apply writes to disk asynchronously, but the in-memory values are visible to
        // getExistedResult at once.
        sp.apply();
    }

    /**
     * Example: text cached under "en_US" while the device now uses "fr_FR" gives an empty Result,
     * so the page fetches again; missing keys read as "", which the setters ignore.
     */
    public static Result getExistedResult(Context context) {
        SharedPreferences sp = getConsentSharePreference(context);
        String localeTag = sp.getString("locale", "");
        Result result = new Result();

        // There is no existed data, or change locale
        if (localeTag.isEmpty() || !localeTag.equals(Locale.getDefault().toString())) {
            return result;
        }

        result.setTitle(sp.getString("title", ""));
        result.setSummary(sp.getString("summary", ""));
        return result;
    }

    private static SharedPreferences getConsentSharePreference(Context context) {
        return context.getSharedPreferences(VzwConsentContent.class.getSimpleName(),
                Context.MODE_PRIVATE);
    }

    /**
     * hasUpdatedData turns true once either setter gets a non-empty string, so a new Result, or
     * one given only empty strings, reports no data and has null title and summary.
     */
    public static class Result {

        private String mTitle;
        private String mSummary;
        private boolean mHasUpdatedData;

        public void setTitle(String title) {
            if (title.isEmpty()) {
                return;
            }
            mTitle = title;
            mHasUpdatedData = true;
        }

        public void setSummary(String summary) {
            if (summary.isEmpty()) {
                return;
            }
            mSummary = summary;
            mHasUpdatedData = true;
        }

        public String getTitle() {
            return mTitle;
        }

        public String getSummary() {
            return mSummary;
        }

        public boolean hasUpdatedData() {
            return mHasUpdatedData;
        }
    }

}
