package com.dorlevia.adt.mcp.core.internal;

import com.dorlevia.adt.mcp.tools.BridgeRegistry;
import com.dorlevia.adt.mcp.tools.EditorAccess;
import com.google.gson.JsonObject;

/**
 * MCP tool {@code sap_active_editor}: the last active ABAP editor of Eclipse.
 * The report names system, object, saved state, and selection; the block at the cursor
 * - method, FORM, MODULE, declaration, or section - is returned as plain text taken
 * from the editor, whether or not the source is saved. With {@code full=true} the
 * whole editor text is returned.
 */
public class ActiveEditorTool extends BaseEditorTool {

    static final String NAME = "sap_active_editor";

    /** Maximum length of a selection whose text is echoed in the report. */
    static final int MAX_SELECTION_LENGTH = 200;

    private static final String DESCRIPTION =
            "Read the last active ABAP editor of Eclipse, where the user works: system, object, tab, saved "
                    + "state, selection, cursor, and the block at the cursor (method, FORM, "
                    + "MODULE, declaration, or section) as plain text from the editor, also when "
                    + "it is not saved. 'This method', 'here', and 'the open class' mean this editor. "
                    + "The tool sends no request to SAP.";

    public ActiveEditorTool(BridgeRegistry bridgeRegistry) {
        super(bridgeRegistry);
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getDescription() {
        return DESCRIPTION;
    }

    @Override
    void addProperties(JsonObject properties) {
        JsonObject full = new JsonObject();
        full.addProperty("type", "boolean");
        full.addProperty("description",
                "true: the whole tab text in place of the block at the cursor.");
        properties.add("full", full);
    }

    @Override
    public String execute(JsonObject arguments) {
        // A failed editor read returns the error result before any state is used.
        EditorRead read = readEditor(arguments, "read");
        if (read.problem != null) {
            return errorResult(read.problem);
        }
        return describeEditor(read.state, read.ref, booleanArg(arguments, "full", false));
    }

    /**
     * The report: state header, line echo of the selection, and either the block at
     * the cursor or - with {@code full} - the whole tab text. The selection offsets
     * are checked against the text: a selection that does not fit the text is not
     * reported.
     */
    static String describeEditor(EditorAccess.EditorState state, AdtObjectRef ref, boolean full) {
        StringBuilder out = new StringBuilder();
        out.append("system ").append(state.project).append('\n');
        out.append("object ").append(ref.describe()).append('\n');
        out.append(state.dirty ? "editor not saved" : "editor saved").append('\n');

        // Form editors stop here, before the editor text is used, so full=true also gives no text.
        if (!state.textEditor) {
            // editors without text give no cursor, block, or text
            out.append("The active tab is a form editor without text. "
                    + "The tool gives no cursor, no block, and no text, also with full=true.");
            return out.toString();
        }
        String text = state.text;

        // The selection is reported only when its length is positive, its offset is not negative
        // and its end is inside the text. For example, with text length 100, offset 90 and length
        // 20, the selection is skipped, which keeps the substring below within range.
        if (state.selectionLength > 0 && state.selectionOffset >= 0
                && state.selectionOffset + state.selectionLength <= text.length()) {
            int lineFrom = SourceBlocks.lineOf(text, state.selectionOffset);
            // The line is taken at the end offset, the first character after the selection.
            int lineTo = SourceBlocks.lineOf(text, state.selectionOffset + state.selectionLength);
            out.append("selection lines ").append(lineFrom).append(" to ").append(lineTo)
                    .append(", ").append(state.selectionLength).append(" characters");
            // The text is echoed only for one line of at most 200 characters. For example, 150
            // characters on one line are echoed, but 150 characters over two lines are not.
            if (state.selectionLength <= MAX_SELECTION_LENGTH && lineFrom == lineTo) {
                out.append(": `")
                        .append(text, state.selectionOffset, state.selectionOffset + state.selectionLength)
                        .append('`');
            }
            out.append('\n');
        }

        // A negative cursor means the editor gave no position.
        int cursor = cursorLine(state);
        int column = cursorColumn(state);
        SourceBlocks.ParsedSource source = SourceBlocks.parse(text);

        if (full) {
            // In full mode the cursor line is printed only when it is positive, and no block is
            // looked up.
            if (cursor > 0) {
                out.append("cursor line ").append(cursor).append(", column ")
                        .append(column).append('\n');
            }
            // The tab name is used when present, otherwise the object name.
            out.append("== text of ")
                    .append(ref.tab != null ? "tab " + ref.tab : ref.name)
                    .append(", ").append(source.lines.size()).append(" lines ==\n");
            out.append(text);
            return out.toString();
        }

        if (cursor < 0) {
            out.append("The editor gives no cursor position. full=true gives the whole text of the tab.");
            return out.toString();
        }
        var block = SourceBlocks.blockAtLine(source, cursor);
        if (block == null) {
            out.append("cursor line ").append(cursor).append(", column ").append(column)
                    .append(", outside a method, a FORM, a MODULE, a declaration, "
                            + "or a section.");
            return out.toString();
        }
        out.append("cursor line ").append(cursor).append(", column ").append(column)
                .append('\n');
        // A negative endLine means no end statement was found, so the range ends at the start line
        // and a note is added.
        int blockTo = block.endLine < 0 ? block.startLine : block.endLine;
        out.append("== block ").append(block.describe(ref.getClassName()))
                .append(", lines ").append(block.startLine).append(" to ").append(blockTo)
                .append(block.endLine < 0 ? " (no end statement in the editor text)" : "")
                .append(" ==\n");
        // plain text from the editor
        out.append(source.textOf(block));
        return out.toString();
    }

}
