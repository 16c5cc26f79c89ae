/*
 * Runs the MCP handlers on the JDK's built-in HTTP server. start registers one context per map
 * key, and each context wraps the JDK exchange in JdkHttpExchange before calling its handler. The
 * wrapper passes every call straight through, so handlers get JDK behaviour, including its
 * response-length convention. stop shuts the server down and forgets it.
 */
package com.dorlevia.adt.mcp.server.http;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

/**
 * {@link McpHttpTransport} backed by the JDK's {@code com.sun.net.httpserver.HttpServer}.
 */
public final class JdkHttpTransport implements McpHttpTransport {

    private HttpServer server;

    @Override
    public void start(InetSocketAddress address, Executor executor, Map<String, McpHttpHandler> handlers)
            throws IOException {
        // Backlog 0 leaves the length of the pending-connection queue to the system default.
        HttpServer created = HttpServer.create(address, 0);
        created.setExecutor(executor);
        for (Map.Entry<String, McpHttpHandler> entry : handlers.entrySet()) {
            final McpHttpHandler delegate = entry.getValue();
            // Each context captures the handler from its own map entry, and the JDK server maps
            // each request to the context with the longest matching path prefix.
            created.createContext(entry.getKey(), exchange -> delegate.handle(new JdkHttpExchange(exchange)));
        }
        created.start();
        // The field is set only after start succeeds, so stop does nothing after a failed start.
        this.server = created;
    }

    @Override
    public void stop(int graceSeconds) {
        if (server != null) {
            server.stop(graceSeconds);
            // Clearing the field makes a repeated stop a no-op.
            server = null;
        }
    }

    /** Adapts a JDK {@link HttpExchange} to the transport-neutral contract. */
    static final class JdkHttpExchange implements McpHttpExchange {

        private final HttpExchange exchange;

        JdkHttpExchange(HttpExchange exchange) {
            this.exchange = exchange;
        }

        @Override
        public String requestMethod() {
            return exchange.getRequestMethod();
        }

        @Override
        public String contextPath() {
            return exchange.getHttpContext().getPath();
        }

        @Override
        public String requestPath() {
            return exchange.getRequestURI().getPath();
        }

        @Override
        public String firstRequestHeader(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        @Override
        public List<String> requestHeaders(String name) {
            // Returns null when the request did not carry the header.
            return exchange.getRequestHeaders().get(name);
        }

        @Override
        public int localPort() {
            return exchange.getLocalAddress().getPort();
        }

        @Override
        public InputStream requestBody() {
            return exchange.getRequestBody();
        }

        @Override
        public void setResponseHeader(String name, String value) {
            exchange.getResponseHeaders().set(name, value);
        }

        @Override
        public void sendResponseHeaders(int statusCode, long responseLength) throws IOException {
            // Under the JDK convention, -1 means no body, 0 means a body of unannounced length,
            // and a positive value is the exact byte count.
            exchange.sendResponseHeaders(statusCode, responseLength);
        }

        @Override
        public OutputStream responseBody() {
            return exchange.getResponseBody();
        }
    }
}
