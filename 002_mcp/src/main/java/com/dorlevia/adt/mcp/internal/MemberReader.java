package com.dorlevia.adt.mcp.internal;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.IntSupplier;

/**
 * Reads a single class or interface member by name.
 *
 * The call fetches the object structure, looks up the member by name, and
 * reads just that member's line range from the source. When the source is
 * shorter than the full-source threshold, the whole source is returned.
 */
public final class MemberReader {

    /** Type values that carry an object structure with member line ranges. */
    static final Set<String> STRUCTURE_TYPES =
            Set.of("CLAS", "CLASS", "INTF", "INTERFACE");

    /** Fixed wording for an 'element' request on a program. */
    static final String PROG_NOT_SUPPORTED_MESSAGE =
            "The 'element' parameter does not support PROG. A program member has no "
                    + "line range in the object structure. Read the full source with "
                    + "sap_pull_source without 'element', or list the members with "
                    + "sap_object_members.";

    /** Discovery relation this tool calls to resolve the object structure. */
    private static final String OBJECT_STRUCTURE_REL =
            "http://www.sap.com/adt/relations/objectstructure";

    /**
     * Accept type used when the structure link gives no type and the object is PROG or FUGR.
     */
    private static final String OBJECT_STRUCTURE_MIME =
            "application/vnd.sap.adt.objectstructure.v2+xml";

    /** Property key for the full-source threshold. */
    public static final String THRESHOLD_PROPERTY = "mcp.source.full.threshold";

    /** Full-source cutoff. Sources under this line count return whole. */
    static final int DEFAULT_THRESHOLD = 200;

    /**
     * Supplies the threshold. Defaults to {@link #DEFAULT_THRESHOLD} and can be
     * replaced through {@link #setThresholdSupplier(IntSupplier)}.
     */
    private static volatile IntSupplier thresholdSupplier = () -> DEFAULT_THRESHOLD;

    private MemberReader() {
    }

    /**
     * Installs the threshold source. A null supplier is ignored.
     */
    public static void setThresholdSupplier(IntSupplier supplier) {
        // A null argument leaves the current supplier in place. The field is volatile, so other
        // threads see the new supplier on their next read.
        if (supplier != null) {
            thresholdSupplier = supplier;
        }
    }

    /**
     * A located member together with its object.
     *
     * @param structure the located member row.
     * @param objectUri the fetched object URI.
     * @param members   the structure's members.
     */
    static final class StructureResult {
        final JsonObject structure;
        final String objectUri;
        final JsonArray members;

        StructureResult(JsonObject structure, String objectUri, JsonArray members) {
            this.structure = structure;
            this.objectUri = objectUri;
            this.members = members;
        }
    }

    /**
     * A resolved member line range.
     *
     * @param source    the member source from startLine to endLine.
     * @param startLine first line number, 1-based.
     * @param endLine   last line number, 1-based.
     * @param blockType {@code definition} or {@code implementation}.
     * @param fullSource {@code true} when the source itself was under the
     *                  threshold and the member range was skipped.
     * @param note      a note for the caller, or null when nothing to report.
     */
    static final class MemberResult {
        final String source;
        final int startLine;
        final int endLine;
        final String blockType;
        final boolean fullSource;
        final String note;

        MemberResult(String source, int startLine, int endLine, String blockType,
                     boolean fullSource, String note) {
            this.source = source;
            this.startLine = startLine;
            this.endLine = endLine;
            this.blockType = blockType;
            this.fullSource = fullSource;
            this.note = note;
        }
    }

    /**
     * Fetches the object structure for {@code objectType}, locates
     * {@code memberName}, and returns the requested block's line range.
     *
     * @param client     shared ADT client.
     * @param objectType object-info type string that {@link ObjectSchemas}
     *                   maps, or one of the CLAS/INTF aliases.
     * @param objectName object name.
     * @param blockKind  {@code definition}, {@code implementation}, or any
     *                   other value, which falls back to implementation.
     * @param memberName attribute or method name to locate.
     * @return the member range.
     * @throws IllegalArgumentException when the type is not supported, when the
     *     object exposes no object structure, or when the member cannot be located.
     */
    static MemberResult resolveMemberRange(AdtClient client, String objectType,
                                           String objectName, String functionGroup,
                                           String memberName, String blockKind) {
        StructureResult result = fetchObjectStructure(client, objectType, objectName,
                functionGroup, memberName);
        // A null or empty block kind means implementation. The kind is lower-cased, so
        // "DEFINITION" also selects the definition block.
        String kind = blockKind == null || blockKind.isEmpty()
                ? "implementation" : blockKind.toLowerCase();
        // The object URI goes into the objectType slot; resolveSourceUrl appends /source/main to
        // it when the member row has no include path.
        return rangeFromStructure(client, result.objectUri, result.structure, memberName, kind);
    }

