/*
 * Tests the tools that read and write an open editor, using a TestEditors object as the registry's
 * EditorAccess. Tests set its page URI, text, problem list, dirty flag and typedBeforeApply before
 * calling a tool, then read editors.text back to see what the tool wrote. The first test reads the
 * editor, reports a problem, applies a method block and sees a changed block refused. The second
 * shows that a dirty editor blocks a quick fix on the same object.
 */
package com.dorlevia.adt.mcp.core.internal;

import static com.dorlevia.adt.mcp.core.internal.ToolHarness.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorlevia.adt.mcp.tools.EditorAccess;

import org.junit.jupiter.api.Test;

class EditorToolsTest {

    private static final String CLASS_SOURCE = "CLASS zcl_demo DEFINITION PUBLIC FINAL CREATE PUBLIC.\n  PUBLIC SECTION.\n"
            + "    METHODS greet\n      RETURNING VALUE(text) TYPE string.\nENDCLASS.\n\nCLASS zcl_demo IMPLEMENTATION.\n"
            + "  METHOD greet.\n    text = |Hello|.\n  ENDMETHOD.\nENDCLASS.\n";
    /**
     * Arguments that replace greet's implementation block with one returning |Hi|. No objectType
     * is given, only the object name and element.
     */
    private static final String APPLY_GREET = "{\"objectName\":\"ZCL_DEMO\",\"element\":\"greet\","
            + "\"source\":\"  METHOD greet.\\n    text = |Hi|.\\n  ENDMETHOD.\"}";

    @Test
    void editorToolsReadTheEditorAndApplyABlock() throws Exception {
        try (ToolHarness harness = new ToolHarness().system("A4H")) {
            TestEditors editors = new TestEditors("A4H", "/sap/bc/adt/oo/classes/zcl_demo/source/main", CLASS_SOURCE);
            editors.problems.add(new EditorAccess.EditorProblem(editors.pageUri, "syntax", 2, 9, -1, 5, "Field \"x\" is unknown."));
            harness.registry.setEditorAccess(editors);
            harness.start(ActiveEditorTool::new, EditorProblemsTool::new, ApplyToEditorTool::new);
            assertTrue(text(harness.call("sap_active_editor", "{}")).contains("object CLAS ZCL_DEMO, tab main (Global Class)\neditor saved"));
            assertTrue(text(harness.call("sap_editor_problems", "{}"))
                    .contains("syntax error line 9 col 5 (method GREET, line 2 of the block): Field \"x\" is unknown."));

            assertTrue(text(harness.call("sap_apply_to_editor", APPLY_GREET)).startsWith(
                    "Wrote method GREET (implementation) into the editor of ZCL_DEMO, tab main, lines 8 to 10."));
            assertEquals(CLASS_SOURCE.replace("|Hello|", "|Hi|"), editors.text);
            assertTrue(text(harness.call("sap_active_editor", "{}")).contains("editor not saved"));

            // typedBeforeApply removes both greet's implementation and its declaration. The apply
            // then finds no greet and must leave editors.text equal to that value.
            editors.typedBeforeApply = CLASS_SOURCE.replace("  METHOD greet.\n    text = |Hello|.\n  ENDMETHOD.\n", "")
                    .replace("    METHODS greet\n      RETURNING VALUE(text) TYPE string.\n", "");
            String refused = text(harness.call("sap_apply_to_editor", APPLY_GREET.replace("|Hi|", "|Hey|")));
            assertTrue(refused.contains("is not in the editor text of ZCL_DEMO"), refused);
            assertEquals(editors.typedBeforeApply, editors.text);
        }
    }

    @Test
    void aQuickFixIsRefusedWhileTheObjectsEditorIsDirty() throws Exception {
        try (ToolHarness harness = new ToolHarness().system("A4H")) {
            TestEditors editors = new TestEditors("A4H", "/sap/bc/adt/oo/classes/zcl_demo/source/main", CLASS_SOURCE);
            // Marks the editor of ZCL_DEMO as holding changes that are not saved.
            editors.dirty = true;
            harness.registry.setEditorAccess(editors);
            harness.start(QuickFixTool::new, PushSourceTool::new);
            // The pushed source uses an undeclared word. The quick fix on it is refused because of
            // the dirty editor.
            harness.call("sap_push_source", "{\"objectType\":\"CLAS\",\"objectName\":\"ZCL_DEMO\",\"source\":\""
                    + CLASS_SOURCE.replace("text = |Hello|.", "text = word.").replace("\n", "\\n") + "\"}");
            String refused = text(harness.call("sap_quick_fix", "{\"objectType\":\"CLAS\",\"objectName\":\"ZCL_DEMO\","
                    + "\"symbol\":\"word\",\"fix\":\"declare_local_variable\"}"));
            assertTrue(refused.contains("ZCL_DEMO is open in an Eclipse editor with changes that are not saved."), refused);
        }
    }
}
