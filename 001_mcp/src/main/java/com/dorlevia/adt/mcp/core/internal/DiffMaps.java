package com.dorlevia.adt.mcp.core.internal;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * DDIC field map diff and MSAG message diff. Stateless.
 *
 * Field maps compare with {@link ValueComparer} per field. MSAG entries compare
 * on {@link MessageClassReader.MessageEntry#display()}.
 */
final class DiffMaps {

    private DiffMaps() {
    }

    /** Marks a field missing on one side of a diff, in the report lines. */
    static final String MISSING_MARKER = "(missing)";

    /**
     * List the field diffs of two field maps, union in first seen order, a one
     * sided field lists with the marker.
     *
     * @param fields1 field map of from
     * @param fields2 field map of to
     * @return the difference lines, empty when the maps are equal
     */
    static List<String> listFieldDiffs(Map<String, String> fields1, Map<String, String> fields2) {
        List<String> diffs = new ArrayList<>();
        // The field order is that of from, then the fields found only in to. For example, {A, B}
        // and {B, C} give A, B, C.
        Set<String> union = new LinkedHashSet<>(fields1.keySet());
        union.addAll(fields2.keySet());
        for (String field : union) {
            String value1 = fields1.get(field);
            String value2 = fields2.get(field);
            // A field missing on one side is passed as null, and the rule decides whether null
            // matches the other value.
            if (!ValueComparer.equalByRule(field, value1, value2)) {
                diffs.add(field + ": " + (value1 != null ? value1 : MISSING_MARKER)
                        + " | " + (value2 != null ? value2 : MISSING_MARKER));
            }
        }
        return diffs;
    }

    /**
     * The fields whose values differ literally but stand equal by the value
     * rules, for a note.
     *
     * @param fields1 field map of from
     * @param fields2 field map of to
     * @return one entry per field as {@code FIELD (value1 | value2)}
     */
    static List<String> listEqualByRuleDiffs(Map<String, String> fields1, Map<String, String> fields2) {
        List<String> hits = new ArrayList<>();
        Set<String> union = new LinkedHashSet<>(fields1.keySet());
        union.addAll(fields2.keySet());
        for (String field : union) {
            String value1 = fields1.get(field);
            String value2 = fields2.get(field);
            // A field that differs literally lands either here or in listFieldDiffs, never in
            // both. This list is exactly the fields that differ literally but not by rule.
            if (!Objects.equals(value1, value2) && ValueComparer.equalByRule(field, value1, value2)) {
                hits.add(field + " ("
                        + (value1 != null ? value1 : MISSING_MARKER) + " | "
                        + (value2 != null ? value2 : MISSING_MARKER) + ")");
            }
        }
        return hits;
    }

    /**
     * The note over the fields that stand equal by a value rule, or {@code null}
     * when there are none. It names both systems and shows the values.
     *
     * @param fields1 field map of from
     * @param fields2 field map of to
     * @param sys1 project name of from
     * @param sys2 project name of to
     * @return the note line, or {@code null}
     */
    static String buildValueRuleNote(Map<String, String> fields1, Map<String, String> fields2,
            String sys1, String sys2) {
        List<String> hits = listEqualByRuleDiffs(fields1, fields2);
        if (hits.isEmpty()) {
            return null;
        }
        return "note: Equal by the value rules of ADT"
                + " (" + sys1 + " | " + sys2 + "): "
                + String.join(", ", hits) + ".";
    }

    /**
     * The number of fields over the union of both maps, for the status header.
     *
     * @param fields1 field map of from
     * @param fields2 field map of to
     * @return distinct field count
     */
    static int countFieldUnion(Map<String, String> fields1, Map<String, String> fields2) {
        Set<String> union = new LinkedHashSet<>(fields1.keySet());
        union.addAll(fields2.keySet());
        // For example, {A, B} and {B, C} count 3, the same union that listFieldDiffs walks.
        return union.size();
    }

    /**
     * Build the complete field diff result, a status header plus the difference
     * lines or the identical verdict.
     *
     * @param fields1 field map of from
     * @param fields2 field map of to
     * @param sys1 project name of from, for messages
     * @param sys2 project name of to, for messages
     * @return the result block
     */
    static String buildFieldDiffReport(Map<String, String> fields1, Map<String, String> fields2,
            String sys1, String sys2) {
        List<String> diffs = listFieldDiffs(fields1, fields2);
        int allCount = countFieldUnion(fields1, fields2);
        String valueNote = buildValueRuleNote(fields1, fields2, sys1, sys2);
        String noteBlock = valueNote == null ? "" : ("\n" + valueNote);
        if (diffs.isEmpty()) {
            return "Identical. All " + allCount + " fields are the same in both systems."
                    + noteBlock;
        }
        // For example, "1 of 3 fields differ (DEV | PRD):" followed by one line per field. The
        // value note comes last.
        return diffs.size() + " of " + allCount + " fields differ"
                + " (" + sys1 + " | " + sys2 + "):\n"
                + String.join("\n", diffs) + noteBlock;
    }

    /**
     * List the message diffs of two MSAG entry maps, union in first seen order,
     * a one sided message lists with the marker.
     *
     * @param entries1 entry map of from
     * @param entries2 entry map of to
     * @return the difference lines, empty when the maps are equal
     */
    static List<String> listMessageDiffs(Map<String, MessageClassReader.MessageEntry> entries1,
            Map<String, MessageClassReader.MessageEntry> entries2) {
        List<String> diffs = new ArrayList<>();
        Set<String> union = new LinkedHashSet<>(entries1.keySet());
        union.addAll(entries2.keySet());
        for (String number : union) {
            MessageClassReader.MessageEntry entry1 = entries1.get(number);
            MessageClassReader.MessageEntry entry2 = entries2.get(number);
            // A missing side shows the marker, so a message found on one side only always differs.
            String display1 = entry1 != null ? entry1.display() : MISSING_MARKER;
            String display2 = entry2 != null ? entry2.display() : MISSING_MARKER;
            if (!display1.equals(display2)) {
                diffs.add(number + ": " + display1 + " | " + display2);
            }
        }
        return diffs;
    }

    /**
     * Build the complete message diff result, the difference lines or the
     * identical verdict.
     *
     * @param entries1 entry map of from
     * @param entries2 entry map of to
     * @param sys1 project name of from, for messages
     * @param sys2 project name of to, for messages
     * @return the result block
     */
    static String buildMessageDiffReport(Map<String, MessageClassReader.MessageEntry> entries1,
            Map<String, MessageClassReader.MessageEntry> entries2, String sys1, String sys2) {
        List<String> diffs = listMessageDiffs(entries1, entries2);
        // The union is only used for the count in the identical verdict. The differ line gives the
        // diff count alone.
        Set<String> union = new LinkedHashSet<>(entries1.keySet());
        union.addAll(entries2.keySet());
        if (diffs.isEmpty()) {
            return "Identical. All " + union.size() + " messages are the same in both systems.";
        }
        return diffs.size() + " messages differ"
                + " (" + sys1 + " | " + sys2 + "):\n"
                + String.join("\n", diffs);
    }
}
