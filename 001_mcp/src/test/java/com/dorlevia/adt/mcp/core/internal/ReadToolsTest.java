/*
 * Tests the read tools through ToolHarness against system A4H. It covers pulling whole sources,
 * includes and XML-based objects, pulling single elements, writing a pull to a file, and the
 * catalog tools for search, listing, structure, members, element info, system info and activation
 * status. Element reads depend on ObjectStructureReader's threshold, which comes from a static
 * supplier. One test lowers it to 5, and the AfterEach hook restores DEFAULT_THRESHOLD. The
 * assertions compare exact wording, so a change to a tool's message text breaks them.
 */
package com.dorlevia.adt.mcp.core.internal;

import static com.dorlevia.adt.mcp.core.internal.ToolHarness.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ReadToolsTest {

    /**
     * Runs after every test because setThresholdSupplier changes static state that all tests in
     * the JVM share.
     */
    @AfterEach
    void defaultThreshold() {
        ObjectStructureReader.setThresholdSupplier(() -> ObjectStructureReader.DEFAULT_THRESHOLD);
    }

    /**
     * Calls sap_pull_source and returns only the result text, whether that is source or an error
     * message.
     */
    private static String pull(ToolHarness harness, String arguments) throws Exception {
        return text(harness.call("sap_pull_source", arguments));
    }

    @Test
    void pullReadsSourcesIncludesAndXmlObjects() throws Exception {
        try (ToolHarness harness = new ToolHarness().system("A4H")) {
            harness.start(ReadSourceTool::new);
            assertTrue(pull(harness, "{\"objectType\":\"PROG\",\"objectName\":\"ZDEMO_REPORT\"}")
                    .startsWith("REPORT zdemo_report.\n"));
            // includeType testclasses reads the class's test include instead of its main source.
            assertTrue(pull(harness, "{\"objectType\":\"CLAS\",\"objectName\":\"ZCL_DEMO\",\"includeType\":\"testclasses\"}")
                    .startsWith("CLASS ltc_demo DEFINITION FOR TESTING"));
            // Objects that are not source, such as message classes, data elements and tables, come
            // back as text: a header line, then one line per message or per path = value pair.
            assertEquals("Message class ZDEMO_MSG: Demo messages (1 message)\n001 Object & not found [self-explanatory]",
                    pull(harness, "{\"objectType\":\"MSAG\",\"objectName\":\"ZDEMO_MSG\"}"));
            assertEquals("ZDEMO_DTEL (version active)\ndataElement/typeKind = predefinedAbapType\ndataElement/dataType = CHAR\n"
                    + "dataElement/dataTypeLength = 40", pull(harness, "{\"objectType\":\"DTEL\",\"objectName\":\"ZDEMO_DTEL\"}"));
            // ddicPart properties selects the properties part of the table, here delivery class
            // and data maintenance.
            assertEquals("ZDEMO_TAB (version active)\ncontent/deliveryClass = A\ncontent/dataMaintenance = ALLOWED", pull(harness,
                    "{\"objectType\":\"TABL\",\"objectName\":\"ZDEMO_TAB\",\"ddicPart\":\"properties\"}"));
            // includeType macros is accepted only for CLAS, so a PROG request is an isError result
            // that reads nothing.
            JsonObject wrong = harness.call("sap_pull_source", "{\"objectType\":\"PROG\",\"objectName\":\"ZDEMO_REPORT\",\"includeType\":\"macros\"}");
            assertTrue(wrong.get("isError").getAsBoolean());
            assertEquals("includeType macros applies to objects of type CLAS only. The tool read nothing.", text(wrong));
            // A call without objectName gets a plain message and no source.
            assertEquals("objectName is required.", pull(harness, "{\"objectType\":\"PROG\"}"));
        }
    }

    @Test
    void elementReadGivesOneBlockOrTheWholeShortSource() throws Exception {
        try (ToolHarness harness = new ToolHarness().system("A4H")) {
            harness.start(ReadSourceTool::new);
            // ZCL_DEMO counts under the default threshold of 200, so asking for element add
            // returns the whole source with a note at its end.
            String whole = pull(harness, "{\"objectType\":\"CLAS\",\"objectName\":\"ZCL_DEMO\",\"element\":\"add\"}");
            assertTrue(whole.startsWith("CLASS zcl_demo DEFINITION") && whole.endsWith("The count is under the "
                    + "full-source threshold 200. The tool returned the full source."), whole);

            // With a threshold of 5 the same class is over it, so element reads return only the
            // named block. Here ADD finds METHOD add.
            ObjectStructureReader.setThresholdSupplier(() -> 5);
            assertEquals("  METHOD add.\n    result = a + b.\n  ENDMETHOD.",
                    pull(harness, "{\"objectType\":\"CLAS\",\"objectName\":\"ZCL_DEMO\",\"element\":\"ADD\"}"));
            // part definition returns greet's declaration lines instead of its implementation.
            assertEquals("    METHODS greet\n      RETURNING VALUE(text) TYPE string.", pull(harness,
                    "{\"objectType\":\"CLAS\",\"objectName\":\"ZCL_DEMO\",\"element\":\"greet\",\"part\":\"definition\"}"));
            assertEquals("FORM say_hello.\n  WRITE / 'Hello'.\nENDFORM.",
                    pull(harness, "{\"objectType\":\"PROG\",\"objectName\":\"ZDEMO_REPORT\",\"element\":\"say_hello\"}"));

            // entries reads several elements in one call, each under its own header. The found
            // element add still comes back, while nope gets an error section that lists the class
            // methods ADD and GREET.
            String batch = pull(harness, "{\"objectType\":\"CLAS\",\"objectName\":\"ZCL_DEMO\",\"entries\":"
                    + "[{\"element\":\"add\"},{\"element\":\"nope\"}]}");
            assertTrue(batch.startsWith("== ZCL_DEMO add (implementation) ==\n  METHOD add."), batch);
            assertTrue(batch.contains("== ZCL_DEMO nope (error) ==\nerror: Element nope not found in ZCL_DEMO.\n"
                    + "Methods: ADD, GREET"), batch);
        }
    }

    /**
     * Parses the result text as a JSON object. The file and catalog tools below answer in JSON.
     */
    private static JsonObject json(JsonObject result) {
        return JsonParser.parseString(text(result)).getAsJsonObject();
    }

    @Test
    void pullToFileWritesTheSourceOrAMarkedBlock(@TempDir Path dir) throws Exception {
        try (ToolHarness harness = new ToolHarness().system("A4H")) {
            harness.start(PullSourceToFileTool::new);
            // The out directory does not exist under the temp dir, so the later read succeeding
            // shows the tool created it.
            Path file = dir.resolve("out/zdemo_report.abap");
            // JsonPrimitive quotes and escapes the path, so backslashes in it stay valid JSON.
            JsonObject written = json(harness.call("sap_pull_source_to_file", "{\"objectType\":\"PROG\","
                    + "\"objectName\":\"ZDEMO_REPORT\",\"filePath\":" + new com.google.gson.JsonPrimitive(file.toString()) + "}"));
            // bytes must equal the length of the file's text as read back.
            assertEquals(Files.readString(file).length(), written.get("bytes").getAsInt());
            assertTrue(Files.readString(file).startsWith("REPORT zdemo_report."));
            Path block = dir.resolve("add.abap");
            harness.call("sap_pull_source_to_file", "{\"objectType\":\"CLAS\",\"objectName\":\"ZCL_DEMO\","
                    + "\"element\":\"add\",\"filePath\":" + new com.google.gson.JsonPrimitive(block.toString()) + "}");
            // An element pull writes the block after a leading comment line naming the object and
            // the element.
            assertTrue(Files.readString(block).startsWith("* EPOD-MCP member block: ZCL_DEMO add"));
            // A relative filePath is refused with this exact message.
            assertEquals("Parameter 'filePath' must be an absolute path.", text(harness.call("sap_pull_source_to_file",
                    "{\"objectType\":\"PROG\",\"objectName\":\"ZDEMO_REPORT\",\"filePath\":\"relative.abap\"}")));
        }
    }

    @Test
    void catalogReadToolsAnswerFromTheSystem() throws Exception {
        try (ToolHarness harness = new ToolHarness().system("A4H")) {
            harness.start(ObjectSearch::new, ListObjectsTool::new, ObjectInfoTool::new, ObjectMembersTool::new,
                    ElementInfoTool::new, SystemInfoTool::new, ObjectStatusTool::new, PushSourceTool::new);
            // The pattern zcl_*mo uses * as a wildcard and matches one object, whose URI is that
            // of ZCL_DEMO.
            JsonArray hits = JsonParser.parseString(text(harness.call("sap_search_object",
                    "{\"query\":\"zcl_*mo\"}"))).getAsJsonArray();
            assertEquals(1, hits.size());
            assertEquals("/sap/bc/adt/oo/classes/zcl_demo", hits.get(0).getAsJsonObject().get("uri").getAsString());
            assertEquals("Parameter 'query' is required.", text(harness.call("sap_search_object", "{}")));

            // The $tmp package lists two objects, ZDEMO_REPORT first.
            JsonObject local = json(harness.call("sap_list_objects", "{\"packageName\":\"$tmp\"}"));
            assertEquals(2, local.get("count").getAsInt());
            assertEquals("ZDEMO_REPORT", local.getAsJsonArray("objects").get(0).getAsJsonObject().get("name").getAsString());

            JsonObject structure = json(harness.call("sap_object_structure", "{\"objectType\":\"CLAS\",\"objectName\":\"ZCL_DEMO\"}"));
            assertEquals("Demo class", structure.get("description").getAsString());
            assertEquals("ZDEMO", structure.get("package").getAsString());
            // Each member is a three-value array. Here it is the name, "meth" and "main".
            assertEquals("[[\"ADD\",\"meth\",\"main\"],[\"GREET\",\"meth\",\"main\"]]", structure.get("members").toString());
            assertEquals(2, structure.getAsJsonArray("includes").size());

            JsonObject members = json(harness.call("sap_object_members", "{\"objectType\":\"PROG\",\"objectName\":\"ZDEMO_REPORT\"}"));
            assertEquals(1, members.get("count").getAsInt());
            // Types other than CLAS, INTF, PROG and FUGR are answered with that list of supported
            // types.
            assertTrue(text(harness.call("sap_object_members", "{\"objectType\":\"DTEL\",\"objectName\":\"ZDEMO_DTEL\"}"))
                    .startsWith("sap_object_members supports CLAS, INTF, PROG, and FUGR."));

            // path joins object and element with a dot. With type CLAS/OM the answer holds the
            // declaration of method add.
            assertTrue(text(harness.call("sap_element_info", "{\"path\":\"zcl_demo.add\",\"type\":\"CLAS/OM\"}"))
                    .contains("METHODS add IMPORTING a TYPE i b TYPE i RETURNING VALUE(result) TYPE i."));
            // A path without an element part is answered with success false.
            assertFalse(json(harness.call("sap_element_info", "{\"path\":\"zcl_demo\"}")).get("success").getAsBoolean());

            JsonObject facts = json(harness.call("sap_system_info", "{}"));
            assertEquals("DEVELOPER", facts.get("user").getAsString());
            assertEquals("A4H", facts.get("masterSystem").getAsString());

            String status = "{\"objectType\":\"PROG\",\"objectName\":\"ZDEMO_REPORT\"}";
            assertEquals("active", json(harness.call("sap_object_status", status)).get("status").getAsString());
            // Pushing without activation leaves an inactive version, so the status turns from
            // active to inactive.
            harness.call("sap_push_source", "{\"objectType\":\"PROG\",\"objectName\":\"ZDEMO_REPORT\","
                    + "\"source\":\"REPORT zdemo_report.\\n\",\"activate\":false}");
            assertEquals("inactive", json(harness.call("sap_object_status", status)).get("status").getAsString());
        }
    }
}
