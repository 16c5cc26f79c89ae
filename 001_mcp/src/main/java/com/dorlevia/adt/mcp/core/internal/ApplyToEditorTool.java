/*
 * Writes one block into the open Eclipse editor of a named object on a connected, writable system.
 * execute checks the arguments, finds the editor whose URI names the object, and plans the edit
 * with SourceBlocks against the editor text. A plan with no edits ends the call with a no-change
 * message. Otherwise EditorAccess.apply receives a callback that plans again against the text at
 * the time of the write. describeWrite compares the written text with the planned text and reports
 * where the block now lies. Argument, connection, editor and plan problems come back as error
 * results, not exceptions.
 */
package com.dorlevia.adt.mcp.core.internal;

import com.dorlevia.adt.mcp.tools.BridgeRegistry;
import com.dorlevia.adt.mcp.tools.EditorAccess;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Locale;

/**
 * The tool {@code sap_apply_to_editor}. It writes one block into the open ABAP
 * editor of an object. The tool saves nothing and activates nothing.
 */
public class ApplyToEditorTool extends BaseEditorTool {

    static final String TOOL_NAME = "sap_apply_to_editor";

    private static final String DESCRIPTION = "Write one block into the open Eclipse editor of 'objectName', "
            + "as the user types it: a method implementation or definition, a declaration, a section, a "
            + "FORM, or a MODULE. A new class method needs 'signature'. No save, no activation, no write "
            + "to SAP. One Ctrl+Z undoes the change. Refused: a member of a chained declaration or of a "
            + "BEGIN OF structure, a read-only system. This is the write for an object that is open in an "
            + "editor. sap_push_element writes an object that is not open.";

    public ApplyToEditorTool(BridgeRegistry bridgeRegistry) {
        super(bridgeRegistry);
    }

    @Override
    public String getName() {
        return TOOL_NAME;
    }

    @Override
    public String getDescription() {
        return DESCRIPTION;
    }

    @Override
    void addProperties(JsonObject properties) {
        properties.add("element", stringProperty(
                "The block: a method (intf~meth, or LCL=>METH for a local class), a declaration, "
                        + "PUBLIC SECTION, PROTECTED SECTION, PRIVATE SECTION, a FORM, or a MODULE "
                        + "(NAME, NAME OUTPUT, NAME INPUT). Default: the block at the cursor."));
        // The part property is an enum of two values; execute itself refuses any other non-empty
        // value.
        JsonObject part = new JsonObject();
        part.addProperty("type", "string");
        JsonArray partEnum = new JsonArray();
        partEnum.add("implementation");
        partEnum.add("definition");
        part.add("enum", partEnum);
        part.addProperty("description",
                "Default: implementation for a method, definition for a declaration. Without "
                        + "'element': the block at the cursor. Class and interface members only.");
        properties.add("part", part);
        properties.add("source", stringProperty(
                "The complete new block, from its first statement to its end statement "
                        + "(METHOD x. to ENDMETHOD.)."));
        properties.add("signature", stringProperty(
                "A new definition block, written with the implementation in one undo step. For a new "
                        + "method: one METHODS or CLASS-METHODS statement, with an optional section "
                        + "statement before it (default PRIVATE SECTION.)."));
        properties.add("objectName", stringProperty(
                "The object of the editor. Another editor can be the last active editor."));
    }

    @Override
    protected String getDefaultPart() {
        return null;
    }

    @Override
    protected JsonObject buildInputSchema() {
        JsonObject schema = super.buildInputSchema();
        // add replaces any required array set by the base schema, so only source and objectName
        // are required.
        JsonArray required = new JsonArray();
        required.add("source");
        required.add("objectName");
        schema.add("required", required);
        return schema;
    }

