package com.dorlevia.adt.mcp.internal;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Set;

/**
 * List the members of a class, interface, program, or function group in a
 * compact table.
 */
public class ObjectMembersTool extends AbstractTool {

	/**
	 * Short codes and long names are both accepted. The input is upper-cased before the lookup.
	 */
	private static final Set<String> SUPPORTED_TYPES = Set.of("CLAS", "CLASS", "INTF", "INTERFACE", "PROG", "PROGRAM",
			"FUGR", "FUNCTION_GROUP");

	/**
	 * Accept type for the object structure of a program or a function group.
	 */
	private static final String STRUCTURE_ACCEPT_TYPE = "application/vnd.sap.adt.objectstructure.v2+xml";

	public ObjectMembersTool(AdtSessionRegistry registry) {
		super(registry);
	}

	@Override
	public String getName() {
		return "sap_object_members";
	}

	@Override
	public String getDescription() {
		return "List the members of a class, interface, a program, or a function group. Returns a compact list: [name, kind, visibility, include] per member, no signatures and no source. By default the tool returns only the members of the global class (include=main). Set 'includeLocal' to true to also list local classes, test classes, and local helpers. The include field names where each member lives: main, testclasses, definitions, implementations, or macros. For a function group (FUGR), the tool lists the group content: the includes and the function modules. Read a function module with sap_pull_source, objectType FUNC, and functionGroup. kind values: meth (method), attr (attribute or data member), type (local type or type alias), evnt (event), intf (interface, an aliased or implemented interface), supr (superclass or super reference), extl (an external or referenced object), othr (a code the parser did not map). For an interface, INTF/IO maps to meth, INTF/IA maps to attr, INTF/IT maps to type, and INTF/IE maps to evnt. A kind other than these is the lowercased last segment of the raw ADT type, because the parser could not map that code. The 'meth' and 'attr' meanings are certain. The others come from the ADT type suffix and are the best available reading. sap_pull_source element= and sap_push_element support CLAS and INTF members of the main include only. Supported types: CLAS, INTF, PROG, FUGR.";
	}

	@Override
	protected JsonObject getInputSchema() {
		JsonObject schema = new JsonObject();
		schema.addProperty("type", "object");

		JsonObject props = new JsonObject();
		props.add("objectType", ObjectSchemas.objectTypeSchema());
		props.add("objectName", ObjectSchemas.objectNameSchema());
		JsonObject includeLocalSchema = new JsonObject();
		includeLocalSchema.addProperty("type", "boolean");
		includeLocalSchema.addProperty("description",
				"Default false. false returns only the global class members (include=main). true returns every member. The include field shows where each member lives.");
		props.add("includeLocal", includeLocalSchema);
		schema.add("properties", props);

		JsonArray required = new JsonArray();
		required.add("objectType");
		required.add("objectName");
		schema.add("required", required);

		return schema;
	}

	@Override
	public String execute(JsonObject args) {
		AdtClient client = ClientFactory.create(args);
		String objectType = getStringArg(args, "objectType");
		String objectName = getStringArg(args, "objectName");

		if (objectType == null || objectType.isEmpty()) {
			throw new IllegalArgumentException("Parameter 'objectType' is required.");
		}
		if (objectName == null || objectName.isEmpty()) {
			throw new IllegalArgumentException("Parameter 'objectName' is required.");
		}

		String key = objectType.toUpperCase();
		if (!SUPPORTED_TYPES.contains(key)) {
			throw new IllegalArgumentException(
					"sap_object_members supports CLAS, INTF, PROG, and FUGR. Type '" + objectType
							+ "' has no object structure. Use sap_object_structure for its metadata.");
		}

		String baseUrl = ObjectSchemas.resolveObjectUri(objectType, objectName);
		// The resolver can still return null for a listed type. That is treated as unsupported.
		if (baseUrl == null) {
			throw new IllegalArgumentException("Unsupported object type: " + objectType);
		}

		// Read the object and pick its object structure link and media type.
		String structElementXml = client.get(baseUrl, "application/*");
		JsonObject structure = AdtResponseParser.parseStructure(structElementXml, baseUrl);
		// resolved[0] is used as the structure link and resolved[1] as its media type. Null means
		// the object document carries no such link.
		String[] resolved = MemberReader.readStructure(structure);
		if (resolved == null) {
			throw new IllegalArgumentException("sap_object_members supports CLAS, INTF, PROG, and FUGR. Object '"
					+ objectName + "' exposes no object structure. Use sap_object_structure for its metadata.");
		}
		// Resolve the structure link against the object URI.
		String structureUri = AdtUris.resolveHref(baseUrl, resolved[0]);

		// The href locates the objectstructure document. Fetch it with the media type
		// the server advertised, and parse the result as JSON.
		String structResponse = client.get(structureUri, contentTypeFor(resolved[1], objectType));
		JsonObject members = AdtResponseParser.parseMembers(structResponse, structureUri);

		// A program or a function group always renders flat, as if includeLocal were true.
		boolean includeLocal = getBooleanArg(args, "includeLocal", false);
		String typeKey = objectType.toUpperCase();
		// Programs and function groups spread their members across includes. A main-only filter
		// would hide most of them.
		boolean multiFile = "FUGR".equals(typeKey) || "FUNCTION_GROUP".equals(typeKey) || "PROG".equals(typeKey)
				|| "PROGRAM".equals(typeKey);
		// Forcing includeLocal here means a hidden count or note never appears for these types.
		if (multiFile)
			includeLocal = true;

		JsonObject result = buildMemberList(objectName.toUpperCase(), typeKey, members, includeLocal);
		return result.toString();
	}