    /**
     * Fetches the object structure for {@code objectType}, parses it, and
     * locates one member.
     *
     * @param client shared ADT client.
     * @return the located member and object URI.
     * @throws IllegalArgumentException when no structure link exists or the
     *                                  named member is not found.
     */
    static StructureResult fetchObjectStructure(AdtClient client, String objectType,
                                                String objectName, String functionGroup,
                                                String memberName) {
        if (objectType == null || objectType.isEmpty()
                || objectName == null || objectName.isEmpty()) {
            throw new IllegalArgumentException(
                    "The 'element' parameter needs 'objectType' and 'objectName'.");
        }

        // Matching is case-insensitive, so "clas" and "Interface" pass the same way as CLAS and
        // INTERFACE.
        String upper = objectType.toUpperCase();
        if (!STRUCTURE_TYPES.contains(upper)) {
            // The FUGR and PROG checks run only for types outside STRUCTURE_TYPES. Each gets its
            // own message pointing to another tool.
            if ("FUGR".equalsIgnoreCase(objectType)
                    || "FUNCTION_GROUP".equalsIgnoreCase(objectType)) {
                throw new IllegalArgumentException(
                        "The 'element' parameter does not support FUGR. Read a function "
                                + "module with objectType FUNC and functionGroup. Read a "
                                + "group include with sap_pull_source_to_file.");
            }
            if ("PROG".equalsIgnoreCase(objectType)
                    || "PROGRAM".equalsIgnoreCase(objectType)) {
                throw new IllegalArgumentException(PROG_NOT_SUPPORTED_MESSAGE);
            }
            throw new IllegalArgumentException("The 'element' parameter supports CLAS and INTF. "
                    + "Type '" + objectType + "' has no object structure. "
                    + "Omit 'element' to read the full source.");
        }

        // A null URI means ObjectSchemas has no mapping for the type.
        String objectUri = ObjectSchemas.resolveObjectUri(objectType, objectName, functionGroup);
        if (objectUri == null) {
            throw new IllegalArgumentException("Unsupported object type: " + objectType);
        }
        // A URI that still holds the {group} placeholder means no function group was filled in.
        if (objectUri.contains("{group}")) {
            throw new IllegalArgumentException(
                    "Function group objects require a 'functionGroup' argument.");
        }

        JsonObject rootMeta = AdtResponseParser.parseStructure(client.get(objectUri, "application/*"), objectUri);
        // On success, link[0] is the href and link[1] is the MIME type, which may be empty.
        String[] link = findStructureLink(rootMeta);
        if (link == null) {
            throw new IllegalArgumentException("Object '" + objectName.toUpperCase()
                    + "' exposes no object structure. The 'element' parameter supports CLAS and "
                    + "INTF. Omit 'element' to read the full source.");
        }

        // The href can be relative, so it is resolved against the object URI.
        String structureUri = AdtUris.resolveHref(objectUri, link[0]);
        String response = client.get(structureUri, resolveMimeType(link[1], objectType));
        JsonObject document = AdtResponseParser.parseMemberStructure(response, structureUri);
        // The object name is upper-cased only for the not-found message.
        JsonObject member = findMember(document, memberName, objectName.toUpperCase());
        // The whole members array is returned, not just the located row.
        return new StructureResult(member, objectUri, document.getAsJsonArray("members"));
    }

    // ------------------------------------------------------------------
    // Member lookup
    // ------------------------------------------------------------------

