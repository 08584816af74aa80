package com.zallador.metering.agent;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;
import java.util.zip.GZIPInputStream;

/**
 * Records the requests to /api/measurements on 127.0.0.1 and answers them with the set status.
 */
public final class TestServer implements AutoCloseable {

    public static final class Request {
        public final String method;
        public final Headers headers;
        public final List<String> lines;

        Request(String method, Headers headers, List<String> lines) {
            this.method = method;
            this.headers = headers;
            this.lines = lines;
        }
    }

    /**
     * A copy-on-write list, because the server's handler thread appends while the test thread
     * iterates and polls.
     */
    public final List<Request> requests = new CopyOnWriteArrayList<>();
    /**
     * Volatile, so that a status set by the test thread is seen by the handler thread on the next
     * request.
     */
    public volatile int status = 200;
    private final HttpServer server;

    public TestServer() throws IOException {
        // Port 0 lets the system choose a free port, which url() reads back; backlog 0 means the
        // system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/measurements", exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            // Only gzip is decoded; any other body is split into lines as received.
            if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
                body = new GZIPInputStream(new ByteArrayInputStream(body)).readAllBytes();
            }
            requests.add(new Request(exchange.getRequestMethod(), exchange.getRequestHeaders(),
                    new String(body, StandardCharsets.UTF_8).lines().collect(Collectors.toList())));
            byte[] answer = ("status " + status).getBytes(StandardCharsets.UTF_8);
            // The declared length is the exact body size, so the response is sent with a fixed
            // length.
            exchange.sendResponseHeaders(status, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api/measurements";
    }

    @Override
    public void close() {
        // A delay of 0 stops the server without waiting for exchanges still open.
        server.stop(0);
    }
}
