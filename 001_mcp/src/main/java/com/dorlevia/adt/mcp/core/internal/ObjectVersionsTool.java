/*
 * Lists the version history of one object in one of two ways. Without 'element', execute checks
 * the arguments and reads the version feed through VersionHistory. It prints up to 'max' entries,
 * then adds notes: one for an ignored includeType, one when version 99999 is present, and one that
 * compares active version 00000 with the newest transported version. With 'element',
 * executeElement finds the member block and builds an extractor that cuts that block out of one
 * version's text. VersionDiffer.diffVersions then reads at most 'maxVersions' versions with it.
 * Message classes get a fixed answer before any feed is read.
 */
package com.dorlevia.adt.mcp.core.internal;

import com.dorlevia.adt.mcp.tools.BridgeRegistry;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.UnaryOperator;

/**
 * Tool sap_object_versions: version history of an object, one line per version (number, date,
 * author, transport, title), newest first. A note tells whether the active version equals the
 * newest transported version. With 'element' the tool reads the newest 'maxVersions' versions and
 * lists only the versions in which the member block changed.
 */
public class ObjectVersionsTool extends BaseTool {

    /**
     * Used when 'max' is absent. The schema description at the 'max' property quotes this value,
     * so a change here also changes the text callers see.
     */
    private static final int DEFAULT_MAX = 15;

    /** Maximum length of the title in the output. */
    private static final int TITLE_LENGTH = 60;

    public ObjectVersionsTool(BridgeRegistry registry) {
        super(registry);
    }

    @Override
    public String getName() {
        return "sap_object_versions";
    }

    @Override
    public String getDescription() {
        // Callers read this text to choose their arguments. It must stay in line with the schema
        // below and with the message-class answer in execute.
        return "List the version history of an ABAP object: one line per version with number, date, "
            + "author, transport, and request text, newest first. 00000 is the active version, 99999 "
            + "the inactive version. For a class 'includeType' selects the include feed. A note says "
            + "whether the active version equals the newest transported version. With 'element' the "
            + "tool reads the content of the newest 'maxVersions' versions and lists only the versions "
            + "in which this member block changed. sap_object_diff shows the change between two "
            + "versions. MSAG has no version history in ADT.";
    }

    @Override
    protected JsonObject buildInputSchema() {
        JsonObject schema = new JsonObject();
        schema.addProperty("type", "object");

        JsonObject properties = new JsonObject();
        properties.add("objectType", AdtUris.objectTypeSchema());
        properties.add("objectName", AdtUris.objectNameSchema());
        properties.add("functionGroup", AdtUris.functionGroupProperty());

        JsonObject includeType = new JsonObject();
        includeType.addProperty("type", "string");
        includeType.addProperty("description",
            "Class include feed to read. Default main. The tool ignores this value for a type "
            + "that keeps a single version feed.");
        JsonArray includeValues = new JsonArray();
        // The enum offers every include type that ClassIncludes lists, so a type added there shows
        // up here without a change.
        for (String type : ClassIncludes.INCLUDE_TYPES) {
            includeValues.add(type);
        }
        includeType.add("enum", includeValues);
        properties.add("includeType", includeType);

        JsonObject max = new JsonObject();
        max.addProperty("type", "integer");
        max.addProperty("description",
            "Maximum number of versions to list, newest first. Default " + DEFAULT_MAX
            + ". The tool ignores this value with 'element'.");
        properties.add("max", max);

        properties.add("element", stringProperty(
            "A member in the forms of sap_pull_source 'element': a member of the main include "
            + "of CLAS or INTF (default part by kind, as the element read), or a FORM or a "
            + "MODULE of PROG or FUGR (with 'include' and 'mainProgram' as there)."));

        properties.add("include", stringProperty(
            "PROG: a program include (objectName: a main program of it, or the include itself). "
            + "FUGR: an include of the group in objectName, for example LSTXDTOP. With 'element' "
            + "the block is in this include, else the tool reads the include."));

        properties.add("mainProgram", stringProperty(
            "The main program (a program or a function group) of a program include that has "
            + "several main programs. Without it the tool lists the main programs."));

        JsonObject maxVersions = new JsonObject();
        maxVersions.addProperty("type", "integer");
        // The default of 10 stated here must match the literal 10 in executeElement, because
        // DEFAULT_MAX does not apply to this count.
        maxVersions.addProperty("description",
            "With 'element': the number of the newest versions to scan, one content read each. "
            + "Default 10.");
        properties.add("maxVersions", maxVersions);

        schema.add("properties", properties);

        // Only these two are required by the schema. Execute checks both again and throws a
        // readable message when either is null or empty.
        JsonArray required = new JsonArray();
        required.add("objectType");
        required.add("objectName");
        schema.add("required", required);

        return schema;
    }

