/*
 * Runs an HTTP server on a free local port and points Java's HTTP proxy properties at it. Every
 * plain http url then fetched through the proxy is answered from pages, keyed by the full request
 * URI. Tests add bodies with serve and must close the instance to stop the server and drop the
 * proxy host and port.
 */
package com.norterio.anittaatencion;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The host's network for tests: an HTTP server on 127.0.0.1 that Java's http.proxyHost/http.proxyPort
 * point at, so the example.com urls that the app's data names are answered here. Each url (as the
 * proxy sees it, e.g. "http://radio.example.com/7.html") maps to its body; others get 404.
 */
final class LocalWeb implements AutoCloseable {

    /**
     * A concurrent map, because the server's handler thread reads it while the test thread adds
     * pages.
     */
    final Map<String, byte[]> pages = new ConcurrentHashMap<>();
    private final HttpServer server;

    LocalWeb() throws IOException {
        // Port 0 lets the system pick a free port, which is read back from the server's address
        // below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = pages.get(exchange.getRequestURI().toString());
            // A length of -1 sends no body with the 404.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        // An empty list means no host bypasses the proxy.
        System.setProperty("http.nonProxyHosts", "");
    }

    /**
     * A later call for the same url replaces the body; returning this allows chained calls.
     */
    LocalWeb serve(String url, byte[] body) {
        pages.put(url, body);
        return this;
    }

    @Override
    public void close() {
        server.stop(0);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }
}