	/**
	 * Accept type for the structure fetch. The advertised type wins. Otherwise a
	 * program or a function group gets the objectstructure type, anything else
	 * text/plain.
	 */
	private static String contentTypeFor(String structureType, String objectType) {
		if (structureType != null && !structureType.isEmpty())
			return structureType;
		String key = objectType.toUpperCase();
		if (key.startsWith("PROG") || key.startsWith("FUGR") || key.equals("PROGRAM")
				|| key.equals("FUNCTION_GROUP"))
			return STRUCTURE_ACCEPT_TYPE;
		return "text/plain";
	}

	/**
	 * Build the compact member list.
	 *
	 * <p>
	 * Each member is a 4-element array:
	 * {@code [name, kind, visibility, include]}.
	 *
	 * <p>
	 * With {@code includeLocal=false} (default) the listing keeps only main-include
	 * members. Members outside main are withheld, and a {@code hidden} count tells
	 * the caller the view is partial.
	 */
	private static JsonObject buildMemberList(String objectName, String objectType, JsonObject parsed,
			boolean includeLocal) {
		JsonObject result = new JsonObject();
		result.addProperty("object", objectName);
		result.addProperty("type", objectType);

		JsonArray compact = new JsonArray();
		int hidden = 0;
		JsonArray members = parsed.getAsJsonArray("members");
		if (members != null) {
			for (int i = 0; i < members.size(); i++) {
				JsonObject member = members.get(i).getAsJsonObject();
				// A member with no include field counts as main, so it stays in the default view.
				String include = member.has("include") ? member.get("include").getAsString() : "main";

				// Default view: drop members outside the main include.
				if (!includeLocal && !"main".equalsIgnoreCase(include)) {
					hidden++;
					continue;
				}

				JsonArray entry = new JsonArray();
				// Missing fields become empty strings. mapKind("") then gives "othr" and
				// mapVisibility("") gives "".
				String name = member.has("name") ? member.get("name").getAsString() : "";
				String type = member.has("type") ? member.get("type").getAsString() : "";
				String vis = member.has("visibility") ? member.get("visibility").getAsString() : "";
				entry.add(name);
				entry.add(mapKind(type));
				entry.add(mapVisibility(vis));
				entry.add(include);
				compact.add(entry);
			}
		}
		result.addProperty("count", compact.size());
		// The hidden count and note appear only when filtering was on and actually dropped
		// something.
		if (!includeLocal && hidden > 0) {
			result.addProperty("hidden", hidden);
			result.addProperty("note", hidden + " member(s) live outside main (local classes, test classes, or local helpers). Set includeLocal=true to list them.");
		}
		result.add("members", compact);
		return result;
	}

	/**
	 * Map an objectstructure member type code to a four letter kind token.
	 *
	 * <p>
	 * The suffix decides the kind. A method ends in {@code OM}, an attribute in
	 * {@code OA}, an interface in {@code OR}, a superclass reference in
	 * {@code OF}, an event in {@code OE}, a type in {@code OT}.
	 */
	static String mapKind(String type) {
		String t = type.toUpperCase();
		// Interface section codes.
		if (t.equals("INTF/IO")) return "meth";
		if (t.equals("INTF/IA")) return "attr";
		if (t.equals("INTF/IT")) return "type";
		if (t.equals("INTF/IE")) return "evnt";
		// A code ending in X is an external object.
		if (t.endsWith("X")) return "extl";
		// Match the suffix, whatever prefix the code carries.
		if (t.endsWith("OM")) return "meth";
		if (t.endsWith("OA")) return "attr";
		if (t.endsWith("OR")) return "intf";
		if (t.endsWith("OF")) return "supr";
		if (t.endsWith("OE")) return "evnt";
		if (t.endsWith("OT")) return "type";
		// A code the parser did not map. Give the last segment after / and lowercase
		// it.
		int slash = t.indexOf('/');
		if (slash >= 0 && slash + 1 < t.length()) return t.substring(slash + 1).toLowerCase();
		return "othr";
	}

	/**
	 * Map a visibility name to a three letter token.
	 */
	private static String mapVisibility(String visibility) {
		// The match ignores case, so "PUBLIC" maps to pub. Any other value gives an empty token.
		switch (visibility.toLowerCase()) {
		case "public":
			return "pub";
		case "private":
			return "pri";
		case "protected":
			return "pro";
		default:
			return "";
		}
	}
}
