/*
 * Chooses which two entries of a version history a diff compares. filterVersions turns the JSON
 * array into a list sorted newest first by date. selectVersion and selectActiveVersion each find
 * one target entry in that list, and findPreviousVersion walks toward older entries for the first
 * numbered one. The result travels in a VersionSelection that holds either both versions plus
 * notes that explain the choice, or only a reason for selecting nothing.
 */
package com.dorlevia.adt.mcp.core.internal;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Picks the two sides of a comparison out of an ADT version history.
 */
final class VersionSelector {

    /**
     * The outcome of a selection: the chosen version, the version to compare it with, notes on
     * the choice, and the reason when nothing was selected.
     */
    static final class VersionSelection {

        /**
         * Target version; it stays null when reason is set.
         */
        JsonObject version;

        /**
         * Older side of the comparison; it may be null even when version is set, if no older
         * numbered entry exists.
         */
        JsonObject previousVersion;

        final List<String> notes = new ArrayList<>();

        /**
         * Set only when no target was found; the texts then point the caller to other tools.
         */
        String reason;

        String versionLabel() {
            return VersionSelector.versionLabel(version);
        }

        String previousVersionLabel() {
            return VersionSelector.versionLabel(previousVersion);
        }
    }

    private VersionSelector() {
    }

    /**
     * Drops versions flagged as test transports unless they carry the named transport, and sorts
     * the rest by date, newest first; versions without a date come last.
     */
    static List<JsonObject> filterVersions(JsonArray versions, String transport) {
        // transport must be non-null whenever the array holds an entry flagged isTestTransport,
        // because it is compared directly with that entry's transport.
        List<JsonObject> filtered = new ArrayList<>();
        if (versions != null) {
            for (int i = 0; i < versions.size(); i++) {
                JsonObject version = versions.get(i).getAsJsonObject();
                boolean isTestVersion = version.has("isTestTransport")
                        && version.get("isTestTransport").getAsBoolean();
                if (!isTestVersion) {
                    filtered.add(version);
                } else if (transport.equalsIgnoreCase(transportOf(version))) {
                    filtered.add(version);
                }
            }
        }
        // Keys are compared as strings in reverse, so the order follows text order; List.sort is
        // stable, so entries with equal keys keep their array order, and null keys go last.
        filtered.sort(Comparator.comparing(VersionSelector::dateKey,
                Comparator.nullsLast(Comparator.reverseOrder())));
        return filtered;
    }

    /**
     * Selects the version of a named transport and the numbered version before it by date. When
     * no numbered version carries the transport, the active version 00000 may carry it.
     */
    static VersionSelection selectVersion(JsonArray versions, String transport) {
        VersionSelection selection = new VersionSelection();
        List<JsonObject> filtered = filterVersions(versions, transport);

        // First pass: the newest numbered entry by date that carries the transport; the active
        // 00000 entry is considered only when none does.
        int index = -1;
        for (int i = 0; i < filtered.size(); i++) {
            if (isNumbered(filtered.get(i))
                    && transport.equalsIgnoreCase(transportOf(filtered.get(i)))) {
                index = i;
                break;
            }
        }
        if (index < 0) {
            for (int i = 0; i < filtered.size(); i++) {
                if ("00000".equals(VersionHistory.getVersionId(filtered.get(i)))
                        && transport.equalsIgnoreCase(transportOf(filtered.get(i)))) {
                    index = i;
                    selection.notes.add("No numbered version carries request " + transport
                            + ". The active version 00000 carries it. The tool compared"
                            + " the active version with the version before it.");
                    break;
                }
            }
        }
        if (index < 0) {
            selection.reason = "No version of this object carries request " + transport
                    + ". The tool compared nothing."
                    + " sap_object_versions lists the versions.";
            return selection;
        }

        selection.version = filtered.get(index);
        // The previous version is the next numbered entry after index in the date-sorted list,
        // that is, the newest older numbered one.
        selection.previousVersion = findPreviousVersion(filtered, index);
        return selection;
    }

