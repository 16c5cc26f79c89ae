/*
 * Lists an object's version history as compact text, one line per version. execute fetches the
 * version feed through ObjectVersions, writes a header with the total and shown counts, then one
 * line per entry up to the max cap. It then adds an optional note about an ignored includeType and
 * a note from buildActiveStatusNote. That last note fetches the sources of the active and newest
 * versions and compares them, so one call can make up to two extra fetches.
 */
package com.dorlevia.adt.mcp.internal;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/**
 * List the version history of an object with a short line per version. Reads the
 * version feed and keeps nothing but version number, date, author, transport, and
 * title. The tool never returns the full feed and never returns source text.
 */
public class ObjectVersionsTool extends AbstractTool {

	/**
	 * Default line cap when the caller gives no 'max'; execute raises any lower value to 1.
	 */
	private static final int DEFAULT_MAX_VERSIONS = 15;

	/**
	 * Titles longer than this are cut to this many characters by truncateTitle, with no marker
	 * added.
	 */
	private static final int TITLE_MAX_LENGTH = 60;

	public ObjectVersionsTool(AdtSessionRegistry registry) {
		super(registry);
	}

	@Override
	public String getName() {
		return "sap_object_versions";
	}

	@Override
	public String getDescription() {
		return "List the version history of an ABAP object. Returns a compact list: one line per version with version number, date, author, transport, and request text. The number 00000 marks the active version. The feed lists the newest version first. Set 'max' to limit the line count (default 15). For a class the tool reads one include feed; set 'includeType' (main default, definitions, implementations, macros, testclasses). Other types keep a single feed and ignore includeType. The tool adds a note when the active version equals the newest transported version, which tells you that no un-versioned change is pending. Use sap_object_diff to see what changed between two versions. Supported types: any type with ADT version history (CLAS, INTF, PROG, FUGR, FUNC, DDLS, TABL, and more).";
	}

	@Override
	protected JsonObject getInputSchema() {
		JsonObject schema = new JsonObject();
		schema.addProperty("type", "object");
		JsonObject props = new JsonObject();
		props.add("objectType", ObjectSchemas.objectTypeSchema());
		props.add("objectName", ObjectSchemas.objectNameSchema());
		props.add("functionGroup", ObjectSchemas.functionGroupSchema());
		JsonObject includeTypeSchema = new JsonObject();
		includeTypeSchema.addProperty("type", "string");
		includeTypeSchema.addProperty("description",
				"Class include feed to read. Default main. Values: main, definitions, implementations, macros, testclasses. The tool ignores this value for a type that keeps a single version feed.");
		JsonArray includes = new JsonArray();
		for (String include : ObjectVersions.INCLUDES)
			includes.add(include);
		includeTypeSchema.add("enum", includes);
		props.add("includeType", includeTypeSchema);
		JsonObject maxSchema = new JsonObject();
		maxSchema.addProperty("type", "integer");
		maxSchema.addProperty("description", "Maximum number of versions to list, newest first. Default 15.");
		props.add("max", maxSchema);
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
		String functionGroup = getStringArg(args, "functionGroup");
		String includeType = getStringArg(args, "includeType");
		// A 'max' of 0 or below becomes 1, so a non-empty feed always lists at least one line.
		int max = Math.max(1, getIntArg(args, "max", DEFAULT_MAX_VERSIONS));

		if (objectType == null || objectType.isEmpty())
			throw new IllegalArgumentException("Parameter 'objectType' is required.");
		if (objectName == null || objectName.isEmpty())
			throw new IllegalArgumentException("Parameter 'objectName' is required.");

		ObjectVersions.VersionFeed versionFeed = ObjectVersions.fetchVersions(client, objectType, objectName,
				functionGroup, includeType);
		JsonArray entries = versionFeed.entries;

		// A null feed counts as zero entries, which makes shown 0 and skips the listing loop.
		int total = entries == null ? 0 : entries.size();
		// For example, max 15 with 40 entries gives shown 15, and the header reads "40 versions,
		// showing 15".
		int shown = Math.min(max, total);
		String scope = versionFeed.singleFeed ? "whole object" : versionFeed.include;

		StringBuilder sb = new StringBuilder();
		sb.append(objectName.toUpperCase()).append(" (").append(scope).append(") — ").append(total).append(" versions, showing ").append(shown);

		// Takes the first 'shown' entries in feed order, with no sorting.
		for (int i = 0; i < shown; i++) {
			JsonObject entry = entries.get(i).getAsJsonObject();
			String id = getStringField(entry, "id");
			String date = getStringField(entry, "date");
			String author = getStringField(entry, "author");
			String transport = getStringField(entry, "transport");
			// An entry without a transport prints "-" so the transport column is never blank.
			if (transport.isEmpty())
				transport = "-";
			String title = truncateTitle(getStringField(entry, "title"), TITLE_MAX_LENGTH);

			sb.append("\n").append(id).append(" ").append(date).append(" ").append(author).append(" ").append(transport);
			// The title goes last and only when present, so an untitled line ends without a
			// trailing space.
			if (!title.isEmpty())
				sb.append(" ").append(title);
		}

		// A single-feed type ignores includeType. Say so when the caller gave one.
		if (versionFeed.singleFeed && includeType != null && !includeType.isEmpty())
			sb.append("\nNote: this object type keeps one version feed. The tool ignored includeType.");

		// Runs after the listing, because the comparison needs its own source fetches and may
		// yield no note.
		String activeStatus = buildActiveStatusNote(client, entries);
		if (activeStatus != null)
			sb.append("\n").append(activeStatus);

		return sb.toString();
	}

	/**
	 * Build a one line note that says whether the active version (00000) differs
	 * from the newest transported version. The tool compares the two sources as
	 * text, so an agent learns whether an un-versioned change is pending. Returns
	 * null when the tool cannot make the comparison.
	 */
	private static String buildActiveStatusNote(AdtClient client, JsonArray entries) {
		// Both the active entry and the newest transported entry must exist; otherwise there is
		// nothing to compare and no note appears.
		JsonObject active = ObjectVersions.findActiveVersion(entries);
		JsonObject newest = ObjectVersions.findNewestVersion(entries);
		if (active == null || newest == null)
			return null;
		// Any runtime failure while fetching either source drops only the note and leaves the
		// version list intact.
		try {
			String activeSource = ObjectVersions.fetchText(client, ObjectVersions.getContentLink(active));
			String newestSource = ObjectVersions.fetchText(client, ObjectVersions.getContentLink(newest));
			String newestId = ObjectVersions.getId(newest);
			// Exact string equality, so a whitespace-only or line-ending difference counts as a
			// pending change.
			if (activeSource.equals(newestSource))
				return "Active version 00000 equals the newest transported version " + newestId + ". No un-versioned change is pending.";
			return "Active version 00000 differs from the newest transported version " + newestId + ". An un-versioned change is pending.";
		} catch (RuntimeException e) {
			// Leave out the note. The version list is still useful on its own.
			return null;
		}
	}

	/**
	 * A missing field or a JSON null both read as an empty string, so callers never see null.
	 */
	private static String getStringField(JsonObject entry, String name) {
		return entry.has(name) && !entry.get(name).isJsonNull() ? entry.get(name).getAsString() : "";
	}

	private static String truncateTitle(String title, int maxLen) {
		if (title == null) return "";
		// Newlines fold to spaces before the cut, so the title stays on one output line. A
		// 75-character title keeps its first 60 characters.
		String oneline = title.replace("\n", " ").trim();
		return oneline.length() > maxLen ? oneline.substring(0, maxLen) : oneline;
	}
}
