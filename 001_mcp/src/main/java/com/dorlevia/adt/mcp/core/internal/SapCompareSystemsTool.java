package com.dorlevia.adt.mcp.core.internal;

import com.dorlevia.adt.mcp.tools.BridgeRegistry;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * MCP tool: compare the same ABAP object between two connected systems.
 *
 * A source type compares the active sources of both systems and gives a
 * git-style unified diff, narrowed to one class include, one function group
 * include, or one method when asked. An equal result labels the steps that
 * made the two sources equal.
 *
 * DTEL, DOMA, and TTYP compare the field maps, MSAG compares the messages.
 * A type with properties adds a properties compare to its source compare,
 * TABL also its technical settings.
 *
 * An inactive-only object or an object missing in one system gives a short
 * fact text that names the systems.
 */
public class SapCompareSystemsTool extends BaseTool {

    private static final int DEFAULT_CONTEXT_LINES = 3;

    /**
     * Creates the tool.
     *
     * @param bridgeRegistry routes the work to the bridge's dispatcher
     */
    public SapCompareSystemsTool(BridgeRegistry bridgeRegistry) {
        super(bridgeRegistry);
    }

    /**
     * Returns the MCP tool name.
     *
     * @return the tool name
     */
    @Override
    public String getName() {
        return "sap_compare_systems";
    }

    /**
     * Returns the tool description shown to the MCP client.
     *
     * @return the description
     */
    @Override
    public String getDescription() {
        return "Compare the same ABAP object in two connected systems: 'systemId' is the first system,"
            + " 'compareTo' the second. The tool compares the active versions."
            + " When a system holds only an inactive version, the tool says so."
            + " A source gives a git-style unified diff, never two full sources,"
            + " after a normalization of line ends, empty lines at the end,"
            + " empty lines after the function module interface, class name case,"
            + " and method order."
            + " An equal result names the steps that made the two sources equal."
            + " DTEL, DOMA, and TTYP give one line per field that differs."
            + " MSAG gives one line per message that differs, is missing, or is new."
            + " TABL covers the source, the properties, and the technical settings."
            + " An object missing in one system (HTTP 404) gives one line."
            + " Any other read error names the system and the HTTP status."
            + " A read-only system does not block this read tool.";
    }

    /**
     * Returns the JSON Schema for the tool arguments.
     *
     * @return the input schema
     */
    @Override
    protected JsonObject buildInputSchema() {
        JsonObject schema = new JsonObject();
        schema.addProperty("type", "object");

        JsonObject properties = new JsonObject();
        properties.add("objectType", AdtUris.objectTypeSchema());
        properties.add("objectName", AdtUris.objectNameSchema());
        properties.add("functionGroup", AdtUris.functionGroupProperty());
        properties.add("compareTo", stringProperty(
                "The second system (project name). It can be the same system as 'systemId'."));
        properties.add("element", stringProperty(
                "One method to diff (also 'intf~meth')."
                + " The tool slices the METHOD ... ENDMETHOD block from each source."
                + " Other member kinds are not supported."
                + " With it the tool ignores includeType."));
        JsonObject includeTypeProp = new JsonObject();
        includeTypeProp.addProperty("type", "string");
        includeTypeProp.addProperty("description", "Class include to compare. Default main. The tool"
                + " ignores this value for a non-class type and when 'element' is set.");
        JsonArray includeTypeValues = new JsonArray();
        for (String includeType : ClassIncludes.INCLUDE_TYPES) {
            includeTypeValues.add(includeType);
        }
        includeTypeProp.add("enum", includeTypeValues);
        properties.add("includeType", includeTypeProp);
        properties.add("include", stringProperty(
                "For FUGR: one include of the group in 'objectName' (for example LSTXDTOP)."
                + " Without this value the tool compares the main program of the group."
                + " objectType FUNC compares one function module."));
        JsonObject contextLinesProp = new JsonObject();
        contextLinesProp.addProperty("type", "integer");
        contextLinesProp.addProperty("description", "Unchanged context lines around each change."
                + " Default 3.");
        properties.add("contextLines", contextLinesProp);
        schema.add("properties", properties);

        JsonArray required = new JsonArray();
        required.add("systemId");
        required.add("compareTo");
        required.add("objectType");
        required.add("objectName");
        schema.add("required", required);
        return schema;
    }

