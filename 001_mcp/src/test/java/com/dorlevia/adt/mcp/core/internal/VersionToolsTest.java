/*
 * Tests the version history, version diff, cross-system compare and downport tools, with QAS as a
 * second system in the second test. Each test changes an object first, so there is something to
 * compare.
 */
package com.dorlevia.adt.mcp.core.internal;

import static com.dorlevia.adt.mcp.core.internal.ToolHarness.text;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

class VersionToolsTest {

    @Test
    void activationAddsAVersionThatTheDiffCompares() throws Exception {
        try (ToolHarness harness = new ToolHarness().system("A4H")) {
            harness.start(ObjectVersionsTool::new, ObjectDiffTool::new, SapPushElementTool::new);
            String demo = "{\"objectType\":\"CLAS\",\"objectName\":\"ZCL_DEMO\"";
            // Pushing greet and activating adds version 00002 above the existing 00001, and the
            // diff below compares the two.
            harness.call("sap_push_element", demo + ",\"element\":\"greet\","
                    + "\"source\":\"  METHOD greet.\\n    text = |Hi|.\\n  ENDMETHOD.\"}");
            String versions = text(harness.call("sap_object_versions", demo + ",\"max\":2}"));
            // The new version carries the current time, so only its shape is matched: a four-digit
            // year starting with 2, then non-space characters.
            assertTrue(Pattern.compile("\n00002 2\\d{3}-\\S+ DEVELOPER - Version 00002\n").matcher(versions).find(), versions);
            String add = text(harness.call("sap_object_versions", demo + ",\"element\":\"add\"}"));
            assertTrue(add.contains("\n00001 2026-01-01T00:00:00Z SAP - Version 00001 (added)\n"), add);
            String diff = text(harness.call("sap_object_diff", demo + ",\"from\":\"00001\",\"to\":\"00002\"}"));
            assertTrue(diff.contains("-    text = |Hello|.\n+    text = |Hi|."), diff);
        }
    }

    @Test
    void compareAndDownportShowWhatTheTargetLacks() throws Exception {
        try (ToolHarness harness = new ToolHarness().system("A4H").system("QAS")) {
            harness.start(SapCompareSystemsTool::new, DownportAnalyzeTool::new, PushSourceTool::new);
            String compare = "{\"systemId\":\"A4H\",\"compareTo\":\"QAS\",\"objectType\":\"INTF\",\"objectName\":\"ZIF_DEMO\"}";
            // Both systems begin with the same ZIF_DEMO, so the first compare reports Identical;
            // after A4H gains METHODS stop, that line shows with a leading minus, so minus marks
            // what QAS lacks.
            assertTrue(text(harness.call("sap_compare_systems", compare)).contains("Identical."));
            harness.call("sap_push_source", "{\"systemId\":\"A4H\",\"objectType\":\"INTF\",\"objectName\":\"ZIF_DEMO\","
                    + "\"transport\":\"A4HK900001\",\"source\":\"INTERFACE zif_demo PUBLIC.\\n  METHODS run.\\n"
                    + "  METHODS stop.\\nENDINTERFACE.\\n\"}");
            assertTrue(text(harness.call("sap_compare_systems", compare)).contains("\n-  METHODS stop.\n"));
            String downport = text(harness.call("sap_downport_analyze",
                    "{\"systemId\":\"A4H\",\"targets\":[\"QAS\"],\"transport\":\"A4HK900001\"}"));
            // Each row of the downport table gives the object, its state against the target, the
            // check errors and the line counts of the change, here one line added to main.
            assertTrue(downport.contains("| 1 | ZIF_DEMO | INTF | differs | 0 errors | main +1 -0 |"), downport);
            assertTrue(downport.contains("| 2 | ZCL_DEMO | CLAS | same | - | - |"), downport);
            assertTrue(text(harness.call("sap_downport_analyze", "{\"systemId\":\"A4H\",\"targets\":[\"QAS\"],"
                    + "\"package\":\"ZDEMO\"}")).contains("package ZDEMO (no subpackages), 8 objects."));
        }
    }
}