    @Override
    public String execute(JsonObject arguments) {
        AdtClient client = connectionResolver.resolve(arguments);

        String objectType = stringArg(arguments, "objectType");
        String objectName = stringArg(arguments, "objectName");
        String functionGroup = stringArg(arguments, "functionGroup");
        String includeType = stringArg(arguments, "includeType");
        // Zero or negative values are raised to 1. For example, max -3 gives 1, and an absent max
        // gives 15.
        int max = Math.max(1, intArg(arguments, "max", DEFAULT_MAX));

        if (objectType == null || objectType.isEmpty()) {
            throw new IllegalArgumentException("Parameter 'objectType' is required.");
        }
        if (objectName == null || objectName.isEmpty()) {
            throw new IllegalArgumentException("Parameter 'objectName' is required.");
        }
        // Message classes are answered with fixed text before the version feed is read, because
        // ADT keeps no history for them.
        if (ObjectTypes.isMessageClass(objectType)) {
            return "MSAG has no version history in ADT. The tool sent no request.";
        }

        String element = stringArg(arguments, "element");
        // A non-empty 'element' hands the whole call to the per-member path, and the plain listing
        // below never runs.
        if (element != null && !element.isEmpty()) {
            return executeElement(client, arguments, objectType, objectName, element, includeType);
        }

        // Runs the same include/mainProgram check as the element path. When that check passes, a
        // non-empty 'include' is still refused, because only the element path uses it.
        String includeError = AbapElementSupport.checkIncludeArguments(
            objectType, stringArg(arguments, "include"),
            stringArg(arguments, "mainProgram"), "read");
        if (includeError == null && stringArg(arguments, "include") != null
            && !stringArg(arguments, "include").isEmpty()) {
            includeError = "'include' applies with 'element'. The tool read nothing.";
        }
        if (includeError != null) {
            throw new IllegalArgumentException(includeError);
        }

        String systemName = connectionResolver.resolveName(arguments);
        VersionHistory.VersionResult result = VersionHistory.getVersionsForObject(
            client, systemName,
            objectType, objectName, functionGroup, includeType);

        JsonArray entries = result.entries;
        // A null entry list counts as zero versions. Then shown is 0 and the loop below never
        // touches entries.
        int versionCount = entries == null ? 0 : entries.size();
        // For example, max 15 with 40 versions shows the first 15 entries, and max 15 with 3
        // versions shows all 3.
        int shown = Math.min(max, versionCount);

        // Objects with a single version feed show "whole object" instead of the include.
        String feedNotice = result.objectLevel ? "whole object" : result.include;

        StringBuilder sb = new StringBuilder();
        // The header reads, for example, "ZREPORT (whole object) — 40 versions, showing 15".
        sb.append(objectName.toUpperCase()).append(" (").append(feedNotice).append(") — ")
          .append(versionCount).append(" versions, showing ").append(shown);
        for (int i = 0; i < shown; i++) {
            JsonObject version = entries.get(i).getAsJsonObject();
            String id = getStringOrEmpty(version, "id");
            String date = getStringOrEmpty(version, "date");
            String author = getStringOrEmpty(version, "author");
            String transport = getStringOrEmpty(version, "transport");
            // A version without a transport prints '-', so each line keeps the same four fields
            // before the title.
            if (transport.isEmpty()) {
                transport = "-";
            }
            // Line breaks in the title are replaced and the title is cut to 60 characters, so each
            // version stays on one output line.
            String title = truncateTitle(getStringOrEmpty(version, "title"), TITLE_LENGTH);
            sb.append("\n").append(id).append(" ").append(date).append(" ")
              .append(author).append(" ").append(transport);
            if (!title.isEmpty()) {
                sb.append(" ").append(title);
            }
        }

        // This note appears only when the caller set includeType and the feed turned out to be
        // object-level.
        if (result.objectLevel && includeType != null && !includeType.isEmpty()) {
            sb.append("\nNote: this object type keeps one version feed. The tool ignored includeType.");
        }

        // The note compares the active version with the newest transported version.
        String note;
        // Types that kindOf maps to a kind are compared by their parsed source maps. All other
        // types are compared as raw source text.
        ObjectTypes.ObjectKind kind = ObjectTypes.kindOf(objectType);
        if (kind != null) {
            note = activeVersionNoteForType(client, systemName, kind, entries);
        } else {
            note = activeVersionNote(client, entries);
        }
        if (VersionHistory.findVersion(entries, "99999") != null) {
            sb.append("\nVersion 99999 is the inactive version.");
        }
        // A null note means a version was missing or a read failed. The output then simply leaves
        // out the comparison.
        if (note != null) {
            sb.append("\n").append(note);
        }
        return sb.toString();
    }