    /**
     * Resolves the member range from a located member and a block kind.
     * Falls back to the other block when the requested one is absent.
     */
    private static MemberResult rangeFromStructure(AdtClient client, String objectType,
                                                    JsonObject member, String memberName,
                                                    String blockKind) {
        // Any kind other than exactly "definition" reads the implementation block.
        boolean wantImpl = !"definition".equals(blockKind);
        String blockType = wantImpl ? "implementation" : "definition";
        String note = null;
        String prefix = wantImpl ? "impl" : "def";

        // If the requested block is missing, the other block is used and the note says so. If both
        // are missing, the call fails, naming the include path when one is known.
        if (!member.has(prefix + "Start")) {
            // Fall back to the other block.
            String other = wantImpl ? "def" : "impl";
            if (member.has(other + "Start")) {
                prefix = other;
                blockType = wantImpl ? "definition" : "implementation";
                note = "Member '" + memberName + "' has no " + (wantImpl ? "implementation" : "definition")
                        + " block. The tool returned the " + blockType + " block.";
            } else {
                String path = findIncludePath(member);
                String hint = path == null || path.isEmpty() ? "" : " The include path is '" + path + "'.";
                throw new IllegalArgumentException("Member '" + memberName
                        + "' has no line range in the object structure." + hint
                        + " The tool returned no source.");
            }
        }

        int startLine = member.get(prefix + "Start").getAsInt();
        // A missing end line makes the range a single line.
        int endLine = member.has(prefix + "End") ? member.get(prefix + "End").getAsInt() : startLine;

        String sourceUrl = resolveSourceUrl(objectType,
                member.has(prefix + "Path") ? member.get(prefix + "Path").getAsString() : "");
        String source = fetchSourceText(client, sourceUrl);
        // A null body becomes "", which splits into one line. It falls under any positive
        // threshold and is returned whole.
        if (source == null) source = "";

        // The -1 limit keeps trailing empty strings, so "a\nb\n" counts as 3 lines, not 2.
        String[] lines = source.split("\n", -1);
        int total = lines.length;
        int threshold = fullSourceThreshold();
        // The comparison is strict. With the default 200, a 199-line source returns whole and a
        // 200-line source is sliced.
        if (total < threshold) {
            // Short sources return whole.
            String fullNote = "The source has " + total + " lines. The count is under the "
                    + "full-source threshold " + threshold + ". The tool returned the full source.";
            // A fallback note from above is kept ahead of the full-source note.
            if (note != null) fullNote = note + " " + fullNote;
            return new MemberResult(source, 1, total, blockType, true, fullNote);
        }

        // Slice the member lines. Line numbers are 1-based; the range is
        // clamped to the source.
        int from = Math.max(1, startLine);
        int to = Math.min(total, endLine);
        if (to < from) to = from;
        StringBuilder sliced = new StringBuilder();
        // 1-based line n is lines[n - 1]. Lines are joined with "\n" and get no trailing newline.
        for (int i = from - 1; i < to; i++) {
            if (sliced.length() > 0) sliced.append("\n");
            sliced.append(lines[i]);
        }
        // The reported start and end are the clamped values, not the raw values from the
        // structure.
        return new MemberResult(sliced.toString(), from, to, blockType, false, note);
    }

    /** The definition or implementation include path, for the error message. */
    private static String findIncludePath(JsonObject member) {
        // Keys are checked in this order, and empty values are skipped. Null means no key held a
        // non-empty path.
        for (String key : new String[]{"implPath", "defPath", "implIdPath", "defIdPath"}) {
            if (member.has(key)) {
                String value = member.get(key).getAsString();
                if (!value.isEmpty()) return value;
            }
        }
        return null;
    }

    /**
     * Returns the full-source threshold from the installed supplier, or
     * {@link #DEFAULT_THRESHOLD} when the supplier fails or returns a value
     * that is not positive.
     */
    static int fullSourceThreshold() {
        try {
            // The supplier is read on every call, so a newly installed supplier applies to the
            // next read.
            int value = thresholdSupplier.getAsInt();
            if (value <= 0) {
                return DEFAULT_THRESHOLD;
            }
            return value;
        } catch (Throwable ignored) {
            return DEFAULT_THRESHOLD;
        }
    }

