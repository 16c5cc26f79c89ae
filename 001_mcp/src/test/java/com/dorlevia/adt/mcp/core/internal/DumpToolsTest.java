/*
 * Checks the short-dump tools through ToolHarness. sap_short_dumps lists dumps, narrows them by
 * user, package, object name or start time, and caps them with maxDumps. sap_analyze_short_dump
 * explains one dump given its ID, and rejects an ID that holds '/'.
 */
package com.dorlevia.adt.mcp.core.internal;

import static com.dorlevia.adt.mcp.core.internal.ToolHarness.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class DumpToolsTest {

    @Test
    void dumpsAreListedFilteredAndAnalyzed() throws Exception {
        try (ToolHarness harness = new ToolHarness().system("A4H")) {
            harness.start(ShortDumpTool::new, AnalyzeShortDumpTool::new);
            String all = text(harness.call("sap_short_dumps", "{}"));
            // Compares positions in the listing: the OBJECTS_OBJREF_NOT_ASSIGNED row must come
            // before the COMPUTE_INT_ZERODIVIDE row.
            assertTrue(all.indexOf("| OBJECTS_OBJREF_NOT_ASSIGNED | ZCL_DEMO======================CP | CLAS ZCL_DEMO "
                    + "element=GREET line 2 |") < all.indexOf("| COMPUTE_INT_ZERODIVIDE | ZDEMO_REPORT | PROG ZDEMO_REPORT line 7 |"), all);
            // Each filter used alone must leave exactly one dump, the OBJECTS_OBJREF_NOT_ASSIGNED
            // one.
            for (String filter : new String[] {"\"user\":\"tester\"", "\"package\":\"ZDEMO\"", "\"objectName\":\"ZCL_DEMO\"",
                    "\"from\":\"2026-12-02T00:00:00Z\""}) {
                String one = text(harness.call("sap_short_dumps", "{" + filter + "}"));
                assertTrue(one.contains("Read 1 dump") && one.contains("OBJECTS_OBJREF_NOT_ASSIGNED"), one);
            }
            // maxDumps 1 keeps the first dump of the listing, and the text notes that the feed has
            // a next page.
            String newest = text(harness.call("sap_short_dumps", "{\"maxDumps\":1}"));
            assertTrue(newest.contains("OBJECTS_OBJREF_NOT_ASSIGNED") && newest.contains("The feed has a next page."), newest);

            // The analysis gives the cause and line, the terminated program, the call stack with
            // its form name, and the source line that ran.
            String analysis = text(harness.call("sap_analyze_short_dump",
                    "{\"dumpId\":\"20261201120000 DEVELOPER 001 1\"}"));
            assertTrue(analysis.contains("Division by zero in ZDEMO_REPORT line 7."), analysis);
            assertTrue(analysis.contains("terminated  PROG ZDEMO_REPORT line 7\n"), analysis);
            assertTrue(analysis.contains("1 FORM     ZDEMO_REPORT include ZDEMO_REPORT line 7 (SAY_HELLO)"), analysis);
            assertTrue(analysis.contains("  WRITE / 'Hello'."), analysis);
            // A dump ID is used as one path segment, so a slash is refused, and the message
            // repeats the value it got.
            assertEquals("Parameter 'dumpId' holds the character '/'. A dump ID is one path segment. Value: a/b",
                    text(harness.call("sap_analyze_short_dump", "{\"dumpId\":\"a/b\"}")));
        }
    }
}