    /**
     * Picks the version feed and a block extractor for the object family. VersionDiffer then scans
     * up to maxVersions versions and reports where the extracted block changed. Notes that the
     * extractor adds during that scan travel in the same list that diffVersions receives.
     */
    private String executeElement(AdtClient client, JsonObject arguments, String objectType,
            String objectName, String elementName, String includeType) {
        String include = stringArg(arguments, "include");
        String mainProgram = stringArg(arguments, "mainProgram");
        String includeError = AbapElementSupport.checkIncludeArguments(
            objectType, include, mainProgram, "read");
        if (includeError != null) {
            throw new IllegalArgumentException(includeError);
        }
        // At least 1, and 10 when the argument is absent.
        int maxVersions = Math.max(1, intArg(arguments, "maxVersions", 10));
        String systemName = connectionResolver.resolveName(arguments);

        List<String> notes = new ArrayList<>();
        VersionHistory.VersionResult result;
        UnaryOperator<String> extractor;
        String memberLabel;

        if (AbapElementSupport.isProgramType(objectType)) {
            AbapElementSupport.BlockInfo block = AbapElementSupport.findBlock(
                client, objectType, objectName, include, mainProgram, elementName);
            // Without an include path, the block sits in the main program, so the PROG feed of
            // block.mainProgram is read. Otherwise the include's own version feed is read.
            if (block.includePath == null) {
                result = VersionHistory.getVersionsForObject(client, systemName, "PROG",
                    block.mainProgram, null, null);
            } else {
                // The content type follows the owner of the include: paths under function groups
                // get the fincludes type, and all other paths get the program includes type.
                String contentType = block.includePath.startsWith("/sap/bc/adt/functions/groups/")
                    ? "application/vnd.sap.adt.functions.fincludes.v2+xml"
                    : "application/vnd.sap.adt.programs.includes.v2+xml";
                result = VersionHistory.getObjectVersions(client, block.includePath, contentType,
                    "The include " + block.includeName);
            }
            extractor = text -> AbapElementSupport.extractBlockText(
                text, block.blockType, block.blockName, block.blockKind);
            memberLabel = block.ownerName() + " " + block.describe();
        } else if (ObjectStructureReader.classTypes.contains(objectType.toUpperCase())) {
            if (includeType != null && !includeType.isEmpty()
                && !"main".equalsIgnoreCase(includeType)) {
                throw new IllegalArgumentException("'element' reads the main include only. A call "
                    + "with includeType and element is refused. The tool read nothing.");
            }
            ObjectStructureReader.StructureResult structure = ObjectStructureReader.resolveElement(
                client, objectType, objectName, null, elementName);
            String code = ObjectMembersTool.kindFromType(
                structure.object.has("type") ? structure.object.get("type").getAsString() : "");
            // When the resolved entry has implStart, the extractor cuts the method body out of
            // each version. Otherwise it finds the declaration by the keywords of the member's
            // kind.
            boolean opaque = structure.object.has("implStart");
            Set<String> keywords;
            if (opaque) {
                extractor = text -> ObjectDiffTool.extractMethodBody(text, elementName);
            } else {
                keywords = VersionDiffer.keywordsForCode(code);
                // An empty keyword set means the differ has no declaration form for this kind, so
                // the call fails before any version is read.
                if (keywords.isEmpty()) {
                    throw new IllegalArgumentException("Member '" + elementName + "' has the kind "
                        + code + ". The member history reads methods, attributes, types, events, "
                        + "and aliases. The tool read nothing.");
                }
                // A one-element array lets the lambda set the flag. The chained-declaration note
                // is then added once, even though the extractor runs once for each scanned
                // version.
                final boolean[] ambiguousNoted = new boolean[1];
                extractor = text -> {
                    VersionDiffer.MemberMatch match = VersionDiffer.findMemberIn(
                        text, elementName, keywords);
                    if (match != null && match.multipleNames && !ambiguousNoted[0]) {
                        ambiguousNoted[0] = true;
                        notes.add("note: Member " + elementName.toUpperCase() + " is part of a "
                            + "chained declaration (KEYWORD: a ..., b ...). The tool compared the "
                            + "whole chain statement.");
                    }
                    // Null means no declaration with these keywords was found in this version's
                    // text.
                    return match == null ? null : match.name;
                };
            }
            // The feed is always the main include, which matches the main-only check above.
            result = VersionHistory.getVersionsForObject(client, systemName,
                objectType, objectName, null, "main");
            memberLabel = objectName.toUpperCase() + " "
                + structure.object.get("name").getAsString().toUpperCase()
                + " (" + VersionDiffer.kindLabel(code, opaque) + ")";
        } else {
            throw new IllegalArgumentException("'element' supports CLAS, INTF, PROG, and FUGR. "
                + "Type '" + objectType + "' has no member block. The tool read nothing.");
        }

        return VersionDiffer.diffVersions(client, memberLabel, result.entries,
            extractor, maxVersions, notes);
    }

