package com.dorlevia.adt.mcp.core.internal;

import static com.dorlevia.adt.mcp.core.internal.ToolHarness.text;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class DumpToolsTest {

    @Test
    void dumpsAreListedFilteredAndAnalyzed() throws Exception {
        try (ToolHarness harness = new ToolHarness().system("A4H")) {
            harness.start(ShortDumpTool::new, AnalyzeShortDumpTool::new);
            String all = text(harness.call("sap_short_dumps", "{}"));
            assertTrue(all.contains("COMPUTE_INT_ZERODIVIDE") && all.contains("OBJECTS_OBJREF_NOT_ASSIGNED"), all);
            assertTrue(all.contains("SAY_HELLO (ZDEMO_REPORT line 7)"), all);
            String tester = text(harness.call("sap_short_dumps", "{\"user\":\"tester\"}"));
            assertTrue(tester.contains("OBJECTS_OBJREF_NOT_ASSIGNED"), tester);
            assertFalse(tester.contains("COMPUTE_INT_ZERODIVIDE"), tester);

            String analysis = text(harness.call("sap_analyze_short_dump",
                    "{\"dumpId\":\"20261201120000 DEVELOPER 001 1\"}"));
            assertTrue(analysis.contains("Division by zero in ZDEMO_REPORT line 7."), analysis);
            assertTrue(analysis.contains("ZDEMO_REPORT include ZDEMO_REPORT line 7 (SAY_HELLO)"), analysis);
            assertTrue(analysis.contains("  WRITE / 'Hello'."), analysis);
            assertTrue(text(harness.call("sap_analyze_short_dump", "{\"dumpId\":\"a/b\"}")).contains("dumpId"));
        }
    }
}
