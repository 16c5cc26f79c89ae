/*
 * Implements the sap_object_diff tool. execute checks the request and answers message classes and
 * dictionary types with plain text. It then loads the version list through VersionHistory and lets
 * selectVersions choose two entries. It fetches both sources and renders a LineDiffer result. With
 * an element set, the main include history is read, and renderMemberDiff diffs only the METHOD ...
 * ENDMETHOD block that findMethodRange locates. selectVersions may fetch sources itself to compare
 * contents, so one call can read up to four texts. Bad input throws IllegalArgumentException,
 * while "nothing to diff" cases come back as the plan's error text.
 */
package com.dorlevia.adt.mcp.core.internal;

import com.dorlevia.adt.mcp.tools.BridgeRegistry;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Diffs a source object between two version numbers. The tool emits a
 * unified diff with changed lines and a little context, never two full
 * sources next to each other.
 *
 * Use sap_object_versions to learn the version numbers. Without
 * explicit version numbers the tool compares the active version with
 * the newest transported version.
 */
public class ObjectDiffTool extends BaseTool {

    /**
     * Default passed to intArg when the request has no contextLines. execute then clamps negatives
     * to 0.
     */
    private static final int defaultContextLines = 3;

    /**
     * Applies only to the whole-body output of limitLines for added or removed methods. Diffs
     * built by LineDiffer are not cut by it.
     */
    private static final int maxDiffLines = 400;

    /** Answer for the dictionary types that the tool does not diff. */
    static final String unsupportedTypeMessage =
        "sap_object_diff does not diff DTEL, DOMA, and TTYP in this "
            + "release. sap_object_versions lists the versions.";

    public ObjectDiffTool(BridgeRegistry bridgeRegistry) {
        super(bridgeRegistry);
    }

    @Override
    public String getName() {
        return "sap_object_diff";
    }

    @Override
    public String getDescription() {
        return "Diff two versions of an ABAP object as a git-style "
            + "unified diff, never two full sources. 'from' and 'to' "
            + "are both set or both empty. With neither, the tool compares "
            + "the active version with the newest transported version. When "
            + "the two are equal, the tool compares the two newest "
            + "transported versions. Without a transported version, the tool "
            + "compares the active version with the inactive version 99999. "
            + "The first line names the chosen versions. 'element' diffs "
            + "one method. For a class 'includeType' selects the include. "
            + "sap_object_versions lists the version numbers. MSAG has no "
            + "version history in ADT.";
    }

    @Override
    protected JsonObject buildInputSchema() {
        JsonObject schema = new JsonObject();
        schema.addProperty("type", "object");

        JsonObject properties = new JsonObject();
        JsonObject objectTypeParm = AdtUris.objectTypeSchema();
        // Dictionary types are left out of the offered object types.
        JsonArray objectTypeValues = new JsonArray();
        // Keeps every enum value that is not a dictionary type, then replaces the enum. The schema
        // then offers only the types that execute does not turn away with unsupportedTypeMessage.
        for (JsonElement valueEl : objectTypeParm.getAsJsonArray("enum")) {
            if (!ObjectTypes.isDdicObject(valueEl.getAsString())) {
                objectTypeValues.add(valueEl);
            }
        }
        objectTypeParm.add("enum", objectTypeValues);
        properties.add("objectType", objectTypeParm);
        properties.add("objectName", AdtUris.objectNameSchema());
        properties.add("functionGroup", AdtUris.functionGroupProperty());
        properties.add("from", stringProperty(
            "Older version number, for example 00030 or 30. Optional. "
            + "'from' and 'to' are both set or both empty."));
        properties.add("to", stringProperty(
            "Newer version number, for example 00031 or 31. Optional. "
            + "'from' and 'to' are both set or both empty."));
        properties.add("element", stringProperty(
            "One method to diff (also 'intf~meth'). The tool slices the "
            + "METHOD ... ENDMETHOD block from each source. Other member "
            + "kinds are not supported. With it the tool ignores "
            + "includeType."));

        JsonObject includeTypeParm = new JsonObject();
        includeTypeParm.addProperty("type", "string");
        includeTypeParm.addProperty("description",
            "Class include feed to diff. Default main. The tool ignores "
                + "this value for a single-feed type and when 'element' is set.");
        JsonArray includeTypeValues = new JsonArray();
        // The enum is built from ClassIncludes.INCLUDE_TYPES, so the schema follows that list.
        for (String includeType : ClassIncludes.INCLUDE_TYPES) {
            includeTypeValues.add(includeType);
        }
        includeTypeParm.add("enum", includeTypeValues);
        properties.add("includeType", includeTypeParm);

        JsonObject contextParm = new JsonObject();
        contextParm.addProperty("type", "integer");
        contextParm.addProperty("description",
            "Unchanged context lines around each change. Default 3.");
        properties.add("contextLines", contextParm);

        schema.add("properties", properties);

        JsonArray required = new JsonArray();
        required.add("objectType");
        required.add("objectName");
        schema.add("required", required);

        return schema;
    }