    @Override
    public String execute(JsonObject arguments) {
        String source = stringArg(arguments, "source");
        // A blank source is refused before any editor is touched.
        if (source == null || source.trim().isEmpty()) {
            return errorResult("'source' is required and must not be empty. The tool wrote nothing.");
        }
        String part = stringArg(arguments, "part");
        // An empty part counts as no part.
        if (part != null && !part.isEmpty()
                && !"implementation".equals(part) && !"definition".equals(part)) {
            return errorResult("'part' takes implementation or definition. The tool wrote nothing.");
        }

        String objectName = stringArg(arguments, "objectName");
        if (objectName == null || objectName.trim().isEmpty()) {
            return errorResult("'objectName' is required: the object whose open editor gets the block. "
                    + "The tool wrote nothing.");
        }
        // Locale.ROOT keeps the upper-casing independent of the default locale, so the name
        // compares the same on every system.
        String objectNameUpper = objectName.trim().toUpperCase(Locale.ROOT);

        EditorAccess access = connectionResolver.editorAccess();
        // A null EditorAccess means the server runs without Eclipse.
        if (access == null) {
            return errorResult("The editor tools need Eclipse. This server runs without Eclipse. The tool wrote nothing.");
        }
        String target;
        try {
            target = connectionResolver.resolveName(arguments);
        } catch (RuntimeException e1) {
            return errorResult(e1.getMessage() + " The tool wrote nothing.");
        }
        // The resolved name must be among the connected systems, not only a known name.
        if (!connectionResolver.getConnectedNames().contains(target)) {
            return errorResult("Corvane has no connection to " + target
                    + ". The ABAP MCP Server view lists the connected systems. The tool wrote nothing.");
        }
        // checkWritable gives an error text or null; an error text is returned as it is.
        String connected = checkWritable(target);
        if (connected != null) {
            return connected;
        }

        EditorAccess.EditorState editor;
        try {
            // The editor is chosen by the object name parsed from its URI; a null URI never
            // matches.
            editor = access.editorOf(target, uri -> uri != null && AdtObjectRef.parse(uri).name.equals(objectNameUpper));
        } catch (EditorAccess.Refusal refusal) {
            return errorResult(refusal.getMessage());
        }
        if (editor == null) {
            return errorResult(objectNameUpper + " is not open in an ABAP editor of system " + target
                    + " in this Eclipse. sap_push_element writes an object that is not open."
                    + " The tool wrote nothing.");
        }
        // A null page URI means the editor's active tab is not an ABAP source page.
        if (editor.pageUri == null) {
            return errorResult("The active tab of " + objectNameUpper + " is not an ABAP source editor ("
                    + editor.title + "). The tool wrote nothing.");
        }

        AdtObjectRef ref = AdtObjectRef.parse(editor.pageUri);
        RequestContext.setTargetAndUri(target, ref.name);
        // Only the group types that the ref knows are written.
        if (!ref.isKnownGroupType()) {
            return errorResult("The editor holds " + ref.describe()
                    + ". sap_apply_to_editor writes a block of a class, an interface, "
                    + "a program, a program include, or a function group include. "
                    + "The tool wrote nothing.");
        }
        if (!editor.textEditor) {
            return errorResult("The active tab of " + ref.name + " is not a text editor. The tool wrote nothing.");
        }

        // The first plan gets the cursor line, so a missing element can resolve to the block at
        // the cursor.
        SourceBlocks.ElementRequest request = buildEditRequest(arguments, ref, part, source, cursorLine(editor));
        SourceBlocks.EditResult plan = SourceBlocks.planEdit(editor.text, editor.lineDelimiter, request);
        if (plan.error != null) {
            return errorResult(plan.error);
        }
        // No edits means the text is already in place, and nothing is written.
        if (plan.edits.isEmpty()) {
            return "The " + plan.label + " in the editor of " + ref.name
                    + " already has this text. Nothing changed.";
        }

        // The edit is planned again against the editor text at the time of the write,
        // for the element that the first plan resolved and without a cursor line.
        final String partForRetry = request.part;
        // One-element arrays let the callback pass results out, because the lambda can only
        // capture effectively final locals. When the replan fails, they keep the first plan's
        // label, section flag and planned text, and the name stays null.
        String[] labels = { plan.label };
        String[] plannedTexts = { plan.newSource };
        boolean[] creates = { plan.sectionEdit };
        String[] names = new String[1];
        EditorAccess.ApplyOutcome outcome;
        try {
            // The callback gets the editor's current text.
            outcome = connectionResolver.editorAccess().apply(editor, current -> {
                SourceBlocks.ElementRequest again = buildEditRequest(arguments, ref, partForRetry, source, -1);
                again.element = plan.name;
                SourceBlocks.EditResult replanned = SourceBlocks.planEdit(current, editor.lineDelimiter, again);
                if (replanned.error == null) {
                    labels[0] = replanned.label;
                    creates[0] = replanned.sectionEdit;
                    plannedTexts[0] = replanned.newSource;
                    names[0] = replanned.name;
                }
                return replanned.toEditPlan();
            });
        } catch (EditorAccess.Refusal refusal) {
            return errorResult(refusal.getMessage());
        }
        // WRITTEN is checked against the plan in describeWrite, UNCHANGED gets the no-change
        // message with the latest label, and any other status returns the outcome's text as an
        // error.
        switch (outcome.status) {
            case WRITTEN:
                return describeWrite(ref, outcome.newText, plannedTexts[0], names[0], labels[0],
                        creates[0], source);
            case UNCHANGED:
                return "The " + labels[0] + " in the editor of " + ref.name
                        + " already has this text. Nothing changed.";
            default:
                return errorResult(outcome.text);
        }
    }

