// Stand-in for the carrier's consent content server (it can't be had here): answers the URL of
// string vzw_emergency_notification_website, /consent/<carrier id>/<dev|prod>/<locale>, with the
// JSON page of that carrier, environment and locale from a plain data file
// (stubs/host/consent.txt); any other page is 404.
package com.google.android.carriersetup.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

public class ConsentServer {
    private final Map<String, String> mPages = new HashMap<>();
    private HttpServer mServer;

    public ConsentServer(Path contentTable) throws IOException {
        for (String line : Files.readAllLines(contentTable)) {
            if (!line.isBlank() && !line.startsWith("#")) {
                String[] parts = line.split("\\|");
                String key = String.join("/", parts[0].trim().split("\\s+"));
                mPages.put(key, "{\"components\":[{\"elements\":[{\"title\":" + quote(parts[1])
                        + "},{\"summary\":" + quote(parts[2]) + "}]}]}");
            }
        }
    }

    /** Serves at the port and path of the website format string, on the loopback address. */
    public void start(String websiteFormat) throws IOException {
        URL url = new URL(String.format(websiteFormat, 0, "", ""));
        String prefix = url.getPath().replaceFirst("/0//$", "/");
        mServer = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), url.getPort()), 0);
        mServer.createContext(prefix, exchange -> answer(exchange,
                mPages.get(exchange.getRequestURI().getPath().substring(prefix.length()))));
        mServer.start();
    }

    public void stop() {
        mServer.stop(0);
    }

    private static void answer(HttpExchange exchange, String page) throws IOException {
        byte[] body = page == null ? new byte[0] : page.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(page == null ? 404 : 200, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String quote(String text) {
        return "\"" + text.trim().replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
