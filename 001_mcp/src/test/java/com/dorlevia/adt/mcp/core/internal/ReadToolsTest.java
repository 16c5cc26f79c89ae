package com.dorlevia.adt.mcp.core.internal;

import static com.dorlevia.adt.mcp.core.internal.ToolHarness.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ReadToolsTest {

    @AfterEach
    void defaultThreshold() {
        ObjectStructureReader.setThresholdSupplier(() -> ObjectStructureReader.DEFAULT_THRESHOLD);
    }

    private static String pull(ToolHarness harness, String arguments) throws Exception {
        return text(harness.call("sap_pull_source", arguments));
    }

    @Test
    void pullReadsSourcesIncludesAndXmlObjects() throws Exception {
        try (ToolHarness harness = new ToolHarness().system("A4H")) {
            harness.start(ReadSourceTool::new);
            assertTrue(pull(harness, "{\"objectType\":\"PROG\",\"objectName\":\"ZDEMO_REPORT\"}")
                    .startsWith("REPORT zdemo_report.\n"));
            assertTrue(pull(harness, "{\"objectType\":\"CLAS\",\"objectName\":\"ZCL_DEMO\",\"includeType\":\"testclasses\"}")
                    .startsWith("CLASS ltc_demo DEFINITION FOR TESTING"));
            assertEquals("Message class ZDEMO_MSG: Demo messages\n001 Object & not found [self-explanatory]",
                    pull(harness, "{\"objectType\":\"MSAG\",\"objectName\":\"ZDEMO_MSG\"}"));
            assertEquals("ZDEMO_DTEL\ncontent/typeKind = predefinedAbapType\ncontent/dataType = CHAR\n"
                    + "content/dataTypeLength = 40", pull(harness, "{\"objectType\":\"DTEL\",\"objectName\":\"ZDEMO_DTEL\"}"));
            JsonObject wrong = harness.call("sap_pull_source", "{\"objectType\":\"PROG\",\"objectName\":\"ZDEMO_REPORT\",\"includeType\":\"macros\"}");
            assertTrue(wrong.get("isError").getAsBoolean());
            assertEquals("includeType macros applies to objects of type CLAS only. The tool read nothing.", text(wrong));
        }
    }

    @Test
    void elementReadGivesOneBlockOrTheWholeShortSource() throws Exception {
        try (ToolHarness harness = new ToolHarness().system("A4H")) {
            harness.start(ReadSourceTool::new);
            String whole = pull(harness, "{\"objectType\":\"CLAS\",\"objectName\":\"ZCL_DEMO\",\"element\":\"add\"}");
            assertTrue(whole.startsWith("CLASS zcl_demo DEFINITION") && whole.endsWith("The count is under the "
                    + "full-source threshold 200. The tool returned the full source."), whole);

            ObjectStructureReader.setThresholdSupplier(() -> 5);
            assertEquals("  METHOD add.\n    result = a + b.\n  ENDMETHOD.",
                    pull(harness, "{\"objectType\":\"CLAS\",\"objectName\":\"ZCL_DEMO\",\"element\":\"ADD\"}"));
            assertEquals("    METHODS greet\n      RETURNING VALUE(text) TYPE string.", pull(harness,
                    "{\"objectType\":\"CLAS\",\"objectName\":\"ZCL_DEMO\",\"element\":\"greet\",\"part\":\"definition\"}"));
            assertEquals("FORM say_hello.\n  WRITE / 'Hello'.\nENDFORM.",
                    pull(harness, "{\"objectType\":\"PROG\",\"objectName\":\"ZDEMO_REPORT\",\"element\":\"say_hello\"}"));

            String batch = pull(harness, "{\"objectType\":\"CLAS\",\"objectName\":\"ZCL_DEMO\",\"entries\":"
                    + "[{\"element\":\"add\"},{\"element\":\"nope\"}]}");
            assertTrue(batch.startsWith("== ZCL_DEMO add (implementation) ==\n  METHOD add."), batch);
            assertTrue(batch.contains("== ZCL_DEMO nope (error) ==\nerror: Element nope not found in ZCL_DEMO.\n"
                    + "Methods: ADD, GREET"), batch);
        }
    }
}