    @Override
    public String execute(JsonObject request) {
        AdtClient client = connectionResolver.resolve(request);
        String objectType = stringArg(request, "objectType");
        String objectName = stringArg(request, "objectName");
        String functionGroup = stringArg(request, "functionGroup");
        String element = stringArg(request, "element");
        String includeType = stringArg(request, "includeType");
        String fromVersion = stringArg(request, "from");
        String toVersion = stringArg(request, "to");
        // A negative contextLines is clamped to 0. Example: -2 becomes 0, which shows changed
        // lines with no surrounding context.
        int contextLines = Math.max(0, intArg(request, "contextLines", defaultContextLines));

        if (objectType == null || objectType.isEmpty()) {
            throw new IllegalArgumentException("Parameter 'objectType' is required.");
        }
        if (objectName == null || objectName.isEmpty()) {
            throw new IllegalArgumentException("Parameter 'objectName' is required.");
        }
        // Both early returns come before any version request, so these types cost no server round
        // trip.
        if (ObjectTypes.isMessageClass(objectType)) {
            return "MSAG has no version history in ADT. The tool sent no request.";
        }
        if (ObjectTypes.isDdicObject(objectType)) {
            return unsupportedTypeMessage;
        }

        // A member diff always reads the history of the main include, because method bodies are
        // sliced from main sources. The includeType argument is then ignored.
        boolean memberDiff = element != null && !element.isEmpty();
        VersionHistory.VersionResult versionResult =
            VersionHistory.getVersionsForObject(client,
                connectionResolver.resolveName(request),
                objectType, objectName, functionGroup,
                memberDiff ? "main" : includeType);

        JsonArray versions = versionResult.entries;
        // An empty or absent history throws, unlike the plan errors below, which return text.
        if (versions == null || versions.size() == 0) {
            throw new IllegalArgumentException("Object '" + objectName.toUpperCase()
                + "' has no version entries. The tool has nothing to diff.");
        }

        DiffPlan plan = selectVersions(client, versions, fromVersion, toVersion);
        // A plan error means there is nothing to diff, an expected result, so it is returned as
        // the answer and not thrown.
        if (plan.error != null) {
            return plan.error;
        }

        // The scope label is the element for a member diff, otherwise "whole object" or the
        // include named by the version result. Example header: ZCL_X (main) v00030 → v00000.
        String scope = memberDiff ? element
            : versionResult.objectLevel ? "whole object" : versionResult.include;
        String header = objectName.toUpperCase() + " (" + scope + ") v"
            + plan.fromVersion + " \u2192 v" + plan.toVersion;

        // Both texts are fetched after the plan is fixed. selectVersions may already have fetched
        // one of them for its content check, so the same text can be read twice.
        String sourceFrom = VersionHistory.fetchText(client, VersionHistory.getContentLink(plan.fromEntry));
        String sourceTo = VersionHistory.fetchText(client, VersionHistory.getContentLink(plan.toEntry));

        if (memberDiff) {
            return renderMemberDiff(header, plan.note, element, sourceFrom, sourceTo, contextLines);
        }
        return renderUnifiedDiff(header, plan.note, sourceFrom, sourceTo, contextLines);
    }

