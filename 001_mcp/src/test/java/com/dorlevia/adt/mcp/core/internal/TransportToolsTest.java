/*
 * Takes one transport request on A4H through its life: create, list, record an object in it by
 * pushing a source, look it up by that object, then release it, release it again, and release a
 * number that does not exist. The steps depend on their order, since each call reads the state the
 * previous one left on the system.
 */
package com.dorlevia.adt.mcp.core.internal;

import static com.dorlevia.adt.mcp.core.internal.ToolHarness.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.jupiter.api.Test;

class TransportToolsTest {

    /**
     * These tools return a JSON object inside their first text entry, so the text is parsed a
     * second time.
     */
    private static JsonObject json(JsonObject result) {
        return JsonParser.parseString(text(result)).getAsJsonObject();
    }

    @Test
    void requestIsCreatedListedFilledAndReleased() throws Exception {
        try (ToolHarness harness = new ToolHarness().system("A4H")) {
            harness.start(TransportCreateTool::new, TransportListTool::new, TransportOfObjectTool::new,
                    ReleaseTransportTool::new, PushSourceTool::new);
            // The description contains <, > and &, and the list below checks it back unchanged.
            JsonObject created = json(harness.call("sap_transport_create", "{\"description\":\"Fix <the> report & co\"}"));
            String number = created.get("transport").getAsString();
            assertEquals("A4HK900002", number);

            JsonObject open = json(harness.call("sap_transport_list", "{\"status\":\"modifiable\",\"user\":\"developer\"}"));
            // Two modifiable requests belong to developer: one existed before this test and the
            // new one comes second.
            assertEquals(2, open.get("count").getAsInt());
            assertEquals("Fix <the> report & co", open.getAsJsonArray("transports").get(1).getAsJsonObject().get("desc").getAsString());

            harness.call("sap_push_source", "{\"objectType\":\"INTF\",\"objectName\":\"ZIF_DEMO\",\"transport\":\"" + number
                    + "\",\"activate\":false,\"source\":\"INTERFACE zif_demo PUBLIC.\\nENDINTERFACE.\\n\"}");
            assertTrue(text(harness.call("sap_transport_of_object", "{\"objectType\":\"INTF\",\"objectName\":\"ZIF_DEMO\"}"))
                    .contains("tm:number=\"" + number + "\""));

            // The number is sent in lower case and is still released; the status afterwards is R.
            JsonObject released = json(harness.call("sap_transport_release", "{\"transport\":\"" + number.toLowerCase() + "\"}"));
            assertTrue(released.get("success").getAsBoolean(), released.toString());
            assertEquals("R", released.get("status").getAsString());
            assertEquals(1, json(harness.call("sap_transport_list", "{\"status\":\"released\"}")).get("count").getAsInt());

            // A second release reports success false inside the JSON rather than an error result,
            // and an unknown number reports that its read failed with HTTP 404.
            JsonObject again = json(harness.call("sap_transport_release", "{\"transport\":\"" + number + "\"}"));
            assertFalse(again.get("success").getAsBoolean());
            JsonObject unknown = json(harness.call("sap_transport_release", "{\"transport\":\"A4HK999999\"}"));
            assertTrue(unknown.get("error").getAsString().startsWith("The read of the request A4HK999999 failed: HTTP 404"),
                    unknown.toString());
        }
    }
}