    protected List<String> getRequiredSystems(JsonObject arguments) {
        String compareTo = stringArg(arguments, "compareTo");
        // A missing or empty compareTo asks for no extra system here. execute then rejects the
        // call with its own message.
        return compareTo == null || compareTo.isEmpty()
                ? java.util.List.of() : java.util.List.of(compareTo);
    }

    @Override
    public String execute(JsonObject arguments) {
        String sysFrom = stringArg(arguments, "systemId");
        String sysTo = stringArg(arguments, "compareTo");
        String objectType = stringArg(arguments, "objectType");
        String objectName = stringArg(arguments, "objectName");
        String functionGroup = stringArg(arguments, "functionGroup");
        String elementName = stringArg(arguments, "element");
        String classInclude = stringArg(arguments, "includeType");
        String include = stringArg(arguments, "include");
        // A negative contextLines becomes 0, so a diff then shows only the changed lines with no
        // context around them.
        int contextLines = Math.max(0, intArg(arguments, "contextLines", DEFAULT_CONTEXT_LINES));

        if (sysFrom == null || sysFrom.isEmpty()) {
            throw new IllegalArgumentException("Parameter 'systemId' is required.");
        }
        if (sysTo == null || sysTo.isEmpty()) {
            throw new IllegalArgumentException("Parameter 'compareTo' is required.");
        }
        if (objectType == null || objectType.isEmpty()) {
            throw new IllegalArgumentException("Parameter 'objectType' is required.");
        }
        if (objectName == null || objectName.isEmpty()) {
            throw new IllegalArgumentException("Parameter 'objectName' is required.");
        }

        // Fail early when the systems are not here.
        connectionResolver.ensureAvailable(sysFrom);
        // When both names are the same system, the check runs once. The compare still reads that
        // system twice, once for each side.
        if (!sysFrom.equals(sysTo)) {
            connectionResolver.ensureAvailable(sysTo);
        }
        // Both names must be in the connected list even after ensureAvailable has passed. The
        // error lists the connected names so the caller can pick a valid one.
        List<String> connected = connectionResolver.getConnectedNames();
        if (!connected.contains(sysFrom)) {
            throw new IllegalArgumentException(
                    "System '" + sysFrom + "' is not connected. Connected systems: " + connected + ".");
        }
        if (!connected.contains(sysTo)) {
            throw new IllegalArgumentException(
                    "System '" + sysTo + "' is not connected. Connected systems: " + connected + ".");
        }
        AdtClient client1 = connectionResolver.getByName(sysFrom);
        AdtClient client2 = connectionResolver.getByName(sysTo);

        // Type checks use the upper-case key. AdtUris still gets objectType as the caller wrote
        // it.
        String typeKey = objectType.toUpperCase(Locale.ROOT);
        String systemsLabel = sysFrom + " vs " + sysTo
                + (sysFrom.equals(sysTo) ? " (same system)" : "");

        // The include parameter applies to FUGR only, other types have no place for it.
        if (include != null && !include.isEmpty() && !"FUGR".equals(typeKey)) {
            throw new IllegalArgumentException(
                    "'include' applies to FUGR only. The tool read nothing.");
        }

        // One method per call, the slice uses the same selection as the diff tool.
        boolean hasElement = elementName != null && !elementName.isEmpty();
        // Field and message types have no method body to slice, so 'element' is rejected before
        // any read.
        if (hasElement && (ObjectTypes.isDdicObject(typeKey) || ObjectTypes.isMessageClass(typeKey))) {
            throw new IllegalArgumentException(
                    "'element' supports CLAS and INTF only. The tool read nothing.");
        }

        // The message class check runs first. These types are answered without any source URI.
        if (ObjectTypes.isMessageClass(typeKey)) {
            return compareMessageClasses(client1, client2, sysFrom, sysTo,
                    typeKey, objectName, systemsLabel);
        }
        if (ObjectTypes.isDdicObject(typeKey)) {
            return compareStructureDiff(ObjectTypes.kindOf(typeKey), client1, client2,
                    sysFrom, sysTo, objectName, objectName.toUpperCase(Locale.ROOT) + " — " + systemsLabel);
        }

        // Source type: one include or the active version in sourceUri.
        boolean classType = VersionHistory.classTypes.contains(typeKey);
        // With 'element', the include is always main, because the method slice reads the main
        // source only. A missing or empty includeType also falls back to main.
        String includeKey = hasElement ? "main"
                : (classInclude != null && !classInclude.isEmpty() ? classInclude.toLowerCase() : "main");
        String metadataUri = AdtUris.objectUri(objectType, objectName, functionGroup);
        if (metadataUri == null) {
            throw new IllegalArgumentException("Unsupported object type: " + objectType);
        }
        // The placeholder stays in the URI when a function module comes without its group. Reading
        // that URI would fail, so the call stops here.
        if (metadataUri.contains("{group}")) {
            throw new IllegalArgumentException(
                    "Function module objects require a 'functionGroup' argument.");
        }
        String effectiveInclude = includeKey;
        String sourceUri;
        List<String> notes = new ArrayList<>();
        // Sparse include: one side may hold the include, the other may not.
        String directSource1 = null;
        String directSource2 = null;

        // A class include other than main is read through the include map of each side. Each
        // side's map is read only once. The value found for the include takes the place of the
        // shared source URI, so the two sides can differ.
        if (classType && !"main".equals(includeKey)) {
            String objectLabel = typeKey + " " + objectName.toUpperCase(Locale.ROOT);
            Map<String, String> includes1 = readIncludeMap(
                    client1, metadataUri, sysFrom, objectLabel);
            Map<String, String> includes2 = readIncludeMap(
                    client2, metadataUri, sysTo, objectLabel);
            directSource1 = includes1 != null ? includes1.get(includeKey) : null;
            directSource2 = includes2 != null ? includes2.get(includeKey) : null;
            // This branch runs only when at least one class exists and neither side has the
            // include. If both classes are missing, both maps are null and the flow goes on to the
            // missing-object view.
            if (directSource1 == null && directSource2 == null
                    && (includes1 != null || includes2 != null)) {
                // Neither system has the include: report the includes that exist.
                return describeIncludeMismatch(objectName, includeKey, systemsLabel,
                        sysFrom, sysTo, includes1, includes2);
            }
            // A null sourceUri tells the version read below to use the per-side directSource
            // values.
            sourceUri = null;
        } else if ("FUGR".equals(typeKey) && include != null && !include.isEmpty()) {
            sourceUri = metadataUri + "/includes/" + AdtUris.encode(include)
                    + "/source/main";
            // effectiveInclude changes only the header text. The read itself goes through
            // sourceUri.
            effectiveInclude = "include " + include.toUpperCase(Locale.ROOT);
        } else {
            sourceUri = AdtUris.sourceUri(objectType, objectName, functionGroup);
            if ("FUGR".equals(typeKey)) {
                // Without 'include', FUGR compares only the main program. The note says so, so an
                // equal result is not read as the whole group being equal.
                notes.add("note: The compare covered the main program SAPL"
                        + objectName.toUpperCase(Locale.ROOT)
                        + " only. 'include' selects one include. objectType FUNC"
                        + " selects one function module.");
            }
        }

        // Read the version state of both systems.
        String objectLabel = typeKey + " " + objectName.toUpperCase(Locale.ROOT);
        SourceComparer.VersionState state1;
        SourceComparer.VersionState state2;
        // A side without the include gets a fresh VersionState and sends no request.
        // describeInactiveOnly then reports that side from its state.
        if (sourceUri == null) {
            state1 = directSource1 != null
                    ? SourceComparer.readVersionState(client1, directSource1, sysFrom, objectLabel)
                    : new SourceComparer.VersionState();
            state2 = directSource2 != null
                    ? SourceComparer.readVersionState(client2, directSource2, sysTo, objectLabel)
                    : new SourceComparer.VersionState();
        } else {
            state1 = SourceComparer.readVersionState(client1, sourceUri, sysFrom, objectLabel);
            state2 = SourceComparer.readVersionState(client2, sourceUri, sysTo, objectLabel);
        }

        // A function module shows no include in the header.
        boolean isFm = "FUNC".equals(AdtUris.normalizeType(typeKey));
        // The header shows the method name when 'element' is set. It shows no scope for a function
        // module and the include for every other source type.
        String scope = hasElement ? elementName : (isFm ? null : effectiveInclude);
        String header = objectName.toUpperCase(Locale.ROOT)
                + (scope == null ? "" : " (" + scope + ")") + " — " + systemsLabel;

        // A missing active state is an inactive version or a missing object.
        String activeGuard = describeInactiveOnly(
                objectName, objectName.toUpperCase(Locale.ROOT)
                        + (hasElement || scope == null || "main".equals(scope)
                                ? "" : " (" + scope + ")"),
                header, sysFrom, sysTo, state1, state2);

        List<String> versionNotes = new ArrayList<>(notes);
        if (state1.differsFromInactive) {
            versionNotes.add("note: " + sysFrom + " holds an inactive version of this object");
        }
        // When both sides are the same system, the inactive note appears only once.
        if (state2.differsFromInactive && !(sysFrom.equals(sysTo) && state1.differsFromInactive)) {
            versionNotes.add("note: " + sysTo + " holds an inactive version of this object");
        }

        String body;
        // When a side has no active version, the guard text replaces the diff, and the properties
        // compare below is skipped.
        if (activeGuard != null) {
            body = activeGuard;
        } else if (hasElement) {
            body = buildMemberDiff(header, elementName, state1.source, state2.source,
                    sysFrom, sysTo, versionNotes, contextLines);
        } else {
            body = buildSourceDiff(header, state1.source, state2.source, sysFrom, sysTo,
                    versionNotes, contextLines);
        }

        // A type with properties adds a properties compare, TABL also its technical settings.
        if (activeGuard == null && ObjectTypes.isTableLike(typeKey) && !hasElement) {
            StringBuilder result = new StringBuilder();
            result.append(objectName.toUpperCase(Locale.ROOT)).append(" — ").append(systemsLabel);
            // This drops the first line of the body, its header, since the combined result already
            // has one. Later lines are indented by two spaces under "source:". If the body has no
            // newline, indexOf gives -1 and the whole body stays.
            result.append("\nsource: ").append(body.substring(body.indexOf('\n') + 1)
                    .replace("\n", "\n  "));
            result.append("\nproperties: ").append(compareStructureFields(ObjectTypes.propertiesKind(typeKey),
                    client1, client2, sysFrom, sysTo, objectName));
            // Only TABL reads the technical settings, a third read per side.
            if ("TABL".equals(typeKey)) {
                result.append("\ntechnical settings: ").append(compareStructureFields(
                        ObjectTypes.technicalSettingsKind(), client1, client2, sysFrom, sysTo, objectName));
            }
            return result.toString();
        }
        return body;
    }

