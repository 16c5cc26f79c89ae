package com.dorlevia.adt.mcp.server.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import org.junit.jupiter.api.Test;

class TransportTest {

    @Test
    void longestMatchingContextNeedsASlashBoundary() {
        List<String> contexts = List.of("/mcp", "/mcp/sse", "/");
        assertEquals("/mcp/sse", JettyHttpTransport.longestMatchingContext("/mcp/sse/x", contexts));
        assertEquals("/mcp", JettyHttpTransport.longestMatchingContext("/mcp", contexts));
        assertEquals("/", JettyHttpTransport.longestMatchingContext("/mcpx", contexts));
        assertNull(JettyHttpTransport.longestMatchingContext("/mcpx", List.of("/mcp")));
    }
}
