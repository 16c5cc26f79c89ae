package com.dorlevia.adt.mcp.internal;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.compare.rangedifferencer.IRangeComparator;
import org.eclipse.compare.rangedifferencer.RangeDifference;
import org.eclipse.compare.rangedifferencer.RangeDifferencer;

/**
 * Unified-diff text builder backed by Eclipse's org.eclipse.compare
 * RangeDifferencer. The engine hands back changed line ranges; this class
 * renders them as conventional unified diff (@@ -l,c +l,c @@ headers, the given
 * number of context lines, hunks merged when their context windows touch).
 *
 * Size control: when an edit would render more than 400 diff lines, only the
 * hunk headers are returned plus a short note.
 */
public final class UnifiedDiff {

    /** Above this many rendered diff lines, output degrades to header-only. */
    static final int lineCap = 400;

    /** A computed diff: the rendered text plus summary counts. */
    public static final class DiffResult {
        public final String text;
        public final int addedLines;
        public final int removedLines;
        public final int hunkCount;
        public final boolean unchanged;

        DiffResult(String text, int added, int removed, int hunks, boolean unchanged) {
            this.text = text;
            this.addedLines = added;
            this.removedLines = removed;
            this.hunkCount = hunks;
            this.unchanged = unchanged;
        }

        public String summary() {
            // The separator before the removed count is the Unicode minus sign (U+2212), not an
            // ASCII hyphen, e.g. "2 hunks, +5 −3".
            return hunkCount + " hunks, +" + addedLines + " \u2212" + removedLines;
        }
    }

    private UnifiedDiff() {}

    /** Diff two full texts (splits on \n) with the given context window. */
    public static DiffResult diff(String oldText, String newText, int context) {
        return diffLines(splitLines(oldText), splitLines(newText), context);
    }

    /** Diff two pre-split line arrays with the given context window. */
    public static DiffResult diffLines(String[] oldLines, String[] newLines, int context) {
        // A negative context is clamped to 0, so hunks then show only changed lines.
        int ctx = Math.max(0, context);
        RangeDifference[] diffs = RangeDifferencer.findDifferences(
            new LineComparator(oldLines), new LineComparator(newLines));

        List<RangeDifference> changes = new ArrayList<>();
        int added = 0;
        int removed = 0;
        for (RangeDifference d : diffs) {
            // RangeDifferencer emits equal ranges too; keep only real changes.
            if (d.kind() == RangeDifference.NOCHANGE) {
                continue;
            }
            changes.add(d);
            // leftLength counts old lines and rightLength counts new lines, so replacing 3 lines
            // with 2 adds 3 to removed and 2 to added.
            removed += d.leftLength();
            added += d.rightLength();
        }

        if (changes.isEmpty()) {
            // Identical inputs give empty text, zero counts and unchanged=true, never a header.
            return new DiffResult("", 0, 0, 0, true);
        }

        // Merge changes whose context windows touch (gap of <= 2*ctx equal lines).
        List<int[]> hunks = mergeHunks(changes, ctx);

        List<String> hunkTexts = new ArrayList<>();
        List<String> hunkBodies = new ArrayList<>();
        int totalDiffLines = 0;
        for (int[] hunk : hunks) {
            StringBuilder body = new StringBuilder();
            String header = formatHunk(changes, hunk[0], hunk[1],
                oldLines, newLines, ctx, body);
            hunkTexts.add(header);
            hunkBodies.add(body.toString());
            // Every body line ends in '\n', so counting newlines gives the number of rendered diff
            // lines.
            totalDiffLines += countLines(body.toString());
        }

        StringBuilder text = new StringBuilder();
        // The cap applies to the total across all hunks, not to each hunk. Headers are kept either
        // way, so the caller still sees where the changes are.
        boolean capped = totalDiffLines > lineCap;
        for (int i = 0; i < hunkTexts.size(); i++) {
            if (text.length() > 0) {
                text.append("\n");
            }
            text.append(hunkTexts.get(i));
            if (!capped) {
                text.append("\n").append(hunkBodies.get(i));
            }
        }
        if (capped) {
            text.append("\n(").append(hunkTexts.size()).append(" hunks, ")
                .append(totalDiffLines).append(" diff lines over the ")
                .append(lineCap).append("-line cap. The tool printed the hunk headers only.)");
        }
        return new DiffResult(text.toString(), added, removed, hunkTexts.size(), false);
    }