    /**
     * Read the include map of a class side exactly once.
     *
     * @param client the client of the side
     * @param metadataUri the class URI
     * @param system the project name of the side
     * @param objectLabel the label for error messages
     * @return the map include to source, or {@code null} when the class does not exist
     */
    private static Map<String, String> readIncludeMap(
            AdtClient client, String metadataUri, String system, String objectLabel) {
        String response = SourceComparer.readSourceText(
                client, metadataUri, ContentTypes.acceptFor(metadataUri),
                system, objectLabel);
        // A null response, the class missing on that side, gives a null map. The callers read null
        // as "class does not exist", not as "no includes".
        return response == null ? null
                : ClassIncludes.readIncludes(metadataUri,
                        JsonResponses.parse(response, metadataUri));
    }

    /**
     * Build the message for a missing include, the include maps come from one
     * read per system in {@link #execute}.
     *
     * @param objectName the object name
     * @param includeName the include name
     * @param header the systems header of the compare
     * @param sysFrom the first system
     * @param sysTo the second system
     * @param includes1 the include map of the first system, null on a class 404
     * @param includes2 the include map of the second system, null on a class 404
     * @return the tool result string
     */
    private static String describeIncludeMismatch(
            String objectName, String includeName, String header, String sysFrom, String sysTo,
            Map<String, String> includes1, Map<String, String> includes2) {
        String className = objectName.toUpperCase(Locale.ROOT);
        StringBuilder result = new StringBuilder();
        result.append(className).append(" (").append(includeName).append(") — ").append(header);
        // The two maps count as shared when the same system was read twice, or when both include
        // name lists are equal in the same order. In that case one sentence covers both systems.
        // Otherwise each side gets its own line.
        boolean shared = sysFrom.equals(sysTo) || (includes1 != null && includes2 != null
                && new ArrayList<>(includes1.keySet()).equals(new ArrayList<>(includes2.keySet())));
        if (shared) {
            result.append("\nThe class ").append(className).append(" has no include ")
                    .append(includeName).append(" in ")
                    .append(sysFrom.equals(sysTo) ? sysFrom : sysFrom + " and " + sysTo)
                    .append(". ").append(ClassIncludes.includesSummary(includes1.keySet()));
        } else {
            result.append("\n").append(describeIncludeContent(sysFrom, className, includeName, includes1));
            result.append("\n").append(describeIncludeContent(sysTo, className, includeName, includes2));
        }
        // Only the include maps were read. The include source itself was never requested.
        result.append("\nThe tool sent no request to the include.");
        return result.toString();
    }

