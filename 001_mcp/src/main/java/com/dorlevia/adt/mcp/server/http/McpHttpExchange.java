package com.dorlevia.adt.mcp.server.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * One HTTP request/response pair, independent of the server implementation.
 */
public interface McpHttpExchange {

    String requestMethod();

    /**
     * This is the handler map key that owns the request, not the full path.
     */
    String contextPath();

    String requestPath();

    /**
     * Both implementations return null when the header is absent.
     */
    String firstRequestHeader(String name);

    /** Every value the header was sent with. */
    List<String> requestHeaders(String name);

    int localPort();

    InputStream requestBody();

    void setResponseHeader(String name, String value);

    /**
     * Starts the response with the given status and body length.
     */
    void sendResponseHeaders(int statusCode, long responseLength) throws IOException;

    /**
     * Write to it only after sendResponseHeaders.
     */
    OutputStream responseBody();
}
