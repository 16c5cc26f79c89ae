package com.dorlevia.adt.mcp.tools;

import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * <p>Editor views and buffer edits for the tools, implemented by the host UI and reached through
 * {@link BridgeRegistry#editorAccess()}.</p>
 */
public interface EditorAccess {

    /**
     * State of the active editor.
     */
    EditorState activeEditor();

    /**
     * State of the editor on {@code uri}, matched with {@code uriMatches}.
     */
    EditorState editorOf(String uri, Predicate<String> uriMatches);

    /**
     * Problems reported for the editor's file.
     */
    List<EditorProblem> problems(EditorState file);

    /**
     * Lets {@code planner} turn the current buffer text into an {@link EditPlan} and applies it.
     */
    ApplyOutcome apply(EditorState file, Function<String, EditPlan> planner);

    /**
     * The open editors.
     */
    List<OpenEditor> openEditors();

    /**
     * Outcome of one {@link #apply}: the disposition and the buffer text before and after.
     */
    final class ApplyOutcome {
        /**
         * Disposition of an apply.
         */
        public enum Status {
            WRITTEN, UNCHANGED, REFUSED, NOT_MODIFIABLE, OTHER_EDITOR
        }

        /**
         * Disposition of this apply.
         */
        public final Status status;
        /**
         * Buffer text.
         */
        public final String text;
        /**
         * Buffer text after application.
         */
        public final String newText;

        /**
         * Outcome record.
         */
        public ApplyOutcome(Status status, String text, String newText) {
            // Fields are stored as given with no null checks.
            this.status = status;
            this.text = text;
            // Compare text with newText to see what the apply changed.
            this.newText = newText;
        }
    }

    /**
     * Text document state: buffer with its editor state (dirty, selection, caret) and editor
     * affiliation ({@code pageUri}, {@code title}).
     */
    final class EditorState {
        /**
         * Identity of this document.
         */
        public final String key;
        /**
         * Project of the document.
         */
        public final String project;
        /**
         * Editor input location.
         */
        public final String pageUri;
        /**
         * Editor tab title.
         */
        public final String title;
        /**
         * Current buffer text ({@code ""} if {@code null} is given).
         */
        public final String text;
        /**
         * Line delimiter.
         */
        public final String lineDelimiter;
        /**
         * Buffer holds unsaved changes.
         */
        public final boolean dirty;
        /**
         * Start offset of current selection.
         */
        public final int selectionOffset;
        /**
         * Length of current selection.
         */
        public final int selectionLength;
        /**
         * Caret offset.
         */
        public final int caretOffset;
        /**
         * Whether the editor is a text editor.
         */
        public final boolean textEditor;

        /**
         * Editor state.
         */
        public EditorState(String key, String project, String pageUri, String title, String text,
                           String lineDelimiter, boolean dirty, int selectionOffset, int selectionLength,
                           int caretOffset, boolean textEditor) {
            this.key = key;
            this.project = project;
            this.pageUri = pageUri;
            this.title = title;
            // text is never null, so offsets and length checks need no null guard.
            this.text = text != null ? text : "";
            // Unlike text, lineDelimiter is stored as given and may be null.
            this.lineDelimiter = lineDelimiter;
            this.dirty = dirty;
            // The selection and caret values are not checked against text length.
            this.selectionOffset = selectionOffset;
            this.selectionLength = selectionLength;
            this.caretOffset = caretOffset;
            // When false, the text and offsets describe no text editor's buffer.
            this.textEditor = textEditor;
        }
    }

    /**
     * One problem on an open editor: type, severity, position and message.
     */
    final class EditorProblem {
        /**
         * Location of the owning editor.
         */
        public final String pageUri;
        /**
         * Problem type.
         */
        public final String type;
        /**
         * Severity.
         */
        public final int severity;
        /**
         * Line.
         */
        public final int line;

        /**
         * Start offset.
         */
        public final int charStart;

        /**
         * Column.
         */
        public final int column;

        /**
         * Message text ({@code ""} if {@code null} is given).
         */
        public final String message;

        /**
         * Problem record.
         */
        public EditorProblem(String pageUri, String type, int severity, int line, int charStart, int column,
                             String message) {
            this.pageUri = pageUri;
            this.type = type;
            this.severity = severity;
            this.line = line;
            this.charStart = charStart;
            this.column = column;
            // message is never null, so it can be concatenated directly.
            this.message = message != null ? message : "";
        }
    }

    /**
     * Single replacement in the text document.
     */
    final class Edit {
        /**
         * Start offset.
         */
        public final int offset;
        /**
         * Replaced length.
         */
        public final int length;
        /**
         * Replacement text.
         */
        public final String text;

        /**
         * Edit.
         */
        public Edit(int offset, int length, String text) {
            // Offsets are not validated here. Example: offset 4, length 0, text "x" inserts "x"
            // before index 4.
            this.offset = offset;
            this.length = length;
            this.text = text;
        }
    }

    /**
     * <p>The planner's result: edits to apply, or a refusal reason.</p>
     */
    final class EditPlan {
        /**
         * Edits to be applied (immutable copy; empty if {@code null} is given).
         */
        public final List<Edit> edits;
        /**
         * Refusal reason, {@code null} when the plan is accepted.
         */
        public final String refusal;

        /**
         * Plan.
         */
        public EditPlan(List<Edit> edits, String refusal) {
            // List.copyOf gives an immutable snapshot and rejects null elements. A null list
            // becomes empty.
            this.edits = edits != null ? List.copyOf(edits) : List.of();
            // A non-null refusal marks the plan as rejected, whatever edits it carries.
            this.refusal = refusal;
        }
    }

    /**
     * One open editor: project, input location, dirty flag and title.
     */
    final class OpenEditor {
        /**
         * Project of the editor.
         */
        public final String project;
        /**
         * Editor input location.
         */
        public final String uri;
        /**
         * Buffer holds unsaved changes.
         */
        public final boolean dirty;
        /**
         * Editor tab title.
         */
        public final String title;

        /**
         * Open-editor entry.
         */
        public OpenEditor(String project, String uri, boolean dirty, String title) {
            // Stored as given; any field may be null.
            this.project = project;
            this.uri = uri;
            this.dirty = dirty;
            this.title = title;
        }
    }

    /**
     * Expected refusal of an editor operation.
     */
    final class Refusal extends RuntimeException {
        /**
         * Unchecked, so a planner, being a Function, can throw it without declaring it.
         */
        private static final long serialVersionUID = 1L;

        /**
         * Refusal.
         */
        public Refusal(String message) {
            super(message);
        }
    }
}