    /**
     * Build one per-system line for a missing include.
     *
     * @param sysName the system name
     * @param className the class name
     * @param includeName the include name
     * @param includes the include map, null on a class 404
     * @return the per-system statement
     */
    private static String describeIncludeContent(
            String sysName, String className, String includeName,
            Map<String, String> includes) {
        // A null map means a class 404 on this side. A non-null map means the class exists and
        // only the include is missing.
        return sysName + ": " + (includes == null
                ? "The class " + className + " does not exist."
                : ClassIncludes.noIncludeMessage(className, includeName, includes.keySet()));
    }

    /**
     * Compare one structure (DTEL, DOMA, TTYP) and build the result.
     *
     * @param kind the structure kind with the metadata parser
     * @param client1 the client of from
     * @param client2 the client of to
     * @param sysFrom the first system
     * @param sysTo the second system
     * @param objectName the object name
     * @param header the result header
     * @return the field diff, or the inactive-only / missing result
     */
    private String compareStructureDiff(
            ObjectTypes.ObjectKind kind,
            AdtClient client1, AdtClient client2, String sysFrom, String sysTo,
            String objectName, String header) {
        SourceComparer.DdicVersionState state1 = SourceComparer.readDdicState(
                client1, sysFrom, kind, objectName);
        SourceComparer.DdicVersionState state2 = SourceComparer.readDdicState(
                client2, sysTo, kind, objectName);
        // The inactive or missing view takes the place of the field diff.
        String inactiveGuard = describeInactiveVersions(
                objectName, header, sysFrom, sysTo, state1, state2);
        if (inactiveGuard != null) {
            return inactiveGuard;
        }
        StringBuilder result = new StringBuilder(header);
        appendVersionNotes(result, sysFrom, sysTo, state1, state2);
        result.append('\n').append(DiffMaps.buildFieldDiffReport(
                state1.ddicFetch.versionInfo.fields(), state2.ddicFetch.versionInfo.fields(), sysFrom, sysTo));
        return result.toString();
    }

