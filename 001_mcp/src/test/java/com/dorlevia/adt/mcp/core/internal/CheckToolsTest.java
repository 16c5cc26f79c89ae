/*
 * Runs the check tools end to end through ToolHarness. Each test starts a harness for system A4H,
 * registers tool constructors with start, sends JSON argument strings through call, and asserts on
 * the returned text or on JSON parsed from it. The tests cover the syntax check, ATC, unit tests,
 * the combined object gate and quick fixes. Several tests call sap_push_source before a check so
 * that the check sees the changed source, which makes the order of calls inside a test matter.
 */
package com.dorlevia.adt.mcp.core.internal;

import static com.dorlevia.adt.mcp.core.internal.ToolHarness.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.jupiter.api.Test;

class CheckToolsTest {

    /**
     * Both constants are JSON objects left open on purpose: callers append "}" or more
     * ",key:value" pairs and then "}". For example, CLASS + "}" is a complete argument naming
     * ZCL_DEMO.
     */
    private static final String REPORT = "{\"objectType\":\"PROG\",\"objectName\":\"ZDEMO_REPORT\"";
    private static final String CLASS = "{\"objectType\":\"CLAS\",\"objectName\":\"ZCL_DEMO\"";

    /**
     * Parses the text content of a tool result as a JSON object. It throws if the tool answered
     * with plain text or with a non-object, so use it only for tools that answer in JSON.
     */
    private static JsonObject json(JsonObject result) {
        return JsonParser.parseString(text(result)).getAsJsonObject();
    }

    @Test
    void syntaxCheckFindsTheOpenBlockOfASentSource() throws Exception {
        // ToolHarness is AutoCloseable, so try-with-resources closes it even when an assertion
        // inside fails.
        try (ToolHarness harness = new ToolHarness().system("A4H")) {
            harness.start(SyntaxCheckTool::new);
            // Without a 'source' field the tool checks the class as the system has it, and that
            // gives zero errors.
            assertEquals(0, json(harness.call("sap_syntax_check", CLASS + "}")).get("errorCount").getAsInt());
            JsonObject sent = json(harness.call("sap_syntax_check",
                    REPORT + ",\"source\":\"REPORT zdemo_report.\\nIF 1 = 1.\\n  WRITE 'x'.\\n\"}"));
            JsonObject finding = sent.getAsJsonArray("findings").get(0).getAsJsonObject();
            assertEquals("2", finding.get("line").getAsString());
            assertEquals("\"IF\" has no closing ENDIF.", finding.get("message").getAsString());
            // For the testclasses include, a call without 'source' is refused rather than run, and
            // the answer says nothing was checked.
            assertTrue(text(harness.call("sap_syntax_check", CLASS + ",\"includeType\":\"testclasses\"}"))
                    .contains("need 'source'. The tool checked nothing."));
        }
    }

    @Test
    void atcRunMapsFindingsToMembersAndRefusesAnUnknownVariant() throws Exception {
        try (ToolHarness harness = new ToolHarness().system("A4H")) {
            harness.start(AtcRunTool::new);
            // No atcVariant is given, so the run reports DEFAULT. The first finding is mapped to
            // the member SAY_HELLO and quotes the 'Hello' literal.
            JsonObject run = json(harness.call("sap_atc_run", REPORT + "}"));
            assertEquals("DEFAULT", run.get("checkVariant").getAsString());
            JsonObject finding = run.getAsJsonArray("findings").get(0).getAsJsonObject();
            assertEquals("SAY_HELLO", finding.get("member").getAsString());
            assertTrue(finding.get("message").getAsString().contains("'Hello'"));
            // An unknown variant comes back as an isError result with plain text, so the raw
            // result is inspected instead of being parsed with json.
            JsonObject unknown = harness.call("sap_atc_run", REPORT + ",\"atcVariant\":\"NOPE\"}");
            assertTrue(unknown.get("isError").getAsBoolean());
            assertTrue(text(unknown).contains("Check variant NOPE does not exist."), text(unknown));
        }
    }

