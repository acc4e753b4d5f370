/*
 * Sends three kinds of XML-over-HTTP activation requests (order lookup, customer validation, order
 * release) and hands each result to a listener. A public method fills fixed header values into the
 * caller's HttpPostRequest and starts a VzwWebApiAsyncTask with an api number of 0, 1 or 2. In the
 * background the task builds the Basic auth key and the XML body, then posts through a
 * WebUtils.HttpPost, by default VzwApi. VzwApi flattens the XML reply into the response's map. The
 * api number indexes VZW_APIS and VZW_TIMEOUTS, and picks which nodes createXmlRequest writes.
 */
package com.google.android.carriersetup;

import android.os.AsyncTask;
import android.os.SystemProperties;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.Xml;

import com.google.android.carriersetup.util.HttpPostRequest;
import com.google.android.carriersetup.util.HttpPostResponse;
import com.google.android.carriersetup.util.WebUtils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

public class VzwActivationWebApi {
    /**
     * System properties that, when non-empty, replace the built-in base URL and password.
     */
    static final String VZW_SERVER_URL_OVERRIDE = "persist.radio.test.pco.url";
    static final String VZW_SERVER_PWD_OVERRIDE = "persist.radio.test.pco.pwd";
    /**
     * VZW_APIS and VZW_TIMEOUTS are parallel arrays indexed by the api number; for example, api 2
     * gives "ReleaseOrder" with a timeout of 60000.
     */
    static final String[] VZW_APIS = new String[]{"LookupOrder", "ValidateCustomer", "ReleaseOrder"};
    static final int[] VZW_TIMEOUTS = new int[]{30000, 20000, 60000};
    WebUtils.HttpPost mHttpPostImpl;

    VzwActivationWebApi() {
        this(new VzwApi());
    }

    /**
     * Lets a different HttpPost be supplied in place of the VzwApi used by the no-argument
     * constructor.
     */
    VzwActivationWebApi(WebUtils.HttpPost httpPostImpl) {
        this.mHttpPostImpl = httpPostImpl;
    }

    /**
     * These header values go into the request now because createXmlRequest reads them later on the
     * background thread. The listener is called once the task finishes.
     */
    public void lookupOrder(VzwActivationResponseListener responseListener, HttpPostRequest request) {
        request.addRequestValue("clientName", "CLIENT_NAME_PLACEHOLDER");
        request.addRequestValue("serviceName", "EASSelfActivation");
        request.addRequestValue("version", "2.0");
        request.addRequestValue("language", "en");
        new VzwWebApiAsyncTask(responseListener, 0, request, getUrl(0), this.mHttpPostImpl).execute();
    }

    public void validateCustomer(VzwActivationResponseListener responseListener, HttpPostRequest request) {
        request.addRequestValue("clientName", "CLIENT_NAME_PLACEHOLDER");
        request.addRequestValue("serviceName", "EASSelfActivation");
        request.addRequestValue("version", "2.0");
        new VzwWebApiAsyncTask(responseListener, 1, request, getUrl(1), this.mHttpPostImpl).execute();
    }

    /**
     * No version is added here; for api 2, createXmlRequest writes no version node either.
     */
    public void releaseOrder(VzwActivationResponseListener responseListener, HttpPostRequest request) {
        request.addRequestValue("clientName", "CLIENT_NAME_PLACEHOLDER");
        request.addRequestValue("serviceName", "EASSelfActivation");
        new VzwWebApiAsyncTask(responseListener, 2, request, getUrl(2), this.mHttpPostImpl).execute();
    }

    /**
     * Plain concatenation, so an override must end in "/"; a base of "x/" with api 0 gives
     * "x/LookupOrder".
     */
    String getUrl(int api) {
        String baseUrl = SystemProperties.get(VZW_SERVER_URL_OVERRIDE);
        if (TextUtils.isEmpty(baseUrl)) {
            baseUrl = "https://eas.verizonwireless.com/vzw-eas-ws/EASSelfActivation/";
        }
        return String.format("%s%s", baseUrl, VZW_APIS[api]);
    }

