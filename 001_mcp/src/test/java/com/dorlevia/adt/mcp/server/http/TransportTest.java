package com.dorlevia.adt.mcp.server.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Supplier;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;

class TransportTest {

    @Test
    void longestMatchingContextNeedsASlashBoundary() {
        List<String> contexts = List.of("/mcp", "/mcp/sse", "/");
        assertEquals("/mcp/sse", JettyHttpTransport.longestMatchingContext("/mcp/sse/x", contexts));
        assertEquals("/mcp", JettyHttpTransport.longestMatchingContext("/mcp", contexts));
        assertEquals("/", JettyHttpTransport.longestMatchingContext("/mcpx", contexts));
        assertNull(JettyHttpTransport.longestMatchingContext("/mcpx", List.of("/mcp")));
    }

    static Stream<Supplier<McpHttpTransport>> transports() {
        return Stream.of(JdkHttpTransport::new, JettyHttpTransport::new);
    }

    @ParameterizedTest
    @MethodSource("transports")
    void requestReachesItsContextsHandler(Supplier<McpHttpTransport> factory) throws Exception {
        int port;
        try (ServerSocket probe = new ServerSocket(0)) {
            port = probe.getLocalPort();
        }
        McpHttpTransport transport = factory.get();
        ExecutorService executor = Executors.newCachedThreadPool();
        McpHttpHandler echo = exchange -> {
            String body = new String(exchange.requestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] answer = (exchange.requestMethod() + " " + exchange.contextPath() + " "
                    + exchange.requestPath() + " " + exchange.firstRequestHeader("X-Test") + " " + body)
                    .getBytes(StandardCharsets.UTF_8);
            exchange.setResponseHeader("Content-Type", "text/plain");
            exchange.sendResponseHeaders(201, answer.length);
            try (var out = exchange.responseBody()) {
                out.write(answer);
            }
        };
        transport.start(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), executor,
                Map.of("/mcp", echo));
        try {
            HttpClient client = HttpClient.newHttpClient();
            HttpResponse<String> hit = client.send(HttpRequest.newBuilder(
                    URI.create("http://127.0.0.1:" + port + "/mcp/sub")).timeout(Duration.ofSeconds(10)).header("X-Test", "yes")
                    .POST(HttpRequest.BodyPublishers.ofString("hello")).build(),
                    HttpResponse.BodyHandlers.ofString());
            assertEquals(201, hit.statusCode());
            assertEquals("POST /mcp /mcp/sub yes hello", hit.body());

            HttpResponse<String> miss = client.send(HttpRequest.newBuilder(
                    URI.create("http://127.0.0.1:" + port + "/other")).timeout(Duration.ofSeconds(10)).build(), HttpResponse.BodyHandlers.ofString());
            assertEquals(404, miss.statusCode());
        } finally {
            transport.stop(0);
            executor.shutdownNow();
        }
    }
}