    private static String renderUnifiedDiff(String header, String note,
            String sourceFrom, String sourceTo, int contextLines) {
        LineDiffer.DiffResult diff = LineDiffer.diff(sourceFrom, sourceTo, contextLines);
        StringBuilder result = new StringBuilder(header);
        // The note is set only when selectVersions chose the versions itself. It sits between the
        // header and the diff summary.
        if (note != null) {
            result.append("\n").append(note);
        }
        if (diff.identical) {
            result.append("\nIdentical. No differences.");
            return result.toString();
        }
        result.append("\n").append(diff.summary());
        result.append("\n").append(diff.text);
        return result.toString();
    }

    private static String renderMemberDiff(String header, String note, String element,
            String sourceFrom, String sourceTo, int contextLines) {
        String bodyFrom = extractMethodBody(sourceFrom, element);
        String bodyTo = extractMethodBody(sourceTo, element);
        StringBuilder result = new StringBuilder(header);
        if (note != null) {
            result.append("\n").append(note);
        }
        // Absent in both versions throws, because there is nothing to compare. Absent in one
        // version only is reported below as added or removed.
        if (bodyFrom == null && bodyTo == null) {
            throw new IllegalArgumentException("Member '" + element
                + "' was not found as a method in the main include. The diff "
                + "and compare tools read method bodies in main only. "
                + "sap_object_members lists where '" + element + "' lives "
                + "and what kind it is.");
        }
        // Only the newer body exists, so it is printed whole with "+" prefixes through limitLines
        // instead of a LineDiffer run.
        if (bodyFrom == null) {
            result.append("\nMember '").append(element).append("' is new. It exists in the newer version only.");
            result.append("\n").append(limitLines(bodyTo, "+"));
            return result.toString();
        }
        if (bodyTo == null) {
            result.append("\nMember '").append(element).append("' was removed. It exists in the older version only.");
            result.append("\n").append(limitLines(bodyFrom, "-"));
            return result.toString();
        }
        // Only the two method blocks are diffed, so hunks and context lines stay inside the
        // method.
        LineDiffer.DiffResult diff = LineDiffer.diff(bodyFrom, bodyTo, contextLines);
        if (diff.identical) {
            result.append("\nIdentical. No differences in this member.");
            return result.toString();
        }
        result.append("\n").append(diff.summary());
        result.append("\n").append(diff.text);
        return result.toString();
    }

    /** The two diff versions and an explanatory note, or an error. */
    static final class DiffPlan {
        /**
         * The version-list entries whose content links execute fetches.
         */
        JsonObject fromEntry;
        JsonObject toEntry;
        /**
         * Labels shown in the header only. Automatic choices may set them to the literal ids 00000
         * or 99999.
         */
        String fromVersion;
        String toVersion;
        /**
         * Null for explicitly requested versions, and set for each automatic choice.
         */
        String note;
        /** Set when the two versions cannot be chosen. */
        String error;
    }