    @Test
    void unitTestsReportFailuresAndCoverage() throws Exception {
        try (ToolHarness harness = new ToolHarness().system("A4H")) {
            harness.start(RunUnitTestTool::new, PushSourceTool::new);
            assertTrue(text(harness.call("sap_run_unit_test", CLASS + ",\"uncoveredLines\":\"greet\"}"))
                    .contains("Statement coverage of ZCL_DEMO: 1 of 2 statements (50 %).\n"
                            + "== ZCL_DEMO GREET (uncovered lines) ==\nline 16: text = |Hello|."));
            // Pushes a test include whose only test method calls fail with 'not yet', so the next
            // run has exactly one failing method to report.
            harness.call("sap_push_source", CLASS + ",\"includeType\":\"testclasses\",\"source\":"
                    + "\"CLASS ltc_demo DEFINITION FOR TESTING.\\n  PRIVATE SECTION.\\n    METHODS fails FOR TESTING.\\n"
                    + "ENDCLASS.\\nCLASS ltc_demo IMPLEMENTATION.\\n  METHOD fails.\\n"
                    + "    cl_abap_unit_assert=>fail( msg = 'not yet' ).\\n  ENDMETHOD.\\nENDCLASS.\\n\"}");
            // Walks programs[0].testClasses[0].testMethods[0]. The method comes back as FAILS,
            // upper case, and its first alert title is the fail message.
            JsonObject method = json(harness.call("sap_run_unit_test", CLASS + "}")).getAsJsonArray("programs").get(0)
                    .getAsJsonObject().getAsJsonArray("testClasses").get(0).getAsJsonObject()
                    .getAsJsonArray("testMethods").get(0).getAsJsonObject();
            assertEquals("FAILS", method.get("name").getAsString());
            assertEquals("not yet", method.getAsJsonArray("alerts").get(0).getAsJsonObject().get("title").getAsString());
        }
    }

    @Test
    void checkObjectRunsTheStepsAndStopsAtTheFirstFailure() throws Exception {
        try (ToolHarness harness = new ToolHarness().system("A4H")) {
            harness.start(SapObjectQualityGateTool::new, PushSourceTool::new);
            // With runUnitTest and coverage set, the gate returns three steps for the class, and
            // its JSON includes the COV line: 1 of 2 statements is 50%, with 1 missed.
            JsonObject passed = json(harness.call("sap_check_object", CLASS + ",\"runUnitTest\":true,\"coverage\":true}"));
            assertEquals(3, passed.getAsJsonArray("steps").size());
            assertTrue(passed.toString().contains("COV   ZCL_DEMO — statement 50% (1/2), 1 missed"), passed.toString());
            String report = text(harness.call("sap_check_object", REPORT + ",\"runUnitTest\":true}"));
            assertTrue(report.contains("\"P3 main line 7 (form SAY_HELLO, line 2 of the block): Text literal 'Hello'"), report);
            assertTrue(report.contains("{\"step\":\"unittest\",\"ok\":true,\"tests\":0,\"failures\":0}"), report);
            // Pushes an inactive source whose FORM has no ENDFORM, so the next gate call stops at
            // the syntax step.
            harness.call("sap_push_source", REPORT + ",\"activate\":false,\"source\":\"REPORT zdemo_report.\\nFORM x.\\n\"}");
            JsonObject stopped = json(harness.call("sap_check_object", REPORT + "}"));
            assertEquals("syntax", stopped.get("stoppedAt").getAsString());
        }
    }

    @Test
    void quickFixListsAndAppliesTheDeclaration() throws Exception {
        try (ToolHarness harness = new ToolHarness().system("A4H")) {
            harness.start(QuickFixTool::new, PushSourceTool::new, ReadSourceTool::new);
            // Method add assigns to sum without declaring it, which gives the quick fix a symbol
            // to work on.
            harness.call("sap_push_source", CLASS + ",\"source\":\"CLASS zcl_demo DEFINITION PUBLIC.\\n  PUBLIC SECTION.\\n"
                    + "    METHODS add IMPORTING a TYPE i b TYPE i RETURNING VALUE(result) TYPE i.\\nENDCLASS.\\n\\n"
                    + "CLASS zcl_demo IMPLEMENTATION.\\n  METHOD add.\\n    sum = a + b.\\n    result = sum.\\n"
                    + "  ENDMETHOD.\\nENDCLASS.\\n\"}");
            // Shared arguments that aim the quick fix at symbol sum, occurrence 1. Each call below
            // adds fix or nothing, then closes the object.
            String at = CLASS + ",\"symbol\":\"sum\",\"occurrence\":1";
            // Without 'fix' the tool lists proposals, declare_local_variable among them. Asking
            // for rename, which is not offered here, is answered with "no proposal of that type".
            assertTrue(text(harness.call("sap_quick_fix", at + "}")).contains("declare_local_variable"));
            assertTrue(text(harness.call("sap_quick_fix", at + ",\"fix\":\"rename\"}"))
                    .contains("returned no proposal of type 'rename'"));
            // Applying declare_local_variable inserts "DATA sum TYPE string." as the first line of
            // method add, which the pull below reads back.
            harness.call("sap_quick_fix", at + ",\"fix\":\"declare_local_variable\"}");
            assertTrue(text(harness.call("sap_pull_source", CLASS + "}"))
                    .contains("  METHOD add.\n    DATA sum TYPE string.\n    sum = a + b."));
        }
    }
}
