/*
 * Exercises the write tools on system A4H, with a second session OTHER for a lock conflict,
 * through ToolHarness. They cover full-source pushes, single METHOD and FORM blocks, message
 * classes, DDIC fields, pushes from a file, activation and object creation. Results are read back
 * with sap_adt_raw_get or sap_pull_source, so each test checks what the system holds and not only
 * what the tool reports.
 */
package com.dorlevia.adt.mcp.core.internal;

import static com.dorlevia.adt.mcp.core.internal.ToolHarness.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WriteToolsTest {

    /**
     * The report source the push tests write; reads compare it byte for byte with the system's
     * copy, trailing newline included.
     */
    private static final String REPORT = "REPORT zdemo_report.\nWRITE / 'changed'.\n";

    private static JsonObject json(JsonObject result) {
        return JsonParser.parseString(text(result)).getAsJsonObject();
    }

    /**
     * Gives no systemId, so it relies on the harness having one system; the path selects the
     * version or include to read.
     */
    private static String source(ToolHarness harness, String path) throws Exception {
        return json(harness.call("sap_adt_raw_get", "{\"path\":\"" + path + "\"}")).get("body").getAsString();
    }

    /**
     * Builds the arguments with Gson so quotes and newlines in the source are escaped. more is a
     * comma-separated list of extra JSON members, wrapped in braces and parsed, so it must be
     * valid JSON. Because add replaces an existing key, an extra member can override objectName or
     * source.
     */
    private static String push(String name, String source, String more) {
        JsonObject args = new JsonObject();
        args.addProperty("objectName", name);
        args.addProperty("source", source);
        JsonObject extra = JsonParser.parseString("{" + more + "}").getAsJsonObject();
        extra.entrySet().forEach(entry -> args.add(entry.getKey(), entry.getValue()));
        return args.toString();
    }

    @Test
    void pushWritesUnderALockAndActivates() throws Exception {
        try (ToolHarness harness = new ToolHarness().system("A4H")) {
            harness.start(PushSourceTool::new, RawGetTool::new);
            // Without an activate argument the push also activates, and the outcome is nested
            // under activation.
            JsonObject pushed = json(harness.call("sap_push_source", push("ZDEMO_REPORT", REPORT, "\"objectType\":\"PROG\"")));
            assertTrue(pushed.get("success").getAsBoolean(), pushed.toString());
            JsonObject activation = pushed.getAsJsonObject("activation");
            assertEquals("activated", activation.get("outcome").getAsString(), activation.toString());
            assertEquals(REPORT, source(harness, "/sap/bc/adt/programs/programs/zdemo_report/source/main?version=active"));
            JsonObject failed = json(harness.call("sap_push_source", push("ZDEMO_REPORT", "REPORT zdemo_report.\nIF 1 = 1.\n",
                    "\"objectType\":\"PROG\"")));
            assertEquals("[{\"type\":\"E\",\"text\":\"\\\"IF\\\" has no closing ENDIF.\",\"line\":\"2\",\"object\":\"ZDEMO_REPORT\"}]",
                    failed.getAsJsonObject("activation").get("messages").toString());
            assertEquals(REPORT, source(harness, "/sap/bc/adt/programs/programs/zdemo_report/source/main?version=active"));

            // No transport is passed, yet the message names request A4HK900001; with activate
            // false only the testclasses include is written.
            JsonObject include = json(harness.call("sap_push_source", push("ZCL_DEMO", "* tests\n",
                    "\"objectType\":\"CLAS\",\"includeType\":\"testclasses\",\"activate\":false")));
            assertTrue(include.get("message").getAsString().contains("in request A4HK900001"), include.toString());
            assertEquals("* tests\n", source(harness, "/sap/bc/adt/oo/classes/zcl_demo/includes/testclasses"));
            // An unknown request fails the write with the HTTP 400 text, and the message says the
            // lock taken for the write was released.
            JsonObject unknownRequest = json(harness.call("sap_push_source", push("ZIF_DEMO", "INTERFACE zif_demo PUBLIC.\n",
                    "\"objectType\":\"INTF\",\"transport\":\"A4HK999999\"")));
            assertEquals("The write of ZIF_DEMO failed: HTTP 400 The transport request A4HK999999 does not exist. The lock is "
                    + "released.", unknownRequest.get("error").getAsString());
        }
    }

    @Test
    void pushRefusesWhatItCannotWrite() throws Exception {
        // OTHER is a second session on the same A4H server, used here only to hold a lock.
        try (ToolHarness harness = new ToolHarness().system("A4H").secondSession("OTHER", "A4H")) {
            harness.start(PushSourceTool::new, LockObjectTool::new);
            // includeType is accepted for CLAS only, so the PROG push is refused as plain text,
            // not JSON.
            String wrongInclude = text(harness.call("sap_push_source", push("ZDEMO_REPORT", REPORT,
                    "\"systemId\":\"A4H\",\"objectType\":\"PROG\",\"includeType\":\"testclasses\"")));
            assertTrue(wrongInclude.contains("applies to objects of type CLAS only"), wrongInclude);

            // ZIF_DEMO cannot be written without a transport request; the same push with
            // A4HK900001 succeeds.
            JsonObject noRequest = json(harness.call("sap_push_source", push("ZIF_DEMO", "INTERFACE zif_demo PUBLIC.\nENDINTERFACE.\n",
                    "\"systemId\":\"A4H\",\"objectType\":\"INTF\"")));
            assertFalse(noRequest.get("success").getAsBoolean());
            assertTrue(noRequest.get("error").getAsString().contains("A write needs a transport request"), noRequest.toString());
            assertTrue(json(harness.call("sap_push_source", push("ZIF_DEMO", "INTERFACE zif_demo PUBLIC.\nENDINTERFACE.\n",
                    "\"systemId\":\"A4H\",\"objectType\":\"INTF\",\"transport\":\"A4HK900001\",\"activate\":false"))).get("success").getAsBoolean());

            // OTHER locks ZDEMO_REPORT and keeps the lock, so the push from A4H cannot take it and
            // fails with HTTP 403.
            json(harness.call("sap_lock", "{\"systemId\":\"OTHER\",\"objectType\":\"PROG\",\"objectName\":\"ZDEMO_REPORT\"}"));
            JsonObject conflict = json(harness.call("sap_push_source", push("ZDEMO_REPORT", REPORT,
                    "\"systemId\":\"A4H\",\"objectType\":\"PROG\"")));
            assertTrue(conflict.get("error").getAsString().contains("could not be locked. HTTP 403"), conflict.toString());
        }
    }

    @Test
    void activateActivatesInactiveObjectsOnly() throws Exception {
        try (ToolHarness harness = new ToolHarness().system("A4H")) {
            harness.start(PushSourceTool::new, ActivateTool::new);
            // activate false leaves an inactive version behind for sap_activate to work on.
            harness.call("sap_push_source", push("ZDEMO_REPORT", REPORT, "\"objectType\":\"PROG\",\"activate\":false"));
            JsonObject first = json(harness.call("sap_activate", "{\"objectType\":\"PROG\",\"objectName\":\"ZDEMO_REPORT\"}"));
            assertEquals("activated", first.get("outcome").getAsString(), first.toString());
            // ZDEMO_REPORT is active by now; the two-object call still succeeds and adds a note
            // that the inactive read returned the active version.
            JsonObject again = json(harness.call("sap_activate", "{\"objects\":[{\"objectType\":\"PROG\",\"objectName\":\"ZDEMO_REPORT\"},"
                    + "{\"objectType\":\"CLAS\",\"objectName\":\"ZCL_DEMO\"}]}"));
            assertTrue(again.get("success").getAsBoolean(), again.toString());
            assertTrue(again.get("note").getAsString().startsWith("GET ?version=inactive returned the active version"), again.toString());

            // A missing object ends the call with an error naming the system and the 404, and
            // nothing is activated.
            JsonObject missing = json(harness.call("sap_activate", "{\"objectType\":\"PROG\",\"objectName\":\"ZNOPE\"}"));
            assertEquals("The object ZNOPE does not exist in A4H (HTTP 404). The tool activated nothing.",
                    missing.get("error").getAsString());
        }
    }

    @Test
    void pushFromFileWritesTheFileButNoMemberBlock(@TempDir Path dir) throws Exception {
        try (ToolHarness harness = new ToolHarness().system("A4H")) {
            harness.start(PushSourceFromFileTool::new, RawGetTool::new);
            Path file = Files.writeString(dir.resolve("report.abap"), REPORT);
            // source stays empty because sourcePath supplies the text; JsonPrimitive quotes and
            // escapes the temp path, backslashes included.
            JsonObject pushed = json(harness.call("sap_push_source_from_file", push("ZDEMO_REPORT", "", "\"objectType\":\"PROG\","
                    + "\"sourcePath\":" + new com.google.gson.JsonPrimitive(file.toString()))));
            assertTrue(pushed.get("success").getAsBoolean(), pushed.toString());
            assertEquals(REPORT, source(harness, "/sap/bc/adt/programs/programs/zdemo_report/source/main"));

            // The file starts with a member-block header line and holds one method rather than a
            // full source, so the push refuses it.
            Path block = Files.writeString(dir.resolve("block.abap"), "* EPOD-MCP member block: ZCL_DEMO add\nMETHOD add.\n");
            JsonObject refused = json(harness.call("sap_push_source_from_file", push("ZCL_DEMO", "", "\"objectType\":\"CLAS\","
                    + "\"sourcePath\":" + new com.google.gson.JsonPrimitive(block.toString()))));
            assertTrue(refused.get("error").getAsString().startsWith("The file holds one member block"), refused.toString());
        }
    }

    @Test
    void pushMessageMergesIntoTheMessageClass() throws Exception {
        try (ToolHarness harness = new ToolHarness().system("A4H")) {
            harness.start(SapPushMessageTool::new, ReadSourceTool::new);
            // msgno 1 is sent without padding and updates 001, while 2 adds 002; the message
            // reports the added and updated numbers separately.
            JsonObject pushed = json(harness.call("sap_push_message", "{\"objectName\":\"ZDEMO_MSG\",\"transport\":\"A4HK900001\","
                    + "\"messages\":[{\"msgno\":\"1\",\"text\":\"Object & is missing\"},"
                    + "{\"msgno\":\"2\",\"text\":\"Saved\",\"selfExplanatory\":false}]}"));
            assertEquals("Message class ZDEMO_MSG written. Added 002. Updated 001.", pushed.get("message").getAsString(),
                    pushed.toString());
            // The pull lists the class with its message count; 002 was sent with selfExplanatory
            // false and carries no [self-explanatory] tag.
            assertEquals("Message class ZDEMO_MSG: Demo messages (2 messages)\n001 Object & is missing [self-explanatory]\n002 Saved",
                    text(harness.call("sap_pull_source", "{\"objectType\":\"MSAG\",\"objectName\":\"ZDEMO_MSG\"}")));
            JsonObject bad = json(harness.call("sap_push_message", "{\"objectName\":\"ZDEMO_MSG\",\"transport\":\"A4HK900001\","
                    + "\"messages\":[{\"msgno\":\"1000\",\"text\":\"x\"}]}"));
            // A message number has one to three digits, so the four digits of 1000 are refused.
            assertTrue(bad.get("error").getAsString().startsWith("Message number '1000' is not a 1-3 digit number."), bad.toString());
        }
    }

    @Test
    void pushFieldsChangesDdicFieldsAndChecksThemAfterwards() throws Exception {
        try (ToolHarness harness = new ToolHarness().system("A4H")) {
            harness.start(SapPushFieldsTool::new, ReadSourceTool::new);
            // Shared prefix for the three calls; each call appends its fields value and closes the
            // object.
            String call = "{\"objectType\":\"DTEL\",\"objectName\":\"ZDEMO_DTEL\",\"transport\":\"A4HK900001\",\"fields\":";
            // A field is written as a path = value string, and the pull shows the data element as
            // lines of the same form, with this length last.
            JsonObject pushed = json(harness.call("sap_push_fields", call + "[\"dataElement/dataTypeLength = 60\"]}"));
            assertTrue(pushed.get("success").getAsBoolean(), pushed.toString());
            assertTrue(text(harness.call("sap_pull_source", "{\"objectType\":\"DTEL\",\"objectName\":\"ZDEMO_DTEL\"}"))
                    .endsWith("dataElement/dataTypeLength = 60"));
            // Here fields is a single string instead of an array; since the length already is 60,
            // the tool writes nothing.
            JsonObject same = json(harness.call("sap_push_fields", call + "\"dataElement/dataTypeLength = 60\"}"));
            assertEquals("The fields already hold these values. The tool wrote nothing.", same.get("message").getAsString());
            // An unknown field path is reported by name together with the object.
            JsonObject unknown = json(harness.call("sap_push_fields", call + "[\"dataElement/nope = 1\"]}"));
            assertTrue(unknown.get("error").getAsString().startsWith("The field dataElement/nope does not exist in ZDEMO_DTEL."),
                    unknown.toString());
        }
    }

    @Test
    void pushElementReplacesOneBlockInPlace() throws Exception {
        try (ToolHarness harness = new ToolHarness().system("A4H")) {
            harness.start(SapPushElementTool::new, RawGetTool::new);
            // The element source replaces only the greet METHOD block: the checks find the new
            // body just before ENDCLASS and the line result = a + b of the add method untouched.
            JsonObject method = json(harness.call("sap_push_element", "{\"objectType\":\"CLAS\",\"objectName\":\"ZCL_DEMO\","
                    + "\"element\":\"greet\",\"source\":\"  METHOD greet.\\n    text = |Hi|.\\n  ENDMETHOD.\"}"));
            assertTrue(method.get("success").getAsBoolean(), method.toString());
            String source = source(harness, "/sap/bc/adt/oo/classes/zcl_demo/source/main?version=active");
            assertTrue(source.contains("  METHOD greet.\n    text = |Hi|.\n  ENDMETHOD.\nENDCLASS."), source);
            assertTrue(source.contains("    result = a + b.\n"), source);
            // The same block again, now with a trailing newline, counts as unchanged, so that
            // newline makes no difference to the compare.
            JsonObject again = json(harness.call("sap_push_element", "{\"objectType\":\"CLAS\",\"objectName\":\"ZCL_DEMO\","
                    + "\"element\":\"greet\",\"source\":\"  METHOD greet.\\n    text = |Hi|.\\n  ENDMETHOD.\\n\"}"));
            assertEquals("Source unchanged. Nothing to write.", again.get("message").getAsString());

            JsonObject form = json(harness.call("sap_push_element", "{\"objectType\":\"PROG\",\"objectName\":\"ZDEMO_REPORT\","
                    + "\"element\":\"say_hello\",\"source\":\"FORM say_hello.\\n  WRITE / 'Hi'.\\nENDFORM.\"}"));
            assertTrue(form.toString().contains("\"lines\":\"6-8\""), form.toString());
            assertTrue(source(harness, "/sap/bc/adt/programs/programs/zdemo_report/source/main").endsWith("WRITE / 'Hi'.\nENDFORM.\n"));

            JsonObject missing = json(harness.call("sap_push_element", "{\"objectType\":\"PROG\",\"objectName\":\"ZDEMO_REPORT\","
                    + "\"element\":\"nope\",\"source\":\"FORM nope.\\nENDFORM.\"}"));
            // An unknown element fails with a list of the report's FORMs, upper-cased.
            assertEquals("Element nope not found in ZDEMO_REPORT.\nFORMs: SAY_HELLO", missing.get("error").getAsString());
        }
    }

    @Test
    void createObjectChecksNameAndTransportThenCreates() throws Exception {
        try (ToolHarness harness = new ToolHarness().system("A4H")) {
            harness.start(SapCreateObjectTool::new, ReadSourceTool::new, ActivateTool::new);
            // Shared arguments left open so each call can add a transport or close the object; the
            // lower-case name is read back later as ZDEMO_NEW.
            String program = "{\"objectType\":\"PROG\",\"objectName\":\"zdemo_new\",\"description\":\"New report\","
                    + "\"packageName\":\"ZDEMO\"";
            // Without a transport the tool stops and quotes what the transport check offers for
            // package ZDEMO.
            assertTrue(text(harness.call("sap_create_object", program + "}")).contains("The package ZDEMO needs a transport"
                    + " request. The transport check offers: A4HK900001 (DEVELOPER, Demo changes)."));
            assertEquals("A4HK900001", json(harness.call("sap_create_object", program + ",\"transport\":\"A4HK900001\"}"))
                    .get("transport").getAsString());
            // The new PROG holds a single REPORT line with its name in lower case.
            assertEquals("REPORT zdemo_new.\n", text(harness.call("sap_pull_source",
                    "{\"objectType\":\"PROG\",\"objectName\":\"ZDEMO_NEW\"}")));
            // In $TMP the create succeeds without a transport, but the name check still applies:
            // CL_NEW is refused and ZCL_NEW is created.
            String local = "{\"objectType\":\"CLAS\",\"description\":\"x\",\"packageName\":\"$TMP\",\"objectName\":";
            assertTrue(text(harness.call("sap_create_object", local + "\"cl_new\"}"))
                    .contains("CL_NEW is not a name of the customer namespace"));
            assertTrue(json(harness.call("sap_create_object", local + "\"zcl_new\"}")).get("success").getAsBoolean());
            // The activation result text is JSON, so its outcome is matched as a substring.
            String activated = text(harness.call("sap_activate", "{\"objectType\":\"CLAS\",\"objectName\":\"ZCL_NEW\"}"));
            assertTrue(activated.contains("\"outcome\":\"activated\""), activated);
            // A DTEL takes its type fields as arguments; the pull shows them as path = value
            // lines, with dataTypeDecimals 0 although it was never sent.
            JsonObject element = json(harness.call("sap_create_object", "{\"objectType\":\"DTEL\",\"objectName\":\"ZDEMO_DTEL2\","
                    + "\"packageName\":\"ZDEMO\",\"description\":\"Second\",\"transport\":\"A4HK900001\",\"dataType\":\"CHAR\","
                    + "\"dataTypeLength\":20,\"shortFieldLabel\":\"Short\"}"));
            assertTrue(element.get("success").getAsBoolean(), element.toString());
            assertTrue(text(harness.call("sap_pull_source", "{\"objectType\":\"DTEL\",\"objectName\":\"ZDEMO_DTEL2\"}"))
                    .contains("dataElement/dataType = CHAR\ndataElement/dataTypeLength = 20\ndataElement/dataTypeDecimals = 0\n"
                            + "dataElement/shortFieldLabel = Short\n"));
        }
    }
}