    /**
     * Build the field lines of one structure, for a part of a combined result.
     *
     * @param kind the structure kind with the metadata parser
     * @param client1 the client of from
     * @param client2 the client of to
     * @param sysFrom the first system
     * @param sysTo the second system
     * @param objectName the object name
     * @return the field lines, or the inactive-only / missing text
     */
    private String compareStructureFields(
            ObjectTypes.ObjectKind kind,
            AdtClient client1, AdtClient client2, String sysFrom, String sysTo,
            String objectName) {
        SourceComparer.DdicVersionState state1 = SourceComparer.readDdicState(
                client1, sysFrom, kind, objectName);
        SourceComparer.DdicVersionState state2 = SourceComparer.readDdicState(
                client2, sysTo, kind, objectName);
        // This path runs when either side lacks an active version or holds inactive content. It
        // gives the guard text instead of field lines.
        if (!state1.active || !state2.active || !state1.empty || !state2.empty) {
            // No active side, the missing-object view of this type.
            String guard = describeInactiveVersions(
                    objectName, "", sysFrom, sysTo, state1, state2);
            // The guard starts with an empty header, so its text begins with a newline. trim
            // removes it so the text fits after "properties: ".
            return guard == null ? "" : guard.trim();
        }
        StringBuilder result = new StringBuilder();
        List<String> diffs = DiffMaps.listFieldDiffs(
                state1.ddicFetch.versionInfo.fields(), state2.ddicFetch.versionInfo.fields());
        int fields = DiffMaps.countFieldUnion(
                state1.ddicFetch.versionInfo.fields(), state2.ddicFetch.versionInfo.fields());
        if (diffs.isEmpty()) {
            // The count is over the union of both maps, as in the status header of the full field
            // diff.
            result.append("Identical (").append(fields).append(" fields).");
        } else {
            result.append(diffs.size()).append(" of ").append(fields)
                    .append(" fields differ (").append(sysFrom).append(" | ").append(sysTo)
                    .append("):");
            for (String diff : diffs) {
                result.append("\n  ").append(diff);
            }
        }
        String validation = DiffMaps.buildValueRuleNote(
                state1.ddicFetch.versionInfo.fields(), state2.ddicFetch.versionInfo.fields(), sysFrom, sysTo);
        if (validation != null) {
            result.append("\n  ").append(validation);
        }
        StringBuilder notes = new StringBuilder();
        appendVersionNotes(notes, sysFrom, sysTo, state1, state2);
        if (notes.length() > 0) {
            // The notes start with a newline, and each line is indented by two spaces to sit under
            // its section.
            result.append(notes.toString().replace("\n", "\n  "));
        }
        return result.toString();
    }

