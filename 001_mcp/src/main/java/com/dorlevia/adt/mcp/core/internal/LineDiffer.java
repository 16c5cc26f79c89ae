package com.dorlevia.adt.mcp.core.internal;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.compare.rangedifferencer.IRangeComparator;
import org.eclipse.compare.rangedifferencer.RangeDifference;
import org.eclipse.compare.rangedifferencer.RangeDifferencer;

/**
 * Computes line-based unified diffs with Eclipse Compare's RangeDifferencer.
 *
 * <p>When the diff lines exceed the cap, only the hunk headers are printed,
 * followed by a note with the hunk and line counts.</p>
 */
public final class LineDiffer {

    /** Default cap on diff lines before only hunk headers are printed. */
    static final int MAX_HUNK_GAP = 400;

    /**
     * The result of a line diff.
     *
     * @param text the unified diff or an empty string when the texts are identical
     * @param added number of added lines
     * @param removed number of removed lines
     * @param hunks number of hunks
     * @param identical the two texts are identical
     */
    public static final class DiffResult {

        public final String text;
        public final int added;
        public final int removed;
        public final int hunks;
        public final boolean identical;

        DiffResult(String text, int added, int removed, int hunks, boolean identical) {
            this.text = text;
            this.added = added;
            this.removed = removed;
            this.hunks = hunks;
            this.identical = identical;
        }

        /** Short status-line form. */
        public String summary() {
            // The minus sign is U+2212, not an ASCII hyphen.
            return hunks + " hunks, +" + added + " \u2212" + removed;
        }
    }

    private LineDiffer() {
    }

    /**
     * Computes a unified diff of two source texts.
     *
     * @param oldText the left-hand text
     * @param newText the right-hand text
     * @param context context lines around each change
     * @return the diff result; never null
     */
    public static DiffResult diff(String oldText, String newText, int context) {
        return diffLines(splitLines(oldText), splitLines(newText), context);
    }

    /**
     * Computes a unified diff with an explicit full-text line cap.
     */
    public static DiffResult diffWithLimit(String oldText, String newText,
                                           int context, int fullTextMaxHunkGap) {
        return diffLinesWithCap(splitLines(oldText), splitLines(newText),
                context, fullTextMaxHunkGap);
    }

    /** Computes a unified diff of two line sequences. */
    public static DiffResult diffLines(String[] oldLines, String[] newLines, int context) {
        return diffLinesWithCap(oldLines, newLines, context, MAX_HUNK_GAP);
    }

    /**
     * Diffs two ranges of one file: hunk headers carry the true line numbers
     * of the file, so patch text and error lines refer to the file text.
     */
    public static DiffResult diffRange(String oldText, String newText, int context,
            int oldFirstLine, int newFirstLine) {
        // First lines are 1-based, so the base is one less. Example: oldFirstLine 120 with a
        // change at index 0 and no context gives the header "@@ -120,...".
        return computeDiff(splitLines(oldText), splitLines(newText), context,
                MAX_HUNK_GAP,
                oldFirstLine - 1, newFirstLine - 1);
    }

    private static DiffResult diffLinesWithCap(String[] oldLines, String[] newLines,
                                               int context, int hunkCap) {
        return computeDiff(oldLines, newLines, context, hunkCap, 0, 0);
    }

    private static DiffResult computeDiff(String[] oldLines, String[] newLines,
            int context, int hunkCap, int oldLineBase, int newLineBase) {
        // A negative context is treated as zero.
        int ctx = Math.max(0, context);
        RangeDifference[] ranges = RangeDifferencer.findDifferences(
                new LineComparator(oldLines), new LineComparator(newLines));

        List<RangeDifference> changes = new ArrayList<>();
        int added = 0;
        int removed = 0;
        for (RangeDifference range : ranges) {
            // Only changed ranges are kept. A replacement counts its left lines as removed and its
            // right lines as added.
            if (range.kind() == RangeDifference.NOCHANGE) {
                continue;
            }
            changes.add(range);
            removed += range.leftLength();
            added += range.rightLength();
        }
        if (changes.isEmpty()) {
            return new DiffResult("", 0, 0, 0, true);
        }

        // Groups changes whose context bubbles overlap: two changes merge
        // when the gap between them is at most twice the context.
        List<int[]> hunkRanges = groupHunks(changes, ctx);

        // All hunks are built first, so the cap check applies to the whole
        // text: the bodies are printed all or not at all.
        List<String> headers = new ArrayList<>();
        List<String> bodies = new ArrayList<>();
        int totalLines = 0;
        for (int[] hunk : hunkRanges) {
            StringBuilder body = new StringBuilder();
            headers.add(formatHunk(changes, hunk[0], hunk[1],
                    oldLines, newLines, ctx, body, oldLineBase, newLineBase));
            bodies.add(body.toString());
            totalLines += countLines(body.toString());
        }

        StringBuilder text = new StringBuilder();
        // A cap of zero or below turns truncation off. The count includes context lines, not only
        // + and - lines.
        boolean truncate = hunkCap > 0 && totalLines > hunkCap;
        for (int h = 0; h < headers.size(); h++) {
            if (text.length() > 0) {
                text.append("\n");
            }
            text.append(headers.get(h));
            if (!truncate) {
                text.append("\n").append(bodies.get(h));
            }
        }
        if (truncate) {
            text.append("\n(").append(headers.size()).append(" hunks, ").append(totalLines)
                    .append(" diff lines over the ").append(hunkCap)
                    .append("-line cap. The tool printed the hunk headers only.)");
        }
        return new DiffResult(text.toString(), added, removed, headers.size(), false);
    }