    /**
     * Finds the member with {@code memberName} in the object main include.
     * Resolution is name-first. Main wins over other includes, then a single
     * typed OO row wins over duplicates. PROG and FUGR never reach this
     * method.
     */
    private static JsonObject findMember(JsonObject document, String memberName,
                                         String objectName) {
        JsonArray members = document.getAsJsonArray("members");
        List<JsonObject> byName = new ArrayList<>();
        // A null members array or a null member name leaves byName empty and ends in the not-found
        // error.
        if (members != null && memberName != null) {
            for (int i = 0; i < members.size(); i++) {
                JsonObject m = members.get(i).getAsJsonObject();
                // Rows without a name never match. Names compare case-insensitively.
                String name = m.has("name") ? m.get("name").getAsString() : "";
                if (name.equalsIgnoreCase(memberName)) {
                    byName.add(m);
                }
            }
        }
        if (byName.isEmpty()) {
            throw new IllegalArgumentException("Member '" + memberName + "' not found in " + objectName
                    + ". Call sap_object_members to list the members. The tool returned no source.");
        }

        // Restrict to main. An element operation touches the main include only.
        List<JsonObject> inMain = new ArrayList<>();
        for (JsonObject m : byName) {
            // A row without an include counts as main (see includeOf).
            if ("main".equalsIgnoreCase(includeOf(m))) {
                inMain.add(m);
            }
        }
        if (inMain.isEmpty()) {
            // Only the first match's include is named, even when matches span several includes.
            String include = includeOf(byName.get(0));
            throw new IllegalArgumentException("Member '" + memberName + "' lives in the '" + include
                    + "' include, not in main. sap_pull_source element= and sap_push_element read the "
                    + "main include only. Pull that include with sap_pull_source_to_file includeType="
                    + include + ".");
        }
        if (inMain.size() == 1) {
            return inMain.get(0);
        }

        // main holds duplicates. Narrow to rows whose type carries "/O";
        // when that does not leave exactly one, list the candidates in the error.
        List<JsonObject> ooTyped = new ArrayList<>();
        for (JsonObject m : inMain) {
            // When zero rows or more than one row carry "/O", the call fails and lists every main
            // candidate.
            if (isOoTypeMember(m)) {
                ooTyped.add(m);
            }
        }
        if (ooTyped.size() == 1) {
            return ooTyped.get(0);
        }
        StringBuilder types = new StringBuilder();
        for (JsonObject m : inMain) {
            if (types.length() > 0) types.append("; ");
            types.append(m.has("type") ? m.get("type").getAsString() : "?");
        }
        throw new IllegalArgumentException("Member '" + memberName + "' is ambiguous in main. "
                + inMain.size() + " members share the name. Candidate types: " + types
                + ". sap_pull_source cannot pick one. Read the whole include with sap_pull_source_to_file includeType=main.");
    }

    /** The member's include, defaulting to main when the row omits it. */
    private static String includeOf(JsonObject member) {
        return member.has("include") ? member.get("include").getAsString() : "main";
    }

    /**
     * True when the member type, upper-cased, contains "/O".
     */
    private static boolean isOoTypeMember(JsonObject member) {
        String type = member.has("type") ? member.get("type").getAsString().toUpperCase() : "";
        return type.contains("/O");
    }

    /** Fetches the source at {@code sourceUrl}, extracting the text when the body is XML. */
    static String fetchSourceText(AdtClient client, String sourceUrl) {
        String body = client.get(sourceUrl, "text/plain");
        // A body whose first non-blank character is '<' goes through extractText. A null body is
        // returned as null.
        if (body != null && body.trim().startsWith("<")) {
            body = AbstractTool.extractText(body);
        }
        return body;
    }

    /**
     * Resolves the include source URL. The path from the structure is used
     * when it is present; otherwise the main source is read at
     * {@code <objectUrl>/source/main}.
     */
    static String resolveSourceUrl(String objectType, String sourcePath) {
        if (sourcePath != null && !sourcePath.isEmpty()) {
            return sourcePath;
        }
        return objectType + "/source/main";
    }

    // ------------------------------------------------------------------
    // Structure link and MIME resolution
    // ------------------------------------------------------------------

    /** The objectstructure relation href and MIME type, or null when absent. */
    static String[] findStructureLink(JsonObject rootMeta) {
        JsonArray links = rootMeta.getAsJsonArray("links");
        if (links == null) {
            return null;
        }
        for (int i = 0; i < links.size(); i++) {
            JsonObject link = links.get(i).getAsJsonObject();
            String rel = link.has("rel") ? link.get("rel").getAsString() : "";
            String href = link.has("href") ? link.get("href").getAsString() : "";
            // The first link matching any of the three forms wins.
            if (OBJECT_STRUCTURE_REL.equals(rel)
                    || rel.endsWith("/objectstructure")
                    || "objectstructure".equals(href)) {
                // A link without a type yields an empty MIME, and resolveMimeType then picks a
                // default.
                String mime = link.has("type") ? link.get("type").getAsString() : "";
                return new String[]{href, mime};
            }
        }
        return null;
    }

    /**
     * Resolves the Accept MIME type for the structure request. The link
     * type from the root document is preferred. A PROG or FUGR object
     * falls back to the v2 structure MIME, anything else to text/plain.
     */
    private static String resolveMimeType(String linkType, String objectType) {
        if (linkType != null && !linkType.isEmpty()) {
            return linkType;
        }
        String upper = objectType.toUpperCase();
        if (upper.startsWith("PROG") || upper.startsWith("FUGR")
                || upper.equals("PROGRAM") || upper.equals("FUNCTION_GROUP")) {
            return OBJECT_STRUCTURE_MIME;
        }
        return "text/plain";
    }
}
