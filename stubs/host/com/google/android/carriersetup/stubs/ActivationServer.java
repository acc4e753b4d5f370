// Stand-in for the carrier's activation web service (it can't be had here): LookupOrder,
// ValidateCustomer and ReleaseOrder over XML on a loopback port, answering from an order table
// loaded from a plain data file (stubs/host/orders.txt). Each order is found by IMSI on lookup and
// by its correlation id afterwards; the answers follow the order's state.
package com.google.android.carriersetup.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ActivationServer {
    /** One line of the order table, and what has happened to it since. */
    public static class Order {
        final String imsi;
        final boolean upgrade;
        final String pin;
        final String otp;
        /** "id:priority" pairs of the security questions offered. */
        final String[] questions;
        final int tries;
        final long otpLifetimeMs;
        final List<String> flags;
        public final String mdn;

        String correlationId;
        int sequence;
        long otpSentAt;
        int wrongPins;
        int wrongOtps;
        boolean validated;
        public boolean released;

        Order(String[] f) {
            imsi = f[0];
            upgrade = "U".equals(f[1]);
            pin = f[2];
            otp = f[3];
            questions = f[4].split(",");
            tries = Integer.parseInt(f[5]);
            otpLifetimeMs = Long.parseLong(f[6]) * 1000;
            flags = List.of(f[7].split(","));
            mdn = f[8];
        }
    }

    private final Map<String, Order> mOrders = new LinkedHashMap<>();
    private final String mCredential;
    private HttpServer mServer;
    private int mCorrelationCount;

    /** credential is the "client:password" the service accepts in the Basic header. */
    public ActivationServer(Path orderTable, String credential) throws IOException {
        for (String line : Files.readAllLines(orderTable)) {
            if (!line.isBlank() && !line.startsWith("#")) {
                Order order = new Order(line.trim().split("\\s+"));
                mOrders.put(order.imsi, order);
            }
        }
        mCredential = "Basic " + Base64.getEncoder().encodeToString(
                credential.getBytes(StandardCharsets.UTF_8));
    }

    public Order getOrder(String imsi) {
        return mOrders.get(imsi);
    }

    /** Starts on a free loopback port and returns the base URL of the service. */
    public String start() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/EASSelfActivation/", this::handle);
        mServer.start();
        return "http://localhost:" + mServer.getAddress().getPort() + "/EASSelfActivation/";
    }

    public void stop() {
        mServer.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        if (!mCredential.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            send(exchange, 401, "");
            return;
        }
        Map<String, String> request;
        try {
            request = parse(exchange);
        } catch (Exception e) {
            send(exchange, 400, "");
            return;
        }
        String api = exchange.getRequestURI().getPath().replaceFirst(".*/", "");
        Map<String, String> answer = new LinkedHashMap<>();
        synchronized (this) {
            switch (api) {
                case "LookupOrder":
                    lookupOrder(request, answer);
                    break;
                case "ValidateCustomer":
                    validateCustomer(request, answer);
                    break;
                case "ReleaseOrder":
                    releaseOrder(request, answer);
                    break;
                default:
                    send(exchange, 404, "");
                    return;
            }
        }
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><service>"
                + "<serviceHeader><requestID>" + request.get("requestID") + "</requestID>");
        if (answer.containsKey("correlationID")) {
            xml.append("<correlationID>").append(answer.remove("correlationID"))
                    .append("</correlationID>");
        }
        xml.append("</serviceHeader><serviceBody>");
        answer.forEach((key, value) -> {
            if (key.equals("questions")) {
                xml.append(value);
            } else {
                xml.append('<').append(key).append('>').append(value)
                        .append("</").append(key).append('>');
            }
        });
        send(exchange, 200, xml.append("</serviceBody></service>").toString());
    }

    private void lookupOrder(Map<String, String> request, Map<String, String> answer) {
        Order order = mOrders.get(request.get("imsi"));
        if (order == null || order.released) {
            put(answer, "orderFound", "N", "errorCode", "0");
            return;
        }
        if (order.flags.contains("lost")) {
            put(answer, "orderFound", "N", "errorCode", "9");
            return;
        }
        if (order.flags.contains("restricted")) {
            put(answer, "orderFound", "N", "accountRestricted", "Y", "errorCode", "6");
            return;
        }
        // Each lookup opens a new exchange and sends a new one-time password.
        order.correlationId = "corr" + (++mCorrelationCount);
        order.sequence = 1;
        order.validated = false;
        order.otpSentAt = System.currentTimeMillis();
        put(answer, "correlationID", order.correlationId + ":" + order.sequence, "orderFound", "Y",
                "orderType", order.upgrade ? "U" : "N", "accountRestricted", "N");
        StringBuilder questions = new StringBuilder();
        for (String question : order.questions) {
            String[] idAndPriority = question.split(":");
            questions.append("<securityQuestion><securityQuestionID>").append(idAndPriority[0])
                    .append("</securityQuestionID><priority>").append(idAndPriority[1])
                    .append("</priority></securityQuestion>");
        }
        put(answer, "questions", questions.toString(), "errorCode", "0");
    }

    private void validateCustomer(Map<String, String> request, Map<String, String> answer) {
        Order order = findByCorrelation(request.get("correlationID"));
        if (order == null) {
            put(answer, "customerValidated", "N", "retryAllowed", "Y", "errorCode", "1");
            return;
        }
        answer.put("correlationID", order.correlationId + ":" + (++order.sequence));
        String response = request.get("securityResponse");
        boolean otp = "3".equals(request.get("securityQuestionID"));
        if (otp && System.currentTimeMillis() - order.otpSentAt > order.otpLifetimeMs) {
            put(answer, "customerValidated", "N", "retryAllowed", "Y", "errorCode", "16");
        } else if (otp ? order.wrongOtps < order.tries && order.otp.equals(response)
                : order.pin.equals(response)) {
            order.validated = true;
            put(answer, "customerValidated", "Y", "errorCode", "0");
        } else if (otp && ++order.wrongOtps >= order.tries) {
            // Locked: every later password of the order is refused too.
            put(answer, "customerValidated", "N", "retryAllowed", "Y", "errorCode", "17");
        } else {
            boolean retry = otp || ++order.wrongPins < order.tries;
            put(answer, "customerValidated", "N", "retryAllowed", retry ? "Y" : "N",
                    "errorCode", "0");
        }
    }

    private void releaseOrder(Map<String, String> request, Map<String, String> answer) {
        Order order = findByCorrelation(request.get("correlationID"));
        if (order == null) {
            put(answer, "orderReleased", "N", "errorCode", "1");
            return;
        }
        answer.put("correlationID", order.correlationId + ":" + (++order.sequence));
        if (order.flags.contains("timeout")) {
            put(answer, "orderReleased", "N", "errorCode", "13");
        } else if (!order.validated) {
            put(answer, "orderReleased", "N", "errorCode", "0");
        } else {
            order.released = true;
            put(answer, "orderReleased", "Y", "errorCode", "0");
        }
    }

    private static void put(Map<String, String> answer, String... keysAndValues) {
        for (int i = 0; i < keysAndValues.length; i += 2) {
            answer.put(keysAndValues[i], keysAndValues[i + 1]);
        }
    }

    /** The order whose current exchange the id names; an older exchange finds none. */
    private Order findByCorrelation(String correlationId) {
        String id = correlationId == null ? "" : correlationId.split(":")[0];
        for (Order order : mOrders.values()) {
            if (id.equals(order.correlationId)) {
                return order;
            }
        }
        return null;
    }

    private static Map<String, String> parse(HttpExchange exchange) throws Exception {
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(exchange.getRequestBody()).getDocumentElement();
        Map<String, String> values = new LinkedHashMap<>();
        for (Node section = root.getFirstChild(); section != null;
                section = section.getNextSibling()) {
            for (Node node = section.getFirstChild(); node != null; node = node.getNextSibling()) {
                values.put(node.getNodeName(), node.getTextContent());
            }
        }
        return values;
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/xml");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