    private static List<int[]> groupHunks(List<RangeDifference> changes, int context) {
        List<int[]> groups = new ArrayList<>();
        int i = 0;
        while (i < changes.size()) {
            int last = i;
            while (last + 1 < changes.size()) {
                RangeDifference current = changes.get(last);
                RangeDifference next = changes.get(last + 1);
                // The gap is measured on the old side only. Example: with context 3, a change
                // ending before old index 10 and the next starting at 16 give gap 6, which is at
                // most 6, so they form one hunk.
                int gap = next.leftStart() - (current.leftStart() + current.leftLength());
                if (gap <= 2 * context) {
                    last++;
                } else {
                    break;
                }
            }
            groups.add(new int[]{i, last});
            i = last + 1;
        }
        return groups;
    }

    private static String formatHunk(List<RangeDifference> changes, int firstIndex,
                                     int lastIndex, String[] oldLines, String[] newLines,
                                     int context, StringBuilder text,
                                     int oldLineBase, int newLineBase) {
        RangeDifference first = changes.get(firstIndex);
        RangeDifference last = changes.get(lastIndex);
        // Start and end are clamped to the text, so a change near the top or bottom gets less
        // context.
        int oldStart = Math.max(0, first.leftStart() - context);
        int newStart = Math.max(0, first.rightStart() - context);
        int oldEnd = Math.min(oldLines.length, last.leftStart() + last.leftLength() + context);
        int newEnd = Math.min(newLines.length, last.rightStart() + last.rightLength() + context);

        int oldLine = oldStart;
        for (int index = firstIndex; index <= lastIndex; index++) {
            RangeDifference range = changes.get(index);
            // Context lines are taken from the old text. They equal the new lines because the
            // differencer reported them as unchanged.
            while (oldLine < range.leftStart()) {
                text.append(" ").append(oldLines[oldLine]).append("\n");
                oldLine++;
            }
            for (int i = range.leftStart(); i < range.leftStart() + range.leftLength(); i++) {
                text.append("-").append(oldLines[i]).append("\n");
                // oldLine also moves over removed lines, so the next context run starts after
                // them.
                oldLine++;
            }
            for (int i = range.rightStart(); i < range.rightStart() + range.rightLength(); i++) {
                text.append("+").append(newLines[i]).append("\n");
            }
        }
        while (oldLine < oldEnd) {
            text.append(" ").append(oldLines[oldLine]).append("\n");
            oldLine++;
        }

        return "@@ -" + (oldStart + 1 + oldLineBase) + "," + (oldEnd - oldStart)
                + " +" + (newStart + 1 + newLineBase) + "," + (newEnd - newStart) + " @@";
    }

    private static int countLines(String text) {
        if (text.isEmpty()) {
            return 0;
        }
        int newlines = 0;
        for (int i = 0; i < text.length(); i++) {
            // Every body line ends with "\n", so the newline count equals the line count.
            if (text.charAt(i) == '\n') {
                newlines++;
            }
        }
        return newlines;
    }

    static String[] splitLines(String text) {
        if (text == null || text.isEmpty()) {
            return new String[0];
        }
        // The limit -1 keeps trailing empty strings, so "a\n" gives ["a", ""]. "\r" stays in the
        // line, so CRLF and LF lines compare unequal.
        return text.split("\n", -1);
    }

    static final class LineComparator implements IRangeComparator {

        private final String[] lines;

        LineComparator(String[] lines) {
            this.lines = lines;
        }

        @Override
        public int getRangeCount() {
            return lines.length;
        }

        @Override
        public boolean rangesEqual(int thisIndex, IRangeComparator other, int otherIndex) {
            LineComparator otherLines = (LineComparator) other;
            // The cast assumes both sides are LineComparator, which holds for every call in
            // computeDiff.
            return lines[thisIndex].equals(otherLines.lines[otherIndex]);
        }

        @Override
        public boolean skipRangeComparison(int length, int maxLength, IRangeComparator other) {
            // Returning false makes the differencer compare every range rather than skip any.
            return false;
        }
    }
}
