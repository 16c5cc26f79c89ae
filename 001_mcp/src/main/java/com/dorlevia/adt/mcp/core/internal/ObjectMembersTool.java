/*
 * Implements the sap_object_members tool. execute checks the type against supportedTypes and reads
 * the object at its AdtUris address. From that response ObjectStructureReader picks the structure
 * link, and a second request fetches the structure, which is parsed into a members array.
 * buildMembersResult filters members by include and compresses each into a [name, kind,
 * visibility, include] row, using kindFromType and visibilityCode. Programs and function groups
 * skip the main-only filter, so includeLocal changes the result only for classes and interfaces.
 */
package com.dorlevia.adt.mcp.core.internal;

import com.dorlevia.adt.mcp.tools.BridgeRegistry;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Set;

/**
 * Lists the members of a class, an interface, a program, or a function
 * group. Reads the object structure resource of the object. Per member
 * the tool returns one compact row: name, kind, visibility, and
 * include. The response carries no signatures and no source.
 */
public class ObjectMembersTool extends BaseTool {

    /** The object types that offer an object structure with members. */
    private static final Set<String> supportedTypes =
        Set.of("CLAS", "CLASS", "INTF", "INTERFACE", "PROG", "PROGRAM",
            "FUGR", "FUNCTION_GROUP");

    public ObjectMembersTool(BridgeRegistry bridgeRegistry) {
        super(bridgeRegistry);
    }

    @Override
    public String getName() {
        return "sap_object_members";
    }

    @Override
    public String getDescription() {
        return "List the members of a class, an interface, a program, or "
            + "a function group as a compact list: [name, kind, visibility, "
            + "include] per member, no signatures and no source. kind: "
            + "meth (method), attr (attribute), type, evnt (event), intf "
            + "(interface), supr (superclass), extl (external object), "
            + "othr (not mapped). For a function group the list holds the "
            + "includes and the function modules. sap_pull_source with "
            + "objectType FUNC and functionGroup reads a function module. "
            + "sap_pull_source with 'element' and sap_push_element take "
            + "CLAS and INTF members of the main include only.";
    }

    @Override
    protected JsonObject buildInputSchema() {
        JsonObject schema = new JsonObject();
        schema.addProperty("type", "object");

        JsonObject properties = new JsonObject();
        JsonObject objectTypeParameter = new JsonObject();
        objectTypeParameter.addProperty("type", "string");
        objectTypeParameter.addProperty("description",
            "Object type: CLAS, INTF, PROG, or FUGR.");
        JsonArray objectTypeEnum = new JsonArray();
        // The schema offers the four short codes. supportedTypes also accepts the long names,
        // compared in upper case.
        for (String value : new String[] {"CLAS", "INTF", "PROG", "FUGR"}) {
            objectTypeEnum.add(value);
        }
        objectTypeParameter.add("enum", objectTypeEnum);
        properties.add("objectType", objectTypeParameter);
        properties.add("objectName", AdtUris.objectNameSchema());

        JsonObject includeLocalParameter = new JsonObject();
        includeLocalParameter.addProperty("type", "boolean");
        includeLocalParameter.addProperty("description",
            "Default false: only the members of the global class "
                + "(include=main). true gives every member with its include "
                + "(main, testclasses, definitions, implementations, macros). "
                + "PROG and FUGR always give every member.");
        properties.add("includeLocal", includeLocalParameter);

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

        if (objectType == null || objectType.isEmpty()) {
            throw new IllegalArgumentException("Parameter 'objectType' is required.");
        }
        if (objectName == null || objectName.isEmpty()) {
            throw new IllegalArgumentException("Parameter 'objectName' is required.");
        }
        // Upper-casing makes the check ignore case. Example: "clas" passes.
        if (!supportedTypes.contains(objectType.toUpperCase())) {
            throw new IllegalArgumentException("sap_object_members supports CLAS, "
                + "INTF, PROG, and FUGR. Type '" + objectType + "' has no object "
                + "structure. sap_object_structure returns its metadata.");
        }

        String sourceUrl = AdtUris.objectUri(objectType, objectName);
        // A supported type still needs a URI from AdtUris before any request is sent.
        if (sourceUrl == null) {
            throw new IllegalArgumentException("Unsupported object type: " + objectType);
        }
        // The first request reads the object itself, and its parsed response must carry a
        // structure link. Element 0 is the link target, and element 1 goes to structureAccept as
        // the structure type.
        String[] structureLink = ObjectStructureReader.findStructureLink(JsonResponses.parse(
            client.get(sourceUrl, ContentTypes.acceptFor(sourceUrl)), sourceUrl));
        if (structureLink == null) {
            throw new IllegalArgumentException("sap_object_members supports CLAS, "
                + "INTF, PROG, and FUGR. Object '" + objectName + "' exposes no "
                + "object structure. sap_object_structure returns its metadata.");
        }
        // The link target is resolved against the source URL before the second request.
        String structureUrl = UrlBuilder.resolve(sourceUrl, structureLink[0]);
        String instanceXml = client.get(structureUrl, structureAccept(structureLink[1], objectType));
        JsonObject response = JsonResponses.parseObjectStructure(instanceXml, structureUrl);

        boolean includeLocal = booleanArg(request, "includeLocal", false);
        String resolvedType = objectType.toUpperCase();
        // Tested on the upper-cased type, so both short and long names count.
        boolean singleFeed = "FUGR".equals(resolvedType) || "FUNCTION_GROUP".equals(resolvedType)
            || "PROG".equals(resolvedType) || "PROGRAM".equals(resolvedType);
        if (singleFeed) {
            // Programs and function groups always list every member.
            includeLocal = true;
        }
        return buildMembersResult(objectName.toUpperCase(), resolvedType, response, includeLocal)
            .toString();
    }

