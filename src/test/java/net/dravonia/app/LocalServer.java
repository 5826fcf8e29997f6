/*
 * Runs a JDK HttpServer on a free loopback port for the tests. page and on add handlers by path,
 * and each handled exchange is kept in requests in arrival order.
 */
package net.dravonia.app;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A small HTTP server on 127.0.0.1 that keeps every request it was sent. */
class LocalServer implements AutoCloseable {

    final HttpServer server;
    /**
     * A CopyOnWriteArrayList, because handlers add to it from the server's threads while tests
     * read it.
     */
    final List<HttpExchange> requests = new CopyOnWriteArrayList<>();

    LocalServer() throws IOException {
        // Port 0 lets the system pick a free port; url reads it back.
        this(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0));
    }

    LocalServer(HttpServer server) {
        this.server = server;
        server.start();
    }

    LocalServer on(String path, HttpHandler handler) {
        // Contexts match by path prefix. A path with no matching context is answered 404 without
        // reaching requests.
        server.createContext(path, exchange -> {
            requests.add(exchange);
            handler.handle(exchange);
        });
        return this;
    }

    LocalServer page(String path, String body) {
        return on(path, exchange -> send(exchange, 200, body));
    }

    String url(String path) {
        String scheme = server instanceof com.sun.net.httpserver.HttpsServer ? "https" : "http";
        return scheme + "://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // A length of -1 tells HttpExchange to send no body, which is how an empty page is
        // answered.
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Override
    public void close() {
        // stop(0) closes at once, without waiting for open exchanges.
        server.stop(0);
    }
}
