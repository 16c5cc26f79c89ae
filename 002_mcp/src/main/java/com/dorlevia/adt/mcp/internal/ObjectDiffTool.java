package com.dorlevia.adt.mcp.internal;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/**
 * Diff two versions of an ABAP object inside the plugin.
 *
 * <p>The tool returns a git-style unified diff. It never returns two full
 * sources. Only diff hunks reach the caller.
 *
 * <p>When the caller names no versions, the tool compares the active version
 * with the newest transported version. When the active version already equals
 * the newest transported version, it compares the two newest transported
 * versions instead.
 *
 * <p>{@code element} diffs one class member. The tool slices the {@code METHOD}
 * block out of each version first and sends both slices to the uniform diff
 * engine. The engine therefore never parses ABAP. Only the cut is ABAP aware.
 */
public class ObjectDiffTool extends AbstractTool {

	private static final int DEFAULT_CONTEXT_LINES = 3;

	private static final int MAX_DIFF_LINES = 400;

	public ObjectDiffTool(AdtSessionRegistry registry) {
		super(registry);
	}

	@Override
	public String getName() {
		return "sap_object_diff";
	}

	@Override
	public String getDescription() {
		return "Diff two versions of an ABAP object. Returns a git-style unified diff, computed in the plugin. The tool never returns two full sources. Give 'from' and 'to' version numbers, or give neither. With neither, the tool compares the active version with the newest transported version; when those match, the tool compares the two newest transported versions. The first response line names the two versions the tool chose. Set 'element' to diff one member (a client-side slice of both sources); the tool ignores includeType then. For a class set 'includeType' (main default, definitions, implementations, macros, testclasses). Set 'contextLines' for the context margin (default 3). Use sap_object_versions first to see the version numbers.";
	}

	@Override
	protected JsonObject getInputSchema() {
		JsonObject schema = new JsonObject();
		schema.addProperty("type", "object");
		JsonObject props = new JsonObject();
		props.add("objectType", ObjectSchemas.objectTypeSchema());
		props.add("objectName", ObjectSchemas.objectNameSchema());
		props.add("functionGroup", ObjectSchemas.functionGroupSchema());
		props.add("from", stringProperty(
				"Older version number, for example 00030 or 30. Optional. Give both 'from' and 'to', or neither."));
		props.add("to", stringProperty(
				"Newer version number, for example 00031 or 31. Optional. Give both 'from' and 'to', or neither."));
		props.add("element", stringProperty(
				"Name of one method to diff (also 'intf~meth'). The tool slices the METHOD ... ENDMETHOD block from each source. Other member kinds (attributes, types, constants, method definitions) are not supported. The tool ignores includeType when you set this."));
		JsonObject includeTypeSchema = new JsonObject();
		includeTypeSchema.addProperty("type", "string");
		includeTypeSchema.addProperty("description",
				"Class include feed to diff. Default main. Values: main, definitions, implementations, macros, testclasses. The tool ignores this value for a single-feed type and when 'element' is set.");
		JsonArray includes = new JsonArray();
		for (String include : ObjectVersions.INCLUDES)
			includes.add(include);
		includeTypeSchema.add("enum", includes);
		props.add("includeType", includeTypeSchema);
		JsonObject contextSchema = new JsonObject();
		contextSchema.addProperty("type", "integer");
		contextSchema.addProperty("description", "Unchanged context lines around each change. Default 3.");
		props.add("contextLines", contextSchema);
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
		String element = getStringArg(args, "element");
		String includeParam = getStringArg(args, "includeType");
		String fromParam = getStringArg(args, "from");
		String toParam = getStringArg(args, "to");
		// A negative contextLines becomes 0, which gives changes with no context lines. The
		// default is 3.
		int contextLines = Math.max(0, getIntArg(args, "contextLines", DEFAULT_CONTEXT_LINES));

		if (objectType == null || objectType.isEmpty())
			throw new IllegalArgumentException("Parameter 'objectType' is required.");
		if (objectName == null || objectName.isEmpty())
			throw new IllegalArgumentException("Parameter 'objectName' is required.");

		boolean memberDiff = element != null && !element.isEmpty();
		// A member diff always reads the main feed, because extractMethodBody looks for METHOD
		// blocks there only. Any includeType the caller gave is dropped.
		String requestedInclude = memberDiff ? "main" : includeParam;

		// Step 1: fetch the version feed.
		ObjectVersions.VersionFeed versionFeed = ObjectVersions.fetchVersions(client, objectType, objectName,
				functionGroup, requestedInclude);
		JsonArray entries = versionFeed.entries;
		// Rejecting an empty feed here means planDiff never has to handle zero entries.
		if (entries == null || entries.size() == 0)
			throw new IllegalArgumentException(
					"Object '" + objectName.toUpperCase() + "' has no version entries. The tool has nothing to diff.");

		// Step 2: choose the two versions.
		DiffPlan plan = planDiff(client, entries, fromParam, toParam);
		// Having nothing to diff is a normal answer, so it goes back as plain text rather than as
		// an exception.
		if (plan.errorMessage != null)
			return plan.errorMessage;

		// A single-feed type has no include to name, so the header says "whole object" instead.
		String scope = memberDiff ? element
				: (versionFeed.singleFeed ? "whole object" : versionFeed.include);
		String header = objectName.toUpperCase() + " (" + scope + ") v" + plan.fromVersion + " → v" + plan.toVersion;

		// Step 3: fetch both sources as text.
		String fromUrl = ObjectVersions.getContentLink(plan.fromEntry);
		String toUrl = ObjectVersions.getContentLink(plan.toEntry);
		// On the default path, planDiff has already fetched these same texts once for its equality
		// check.
		String fromSource = ObjectVersions.fetchText(client, fromUrl);
		String toSource = ObjectVersions.fetchText(client, toUrl);

		// Step 4: diff, then render.
		if (memberDiff)
			return renderMemberDiff(header, plan.note, element, fromSource, toSource, contextLines);
		return renderObjectDiff(header, plan.note, fromSource, toSource, contextLines);
	}

