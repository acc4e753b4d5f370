/*
 * Helpers for building XML nodes, stripping namespace prefixes, reading a stream into a UTF-8
 * string, and sending an HTTP POST. Checked IOExceptions are rethrown unchecked through rethrow,
 * so callers need no throws clause. HttpPost leaves reading the response to a subclass through
 * getContent.
 */
package com.google.android.carriersetup.util;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.xmlpull.v1.XmlSerializer;

public abstract class WebUtils {

    /**
     * @param tag node tag
     * @param node node value
     */
    public static void addNode(XmlSerializer xmlser, String tag, String node) {
        try {
            // Uses an empty namespace, so the tag is written unqualified.
            xmlser.startTag("", tag);
            xmlser.text(node);
            xmlser.endTag("", tag);
        } catch (IOException e) {
            throw rethrow(e);
        }
    }

    /**
     * @param node the XML tag with prefix
     * @return the XML tag without preceding namespace.
     *
     */
    public static String removeNameSpace(String node) {
        // Splits at the first colon only: "ns:tag" gives "tag", "a:b:c" gives "b:c", and text
        // without a colon is returned as is.
        int colon = node.indexOf(":");
        if (colon != -1) {
            node = node.substring(colon + 1);
        }
        return node;
    }

    /**
     * Converts a stream to a string
     *
     * @param is InputStream
     * @return String
     */
    public static String inputStreamToString(InputStream is) {

        try {
            // Reads in 1024-byte chunks until read returns -1, then decodes as UTF-8. The input
            // stream is not closed here.
            try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
                byte[] buf = new byte[1024];
                for (int len; (len = is.read(buf)) != -1; ) {
                    baos.write(buf, 0, len);
                }
                return baos.toString("UTF-8");
            }
        } catch (IOException e) {
            throw rethrow(e);
        }
    }

    /**
     * Rethrows a checked exception without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at each call site, so the compiler lets a checked
        // exception pass undeclared. The return type only lets callers write "throw rethrow(e)";
        // the method never returns.
        throw (T) thrown;
    }

    public abstract static class HttpPost {
        public abstract Object getContent(HttpURLConnection conn) throws IOException;

        /**
         * Perform a HTTP post and return its response content.
         */
        public Object doHttpPost(HttpPostRequest postReq, int timeout) {
            HttpURLConnection conn = null;
            Object response;

            try {
                URL url = new URL(postReq.getPostUrl());
                conn = (HttpURLConnection) url.openConnection();
                conn.setDoOutput(true);
                // A chunk length of 0 selects the default chunk size, so the body length need not
                // be known up front.
                conn.setChunkedStreamingMode(0);
                conn.setRequestMethod("POST");
                // The same timeout, in milliseconds, bounds both connecting and each read.
                conn.setConnectTimeout(timeout);
                conn.setReadTimeout(timeout);
                conn.setDoInput(true);

                for (Map.Entry<String, String> pairs : postReq.getRequestProperties().entrySet()) {
                    conn.addRequestProperty(pairs.getKey(),
                            pairs.getValue());
                }

                OutputStream out = new BufferedOutputStream(conn.getOutputStream());
                // getBytes uses the platform default charset.
                out.write(postReq.getRequest().getBytes());
                out.flush();

                conn.connect();

                // getContent must read all it needs here, because the finally block disconnects
                // before the result is returned.
                response = getContent(conn);
            } catch (IOException e) {
                throw rethrow(e);
            } finally {
                // Runs on success and on failure, so the connection is released either way.
                if (conn != null) {
                    conn.disconnect();
                }
            }

            return response;
        }
    }
}
