/*
 * Reports the problem markers the active ABAP editor carries now, read through the editor access
 * with no request to the server. execute checks the severity argument, reads the editor with
 * readEditor, fetches its markers and passes them to formatProblems. formatProblems counts errors
 * and warnings over all markers and keeps those at or above the chosen severity. It then orders
 * them with the editor's own page first and writes one line per marker. problemTypeLabel and
 * severityName turn marker types and Eclipse severities into short words, and sameUri decides
 * which markers belong to the editor's own page.
 */
package com.dorlevia.adt.mcp.core.internal;

import com.dorlevia.adt.mcp.tools.BridgeRegistry;
import com.dorlevia.adt.mcp.tools.EditorAccess;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Built-in tool: the problems that Eclipse's ABAP editor shows right now.
 *
 * <p>Syntax problems, activation errors and ATC findings of the last active editor,
 * one line each. The tool sends no request to SAP.</p>
 */
public class EditorProblemsTool extends BaseEditorTool {

    static final String TOOL_NAME = "sap_editor_problems";

    // Eclipse marker types of the problem kinds.
    static final String SYNTAX_PROBLEM_TYPE = "com.sap.adt.tools.core.abapSyntaxCheckProblem";
    static final String ACTIVATION_PROBLEM_TYPE = "com.sap.adt.activation.abapActivationProblem";
    static final String ATC_PROBLEM_TYPE = "com.sap.adt.atc.finding.v2";

    private static final String DESCRIPTION = "Read the errors and warnings that the last active "
            + "ABAP editor of Eclipse shows now: the check that Eclipse runs while the user types, "
            + "the activation errors, and the ATC findings. One line each: source, severity, line, "
            + "column, block, message. The tool sends no request to SAP. sap_syntax_check with "
            + "'source' also checks unsaved text, but needs the whole source in the call.";

