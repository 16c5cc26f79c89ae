package com.dorlevia.adt.mcp.server.http;

import java.io.IOException;

/** Transport-neutral counterpart of {@code com.sun.net.httpserver.HttpHandler}. */
@FunctionalInterface
public interface McpHttpHandler {

    /**
     * Called once per request. A thrown exception fails that exchange in the Jetty transport.
     */
    void handle(McpHttpExchange exchange) throws IOException;
}