	/**
	 * Render the whole-object diff.
	 */
	private static String renderObjectDiff(String header, String note, String fromSource, String toSource,
			int contextLines) {
		UnifiedDiff.DiffResult diff = UnifiedDiff.diff(fromSource, toSource, contextLines);

		StringBuilder sb = new StringBuilder(header);
		if (note != null)
			sb.append("\n").append(note);

		// This also covers named versions whose texts match, including from equal to to.
		if (diff.unchanged) {
			sb.append("\nIdentical. No differences.");
			return sb.toString();
		}

		sb.append("\n").append(diff.summary());
		sb.append("\n").append(diff.text);
		return sb.toString();
	}

	/**
	 * Render a single-member diff. The tool slices the METHOD block client side and
	 * then feeds the uniform engine.
	 */
	private static String renderMemberDiff(String header, String note, String memberName, String fromSource,
			String toSource, int contextLines) {
		String fromMethod = extractMethodBody(fromSource, memberName);
		String toMethod = extractMethodBody(toSource, memberName);

		StringBuilder sb = new StringBuilder(header);
		if (note != null)
			sb.append("\n").append(note);

		// Missing from both versions means a wrong name or something that is not a METHOD block in
		// main. That is an error. Missing from only one side is reported as an add or a remove.
		if (fromMethod == null && toMethod == null)
			throw new IllegalArgumentException("Member '" + memberName
					+ "' was not found as a method in the main include. The diff and compare tools read method bodies in main only. Call sap_object_members to see where '"
					+ memberName + "' lives and what kind it is.");

		// The method exists only in the newer version. Print every line of it as added, capped at
		// MAX_DIFF_LINES, with no hunk header.
		if (fromMethod == null) {
			sb.append("\nMember '").append(memberName).append("' is new. It exists in the newer version only.");
			sb.append("\n").append(prefixLines(toMethod, "+"));
			return sb.toString();
		}

		if (toMethod == null) {
			sb.append("\nMember '").append(memberName).append("' was removed. It exists in the older version only.");
			sb.append("\n").append(prefixLines(fromMethod, "-"));
			return sb.toString();
		}

		// The engine sees only the two slices, so any line positions it reports count from the
		// METHOD line, not from the include.
		UnifiedDiff.DiffResult diff = UnifiedDiff.diff(fromMethod, toMethod, contextLines);
		if (diff.unchanged) {
			sb.append("\nIdentical. No differences in this member.");
			return sb.toString();
		}

		sb.append("\n").append(diff.summary());
		sb.append("\n").append(diff.text);
		return sb.toString();
	}