    private static SourceBlocks.ElementRequest buildEditRequest(JsonObject arguments, AdtObjectRef ref,
            String part, String source, int cursorLine) {
        SourceBlocks.ElementRequest request = new SourceBlocks.ElementRequest();
        // The target is the ref's class name, and the scope is its editor text label.
        request.target = ref.getClassName();
        request.element = stringArg(arguments, "element");
        // An empty part becomes null, like an absent one.
        request.part = (part == null || part.isEmpty()) ? null : part;
        request.source = source;
        request.signature = stringArg(arguments, "signature");
        // The retry passes -1 here.
        request.cursorLine = cursorLine;
        request.scope = ref.editorTextLabel();
        return request;
    }

    /**
     * Describes the write, or refuses when the editor text after the write
     * differs from the planned text.
     */
    static String describeWrite(AdtObjectRef ref, String newText, String plannedText, String name,
            String label, boolean addedSection, String source) {
        // A null text, or one that differs from the planned text after line breaks are unified,
        // gives an error. 'A\r\nB' and 'A\nB' count as equal, and a null planned text skips the
        // comparison.
        if (newText == null || (plannedText != null
                && !normalizeLineEndings(newText).equals(normalizeLineEndings(plannedText)))) {
            return errorResult("The editor text of " + ref.name
                    + " after the change differs from the planned text. The editor holds"
                    + " a change of the tool; Ctrl+Z undoes it. sap_active_editor full=true"
                    + " shows the text when this editor is the last active editor.");
        }
        // The written text is parsed again so that the reported lines are those in the editor now.
        SourceBlocks.ParsedSource parsed = SourceBlocks.parse(newText);
        // A label ending in '(definition)' resolves the definition part; otherwise the part is
        // left to the resolver.
        SourceBlocks.Resolution placed = SourceBlocks.resolve(parsed, ref.getClassName(), name,
                label.endsWith("(definition)") ? "definition" : null, ref.editorTextLabel());
        // 'Added' for a plan that edited a section, 'Wrote' for all other plans.
        StringBuilder result = new StringBuilder(addedSection ? "Added " : "Wrote ")
                .append(label).append(" into the editor of ").append(ref.name);
        if (ref.tab != null) {
            result.append(", tab ").append(ref.tab);
        }
        // Lines are reported only for a resolved block with a positive end line.
        if (placed.block != null && placed.block.endLine > 0) {
            result.append(", lines ").append(placed.block.startLine)
                    .append(" to ").append(placed.block.endLine);
        }
        result.append(". The editor is not saved. Ctrl+Z undoes the change.");
        // For a method added with a section edit, the report also names the line of the new
        // definition.
        if (addedSection && label.startsWith("method")) {
            SourceBlocks.Resolution atDefinition = SourceBlocks.resolve(parsed, ref.getClassName(),
                    name, "definition", ref.editorTextLabel());
            if (atDefinition.block != null) {
                SourceBlocks.Block section = null;
                for (SourceBlocks.ClassDecl clazz : parsed.classes) {
                    // The last block of the same owner that encloses the definition is its section.
                    for (SourceBlocks.Block block : clazz.blocks) {
                        if (block.owner.equals(atDefinition.block.owner)
                                && block.startLine <= atDefinition.block.startLine
                                && block.endLine >= atDefinition.block.endLine) {
                            section = block;
                        }
                    }
                }
                // The section block's name comes before ' SECTION', so a block named PRIVATE gives
                // 'in the PRIVATE SECTION'.
                result.append(" The definition is at line ").append(atDefinition.block.startLine)
                        .append(section != null ? " in the " + section.name + " SECTION" : "").append('.');
            }
        }
        return result.toString();
    }

    /** Turns every line break into a single line feed. */
    private static String normalizeLineEndings(String text) {
        // CRLF is replaced first, so it becomes one line feed and not two.
        return text.replace("\r\n", "\n").replace("\r", "\n");
    }

}