    /**
     * Returns inclusive [first, last] index pairs into changes. Gaps are measured on the old side:
     * with ctx=3, a change ending at old line 10 merges with one starting at 16 (gap 6) but not
     * with one at 17 (gap 7).
     */
    private static List<int[]> mergeHunks(List<RangeDifference> changes, int ctx) {
        List<int[]> hunks = new ArrayList<>();
        int i = 0;
        while (i < changes.size()) {
            int start = i;
            int end = start;
            while (end + 1 < changes.size()) {
                RangeDifference cur = changes.get(end);
                RangeDifference next = changes.get(end + 1);
                int gapStart = cur.leftStart() + cur.leftLength();
                int gap = next.leftStart() - gapStart;
                if (gap <= 2 * ctx) {
                    end++;
                } else {
                    break;
                }
            }
            hunks.add(new int[] { start, end });
            i = end + 1;
        }
        return hunks;
    }

    private static String formatHunk(List<RangeDifference> changes, int startIdx, int endIdx,
            String[] oldLines, String[] newLines, int ctx, StringBuilder body) {
        RangeDifference first = changes.get(startIdx);
        RangeDifference last = changes.get(endIdx);

        // Both windows are clamped to the file bounds, so hunks near the start or end get fewer
        // context lines.
        int oldStart = Math.max(0, first.leftStart() - ctx);
        int newStart = Math.max(0, first.rightStart() - ctx);
        int oldEnd = Math.min(oldLines.length,
            last.leftStart() + last.leftLength() + ctx);
        int newEnd = Math.min(newLines.length,
            last.rightStart() + last.rightLength() + ctx);

        // Walk the hunk with a cursor on the old side: context (' ') and
        // deletions ('-') advance it, insertions ('+') come from the new side.
        int oi = oldStart;
        for (int c = startIdx; c <= endIdx; c++) {
            RangeDifference d = changes.get(c);
            // Equal lines between merged changes are emitted here as context. The cursor starts at
            // oldStart, so this also writes the leading context.
            while (oi < d.leftStart()) {
                body.append(" ").append(oldLines[oi]).append("\n");
                oi++;
            }
            for (int j = d.leftStart(); j < d.leftStart() + d.leftLength(); j++) {
                body.append("-").append(oldLines[j]).append("\n");
                oi++;
            }
            for (int j = d.rightStart(); j < d.rightStart() + d.rightLength(); j++) {
                body.append("+").append(newLines[j]).append("\n");
            }
        }
        while (oi < oldEnd) {
            body.append(" ").append(oldLines[oi]).append("\n");
            oi++;
        }

        int oldCount = oldEnd - oldStart;
        int newCount = newEnd - newStart;
        // Starts are printed 1-based, and counts include the context lines. For example, one
        // changed old line at index 5 with ctx=3 in a long file gives oldStart 2 and oldEnd 9,
        // printed as "-3,7".
        return "@@ -" + (oldStart + 1) + "," + oldCount + " +" + (newStart + 1) + "," + newCount + " @@";
    }

    private static int countLines(String s) {
        if (s.isEmpty()) {
            return 0;
        }
        int n = 0;
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == '\n') {
                n++;
            }
        }
        return n;
    }

    static String[] splitLines(String text) {
        // Null and empty both give zero lines, while "\n" gives two empty lines, so those texts
        // diff as different.
        if (text == null || text.isEmpty()) {
            return new String[0];
        }
        // Limit -1 keeps trailing empty strings, so a text ending in '\n' gets a final empty line,
        // and a changed trailing newline shows up as a change.
        return text.split("\n", -1);
    }

    /** IRangeComparator over an array of lines — compares line contents exactly. */
    static final class LineComparator implements IRangeComparator {
        private final String[] lines;

        LineComparator(String[] lines) {
            this.lines = lines;
        }

        public int getRangeCount() {
            return lines.length;
        }

        public boolean rangesEqual(int thisIndex, IRangeComparator other, int otherIndex) {
            // Lines compare with exact equals, with no whitespace or case folding. The cast relies
            // on diffLines always pairing two LineComparators.
            return lines[thisIndex].equals(((LineComparator) other).lines[otherIndex]);
        }

        public boolean skipRangeComparison(int length, int maxLength, IRangeComparator other) {
            // Returning false means the differencer never skips range comparisons.
            return false;
        }
    }
}
