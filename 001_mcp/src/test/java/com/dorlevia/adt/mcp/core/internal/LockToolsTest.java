/*
 * Covers object locking through ToolHarness. sap_lock gives one session a lock handle and refuses
 * the same object to a second session until sap_unlock is called with that handle. A second test
 * reads the transport request named by a class lock, and calls TransportLockChecker directly on a
 * small XML sample. The third sets the system to read-only and uses a ToolCallListener to check
 * that the refused call is reported with the result 'refused'.
 */
package com.dorlevia.adt.mcp.core.internal;

import static com.dorlevia.adt.mcp.core.internal.ToolHarness.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorlevia.adt.mcp.server.ToolCallEvent;
import com.dorlevia.adt.mcp.server.ToolCallListener;
import com.dorlevia.adt.mcp.tools.AccessMode;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class LockToolsTest {

    /**
     * Parses the tool text as a JSON object. Lock and unlock answer in JSON even when they fail,
     * as the success flags below show.
     */
    private static JsonObject json(JsonObject result) {
        return JsonParser.parseString(text(result)).getAsJsonObject();
    }

    @Test
    void lockHasOneHolderUntilUnlocked() throws Exception {
        // secondSession adds a session named OTHER on the same system A4H, so the two sessions
        // contend for one lock.
        try (ToolHarness harness = new ToolHarness().system("A4H").secondSession("OTHER", "A4H")) {
            harness.start(LockObjectTool::new, UnlockTool::new);
            // The name is given in lower case and reaches objectUri as it is.
            String report = "\"objectType\":\"PROG\",\"objectName\":\"zdemo_report\"";
            JsonObject lock = json(harness.call("sap_lock", "{\"systemId\":\"A4H\"," + report + "}"));
            assertTrue(lock.get("success").getAsBoolean(), lock.toString());
            assertEquals("/sap/bc/adt/programs/programs/zdemo_report", lock.get("objectUri").getAsString());
            String handle = lock.get("lockHandle").getAsString();

            // While A4H holds the lock, OTHER gets success false and an error that starts with
            // HTTP 403.
            JsonObject refused = json(harness.call("sap_lock", "{\"systemId\":\"OTHER\"," + report + "}"));
            assertFalse(refused.get("success").getAsBoolean());
            assertTrue(refused.get("error").getAsString().startsWith("The object zdemo_report could not be locked. HTTP 403"),
                    refused.toString());

            JsonObject unlocked = json(harness.call("sap_unlock", "{\"systemId\":\"A4H\"," + report
                    + ",\"lockHandle\":\"" + handle + "\"}"));
            assertTrue(unlocked.get("success").getAsBoolean(), unlocked.toString());
            // Once unlocked with the handle, the object can be locked by OTHER.
            assertTrue(json(harness.call("sap_lock", "{\"systemId\":\"OTHER\"," + report + "}")).get("success").getAsBoolean());

            // An empty lockHandle is answered with success false.
            JsonObject noHandle = json(harness.call("sap_unlock", "{\"systemId\":\"A4H\"," + report + ",\"lockHandle\":\"\"}"));
            assertFalse(noHandle.get("success").getAsBoolean());
        }
    }

    @Test
    void lockOfATransportRelevantObjectNamesItsRequest() throws Exception {
        try (ToolHarness harness = new ToolHarness().system("A4H")) {
            harness.start(LockObjectTool::new);
            JsonObject lock = json(harness.call("sap_lock", "{\"objectType\":\"CLAS\",\"objectName\":\"ZCL_DEMO\"}"));
            // The class lock names request A4HK900001 in its transport field.
            assertEquals("A4HK900001", lock.get("transport").getAsString());
            // An unknown objectType comes back as an isError result rather than as JSON.
            JsonObject unknownType = harness.call("sap_lock", "{\"objectType\":\"XYZ\",\"objectName\":\"ZCL_DEMO\"}");
            assertTrue(unknownType.get("isError").getAsBoolean());
            // The sample holds task A4HK900002 whose parent is A4HK900001, so
            // containsTaskInRequest must be true for that pair.
            assertTrue(TransportLockChecker.containsTaskInRequest("<tm:root xmlns:tm=\"" + TransportLockChecker.TM_NAMESPACE
                    + "\"><tm:task tm:number=\"A4HK900002\" tm:parent=\"A4HK900001\"/></tm:root>", "A4HK900002", "A4HK900001"));
        }
    }

    @Test
    void writeToolIsRefusedOnAReadOnlySystem() throws Exception {
        try (ToolHarness harness = new ToolHarness().system("A4H")) {
            // READ_ONLY is set before start, so every sap_lock call on A4H is refused.
            harness.registry.setMode("A4H", AccessMode.READ_ONLY);
            harness.start(LockObjectTool::new);
            List<String> results = new ArrayList<>();
            // Records the result string of each finished call. started is left empty.
            harness.server.addToolCallListener(new ToolCallListener() {
                public void started(ToolCallEvent event) {
                }

                public void finished(ToolCallEvent event) {
                    results.add(event.getResult());
                }
            });
            assertEquals("The system A4H is read-only: sap_lock is refused. The MCP Server view switches it to write mode.",
                    text(harness.call("sap_lock", "{\"objectType\":\"PROG\",\"objectName\":\"ZDEMO_REPORT\"}")));
            // Exactly one call finished, and its result was 'refused'.
            assertEquals(List.of("refused"), results);
        }
    }
}
