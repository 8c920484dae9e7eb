/*
 * A small HTTP server on a free local port for the tests. Tests fill bodies by path and may change
 * status, and every request is appended to requests. Both collections are concurrent because the
 * server's handler thread writes them while the test thread reads them.
 */
package com.cocos.game;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * An HTTP server on 127.0.0.1 for the tests, in place of the resource CDN and the marketing API:
 * it answers each path with its body and the set status (404 for an unknown path), and records
 * each request's path and query.
 */
class LocalServer implements AutoCloseable {
    final Map<String, byte[]> bodies = new ConcurrentHashMap<>();
    final List<String> requests = new CopyOnWriteArrayList<>();
    /**
     * Applies to every path that has a body; volatile, so the handler thread sees a change made by
     * the test thread.
     */
    volatile int status = 200;
    private final HttpServer server;

    LocalServer() throws IOException {
        // Port 0 asks the system for any free port; url reads the chosen port back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            URI uri = exchange.getRequestURI();
            // Keeps the raw, still-encoded query, so tests can check encoding such as %26.
            requests.add(uri.getRawQuery() == null ? uri.getPath() : uri.getPath() + "?" + uri.getRawQuery());
            byte[] body = bodies.get(uri.getPath());
            // Length -1 sends no body with the 404; otherwise the exact body length is sent.
            exchange.sendResponseHeaders(body == null ? 404 : status, body == null ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (body != null) {
                    out.write(body);
                }
            }
        });
        server.start();
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        // Stops at once, with no delay for exchanges still in progress.
        server.stop(0);
    }
}
