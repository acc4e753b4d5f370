/*
 * Small helpers for the carrier HTTP exchange: writing XML element nodes, stripping namespace
 * prefixes from tag names, reading a stream fully into a UTF-8 string, and a generic POST runner.
 * HttpPost.doHttpPost sends an HttpPostRequest's headers and body over an HttpURLConnection. It
 * then hands the connection to a subclass's getContent to build the typed result and disconnects
 * afterwards, even when an exception is thrown.
 */
package com.google.android.carriercommon;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.xmlpull.v1.XmlSerializer;

public class WebUtils {
    /**
     * Writes one element with an empty namespace and the value as its text content.
     */
    public static void addNode(XmlSerializer serializer, String tag, String value) throws Exception {
        serializer.startTag("", tag);
        serializer.text(value);
        serializer.endTag("", tag);
    }

    /**
     * Splits at the first colon only, so "a:b:c" gives "b:c"; a tag with no colon is returned
     * unchanged.
     */
    public static String removeNameSpace(String tag) {
        int index = tag.indexOf(":");
        if (index != -1) {
            return tag.substring(index + 1);
        }

        return tag;
    }

    /**
     * Reads to end of stream and decodes the bytes as UTF-8. An IOException is thrown on as an
     * UncheckedIOException, so a failed read is not taken for an empty body. The input stream is
     * not closed here.
     */
    public static String inputStreamToString(InputStream inputStream) {
        try (
                ByteArrayOutputStream outputbuffer = new ByteArrayOutputStream();
        ) {
            int nRead;
            byte[] data = new byte[1024];

            while ((nRead = inputStream.read(data)) != -1) {
                outputbuffer.write(data, 0, nRead);
            }

            return outputbuffer.toString("UTF-8");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public abstract static class HttpPost<T> {
        /**
         * timeOut is in milliseconds and applies separately to connecting and to each read.
         */
        public T doHttpPost(HttpPostRequest request, int timeOut) throws Exception {
            HttpURLConnection httpConn = null;

            try {
                URL url = new URL(request.getPostUrl());
                httpConn = (HttpURLConnection) url.openConnection();
                httpConn.setDoOutput(true);
                // A chunk length of 0 selects the default chunk size, so the body is streamed
                // without a fixed length.
                httpConn.setChunkedStreamingMode(0);
                httpConn.setRequestMethod("POST");
                httpConn.setConnectTimeout(timeOut);
                httpConn.setReadTimeout(timeOut);
                httpConn.setDoInput(true);

                for (Map.Entry<String, String> property : request.getRequestProperties().entrySet()) {
                    httpConn.addRequestProperty(property.getKey(), property.getValue());
                }

                OutputStream output = new BufferedOutputStream(httpConn.getOutputStream());
                output.write(request.getRequest().getBytes());
                output.flush();
                httpConn.connect();

                // getContent runs before the finally block disconnects, so it must read everything
                // it needs from the connection before returning.
                return getContent(httpConn);
            } finally {
                if (httpConn != null) {
                    httpConn.disconnect();
                }
            }
        }

        public abstract T getContent(HttpURLConnection connection) throws Exception;
    }
}