    /**
     * Builds the Basic credential "client:password" as UTF-8 Base64. NO_WRAP keeps line breaks out
     * of the header value.
     */
    static String createAuthKey() {
        String pwd = SystemProperties.get(VZW_SERVER_PWD_OVERRIDE);
        if (TextUtils.isEmpty(pwd)) {
            pwd = "PASSWORD_PLACEHOLDER";
        }
        String authVal = String.format("%s:%s", "CLIENT_NAME_PLACEHOLDER", pwd);
        return Base64.encodeToString(authVal.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    /**
     * Writes a service element holding a serviceHeader, whose nodes depend on the api number, and
     * a serviceBody. If serialization throws, the exception is logged and whatever was already
     * written is returned, so the result can be incomplete XML.
     */
    static String createXmlRequest(int api, HttpPostRequest request) {
        StringWriter writer = new StringWriter();
        XmlSerializer xml = Xml.newSerializer();
        try {
            xml.setOutput(writer);
            xml.startDocument("UTF-8", true);
            xml.startTag("", "service");
            xml.startTag("", "serviceHeader");
            addNode(xml, "clientName", request);
            addNode(xml, "serviceName", request);
            // Stored in the request before being written, so the request itself also carries the
            // subservice name afterwards.
            request.addRequestValue("subserviceName", VZW_APIS[api]);
            addNode(xml, "subserviceName", request);
            addNode(xml, "requestID", request);
            // api 0 adds version and language, api 1 adds only version, and api 2 adds neither.
            if (api != 0) {
                if (api == 1) {
                    addNode(xml, "version", request);
                }
            } else {
                addNode(xml, "version", request);
                addNode(xml, "language", request);
            }
            // correlationID is written only when the caller supplied one.
            if (request.hasRequestValue("correlationID")) {
                addNode(xml, "correlationID", request);
            }
            xml.endTag("", "serviceHeader");
            xml.startTag("", "serviceBody");
            // Body nodes: api 0 sends imsi and imei, api 1 sends securityResponse and
            // securityQuestionID, and api 2 sends iccId and imei.
            if (api != 0) {
                if (api != 1) {
                    if (api == 2) {
                        addNode(xml, "iccId", request);
                        addNode(xml, "imei", request);
                    }
                } else {
                    addNode(xml, "securityResponse", request);
                    addNode(xml, "securityQuestionID", request);
                }
            } else {
                addNode(xml, "imsi", request);
                addNode(xml, "imei", request);
            }
            xml.endTag("", "serviceBody");
            xml.endTag("", "service");
            xml.endDocument();
        } catch (Exception e) {
            Log.e("VzwActivationWebApi", "Exception creating XML request", e);
        }
        return writer.toString();
    }

    private static void addNode(XmlSerializer xml, String name, HttpPostRequest request) {
        WebUtils.addNode(xml, name, request.getRequestValue(name));
    }

    /**
     * Flattens the XML into a map of local element names. The null encoding lets the parser detect
     * it. Nested structure is lost.
     */
    static void parseXmlResponse(InputStream in, Map<String, String> value) throws IOException, XmlPullParserException {
        BufferedInputStream responseStream = new BufferedInputStream(in);
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        XmlPullParser pullParser = factory.newPullParser();
        pullParser.setInput(responseStream, null);
        String currentNode = null;
        while (true) {
            int event = pullParser.next();
            if (event == XmlPullParser.END_DOCUMENT) {
                return;
            }
            if (event != XmlPullParser.START_TAG) {
                // Text is stored under the most recent non-empty start tag, once
                if (event == XmlPullParser.TEXT && currentNode != null) {
                    // Whitespace between tags is also TEXT, so a container such as serviceHeader
                    // gets the value "" from the newline that follows it.
                    addToMap(value, currentNode, pullParser.getText().trim());
                    // Clearing here means that in <a>x<b/>y</a> only "x" is stored under "a"; "y"
                    // is dropped.
                    currentNode = null;
                }
            } else {
                String nodeName = WebUtils.removeNameSpace(pullParser.getName());
                // Only a self-closing tag such as <x/> is empty here; <x></x> leaves currentNode
                // set, and the next text is stored under x.
                if (pullParser.isEmptyElementTag()) {
                    addToMap(value, nodeName, "");
                } else {
                    currentNode = nodeName;
                }
            }
        }
    }

    // Repeated keys have their values joined with commas
    static void addToMap(Map<String, String> map, String key, String value) {
        // Two <imei> elements holding "1" and "2" leave "1,2" under "imei".
        if (map.containsKey(key)) {
            value = String.format("%s,%s", map.get(key), value);
        }
        if (HiddenConstants.Build.IS_DEBUGGABLE) {
            Log.d("VzwActivationWebApi", String.format("XML key:%s value:%s", key, value));
        }
        map.put(key, value);
    }

    public interface VzwActivationResponseListener {
        void onResponse(int result, HttpPostResponse response);
    }

    static class VzwApi extends WebUtils.HttpPost {
        @Override
        public HttpPostResponse getContent(HttpURLConnection urlConnection) throws IOException {
            HttpPostResponse postResponse = new HttpPostResponse();
            BufferedInputStream response;
            // Status, content type and length are recorded before the body is read, so they are
            // set even when parsing fails and null is returned.
            postResponse.setResponseCode(urlConnection.getResponseCode());
            postResponse.setResponseType(urlConnection.getContentType());
            postResponse.setContentLength(urlConnection.getContentLength());
            if (HiddenConstants.Build.IS_DEBUGGABLE) {
                Log.d("VzwActivationWebApi", String.format("response code: %s", postResponse.getResponseCode()));
                Log.d("VzwActivationWebApi", String.format("response type: %s", postResponse.getResponseType()));
                Log.d("VzwActivationWebApi", String.format("content length: %s", postResponse.getContentLength()));
            }
            // An IOException, such as getInputStream on an error status, is logged. The error body is
            // logged on debuggable builds, and null is returned so the task reports -1; a failed read
            // of the error body is thrown on, which the task reports as -1 too.
            try {
                // Parses into the map owned by postResponse, which reaches the listener through
                // the task.
                VzwActivationWebApi.parseXmlResponse(urlConnection.getInputStream(), postResponse.getPostResponseXml());
                return postResponse;
            } catch (IOException e) {
                Log.e("VzwActivationWebApi", "HTTP response indicated error: " + e);
                response = new BufferedInputStream(urlConnection.getErrorStream());
                if (HiddenConstants.Build.IS_DEBUGGABLE) {
                    Log.e("VzwActivationWebApi", WebUtils.inputStreamToString(response));
                }
                return null;
            } catch (Exception e) {
                Log.e("VzwActivationWebApi", "API response XML parsing failure", e);
                return null;
            }
        }

    }

    /**
     * Runs one request off the UI thread. It keeps the response in mResponse for onPostExecute and
     * reports 0 when a response was returned, or -1 when it was null or an exception occurred.
     */
    static class VzwWebApiAsyncTask extends AsyncTask<Void, Void, Integer> {
        private HttpPostRequest mRequest;
        private HttpPostResponse mResponse;
        private VzwActivationResponseListener mResponseListener;
        private WebUtils.HttpPost mHttpPostImpl;
        private String mPostUrl;
        private int mVzwWebApi;

        VzwWebApiAsyncTask(VzwActivationResponseListener responseListener, int vzwWebApi, HttpPostRequest request, String postUrl, WebUtils.HttpPost httpPostImpl) {
            this.mResponseListener = responseListener;
            this.mVzwWebApi = vzwWebApi;
            this.mRequest = request;
            this.mPostUrl = postUrl;
            this.mHttpPostImpl = httpPostImpl;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            // A bad api number would throw here, outside the try below, since each index into the
            // arrays must be 0 to 2.
            int timeout = VzwActivationWebApi.VZW_TIMEOUTS[this.mVzwWebApi];
            String authKey = VzwActivationWebApi.createAuthKey();
            String xmlRequest = VzwActivationWebApi.createXmlRequest(this.mVzwWebApi, this.mRequest);
            // Headers and body are set on the shared request before the post; the XML is built
            // first, so subserviceName is already in the request when it is logged.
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
                // A null from getContent, such as after an HTTP error status, falls through to -1.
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
            if (this.mResponseListener != null) {
                this.mResponseListener.onResponse(result, this.mResponse);
            }
        }
    }
}
