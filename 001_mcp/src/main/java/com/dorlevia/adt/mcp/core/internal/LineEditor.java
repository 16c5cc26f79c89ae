package com.dorlevia.adt.mcp.core.internal;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Applies line-based block edits to ABAP source.
 */
final class LineEditor {

    private LineEditor() {}

    /** One block to replace: line range 1-based inclusive plus replacement text. */
    static final class LineEdit {
        final int start;
        final int end;
        final String text;

        LineEdit(int start, int end, String text) {
            this.start = start;
            this.end = end;
            this.text = text;
        }
    }

    /**
     * Builds an edit from one side (def or impl) of an object-structure member.
     * Returns null when the range lies outside the source.
     */
    static LineEdit readRange(JsonObject member, String side, String text, int totalLines) {
        // side is "def" or "impl", and the matching Start key must be present.
        int start = member.get(side + "Start").getAsInt();
        int end = member.has(side + "End") ? member.get(side + "End").getAsInt() : start;
        // A range that is empty or reaches outside 1..totalLines yields null rather than an
        // exception.
        if (start < 1 || start > totalLines || end < start || end > totalLines) {
            return null;
        }
        return new LineEdit(start, end, text);
    }

    static String readIncludePath(JsonObject member, String side) {
        return member.has(side + "Path") ? member.get(side + "Path").getAsString() : "";
    }

    static boolean overlaps(LineEdit a, LineEdit b) {
        // The ranges are inclusive, so 3..5 and 5..7 overlap.
        return a.start <= b.end && b.start <= a.end;
    }

    static List<String> splitLines(String text) {
        // Returns a mutable list because applyEdits removes and inserts in place. The limit -1
        // keeps trailing empty lines.
        return new ArrayList<>(Arrays.asList((text != null ? text : "").split("\n", -1)));
    }

    /**
     * Replaces line ranges from the end toward the top so earlier ranges keep
     * their numbers. Edits must not overlap.
     */
    static String applyEdits(List<String> lines, List<LineEdit> edits) {
        List<LineEdit> ordered = new ArrayList<>(edits);
        // Descending start order keeps the line numbers of edits not yet applied valid.
        ordered.sort((a, b) -> Integer.compare(b.start, a.start));
        for (LineEdit e : ordered) {
            for (int i = e.end; i >= e.start; i--) {
                lines.remove(i - 1);
            }
            // Trailing empty strings are dropped, so a final newline of the text inserts no extra
            // empty line. Empty replacement text still inserts one empty line.
            lines.addAll(e.start - 1, Arrays.asList(e.text.split("\n")));
        }
        return String.join("\n", lines);
    }
}