    /**
     * Chooses the diff versions. Active and transported versions are
     * compared at content level, not by version identifier.
     * Auto-select without transported versions falls back to the
     * active-vs-inactive diff.
     */
    private static DiffPlan selectVersions(AdtClient client, JsonArray versions,
            String fromVersion, String toVersion) {
        // Fields stay null unless a branch sets them. execute checks error before it reads any
        // entry.
        DiffPlan plan = new DiffPlan();
        boolean fromSet = fromVersion != null && !fromVersion.isEmpty();
        boolean toSet = toVersion != null && !toVersion.isEmpty();
        // Exactly one bound set is rejected, and the message lists the available ids so the caller
        // can retry.
        if (fromSet != toSet) {
            throw new IllegalArgumentException(
                "'from' and 'to' are both set or both empty. Available "
                    + "versions: " + VersionHistory.listVersionIds(versions) + ".");
        }
        // Explicit versions are used as given, with no content comparison. The labels come from
        // the matched entries, not from the raw input.
        if (fromSet) {
            JsonObject fromEntry = VersionHistory.findVersion(versions, fromVersion);
            JsonObject toEntry = VersionHistory.findVersion(versions, toVersion);
            if (fromEntry == null) {
                throw new IllegalArgumentException("Unknown version '" + fromVersion
                    + "'. Available: " + VersionHistory.listVersionIds(versions) + ".");
            }
            if (toEntry == null) {
                throw new IllegalArgumentException("Unknown version '" + toVersion
                    + "'. Available: " + VersionHistory.listVersionIds(versions) + ".");
            }
            plan.fromEntry = fromEntry;
            plan.toEntry = toEntry;
            plan.fromVersion = VersionHistory.getVersionId(fromEntry);
            plan.toVersion = VersionHistory.getVersionId(toEntry);
            plan.note = null;
            return plan;
        }

        // Automatic choice tests three cases in order: active plus a transported version, then
        // active plus only the inactive draft, then any two transported versions.
        JsonArray committed = VersionHistory.withoutDrafts(versions);
        JsonObject active = VersionHistory.getInitialVersion(versions);
        JsonObject inactive = VersionHistory.findVersion(versions, "99999");
        JsonObject newestCommitted = VersionHistory.getHighestVersion(committed);

        // The check compares contents, not ids. Example: if the newest transported version 00031
        // differs from active, the diff runs v00031 → v00000 with the baseline as the older side.
        if (active != null && newestCommitted != null) {
            String activeText = VersionHistory.fetchText(client, VersionHistory.getContentLink(active));
            String newestText = VersionHistory.fetchText(client, VersionHistory.getContentLink(newestCommitted));
            if (!activeText.equals(newestText)) {
                plan.fromEntry = newestCommitted;
                plan.toEntry = active;
                plan.fromVersion = VersionHistory.getVersionId(newestCommitted);
                plan.toVersion = "00000";
                plan.note = "The active version differs from the newest transported version "
                    + plan.fromVersion + ". The tool compared the transported baseline "
                    + "with the active version.";
                return plan;
            }
            // Equal texts mean there is no un-versioned change, so the two newest transported
            // versions are compared. With only one, there is nothing to diff.
            JsonObject previousCommitted = VersionHistory.getPreviousVersion(committed);
            if (previousCommitted == null) {
                plan.error = "The object has one transported version and no "
                    + "un-versioned change. Nothing to diff.";
                return plan;
            }
            plan.fromEntry = previousCommitted;
            plan.toEntry = newestCommitted;
            plan.fromVersion = VersionHistory.getVersionId(previousCommitted);
            plan.toVersion = VersionHistory.getVersionId(newestCommitted);
            plan.note = "The active version equals the newest transported version. "
                + "The tool compared the two newest transported versions.";
            return plan;
        }

        // There is no transported version here. The active-vs-99999 diff runs only if both entries
        // exist and their texts differ.
        if (active != null && newestCommitted == null && inactive != null) {
            String activeText = VersionHistory.fetchText(client, VersionHistory.getContentLink(active));
            String inactiveText = VersionHistory.fetchText(client, VersionHistory.getContentLink(inactive));
            if (activeText.equals(inactiveText)) {
                plan.error = "The inactive version 99999 equals the active version "
                    + "00000, and the object has no transported version. Nothing to diff.";
                return plan;
            }
            plan.fromEntry = active;
            plan.toEntry = inactive;
            plan.fromVersion = "00000";
            plan.toVersion = "99999";
            plan.note = "The object has no transported version. The tool compared "
                + "the active version 00000 with the inactive version 99999.";
            return plan;
        }

        // Reached when active is missing, or when there is neither a transported nor an inactive
        // version. In the second case newestCommitted is null and the single-version error
        // follows.
        JsonObject previousCommitted = VersionHistory.getPreviousVersion(committed);
        if (newestCommitted != null && previousCommitted != null) {
            plan.fromEntry = previousCommitted;
            plan.toEntry = newestCommitted;
            plan.fromVersion = VersionHistory.getVersionId(previousCommitted);
            plan.toVersion = VersionHistory.getVersionId(newestCommitted);
            plan.note = "The tool compared the two newest transported versions.";
            return plan;
        }
        plan.error = "The object has a single version. Nothing to diff.";
        return plan;
    }