    public EditorProblemsTool(BridgeRegistry bridgeRegistry) {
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

    /**
     * Declares only the severity choice; the default of error is applied in execute, not by the
     * schema.
     */
    @Override
    void addProperties(JsonObject properties) {
        JsonObject severityProperty = new JsonObject();
        severityProperty.addProperty("type", "string");
        JsonArray severityEnum = new JsonArray();
        severityEnum.add("error");
        severityEnum.add("warning");
        severityEnum.add("all");
        severityProperty.add("enum", severityEnum);
        severityProperty.addProperty("description", "The lowest severity. Default error.");
        properties.add("severity", severityProperty);
    }

    @Override
    public String execute(JsonObject input) {
        String severity = stringArg(input, "severity");
        if (severity == null || severity.isEmpty()) {
            severity = "error";
        }
        // The argument is checked before the editor is touched, so a wrong value reads nothing.
        if (!List.of("error", "warning", "all").contains(severity)) {
            return errorResult("'severity' takes error, warning, or all. The tool read nothing.");
        }

        EditorRead editor = readEditor(input, "read");
        // readEditor reports a failure as a message in problem rather than throwing; state and ref
        // are used only when it is null.
        if (editor.problem != null) {
            return errorResult(editor.problem);
        }
        List<EditorAccess.EditorProblem> markers;
        try {
            markers = connectionResolver.editorAccess().problems(editor.state);
        } catch (EditorAccess.Refusal refusal) {
            return errorResult(refusal.getMessage());
        }
        return formatProblems(editor.state, editor.ref, markers, severity);
    }

    /** The human word for a problem kind; other problem types show their plain plug-in name. */
    static String problemTypeLabel(String markerType) {
        if (SYNTAX_PROBLEM_TYPE.equals(markerType)) {
            return "syntax";
        }
        if (ACTIVATION_PROBLEM_TYPE.equals(markerType)) {
            return "activation";
        }
        if (ATC_PROBLEM_TYPE.equals(markerType)) {
            return "atc";
        }
        // Example: a type 'a.b.customMarker' is shown as customMarker; a type without a dot is
        // shown whole.
        return markerType == null ? "other" : markerType.substring(markerType.lastIndexOf('.') + 1);
    }

    /** The severity word of an Eclipse marker: error, warning, info. */
    static String severityName(int eclipseSeverity) {
        // Eclipse marker severities are 2 for error, 1 for warning and 0 for info; any value above
        // 2 counts as error, any below 1 as info.
        return eclipseSeverity >= 2 ? "error" : eclipseSeverity == 1 ? "warning" : "info";
    }

    static String formatProblems(EditorAccess.EditorState state, AdtObjectRef ref,
                                 List<EditorAccess.EditorProblem> markers, String severity) {
        // Threshold as an Eclipse severity: error keeps 2 and up, warning keeps 1 and up, all
        // keeps everything.
        int minimumSeverity = "error".equals(severity) ? 2 : "warning".equals(severity) ? 1 : 0;

        int errors = 0;
        int warnings = 0;
        List<EditorAccess.EditorProblem> shown = new ArrayList<>();
        // The heading counts cover every marker, not only the shown ones, so with severity error
        // the heading still reports the warnings.
        for (EditorAccess.EditorProblem marker : markers) {
            if (marker.severity >= 2) {
                errors++;
            } else if (marker.severity == 1) {
                warnings++;
            }
            if (marker.severity >= minimumSeverity) {
                shown.add(marker);
            }
        }
        // The editor's own page first, then by page and line.
        shown.sort((a, b) -> {
            boolean aOwn = sameUri(a.pageUri, state.pageUri);
            boolean bOwn = sameUri(b.pageUri, state.pageUri);
            if (aOwn != bOwn) {
                return aOwn ? -1 : 1;
            }
            // String.valueOf lets a marker without a page URI sort as the text 'null' instead of
            // failing.
            int file = String.valueOf(a.pageUri).compareTo(String.valueOf(b.pageUri));
            return file != 0 ? file : Integer.compare(a.line, b.line);
        });

        StringBuilder out = new StringBuilder();
        String heading = ref.name + (ref.tab != null ? " tab " + ref.tab : "");
        String dirty = state.dirty ? "editor not saved" : "editor saved";
        if (shown.isEmpty()) {
            out.append(heading).append(", ").append(dirty).append(": no ")
               .append("error".equals(severity) ? "errors" : "errors or warnings")
               .append(" in the editor.");
            // When nothing is shown, every marker lies below the threshold, so the whole marker
            // count is reported as lower severity; with all, an empty list means there are no
            // markers at all.
            if (!"all".equals(severity) && markers.size() > 0) {
                out.append(' ').append(markers.size())
                   .append(markers.size() == 1 ? " marker" : " markers")
                   .append(" of a lower severity.");
            }
            return out.toString();
        }

        out.append(heading).append(", ").append(dirty).append(". ")
           .append(errors).append(errors == 1 ? " error, " : " errors, ")
           .append(warnings).append(warnings == 1 ? " warning." : " warnings.");

        SourceBlocks.ParsedSource parsed = SourceBlocks.parse(state.text);
        for (EditorAccess.EditorProblem marker : shown) {
            out.append('\n').append(problemTypeLabel(marker.type))
               .append(' ').append(severityName(marker.severity));
            boolean ownFile = sameUri(marker.pageUri, state.pageUri);
            if (!ownFile) {
                // A marker of another editor page: name that page.
                AdtObjectRef otherRef = AdtObjectRef.parse(marker.pageUri);
                out.append(" tab ").append(otherRef.tab != null ? otherRef.tab : otherRef.name);
            }
            int column = marker.column;
            if (marker.line > 0) {
                out.append(" line ").append(marker.line);
                // When Eclipse gives no column, it is derived from the character offset. This
                // happens only for the own page, whose text is at hand, and only if lineOf puts
                // that offset on the marker's reported line; otherwise no col is printed.
                if (column < 0 && ownFile && marker.charStart >= 0
                        && marker.charStart <= state.text.length()) {
                    int[] lineStarts = SourceBlocks.lineStarts(state.text);
                    int markerLine = SourceBlocks.lineOf(state.text, marker.charStart);
                    column = markerLine == marker.line
                            ? marker.charStart - lineStarts[markerLine] : -1;
                }
                if (column >= 0) {
                    out.append(" col ").append(column);
                }
                // The block that contains the line, only for markers of the editor's own page.
                if (ownFile) {
                    SourceBlocks.Block block = SourceBlocks.blockAtLine(parsed, marker.line);
                    if (block != null && block.kind != null && !"section".equals(block.kind)) {
                        out.append(" (").append(block.describe(ref.getClassName())
                                                     .replace(" (implementation)", "")
                                                     .replace(" (definition)", " definition"))
                           .append(", line ").append(marker.line - block.startLine + 1)
                           .append(" of the block)");
                    }
                }
            }
            // Line breaks inside a message are flattened so each marker stays on one output line.
            out.append(": ").append(marker.message.replace('\n', ' '));
        }

        if (state.dirty) {
            out.append("\nEclipse checks the editor text 500 ms after the last change. "
                    + "The list shows the last check.");
        }
        return out.toString();
    }

    /** Compares two page URIs by their canonical form, ignoring case. */
    private static boolean sameUri(String left, String right) {
        if (left == null || right == null) {
            return false;
        }
        // Both URIs become normalized paths lower-cased with the root locale, so differences in
        // case or path form do not split one page into two.
        return AdtUris.normalizePath(AdtUris.toPath(left)).toLowerCase(Locale.ROOT)
                .equals(AdtUris.normalizePath(AdtUris.toPath(right)).toLowerCase(Locale.ROOT));
    }
}
