/*
 * Checks the system listing and the raw ADT GET tool with two connected systems, A4H and B4H,
 * through ToolHarness. The listing prints one line per registered name with its connection state
 * and access mode. The raw GET returns status, headers and body as JSON for paths under
 * /sap/bc/adt/ and refuses any other path.
 */
package com.dorlevia.adt.mcp.core.internal;

import static com.dorlevia.adt.mcp.core.internal.ToolHarness.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorlevia.adt.mcp.tools.AccessMode;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.jupiter.api.Test;

class SystemToolsTest {

    @Test
    void listSystemsShowsEachConnectedSystemWithItsMode() throws Exception {
        try (ToolHarness harness = new ToolHarness().system("A4H").system("B4H")) {
            // The mode is set on the registry before start, so B4H is listed read-only while A4H,
            // never set, shows write.
            harness.registry.setMode("B4H", AccessMode.READ_ONLY);
            harness.start(ListSystemsTool::new);
            assertEquals("A4H  connected  write\nB4H  connected  read-only",
                    text(harness.call("sap_list_systems", "{}")));
        }
    }

    @Test
    void rawGetReturnsStatusHeadersAndBodyOfAnAdtPathOnly() throws Exception {
        try (ToolHarness harness = new ToolHarness().system("A4H").system("B4H")) {
            harness.start(RawGetTool::new);
            JsonObject answer = harness.call("sap_adt_raw_get",
                    "{\"systemId\":\"B4H\",\"path\":\"/sap/bc/adt/discovery\"}");
            assertFalse(answer.get("isError").getAsBoolean());
            JsonObject raw = JsonParser.parseString(text(answer)).getAsJsonObject();
            assertEquals(200, raw.get("status").getAsInt());
            assertTrue(raw.get("body").getAsString().contains("<app:collection href=\"/sap/bc/adt/activation\""));
            assertEquals("application/atomsvc+xml", raw.getAsJsonObject("headers").get("content-type").getAsString());

            // A missing path is not a tool error: the 404 comes back as the status inside the JSON
            // result.
            JsonObject missing = JsonParser.parseString(text(harness.call("sap_adt_raw_get",
                    "{\"systemId\":\"A4H\",\"path\":\"/sap/bc/adt/nothing/here\"}"))).getAsJsonObject();
            assertEquals(404, missing.get("status").getAsInt());

            // A path outside /sap/bc/adt/ gives an error result with a fixed message, and a
            // systemId that was never registered is named in the error text.
            JsonObject outside = harness.call("sap_adt_raw_get", "{\"systemId\":\"A4H\",\"path\":\"/sap/public/info\"}");
            assertTrue(outside.get("isError").getAsBoolean());
            assertEquals("Parameter 'path' must start with /sap/bc/adt/.", text(outside));
            JsonObject unknown = harness.call("sap_adt_raw_get", "{\"systemId\":\"C4H\",\"path\":\"/sap/bc/adt/discovery\"}");
            assertTrue(text(unknown).startsWith("Unknown systemId: 'C4H'"), text(unknown));
        }
    }
}