    /**
     * Compare two message classes and build the result.
     *
     * @param client1 the client of from
     * @param client2 the client of to
     * @param sysFrom the first system
     * @param sysTo the second system
     * @param typeKey the MSAG key
     * @param objectName the object name
     * @param header the result header
     * @return the message diff or the missing result
     */
    private String compareMessageClasses(
            AdtClient client1, AdtClient client2, String sysFrom, String sysTo,
            String typeKey, String objectName, String header) {
        String classUri = ObjectTypes.messageClassKind().pathFor(objectName);
        String objectLabel = typeKey + " " + objectName.toUpperCase(Locale.ROOT);
        String xml1 = SourceComparer.readSourceText(
                client1, classUri, "application/vnd.sap.adt.mc.messageclass+xml",
                sysFrom, objectLabel);
        String xml2 = SourceComparer.readSourceText(
                client2, classUri, "application/vnd.sap.adt.mc.messageclass+xml",
                sysTo, objectLabel);
        // The messages are parsed only when both sides could be read. A missing side gives the
        // missing-object view.
        if (xml1 == null || xml2 == null) {
            return describeMissingObject(
                    objectName.toUpperCase(), sysFrom, sysTo, xml1 != null, xml2 != null);
        }

        MessageClassReader.MessageClassText mc1 = MessageClassReader.parseMessageClass(xml1);
        MessageClassReader.MessageClassText mc2 = MessageClassReader.parseMessageClass(xml2);
        // A short text that differs is reported on its own line before the message lines.
        String headerNote = mc1.shortText.equals(mc2.shortText)
                ? "" : "Short text differs (" + sysFrom + " | " + sysTo + "): "
                        + mc1.shortText + " | " + mc2.shortText + "\n";
        // In this method, header carries only the systems label, so the object name is put in
        // front here.
        return objectName.toUpperCase(Locale.ROOT) + " — " + header + "\n" + headerNote
                + DiffMaps.buildMessageDiffReport(mc1.messages, mc2.messages, sysFrom, sysTo);
    }

    /**
     * Build the guard text of a source compare when a side has no active
     * version, or null when both sides are active.
     *
     * @param objectName the object name
     * @param displayName the object name for the missing-object view
     * @param header the result header
     * @param sysFrom the first system
     * @param sysTo the second system
     * @param state1 the state of from
     * @param state2 the state of to
     * @return the guard text or null
     */
    private static String describeInactiveOnly(
            String objectName, String displayName, String header, String sysFrom, String sysTo,
            SourceComparer.VersionState state1, SourceComparer.VersionState state2) {
        // Both sides active means there is nothing to guard against, and the diff goes ahead.
        if (state1.active && state2.active) {
            return null;
        }
        // Without an inactive version on either side, a side that is not active is treated as
        // missing.
        if (!state1.hasInactive && !state2.hasInactive) {
            return describeMissingObject(
                    displayName, sysFrom, sysTo, state1.active, state2.active);
        }
        StringBuilder result = new StringBuilder(header);
        if (state1.hasInactive) {
            result.append("\n").append(objectName.toUpperCase(Locale.ROOT))
                    .append(" exists in ").append(sysFrom)
                    .append(" only as an inactive version. The compare reads active versions.");
        }
        // When the same system is read twice, one inactive line is enough.
        if (state2.hasInactive && !(sysFrom.equals(sysTo) && state1.hasInactive)) {
            result.append("\n").append(objectName.toUpperCase(Locale.ROOT))
                    .append(" exists in ").append(sysTo)
                    .append(" only as an inactive version. The compare reads active versions.");
        }
        return result.toString();
    }