    /**
     * Selects the active version 00000 and the numbered version before it by date. Notes tell
     * when the newest version by number differs from it and when an inactive version 99999
     * exists.
     */
    static VersionSelection selectActiveVersion(JsonArray versions, String transport) {
        VersionSelection selection = new VersionSelection();
        List<JsonObject> filtered = filterVersions(versions, transport);

        int index = -1;
        for (int i = 0; i < filtered.size(); i++) {
            if ("00000".equals(VersionHistory.getVersionId(filtered.get(i)))) {
                index = i;
                break;
            }
        }
        if (index < 0) {
            selection.reason = "The object has no active version."
                    + " The tool compared nothing."
                    + " sap_pull_source with version=inactive reads the saved source.";
            return selection;
        }

        selection.version = filtered.get(index);
        selection.previousVersion = findPreviousVersion(filtered, index);
        // Compare the date order with the newest version by number.
        JsonArray filteredArray = new JsonArray();
        filtered.forEach(filteredArray::add);
        // getLatestVersion receives the filtered list, so test-transport entries of other requests
        // take no part.
        JsonObject newestNumbered = VersionHistory.getLatestVersion(filteredArray);
        // Example: when the active version sorts last by date, the newest version by number fills
        // the empty side with a note; when the date rule picks 00003 but the newest by number is
        // 00004, the choice stays and the note names the 00004 to 00000 pair.
        if (selection.previousVersion == null && newestNumbered != null) {
            selection.previousVersion = newestNumbered;
            selection.notes.add("No version is older than the active version by date."
                    + " The newest version by number is " + VersionHistory.getVersionId(newestNumbered)
                    + dateSuffix(newestNumbered) + ". The tool compared it with the active version.");
        } else if (selection.previousVersion != null && newestNumbered != null
                && !VersionHistory.getVersionId(newestNumbered)
                        .equals(VersionHistory.getVersionId(selection.previousVersion))) {
            selection.notes.add("The version before the active version by date is "
                    + VersionHistory.getVersionId(selection.previousVersion)
                    + " (the Eclipse rule). The newest version by number is "
                    + VersionHistory.getVersionId(newestNumbered) + dateSuffix(newestNumbered)
                    + ". sap_object_diff with from=" + VersionHistory.getVersionId(newestNumbered)
                    + " and to=00000 compares that pair.");
        }

        // The inactive entry is looked up in the unfiltered array, and the note is added only when
        // the returned entry's id is exactly 99999.
        JsonObject inactive = VersionHistory.findVersion(versions, "99999");
        if (inactive != null && "99999".equals(VersionHistory.getVersionId(inactive))) {
            selection.notes.add("The inactive version 99999"
                    + dateSuffix(inactive)
                    + " holds a saved change that is not active."
                    + " The tool compared the active version."
                    + " sap_object_diff with from=00000 and to=99999"
                    + " shows the saved change.");
        }
        return selection;
    }

    private static JsonObject findPreviousVersion(List<JsonObject> filtered, int index) {
        // Scans only the entries after index, which the sort makes older or undated, and skips
        // 00000 and 99999.
        for (int i = index + 1; i < filtered.size(); i++) {
            if (isNumbered(filtered.get(i))) {
                return filtered.get(i);
            }
        }
        return null;
    }

    static boolean isNumbered(JsonObject version) {
        int number = VersionHistory.parseVersionNumber(VersionHistory.getVersionId(version));
        // Excludes 00000, 99999 and any id that parses to zero or less.
        return number > 0 && number != VersionHistory.parseVersionNumber("99999");
    }

    static String transportOf(JsonObject version) {
        // A missing transport gives an empty string, which never matches a non-empty request
        // number.
        return version.has("transport") ? version.get("transport").getAsString().trim() : "";
    }

    private static String dateKey(JsonObject version) {
        // updated is preferred over date; an entry with neither gets null and sorts last.
        String updated = version.has("updated") ? version.get("updated").getAsString().trim() : "";
        if (updated.isEmpty()) {
            updated = version.has("date") ? version.get("date").getAsString().trim() : "";
        }
        return updated.isEmpty() ? null : updated;
    }

    private static String dateSuffix(JsonObject version) {
        String date = version.has("date") ? version.get("date").getAsString().trim() : "";
        // Returns " (date)" for the notes, or an empty string when the date is missing.
        return date.isEmpty() ? "" : " (" + date + ")";
    }

    static String versionLabel(JsonObject version) {
        if (version == null) {
            return "";
        }
        String id = VersionHistory.getVersionId(version);
        // Example: 00000 becomes active and 00012 becomes v00012; a null version gives an empty
        // label.
        return "00000".equals(id) ? "active" : "v" + id;
    }
}
