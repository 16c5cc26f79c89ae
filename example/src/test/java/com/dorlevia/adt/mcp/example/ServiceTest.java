package com.dorlevia.adt.mcp.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The service as the start joins it, inside Equinox, called as an MCP client calls it. */
class ServiceTest {

    private static Host host;
    private static Path work;
    private static int port;
    private final HttpClient http = HttpClient.newHttpClient();

    @BeforeAll
    static void startHost() throws Exception {
        work = Host.workFolder("example-test-" + UUID.randomUUID());
        host = Host.start(Host.defaultBundles(), work, List.of("A4H"));
        try (ServerSocket probe = new ServerSocket(0)) {
            port = probe.getLocalPort();
        }
        host.setting("mcp.server.port", String.valueOf(port));
        host.service("open", work.resolve("log"));
        host.service("connect", "A4H");
        host.service("applyStoredMode", "A4H");
    }

    @AfterAll
    static void stopHost() throws Exception {
        host.service("stop");
        host.close();
    }

    private void restart() throws Exception {
        host.service("stop");
        host.service("start", (Integer) host.service("configuredPort"));
    }

    private JsonObject rpc(String session, String method, String params) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/mcp"))
                .timeout(Duration.ofSeconds(30)).header("Authorization", "Bearer " + host.service("authToken"))
                .POST(HttpRequest.BodyPublishers.ofString("{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"" + method
                        + "\",\"params\":" + params + "}"));
        if (session != null) {
            request.header("Mcp-Session-Id", session);
        }
        HttpResponse<String> answer = http.send(request.build(), HttpResponse.BodyHandlers.ofString());
        JsonObject json = JsonParser.parseString(answer.body()).getAsJsonObject();
        answer.headers().firstValue("Mcp-Session-Id").ifPresent(id -> json.addProperty("session", id));
        return json;
    }

    private String session() throws Exception {
        return rpc(null, "initialize", "{\"clientInfo\":{\"name\":\"test\"}}").get("session").getAsString();
    }

    private List<String> toolNames() throws Exception {
        List<String> names = new ArrayList<>();
        JsonArray tools = rpc(session(), "tools/list", "{}").getAsJsonObject("result").getAsJsonArray("tools");
        tools.forEach(tool -> names.add(tool.getAsJsonObject().get("name").getAsString()));
        return names;
    }

    private String call(String tool, String arguments) throws Exception {
        return rpc(session(), "tools/call", "{\"name\":\"" + tool + "\",\"arguments\":" + arguments + "}")
                .getAsJsonObject("result").getAsJsonArray("content").get(0).getAsJsonObject().get("text").getAsString();
    }

    @Test
    void serverListsTheCatalogRunsToolsAndKeepsItsTokenAcrossARestart() throws Exception {
        System.clearProperty("com.dorlevia.adt.mcp.raw");
        restart();
        List<String> tools = toolNames();
        assertEquals(36, tools.size(), tools.toString());
        assertFalse(tools.contains("sap_adt_raw_get"));
        assertTrue(call("sap_pull_source", "{\"objectType\":\"PROG\",\"objectName\":\"ZDEMO_REPORT\"}")
                .startsWith("REPORT zdemo_report."));

        Object token = host.service("authToken");
        System.setProperty("com.dorlevia.adt.mcp.raw", "true");
        try {
            restart();
            assertEquals(token, host.service("authToken"));
            assertTrue(toolNames().contains("sap_adt_raw_get"));
        } finally {
            System.clearProperty("com.dorlevia.adt.mcp.raw");
        }
    }

    @Test
    void modeToggleIsStoredAndRefusesWriteTools() throws Exception {
        restart();
        assertEquals("READ_ONLY", host.service("toggleMode", "A4H").toString());
        try {
            assertTrue(call("sap_lock", "{\"objectType\":\"PROG\",\"objectName\":\"ZDEMO_REPORT\"}")
                    .startsWith("The system A4H is read-only"));
            host.service("applyStoredMode", "A4H");
            assertEquals("READ_ONLY", host.service("storedMode", "A4H").toString());
            String log = Files.readString(work.resolve("log").resolve("mcp-security.log"));
            assertTrue(log.contains("\"event\":\"readonly_toggle\"") && log.contains("\"mode\":\"read-only\""), log);
        } finally {
            host.service("toggleMode", "A4H");
        }
        assertEquals("WRITE", host.service("storedMode", "A4H").toString());
    }

    @Test
    void logLevelSettingReachesTheSecurityLog() throws Exception {
        restart();
        host.setting("mcp.security.log.level", "reduced");
        try {
            assertEquals("REDUCED", host.service("securityLogLevel").toString());
            call("sap_pull_source", "{\"objectType\":\"PROG\",\"objectName\":\"ZDEMO_REPORT\"}");
            List<String> lines = Files.readAllLines(work.resolve("log").resolve("mcp-security.log"));
            assertTrue(lines.stream().anyMatch(line -> line.contains("\"event\":\"level_change\"")
                    && line.contains("\"level\":\"reduced\"")), lines.toString());
            String last = lines.get(lines.size() - 1);
            assertTrue(last.contains("\"tool\":\"sap_pull_source\"") && !last.contains("\"ms\""), last);
        } finally {
            host.setting("mcp.security.log.level", "full");
        }
    }

    @Test
    void jettyTransportServesTheSameCalls() throws Exception {
        host.service("setTransportClass", "com.dorlevia.adt.mcp.server.http.JettyHttpTransport");
        try {
            restart();
            assertEquals(36, toolNames().size());
            assertTrue(call("sap_pull_source", "{\"objectType\":\"PROG\",\"objectName\":\"ZDEMO_REPORT\"}")
                    .startsWith("REPORT zdemo_report."));
        } finally {
            host.service("setTransportClass", (Object) null);
            restart();
        }
    }
}