    /**
     * Build the guard text of an inactive version, or null when both sides stand.
     *
     * @param objectName the object name
     * @param header the result header
     * @param sysFrom the first system
     * @param sysTo the second system
     * @param state1 the state of from
     * @param state2 the state of to
     * @return the guard text or null
     */
    private static String describeInactiveVersions(
            String objectName, String header, String sysFrom, String sysTo,
            SourceComparer.DdicVersionState state1, SourceComparer.DdicVersionState state2) {
        // A side that is not active is reported as missing before any version content is looked
        // at.
        if (!state1.active || !state2.active) {
            return describeMissingObject(objectName.toUpperCase(),
                    sysFrom, sysTo, state1.active, state2.active);
        }
        if (state1.empty && state2.empty) {
            return null;
        }
        StringBuilder result = new StringBuilder(header);
        if (!state1.empty) {
            result.append("\n").append(objectName.toUpperCase(Locale.ROOT))
                    .append(" exists in ").append(sysFrom)
                    .append(" only as an inactive version (version ").append(state1.content)
                    .append("). The compare reads active versions.");
        }
        // When the same system is read twice, the inactive line appears only once.
        if (!state2.empty && !(sysFrom.equals(sysTo) && !state1.empty)) {
            result.append("\n").append(objectName.toUpperCase(Locale.ROOT))
                    .append(" exists in ").append(sysTo)
                    .append(" only as an inactive version (version ").append(state2.content)
                    .append("). The compare reads active versions.");
        }
        return result.toString();
    }

    /**
     * Build the result of a source compare (unified diff or the equal facts).
     *
     * @param header the result header
     * @param source1 the normalized source of from
     * @param source2 the normalized source of to
     * @param sysFrom the first system
     * @param sysTo the second system
     * @param notes the note lines
     * @param contextLines the unchanged context around each change
     * @return the result text with its status header
     */
    private static String buildSourceDiff(
            String header, String source1, String source2,
            String sysFrom, String sysTo, List<String> notes, int contextLines) {
        StringBuilder result = new StringBuilder(header);
        // Equal raw text skips normalization and reports the plain identical result.
        if (source1.equals(source2)) {
            appendLines(result, notes);
            result.append("\nIdentical. The source is the same in both systems.");
            return result.toString();
        }
        // Normalization can make two different texts equal. The equal message then names the steps
        // that did it.
        SourceComparer.CompareResult compared = SourceComparer.compareSources(source1, source2);
        if (compared.equal) {
            appendLines(result, notes);
            result.append("\n").append(compared.equalMessage());
            return result.toString();
        }
        // The diff runs on the normalized sides, so differences that normalization removed do not
        // show up as hunks.
        LineDiffer.DiffResult diff = LineDiffer.diff(compared.left, compared.right, contextLines);
        result.append("\n").append(diff.summary());
        appendLines(result, withExtraNote(notes, compared.diffNote()));
        // The differ marks a capped diff with this text. Only then does the result point to
        // 'element'.
        if (diff.text.contains("-line cap")) {
            result.append("\n'element' narrows the compare and shows the body.");
        }
        result.append("\n\n").append(buildUnifiedHeader(sysFrom, sysTo)).append(diff.text);
        return result.toString();
    }

    /**
     * The unified header lines of a git-style diff.
     *
     * @param sysFrom the diff left project name
     * @param sysTo the diff right project name
     * @return the two header lines with a trailing newline
     */
    private static String buildUnifiedHeader(String sysFrom, String sysTo) {
        return "--- " + sysFrom + "\n+++ " + sysTo + "\n";
    }

