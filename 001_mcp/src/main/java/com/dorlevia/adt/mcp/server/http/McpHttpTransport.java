package com.dorlevia.adt.mcp.server.http;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.Executor;

/**
 * Seam between the endpoints and the HTTP server implementation.
 */
public interface McpHttpTransport {

    /**
     * Starts serving on {@code address}.
     *
     * <p>{@code handlers} maps each context path to its handler.
     */
    void start(InetSocketAddress address, Executor executor, Map<String, McpHttpHandler> handlers)
            throws IOException;

    /** Stops the server, allowing up to {@code graceSeconds} for running exchanges. */
    void stop(int graceSeconds);
}
