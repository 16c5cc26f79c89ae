package com.dorlevia.adt.mcp.core.internal;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.UnaryOperator;

/**
 * Compares one member block across the version history of an object and reports the versions that
 * changed it.
 */
final class VersionDiffer {

    private VersionDiffer() {}

    static final int maxVersions = 10;

    // Longest title shown in a comparison row.
    private static final int maxTitleLength = 60;

    /**
     * Maps a member-kind parameter value to the ABAP declaration keywords the
     * include scanner accepts for it.
     */
    static Set<String> keywordsForCode(String code) {
        // An unknown code gives an empty set, so findMemberIn matches nothing for it.
        return switch (code) {
            case "meth" -> Set.of("METHODS", "CLASS-METHODS");
            case "attr" -> Set.of("DATA", "CLASS-DATA", "CONSTANTS");
            case "type" -> Set.of("TYPES");
            case "evnt" -> Set.of("EVENTS", "CLASS-EVENTS");
            case "ob"   -> Set.of("ALIASES");
            default      -> Set.of();
        };
    }

    static final class MemberMatch {
        /** The source lines of the declaring statement. */
        final String name;
        /** True when the statement declares more than one name. */
        final boolean multipleNames;

        MemberMatch(String name, boolean multipleNames) {
            this.name = name;
            this.multipleNames = multipleNames;
        }
    }

    /**
     * Returns the first statement with an accepted keyword that declares lookupName, or null.
     * Literals and comments are stripped first so a name inside them cannot match.
     */
    static MemberMatch findMemberIn(String source, String lookupName, Set<String> keywordSet) {
        List<String> strippedLines = AbapSource.stripLiteralsAndComments(AbapSource.splitLines(source));
        for (AbapSource.Statement stmt : AbapSource.splitStatements(strippedLines, 1)) {
            if (!keywordSet.contains(stmt.keyword())) continue;
            // The statement's line numbers address the original source.
            List<String> elements = AbapSource.statementItems(stmt);
            for (String element : elements) {
                if (lookupName.equalsIgnoreCase(AbapSource.leadingName(element))) {
                    // The lines are taken from the unstripped source, so the returned text keeps
                    // its comments and literals.
                    String block = AbapSource.extractLines(source, stmt.startLine, stmt.endLine);
                    // multipleNames is true for a chained declaration such as "DATA: a, b.".
                    return new MemberMatch(block, elements.size() > 1);
                }
            }
        }
        return null;
    }

    /** One scanned version entry: its metadata fragment plus the fetched content. */
    static final class VersionEntry {
        final JsonObject entry;
        /** The scoped block text, null when the member is absent or the read failed. */
        String content;
        /** The read failure message, or null. */
        String error;

        VersionEntry(JsonObject entry) { this.entry = entry; }
    }

    /**
     * Walks the newest version entries (newest first), reads each version body
     * through the supplied scoper, and summarizes which versions changed the
     * scoped block. A read failure marks that row as not compared instead of
     * aborting the scan.
     */
    static String diffVersions(AdtClient client, String notFound, JsonArray versions,
                               UnaryOperator<String> scoper, int scan,
                               List<String> scanNotes) {
        int available = versions == null ? 0 : versions.size();
        // At least one entry is read but never more than exist. scan 0 with 5 versions reads 1,
        // and no versions reads none.
        int count = Math.min(Math.max(1, scan), available);

        List<VersionEntry> entries = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            VersionEntry ve = new VersionEntry(versions.get(i).getAsJsonObject());
            try {
                String body = VersionHistory.fetchContent(client, VersionHistory.getContentLink(ve.entry),
                    stringField(ve.entry, "contentType"));
                ve.content = scoper.apply(body);
            } catch (RuntimeException e) {
                ve.error = e.getMessage();
            }
            entries.add(ve);
        }