    /** Accept header for the object structure resource. */
    private static String structureAccept(String structureType, String objectType) {
        // The v2 structure format is preferred (implicit q=1), then the v1 format at 0.9, then
        // plain XML at 0.8.
        return "application/xml;q=0.8, application/vnd.sap.adt.objectstructure+xml;q=0.9, "
            + "application/vnd.sap.adt.objectstructure.v2+xml";
    }

    /** One compact row per member: [name, kind, visibility, include]. */
    private static JsonObject buildMembersResult(String objectName, String objectType,
            JsonObject structure, boolean includeLocal) {
        JsonObject result = new JsonObject();
        result.addProperty("object", objectName);
        result.addProperty("type", objectType);

        JsonArray filtered = new JsonArray();
        int excluded = 0;
        // A structure without a members array yields count 0 and an empty list.
        JsonArray members = structure.getAsJsonArray("members");
        if (members != null) {
            for (int index = 0; index < members.size(); index++) {
                JsonObject member = members.get(index).getAsJsonObject();
                // A member with no include counts as main, so it survives the default filter.
                String include = member.has("include")
                    ? member.get("include").getAsString() : "main";
                // The include is compared ignoring case. Example: with includeLocal false, a
                // testclasses member is skipped and counted in excluded.
                if (!includeLocal && !"main".equalsIgnoreCase(include)) {
                    excluded++;
                    continue;
                }
                JsonArray row = new JsonArray();
                // Missing fields become empty strings. An empty type maps to othr, and an empty
                // visibility maps to an empty code.
                row.add(member.has("name") ? member.get("name").getAsString() : "");
                row.add(kindFromType(member.has("type") ? member.get("type").getAsString() : ""));
                row.add(visibilityCode(member.has("visibility")
                    ? member.get("visibility").getAsString() : ""));
                row.add(include);
                filtered.add(row);
            }
        }
        result.addProperty("count", filtered.size());
        // hidden and note appear only when the filter dropped members, and they tell the caller
        // how to list the rest.
        if (!includeLocal && excluded > 0) {
            result.addProperty("hidden", excluded);
            result.addProperty("note", excluded + " member(s) live outside main "
                + "(local classes, test classes, or local helpers). includeLocal=true "
                + "lists them.");
        }
        result.add("members", filtered);
        return result;
    }

    /**
     * Maps the ADT member type code to a compact kind token: meth attr
     * type evnt intf supr extl. Any other code gives the part after the
     * slash in lower case, or othr.
     */
    static String kindFromType(String typeCode) {
        String code = typeCode.toUpperCase();
        // Interface members carry the kind in the type code.
        if (code.equals("INTF/IO")) {
            return "meth";
        }
        if (code.equals("INTF/IA")) {
            return "attr";
        }
        if (code.equals("INTF/IT")) {
            return "type";
        }
        if (code.equals("INTF/IE")) {
            return "evnt";
        }
        // The suffix rules run on the upper-cased code. Examples: CLAS/OM gives meth, CLAS/OR
        // gives intf, CLAS/OF gives supr.
        if (code.endsWith("X")) {
            return "extl";
        }
        if (code.endsWith("OM")) {
            return "meth";
        }
        if (code.endsWith("OA")) {
            return "attr";
        }
        if (code.endsWith("OR")) {
            return "intf";
        }
        if (code.endsWith("OF")) {
            return "supr";
        }
        if (code.endsWith("OE")) {
            return "evnt";
        }
        if (code.endsWith("OT")) {
            return "type";
        }
        // For any other code the text after the first slash is lower-cased. Example: FUGR/FF gives
        // ff. A code with no slash, or ending in a slash, gives othr.
        int separator = code.indexOf('/');
        return separator >= 0 && separator + 1 < code.length()
            ? code.substring(separator + 1).toLowerCase() : "othr";
    }

    /** Maps the visibility token to its three-letter code. */
    private static String visibilityCode(String visibility) {
        // Matching ignores case, and any other token, including an empty one, gives an empty code.
        switch (visibility.toLowerCase()) {
            case "public": return "pub";
            case "protected": return "pro";
            case "private": return "pri";
            default: return "";
        }
    }

}