	// ========== Version planning ==========

	/**
	 * The resolved version pair plus a human note that explains the choice.
	 */
	static final class DiffPlan {
		JsonObject fromEntry;
		JsonObject toEntry;
		String fromVersion;
		String toVersion;
		String note;
		/** Set when no plan can be made. The caller returns it as-is. */
		String errorMessage;
	}

	/**
	 * Resolve the version pair. Named versions win. Without names, the tool compares
	 * the active version with the newest transported version.
	 */
	private static DiffPlan planDiff(AdtClient client, JsonArray entries, String from, String to) {
		DiffPlan plan = new DiffPlan();

		boolean hasFrom = from != null && !from.isEmpty();
		boolean hasTo = to != null && !to.isEmpty();

		// Giving exactly one of from and to is an error. The message lists the versions so the
		// caller can retry.
		if (hasFrom != hasTo)
			throw new IllegalArgumentException("Give both 'from' and 'to', or neither. Available versions: "
					+ ObjectVersions.listVersionIds(entries) + ".");

		// Named versions win.
		if (hasFrom) {
			// Named versions are used as given and their order is not checked. A newer 'from'
			// gives a reversed diff.
			JsonObject fromEntry = ObjectVersions.findVersion(entries, from);
			JsonObject toEntry = ObjectVersions.findVersion(entries, to);
			if (fromEntry == null)
				throw new IllegalArgumentException("Unknown version '" + from + "'. Available: "
						+ ObjectVersions.listVersionIds(entries) + ".");
			if (toEntry == null)
				throw new IllegalArgumentException("Unknown version '" + to + "'. Available: "
						+ ObjectVersions.listVersionIds(entries) + ".");
			plan.fromEntry = fromEntry;
			plan.toEntry = toEntry;
			plan.fromVersion = ObjectVersions.getId(fromEntry);
			plan.toVersion = ObjectVersions.getId(toEntry);
			plan.note = null;
			return plan;
		}

		// No names: diff active vs newest transported.
		JsonObject activeEntry = ObjectVersions.findActiveVersion(entries);
		JsonObject newestEntry = ObjectVersions.findNewestVersion(entries);

		// If either the 00000 entry or a transported newest entry is missing, fall back to newest
		// versus previous. If that fails too, the result is an errorMessage, not an exception.
		if (activeEntry == null || newestEntry == null) {
			// No active or no newest transported entry. Fall back to the two newest versions.
			JsonObject prev = ObjectVersions.findPreviousVersion(entries);
			if (newestEntry == null || prev == null) {
				plan.errorMessage = "The object has a single version. Nothing to diff.";
				return plan;
			}
			plan.fromEntry = prev;
			plan.toEntry = newestEntry;
			plan.fromVersion = ObjectVersions.getId(prev);
			plan.toVersion = ObjectVersions.getId(newestEntry);
			plan.note = "The tool compared the two newest transported versions.";
			return plan;
		}

		// Compare active 00000 with the newest transported version by content.
		boolean differ = !ObjectVersions.fetchText(client, ObjectVersions.getContentLink(activeEntry))
				.equals(ObjectVersions.fetchText(client, ObjectVersions.getContentLink(newestEntry)));

		if (differ) {
			// The transported baseline is 'from' and the active version is 'to', so lines added in
			// the active version show as +.
			plan.fromEntry = newestEntry;
			plan.toEntry = activeEntry;
			plan.fromVersion = ObjectVersions.getId(newestEntry);
			plan.toVersion = "00000";
			plan.note = "The active version differs from the newest transported version " + plan.fromVersion
					+ ". The tool compared the transported baseline with the active version.";
			return plan;
		}

		// Active equals newest transported. Compare the two newest transported.
		JsonObject prevEntry = ObjectVersions.findPreviousVersion(entries);
		// This means active equals newest and there is no older transported version.
		if (prevEntry == null) {
			plan.errorMessage = "The object has one transported version and no un-versioned change. Nothing to diff.";
			return plan;
		}
		plan.fromEntry = prevEntry;
		plan.toEntry = newestEntry;
		plan.fromVersion = ObjectVersions.getId(prevEntry);
		plan.toVersion = ObjectVersions.getId(newestEntry);
		plan.note = "The active version equals the newest transported version. The tool compared the two newest transported versions.";
		return plan;
	}