    /**
     * Compares the source of the active version 00000 with the newest transported version.
     * Returns null when a version is missing or a read fails.
     */
    private static String activeVersionNote(AdtClient client, JsonArray entries) {
        // If either the active entry or the newest transported entry is absent, the method returns
        // no note.
        JsonObject active = VersionHistory.getInitialVersion(entries);
        JsonObject transported = VersionHistory.getLatestVersion(entries);
        if (active == null || transported == null) {
            return null;
        }
        try {
            String activeSource = VersionHistory.fetchText(client, VersionHistory.getContentLink(active));
            String transportedSource = VersionHistory.fetchText(client, VersionHistory.getContentLink(transported));
            String transportedId = VersionHistory.getVersionId(transported);
            if (activeSource.equals(transportedSource)) {
                return "Active version 00000 equals the newest transported version " + transportedId
                    + ". No un-versioned change is pending.";
            }
            return "Active version 00000 differs from the newest transported version " + transportedId
                + ". An un-versioned change is pending.";
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * Compares the parsed models of the active version and the newest transported version for a
     * DDIC type. Returns null when a version is missing or a read fails.
     */
    private static String activeVersionNoteForType(AdtClient client, String systemName,
            ObjectTypes.ObjectKind kind, JsonArray entries) {
        JsonObject active = VersionHistory.getInitialVersion(entries);
        JsonObject transported = VersionHistory.getLatestVersion(entries);
        if (active == null || transported == null) {
            return null;
        }
        try {
            // Each version's content is parsed by kind into a map. The two maps are compared with
            // equals, so only the parsed entries decide the note.
            Map<String, String> activeModel = VersionHistory.parseSourceMap(
                client, systemName, kind, active);
            Map<String, String> transportedModel = VersionHistory.parseSourceMap(
                client, systemName, kind, transported);
            String transportedId = VersionHistory.getVersionId(transported);
            if (activeModel.equals(transportedModel)) {
                return "Active version 00000 equals the newest transported version " + transportedId
                    + ". No un-versioned change is pending.";
            }
            return "Active version 00000 differs from the newest transported version " + transportedId
                + ". An un-versioned change is pending.";
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static String getStringOrEmpty(JsonObject obj, String key) {
        // A missing key and a JSON null both become an empty string, so the line builder never
        // receives null.
        return obj.has(key) && !obj.get(key).isJsonNull() ? obj.get(key).getAsString() : "";
    }

    /** Shortens the title to 'max' characters and replaces line breaks with spaces. */
    private static String truncateTitle(String title, int max) {
        if (title == null) {
            return "";
        }
        // The title is trimmed before it is cut. For example, a 70-character title keeps its first
        // 60 characters.
        String clean = title.replace("\n", " ").trim();
        return clean.length() > max ? clean.substring(0, max) : clean;
    }
}
