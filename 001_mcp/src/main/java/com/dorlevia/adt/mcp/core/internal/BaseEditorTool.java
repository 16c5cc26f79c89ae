package com.dorlevia.adt.mcp.core.internal;

import com.dorlevia.adt.mcp.tools.AccessMode;
import com.dorlevia.adt.mcp.tools.BridgeRegistry;
import com.dorlevia.adt.mcp.tools.EditorAccess;
import com.dorlevia.adt.mcp.tools.SystemProvider;
import com.google.gson.JsonObject;

/**
 * Base of the tools that work on the ABAP editors of the running workbench through the
 * registry's {@link EditorAccess}: reading the last active editor, the error answer, the cursor
 * position and the write gate of a system.
 */
public abstract class BaseEditorTool extends BaseTool {

    protected BaseEditorTool(BridgeRegistry registry) {
        super(registry);
    }

    /** The last active editor and its object, or the reason there is none. */
    static final class EditorRead {
        final EditorAccess.EditorState state;
        final AdtObjectRef ref;
        final String problem;

        EditorRead(EditorAccess.EditorState state, AdtObjectRef ref, String problem) {
            this.state = state;
            this.ref = ref;
            this.problem = problem;
        }
    }

    /** The tool's own properties of the input schema. */
    void addProperties(JsonObject properties) {
    }

    /** The part an element without 'part' names; null lets the block decide. */
    protected String getDefaultPart() {
        return "implementation";
    }

    @Override
    protected JsonObject buildInputSchema() {
        JsonObject schema = super.buildInputSchema();
        addProperties(schema.getAsJsonObject("properties"));
        return schema;
    }

    /** Reads the last active ABAP editor; {@code mode} names what the tool does, e.g. read. */
    EditorRead readEditor(JsonObject arguments, String mode) {
        EditorAccess access = connectionResolver.editorAccess();
        if (access == null) {
            return new EditorRead(null, null, "The editor tools need Eclipse. This server runs without Eclipse. The tool "
                    + mode + " nothing.");
        }
        EditorAccess.EditorState state;
        try {
            state = access.activeEditor();
        } catch (EditorAccess.Refusal refusal) {
            return new EditorRead(null, null, refusal.getMessage());
        }
        if (state == null || state.pageUri == null) {
            return new EditorRead(null, null, "No ABAP editor was active in this session. The tool " + mode + " nothing.");
        }
        String systemId = stringArg(arguments, "systemId");
        if (systemId != null && !systemId.isBlank() && !systemId.trim().equalsIgnoreCase(state.project)) {
            return new EditorRead(null, null, "The last active editor belongs to " + state.project + ", not to "
                    + systemId.trim() + ". The tool " + mode + " nothing.");
        }
        RequestContext.setTarget(state.project);
        return new EditorRead(state, AdtObjectRef.parse(state.pageUri), null);
    }

    /** A refusal as the tools' error answer. */
    static String errorResult(String message) {
        JsonObject error = new JsonObject();
        error.addProperty("success", false);
        error.addProperty("error", message);
        return error.toString();
    }

    /** The 1-based line of the caret, or -1 without one. */
    static int cursorLine(EditorAccess.EditorState state) {
        return state.caretOffset < 0 || state.caretOffset > state.text.length() ? -1
                : SourceBlocks.lineOf(state.text, state.caretOffset);
    }

    /** The 1-based column of the caret, or -1 without one. */
    static int cursorColumn(EditorAccess.EditorState state) {
        if (cursorLine(state) < 0) {
            return -1;
        }
        return state.caretOffset - (state.text.lastIndexOf('\n', state.caretOffset - 1) + 1) + 1;
    }

    /** The refusal of a write on a read-only system, or null to carry on. */
    String checkWritable(String target) {
        if (registry.getMode(target) != AccessMode.READ_ONLY) {
            return null;
        }
        SystemProvider provider = registry.systemProvider();
        return errorResult(provider != null ? provider.readOnlyText(target, getName())
                : "The system " + target + " is read-only: " + getName() + " is refused. The tool wrote nothing.");
    }
}