    /**
     * Extracts the METHOD ... ENDMETHOD block for one method from
     * ABAP source. Interface methods qualify as intf~meth. The line
     * match ignores case and padding. Returns null when the method is
     * not found.
     */
    static String extractMethodBody(String source, String element) {
        // Lines range[0] through range[1] are joined inclusively, so the METHOD and ENDMETHOD
        // lines are part of the returned body.
        int[] range = findMethodRange(source, element);
        if (range == null) {
            return null;
        }
        // The same split with limit -1 that findMethodRange uses, so its indexes address the same
        // lines.
        String[] sourceLines = source.split("\n", -1);
        StringBuilder body = new StringBuilder();
        for (int lineNumber = range[0]; lineNumber <= range[1]; lineNumber++) {
            if (body.length() > 0) {
                body.append("\n");
            }
            body.append(sourceLines[lineNumber]);
        }
        return body.toString();
    }

    /** Zero-based line range of a method, or null when not found. */
    static int[] findMethodRange(String source, String element) {
        // Null or empty input counts as "not found", which renderMemberDiff treats as the member
        // being absent in that version.
        if (source == null || source.isEmpty() || element == null || element.isEmpty()) {
            return null;
        }
        // Both sides are trimmed and lower-cased, so "  METHOD Get_Data." matches the element
        // get_data.
        String wanted = element.trim().toLowerCase();
        String[] sourceLines = source.split("\n", -1);
        int methodStart = -1;
        for (int index = 0; index < sourceLines.length; index++) {
            String line = sourceLines[index].trim().toLowerCase();
            if (!line.startsWith("method ")) {
                continue;
            }
            // Accepts the name alone or followed by a period or a space. Example: "method
            // zif~run." matches zif~run, while "method run_all." does not match run.
            String name = line.substring("method ".length()).trim();
            if (name.equals(wanted) || name.equals(wanted + ".")
                    || name.startsWith(wanted + " ") || name.startsWith(wanted + ".")) {
                // The first matching METHOD line wins, and any later line with the same name is
                // never reached.
                methodStart = index;
                break;
            }
        }
        if (methodStart < 0) {
            return null;
        }
        int methodEnd = -1;
        // The first following line that reads endmethod, with or without a period and in any case,
        // ends the block.
        for (int index = methodStart + 1; index < sourceLines.length; index++) {
            String line = sourceLines[index].trim().toLowerCase();
            if (line.equals("endmethod.") || line.startsWith("endmethod.")
                    || line.equals("endmethod")) {
                methodEnd = index;
                break;
            }
        }
        // Without an ENDMETHOD line, the block runs to the last line of the source.
        if (methodEnd < 0) {
            methodEnd = sourceLines.length - 1;
        }
        return new int[] {methodStart, methodEnd};
    }

    /** Prefixes each line and caps the output at maxDiffLines lines. */
    static String limitLines(String text, String prefix) {
        // Example: a 450-line body shows 400 prefixed lines followed by "(50 more lines over the
        // 400-line cap.)".
        String[] lines = text.split("\n", -1);
        StringBuilder limited = new StringBuilder();
        int shown = Math.min(lines.length, maxDiffLines);
        for (int index = 0; index < shown; index++) {
            if (limited.length() > 0) {
                limited.append("\n");
            }
            limited.append(prefix).append(lines[index]);
        }
        if (lines.length > maxDiffLines) {
            limited.append("\n(").append(lines.length - maxDiffLines)
                .append(" more lines over the ").append(maxDiffLines).append("-line cap.)");
        }
        return limited.toString();
    }

}