	// ========== Member extraction ==========

	/**
	 * Slice one {@code METHOD <name>} ... {@code ENDMETHOD.} block out of a program
	 * text. The name matches case insensitively, including an {@code intf~} prefix
	 * when the caller gives one. Returns {@code null} when no such method exists.
	 *
	 * <p>This is the only ABAP aware step in the member diff. The uniform diff
	 * engine then compares the two slices as plain text.
	 */
	static String extractMethodBody(String source, String methodName) {
		if (source == null || source.isEmpty() || methodName == null || methodName.isEmpty())
			return null;
		String target = methodName.trim().toLowerCase();
		// The -1 limit keeps trailing empty lines. With CRLF text each line keeps its \r, and trim
		// removes it before matching.
		String[] lines = source.split("\n", -1);

		int start = -1;
		for (int i = 0; i < lines.length; i++) {
			String trimmed = lines[i].trim().toLowerCase();
			// "methods run" declarations never match, because "methods" does not start with
			// "method ". For example "  METHOD zif_a~run." trims to "method zif_a~run.", whose
			// name equals target + ".". The separator check keeps "run" from matching "run_all".
			// The first match wins.
			if (trimmed.startsWith("method ")) {
				String declared = trimmed.substring("method ".length()).trim();
				if (declared.equals(target) || declared.equals(target + ".") || declared.startsWith(target + " ")
						|| declared.startsWith(target + ".")) {
					start = i;
					break;
				}
			}
		}
		if (start < 0)
			return null;

		// The matching ENDMETHOD. The keyword starts the trimmed line. Without one the
		// slice runs to the end of the text.
		int end = -1;
		for (int i = start + 1; i < lines.length; i++) {
			String trimmed = lines[i].trim().toLowerCase();
			// The first ENDMETHOD after the start closes the slice. This accepts "endmethod."
			// followed by a comment, or a bare "endmethod" line.
			if (trimmed.equals("endmethod.") || trimmed.startsWith("endmethod.") || trimmed.equals("endmethod")) {
				end = i;
				break;
			}
		}
		// An unclosed method runs to the last line of the text.
		if (end < 0)
			end = lines.length - 1;

		StringBuilder body = new StringBuilder();
		for (int i = start; i <= end; i++) {
			if (body.length() > 0)
				body.append("\n");
			body.append(lines[i]);
		}
		return body.toString();
	}

	/**
	 * Render a whole body as added or removed lines, capped at MAX_DIFF_LINES lines.
	 */
	private static String prefixLines(String body, String sign) {
		String[] lines = body.split("\n", -1);
		StringBuilder sb = new StringBuilder();
		// For example, a 450-line body prints 400 lines and then "(50 more lines over the 400-line
		// cap.)".
		int limit = Math.min(lines.length, MAX_DIFF_LINES);
		for (int i = 0; i < limit; i++) {
			if (sb.length() > 0)
				sb.append("\n");
			sb.append(sign).append(lines[i]);
		}
		if (lines.length > MAX_DIFF_LINES)
			sb.append("\n(").append(lines.length - MAX_DIFF_LINES).append(" more lines over the ").append(MAX_DIFF_LINES)
					.append("-line cap.)");
		return sb.toString();
	}
}