    /**
     * Build the result of a one method compare (sliced markers).
     *
     * @param header the result header
     * @param element the method name
     * @param source1 the normalized source of from
     * @param source2 the normalized source of to
     * @param sysFrom the first system
     * @param sysTo the second system
     * @param notes the note lines
     * @param contextLines the unchanged context around each change
     * @return the result text with its status header
     */
    private static String buildMemberDiff(
            String header, String element, String source1, String source2,
            String sysFrom, String sysTo, List<String> notes, int contextLines) {
        String body1 = ObjectDiffTool.extractMethodBody(source1, element);
        String body2 = ObjectDiffTool.extractMethodBody(source2, element);
        StringBuilder result = new StringBuilder(header);
        // The method is missing from both main sources, which is an input error, not a compare
        // result.
        if (body1 == null && body2 == null) {
            throw new IllegalArgumentException("Member '" + element
                    + "' was not found as a method in the main include."
                    + " The diff and compare tools read method bodies in main only."
                    + " sap_object_members lists where '" + element + "' lives and what kind it is.");
        }
        // A method found on one side only is a result, not an error.
        if (body1 == null) {
            appendLines(result, notes);
            result.append("\nMember '").append(element).append("' exists in ").append(sysTo)
                    .append(". It does not exist in ").append(sysFrom).append(".");
            return result.toString();
        }
        if (body2 == null) {
            appendLines(result, notes);
            result.append("\nMember '").append(element).append("' exists in ").append(sysFrom)
                    .append(". It does not exist in ").append(sysTo).append(".");
            return result.toString();
        }
        if (body1.equals(body2)) {
            appendLines(result, notes);
            result.append("\nIdentical. The member is the same in both systems.");
            return result.toString();
        }
        SourceComparer.CompareResult compared = SourceComparer.compareSources(body1, body2);
        if (compared.equal) {
            appendLines(result, notes);
            result.append("\n").append(compared.equalMessage());
            return result.toString();
        }
        LineDiffer.DiffResult diff = LineDiffer.diff(compared.left, compared.right, contextLines);
        result.append("\n").append(diff.summary());
        appendLines(result, withExtraNote(notes, compared.diffNote()));
        result.append("\n\n").append(buildUnifiedHeader(sysFrom, sysTo)).append(diff.text);
        return result.toString();
    }

    /**
     * Build the missing-object view.
     *
     * @param objectName the object name, display format
     * @param sysFrom the first system
     * @param sysTo the second system
     * @param exists1 whether the object is in from
     * @param exists2 whether the object is in to
     * @return the text naming where the object is missing
     */
    private static String describeMissingObject(
            String objectName, String sysFrom, String sysTo, boolean exists1, boolean exists2) {
        // With a single system, one name covers both sides, whatever the flags say.
        if (sysFrom.equals(sysTo)) {
            return objectName + " — " + sysFrom + " vs " + sysTo
                    + " (same system)\nThe object does not exist in " + sysFrom + ".";
        }
        StringBuilder result = new StringBuilder(objectName
                + " — " + sysFrom + " vs " + sysTo);
        if (exists1 && !exists2) {
            result.append("\nThe object exists in ").append(sysFrom)
                    .append(". It does not exist in ").append(sysTo).append(".");
        } else if (!exists1 && exists2) {
            result.append("\nThe object exists in ").append(sysTo)
                    .append(". It does not exist in ").append(sysFrom).append(".");
        } else {
            result.append("\nThe object exists in neither ").append(sysFrom)
                    .append(" nor ").append(sysTo).append(".");
        }
        return result.toString();
    }

    /**
     * Copy the note lines with one extra note.
     *
     * @param notes the base lines
     * @param extra the extra line, or {@code null}
     * @return a new list with the extra line appended, or the base lines
     */
    private static List<String> withExtraNote(List<String> notes, String extra) {
        if (extra == null) {
            // Without an extra note, the same list is returned with no copy made.
            return notes;
        }
        List<String> result = new ArrayList<>(notes);
        result.add(extra);
        return result;
    }

    /**
     * Append each line as a new line to the result.
     *
     * @param result the result builder
     * @param lines the lines to append
     */
    private static void appendLines(StringBuilder result, List<String> lines) {
        for (String line : lines) {
            result.append("\n").append(line);
        }
    }

    /**
     * Append the DDIC version notes.
     *
     * @param result the result builder
     * @param sysFrom the first system
     * @param sysTo the second system
     * @param state1 the state of from
     * @param state2 the state of to
     */
    private static void appendVersionNotes(
            StringBuilder result, String sysFrom, String sysTo,
            SourceComparer.DdicVersionState state1, SourceComparer.DdicVersionState state2) {
        // The two sides were fetched with different ADT types. The note names both so that field
        // differences can be read in that light.
        if (!state1.ddicFetch.contentType.equals(state2.ddicFetch.contentType)) {
            result.append("\nnote: ").append(sysFrom)
                    .append(" read ").append(state1.ddicFetch.contentType)
                    .append(", ").append(sysTo).append(" read ")
                    .append(state2.ddicFetch.contentType).append('.');
        }
        if (state1.hasInactiveContent) {
            result.append("\nnote: ").append(sysFrom)
                    .append(" holds an inactive version of this object");
        }
        // When the same system is read twice, the inactive note appears only once.
        if (state2.hasInactiveContent && !(sysFrom.equals(sysTo) && state1.hasInactiveContent)) {
            result.append("\nnote: ").append(sysTo)
                    .append(" holds an inactive version of this object");
        }
    }
}
