/*
 * Runs tools over real HTTP, as an MCP client does. system starts a local SAP server with
 * SapSystemStandIn, publishes its URL as a destination and registers an attached AdtClient under
 * the name. start binds an McpServer with the given tools to a free port and performs the
 * initialize handshake. call then posts tools/call requests carrying the bearer token and session
 * id. Calls must follow start, since post needs the port, server and session that start sets.
 * close stops the server and the systems and unregisters every connected name.
 */
package com.dorlevia.adt.mcp.core.internal;

import com.dorlevia.adt.mcp.server.McpServer;
import com.dorlevia.adt.mcp.server.TokenStore;
import com.dorlevia.adt.mcp.tools.BridgeRegistry;
import com.dorlevia.adt.mcp.tools.McpTool;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import standin.SapSystemStandIn;

/**
 * Test helper: SAP stand-ins behind named destinations, a registry with an attached AdtClient per
 * system, and an McpServer with the tools, called over HTTP as an MCP client calls them.
 */
final class ToolHarness implements AutoCloseable {

    final BridgeRegistry registry = new BridgeRegistry();
    private final List<SapSystemStandIn> systems = new ArrayList<>();
    private final HttpClient http = HttpClient.newHttpClient();
    McpServer server;
    private String session;
    private int port;

    /** Starts a stand-in for the system and connects it as McpServerService.connect does. */
    ToolHarness system(String name) throws Exception {
        SapSystemStandIn standIn = SapSystemStandIn.start();
        systems.add(standIn);
        // The property is set before attach(name), so it already exists when the client is
        // attached under that name.
        System.setProperty("adt.destination." + name, standIn.url());
        AdtClient client = new AdtClient();
        client.attach(name);
        registry.register(name, client);
        return this;
    }

    /** Connects a second session, under another name, to the stand-in of an already connected system. */
    ToolHarness secondSession(String name, String of) {
        // Copies the URL of the system named by of, so both names reach the same server through
        // separate AdtClient sessions; the write tests hold a lock in one session while writing
        // from the other.
        System.setProperty("adt.destination." + name, System.getProperty("adt.destination." + of));
        AdtClient client = new AdtClient();
        client.attach(name);
        registry.register(name, client);
        return this;
    }

    @SafeVarargs
    final ToolHarness start(Function<BridgeRegistry, McpTool>... tools) throws Exception {
        // Port 0 makes the OS choose a free port; the probe socket is closed again so the
        // McpServer can bind that port.
        try (ServerSocket probe = new ServerSocket(0)) {
            port = probe.getLocalPort();
        }
        // The token store keeps the auth token only in a field of this anonymous object, so no
        // token outlives the harness.
        server = new McpServer(port, new TokenStore() {
            String token;

            public String load() {
                return token;
            }

            public void save(String value) {
                token = value;
            }
        });
        List<McpTool> list = new ArrayList<>();
        for (Function<BridgeRegistry, McpTool> tool : tools) {
            list.add(tool.apply(registry));
        }
        server.registerTools(list);
        server.start();
        // The initialize response must carry Mcp-Session-Id, or orElseThrow fails start; every
        // later post sends that id back.
        HttpResponse<String> init = post("{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"initialize\",\"params\":"
                + "{\"clientInfo\":{\"name\":\"test\"}}}");
        session = init.headers().firstValue("Mcp-Session-Id").orElseThrow();
        return this;
    }

    /** The tools/call result: {@code content[0].text} and {@code isError}. */
    JsonObject call(String tool, String arguments) throws Exception {
        // Every call reuses JSON-RPC id 2 and splices arguments in as raw JSON, so the caller must
        // pass a valid JSON object string.
        HttpResponse<String> answer = post("{\"jsonrpc\":\"2.0\",\"id\":2,\"method\":\"tools/call\",\"params\":"
                + "{\"name\":\"" + tool + "\",\"arguments\":" + arguments + "}}");
        return JsonParser.parseString(answer.body()).getAsJsonObject().getAsJsonObject("result");
    }

    static String text(JsonObject result) {
        // Reads the first content entry only; a result without content throws here.
        return result.getAsJsonArray("content").get(0).getAsJsonObject().get("text").getAsString();
    }

    private HttpResponse<String> post(String body) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/mcp"))
                .timeout(Duration.ofSeconds(60)).header("Authorization", "Bearer " + server.getAuthToken())
                .POST(HttpRequest.BodyPublishers.ofString(body));
        // session is still null only while the initialize request itself is sent.
        if (session != null) {
            request.header("Mcp-Session-Id", session);
        }
        return http.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    @Override
    public void close() {
        if (server != null) {
            server.stop();
        }
        systems.forEach(SapSystemStandIn::stop);
        registry.getConnectedNames().forEach(registry::unregister);
    }
}