        // Each version is compared with the next older one; failed rows are
        // listed instead of compared.
        List<String> changed = new ArrayList<>();
        List<String> unknown = new ArrayList<>();
        for (int i = 0; i < entries.size(); i++) {
            VersionEntry ve = entries.get(i);
            if (ve.error != null) {
                unknown.add("Version " + VersionHistory.getVersionId(ve.entry) + ": the content read failed ("
                    + ve.error + "). The tool did not compare this version.");
                continue;
            }
            // The last scanned entry has no older entry to compare with.
            if (i + 1 >= entries.size()) {
                // The oldest scanned entry counts as added only when it is the
                // oldest version of the object.
                if (count != available) continue;
                if (ve.content != null) changed.add(describeVersion(ve.entry) + " (added)");
                continue;
            }
            VersionEntry older = entries.get(i + 1);
            // A pair whose older read failed is skipped. The failure is already listed under its
            // own row.
            if (older.error != null) continue;
            // Null content means the member is absent. Absent to present is "added", present to
            // absent is "removed", and absent in both is no change.
            if (ve.content != null && older.content == null)
                changed.add(describeVersion(ve.entry) + " (added)");
            else if (ve.content == null && older.content != null)
                changed.add(describeVersion(ve.entry) + " (removed)");
            else if (ve.content != null
                    && !trimTrailingNewlines(ve.content).equals(trimTrailingNewlines(older.content)))
                changed.add(describeVersion(ve.entry));
        }

        StringBuilder sb = new StringBuilder(notFound).append(": ")
            .append(changed.size())
            .append(changed.size() == 1 ? " change" : " changes")
            .append(" in ").append(count)
            .append(count == 1 ? " scanned version" : " scanned versions");
        for (String v : changed) sb.append('\n').append(v);
        if (changed.isEmpty()) {
            sb.append("\nThe member block is the same in all scanned versions.");
        }
        for (String u : unknown) sb.append('\n').append(u);
        for (String note : scanNotes) sb.append('\n').append(note);
        if (available == 0) {
            sb.append("\nThe object has no version entries.");
        } else if (count == available) {
            sb.append("\nScanned all ").append(available)
              .append(available == 1 ? " version." : " versions.");
        } else {
            sb.append("\nScanned ").append(count).append(" of ").append(available)
              .append(" versions (newest ").append(VersionHistory.getVersionId(entries.get(0).entry))
              .append(", oldest ").append(VersionHistory.getVersionId(entries.get(count - 1).entry))
              .append("). Older versions were not scanned.");
        }
        return sb.toString();
    }

    /** One comparison row: id, date, author, transport and title. */
    private static String describeVersion(JsonObject entry) {
        String transport = stringField(entry, "transport");
        // Keeps the row on one line.
        String title = stringField(entry, "title").replace("\n", " ").trim();
        if (title.length() > maxTitleLength) title = title.substring(0, maxTitleLength);
        StringBuilder row = new StringBuilder(stringField(entry, "id"))
            .append(' ').append(stringField(entry, "date"))
            .append(' ').append(stringField(entry, "author"))
            .append(' ').append(transport.isEmpty() ? "-" : transport);
        if (!title.isEmpty()) row.append(' ').append(title);
        return row.toString();
    }

    /** Equality over the block text so a trailing blank-line difference stays silent. */
    private static String trimTrailingNewlines(String s) {
        // Line endings are normalized first, so CRLF against LF alone is not reported as a change.
        String n = s.replace("\r\n", "\n").replace("\r", "\n");
        int end = n.length();
        while (end > 0 && n.charAt(end - 1) == '\n') end--;
        return n.substring(0, end);
    }

    private static String stringField(JsonObject entry, String key) {
        return entry.has(key) && !entry.get(key).isJsonNull()
            ? entry.get(key).getAsString() : "";
    }

    /** Label for a member kind and block side. */
    static String kindLabel(String code, boolean implPart) {
        String scanErrorLabel = switch (code) {
            case "meth" -> "method";
            case "attr" -> "attribute";
            case "type" -> "type";
            case "evnt" -> "event";
            case "ob"   -> "alias";
            default      -> code;
        };
        // An unknown code is used as the label itself, lower-cased: "XYZ" with implPart false
        // gives "xyz definition".
        return (scanErrorLabel + " " + (implPart ? "implementation" : "definition")).toLowerCase(Locale.ROOT);
    }
}
