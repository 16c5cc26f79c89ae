package com.dorlevia.adt.mcp.core.internal;

import static com.dorlevia.adt.mcp.core.internal.ToolHarness.text;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class VersionToolsTest {

    @Test
    void activationAddsAVersionThatTheDiffCompares() throws Exception {
        try (ToolHarness harness = new ToolHarness().system("A4H")) {
            harness.start(PushSourceTool::new, ObjectVersionsTool::new, ObjectDiffTool::new);
            harness.call("sap_push_source", "{\"objectType\":\"PROG\",\"objectName\":\"ZDEMO_REPORT\","
                    + "\"source\":\"REPORT zdemo_report.\\nWRITE / 'changed'.\\n\"}");
            String versions = text(harness.call("sap_object_versions", "{\"objectType\":\"PROG\",\"objectName\":\"ZDEMO_REPORT\"}"));
            assertTrue(versions.contains("00002"), versions);

            String diff = text(harness.call("sap_object_diff", "{\"objectType\":\"PROG\",\"objectName\":\"ZDEMO_REPORT\","
                    + "\"from\":\"00001\",\"to\":\"00002\"}"));
            assertTrue(diff.contains("+WRITE / 'changed'.") && diff.contains("-START-OF-SELECTION."), diff);

            String classDiff = text(harness.call("sap_object_diff", "{\"objectType\":\"CLAS\",\"objectName\":\"ZCL_DEMO\","
                    + "\"from\":\"00001\",\"to\":\"00007\"}"));
            assertTrue(classDiff.contains("00007"), classDiff);
        }
    }
}
