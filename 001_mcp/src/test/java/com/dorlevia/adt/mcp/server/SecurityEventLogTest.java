package com.dorlevia.adt.mcp.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SecurityEventLogTest {

    @TempDir
    Path dir;

    private static Map<String, Object> toolCall() {
        Map<String, Object> fields = new LinkedHashMap<>();
        fields.put("reason", "");
        fields.put("tool", "sap_pull_source");
        fields.put("object", "ZCL_A \"quoted\"");
        fields.put("ms", 12L);
        fields.put("unknown", "dropped");
        fields.put("client", "claude");
        return fields;
    }

    private List<String> lines(String name) throws Exception {
        return Files.readAllLines(dir.resolve(name));
    }

    @Test
    void writesOneJsonLinePerEventInSchemaOrder() throws Exception {
        SecurityEventLog log = new SecurityEventLog(dir);
        log.write("tool_call", toolCall());
        log.write("", Map.of("tool", "x"));

        List<String> lines = lines("mcp-security.log");
        assertEquals(1, lines.size());
        String line = lines.get(0);
        assertTrue(line.startsWith("{\"ts\":\""), line);
        assertTrue(line.contains(",\"event\":\"tool_call\",\"user\":\""), line);
        assertTrue(line.endsWith("\"client\":\"claude\",\"tool\":\"sap_pull_source\","
                + "\"object\":\"ZCL_A \\\"quoted\\\"\",\"ms\":12}"), line);
        assertFalse(line.contains("reason") || line.contains("unknown"), line);
    }

    @Test
    void reducedLevelDropsObjectAndMsOfToolCallsOnly() throws Exception {
        SecurityEventLog log = new SecurityEventLog(dir);
        log.setDetailLevel(SecurityEventLog.DetailLevel.fromString(" Reduced "));
        log.write("tool_call", toolCall());
        log.write("readonly_toggle", toolCall());

        List<String> lines = lines("mcp-security.log");
        assertFalse(lines.get(0).contains("\"object\"") || lines.get(0).contains("\"ms\""), lines.get(0));
        assertTrue(lines.get(0).contains("\"tool\":\"sap_pull_source\""));
        assertTrue(lines.get(1).contains("\"object\"") && lines.get(1).contains("\"ms\":12"), lines.get(1));
    }

    @Test
    void rotatesPastTheSizeLimitAndKeepsMaxFiles() throws Exception {
        SecurityEventLog log = new SecurityEventLog(dir, null, 150, 2);
        for (int i = 0; i < 8; i++) {
            log.write("tool_call", toolCall());
        }
        assertTrue(Files.exists(dir.resolve("mcp-security.log.1")));
        assertTrue(Files.exists(dir.resolve("mcp-security.log.2")));
        assertFalse(Files.exists(dir.resolve("mcp-security.log.3")));
        assertTrue(lines("mcp-security.log").get(0).contains("\"event\":\"log_rotation\""));
    }
}
