package com.dorlevia.adt.mcp.core.internal;

import com.dorlevia.adt.mcp.tools.EditorAccess;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * Test helper: the workbench seam. One open ABAP editor held in memory, with its problem markers;
 * an apply plans on the editor's current text, as the workbench does, and writes the edits into it.
 */
final class TestEditors implements EditorAccess {

    final String project;
    final String pageUri;
    String text;
    boolean dirty;
    /** The text a user types between the tool's read and its write, when set. */
    String typedBeforeApply;
    final List<EditorProblem> problems = new ArrayList<>();

    TestEditors(String project, String pageUri, String text) {
        this.project = project;
        this.pageUri = pageUri;
        this.text = text;
    }

    private EditorState state() {
        return new EditorState("editor-1", project, pageUri, pageUri.substring(pageUri.lastIndexOf('/') + 1), text,
                "\n", dirty, 0, 0, 0, true);
    }

    public EditorState activeEditor() {
        return state();
    }

    public EditorState editorOf(String uri, Predicate<String> uriMatches) {
        return project.equals(uri) && uriMatches.test(pageUri) ? state() : null;
    }

    public List<EditorProblem> problems(EditorState file) {
        return problems;
    }

    public ApplyOutcome apply(EditorState file, Function<String, EditPlan> planner) {
        text = typedBeforeApply == null ? text : typedBeforeApply;
        EditPlan plan = planner.apply(text);
        if (plan.refusal != null) {
            return new ApplyOutcome(ApplyOutcome.Status.REFUSED, plan.refusal, null);
        }
        if (plan.edits.isEmpty()) {
            return new ApplyOutcome(ApplyOutcome.Status.UNCHANGED, null, text);
        }
        StringBuilder changed = new StringBuilder(text);
        plan.edits.stream().sorted(Comparator.comparingInt((Edit edit) -> edit.offset).reversed())
                .forEach(edit -> changed.replace(edit.offset, edit.offset + edit.length, edit.text));
        text = changed.toString();
        dirty = true;
        return new ApplyOutcome(ApplyOutcome.Status.WRITTEN, null, text);
    }

    public List<OpenEditor> openEditors() {
        return List.of(new OpenEditor(project, pageUri, dirty, pageUri));
    }
}
