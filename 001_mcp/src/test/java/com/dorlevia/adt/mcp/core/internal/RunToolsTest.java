/*
 * Runs the class-run, pretty-print, inactive-objects and SQL tools end to end through ToolHarness
 * against one system, A4H. Each test opens its own harness in try-with-resources, so the server
 * and systems stop afterwards. Only the tools whose constructors are passed to start can be
 * called.
 */
package com.dorlevia.adt.mcp.core.internal;

import static com.dorlevia.adt.mcp.core.internal.ToolHarness.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.jupiter.api.Test;

class RunToolsTest {

    @Test
    void classRunPrettyPrintAndInactiveObjects() throws Exception {
        try (ToolHarness harness = new ToolHarness().system("A4H")) {
            harness.start(RunClassTool::new, PrettyPrintTool::new, InactiveObjectsTool::new, PushSourceTool::new);
            // The result text is itself a JSON object, so it is parsed a second time to read its
            // output field.
            JsonObject run = JsonParser.parseString(text(harness.call("sap_run_class", "{\"className\":\"zcl_demo_run\"}")))
                    .getAsJsonObject();
            assertEquals("Hello from ZCL_DEMO_RUN\nDone\n", run.get("output").getAsString());
            // A class that cannot be run comes back as a result with isError true and the reason
            // in its text, not as a thrown exception.
            JsonObject notRunnable = harness.call("sap_run_class", "{\"className\":\"zcl_demo\"}");
            assertTrue(notRunnable.get("isError").getAsBoolean());
            assertTrue(text(notRunnable).contains("does not implement if_oo_adt_classrun"), text(notRunnable));

            assertEquals("REPORT zdemo.\nWRITE / 'x'.\n",
                    text(harness.call("sap_pretty_print", "{\"source\":\"report zdemo.   \\nwrite / 'x'.\\n\"}")));

            // The push uses activate false and so leaves ZDEMO_REPORT inactive, which is why it
            // appears in the inactive list below; the push result is not checked.
            harness.call("sap_push_source", "{\"objectType\":\"PROG\",\"objectName\":\"ZDEMO_REPORT\",\"activate\":false,"
                    + "\"source\":\"REPORT zdemo_report.\\n\"}");
            String inactive = text(harness.call("sap_inactive_objects", "{}"));
            assertTrue(inactive.contains("\"name\":\"ZDEMO_REPORT\""), inactive);
        }
    }

    @Test
    void sqlQueryRunsSelectsWithARowLimit() throws Exception {
        try (ToolHarness harness = new ToolHarness().system("A4H")) {
            harness.start(SqlQueryTool::new);
            // With maxRows 1 only the first row by id comes back; column names arrive upper-cased
            // and values as strings, so the id keeps its leading zeros.
            JsonObject table = JsonParser.parseString(text(harness.call("sap_sql_query",
                    "{\"query\":\"SELECT id, text FROM zdemo_tab ORDER BY id\",\"maxRows\":1}"))).getAsJsonObject();
            assertEquals("[\"ID\",\"TEXT\"]", table.get("columns").toString());
            assertEquals("[[\"0000000001\",\"first\"]]", table.get("rows").toString());
            // Both refusals are plain text saying nothing was sent: a statement that is not a
            // SELECT, and a maxRows of 0, outside the range 1 to 1000.
            assertEquals("sap_sql_query runs SELECT statements only. The tool sent nothing.",
                    text(harness.call("sap_sql_query", "{\"query\":\"DELETE FROM zdemo_tab\"}")));
            assertEquals("'maxRows' is 1 to 1000. The tool sent nothing.",
                    text(harness.call("sap_sql_query", "{\"query\":\"SELECT * FROM zdemo_tab\",\"maxRows\":0}")));
        }
    }
}
