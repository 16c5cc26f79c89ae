/*
 * Compares objects between one source system and one or more target systems without writing to
 * them, and builds a text answer with one table per target, followed by diffs and check messages.
 * execute checks every parameter before any remote read. It then resolves the object list from a
 * transport, a package or an explicit list, and sorts it into write order. For each connected
 * target it calls analyzeObject once per object. analyzeObject reads both sides with
 * readObjectState, compares includes, DDIC parts and messages, and runs checkSyntax when something
 * differs. Source states are cached per object key across targets, and function group lookups per
 * target and group. writeResults must run last, because it picks inline, hunk-header or file
 * output from the combined size of all rows.
 */
package com.dorlevia.adt.mcp.core.internal;

import com.dorlevia.adt.mcp.tools.BridgeRegistry;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Downport analysis: compares objects between a source system and one or more target systems in one call.
 */
public class DownportAnalyzeTool extends BaseTool {

	static final String TOOL_NAME = "sap_downport_analyze";

	/** Most objects analyzed in one call. */
	static final int MAX_OBJECTS = 100;

	/** Diff size in characters above which the result shows hunk headers only or writes files. */
	static final int MAX_DIFF_CHARS = 4000;

	/** Check messages per object and target in the result summary. */
	static final int MAX_FINDINGS_SHOWN = 5;

	/**
	 * Object type a caller gives for an include by name. In the list input, such rows without a
	 * status are turned into a concrete include row by TransportSupport.resolveInclude before any
	 * comparison.
	 */
	static final String INCLUDE_TYPE = "REPS";

	/** Write order: dependencies first. */
	static final List<String> OBJECT_TYPES_ORDER = List.of(
			"DOMA", "DTEL", "STRU", "TABL", "TTYP", "TYPE", "DDLA", "DDLS", "DCLS", "DDLX",
			"BDEF", "SRVD", "MSAG", "INTF", "CLAS", "FUGR", "FUGR include", "FUNC", "PROG",
			"PROG include");

	/** Objects compared as a field table; the syntax check builds their XML in the target form. */
	private static final Set<String> TYPES_WITH_FIELDS = Set.of("DTEL", "DOMA", "TTYP");

	/** Object types that also read their properties. */
	private static final Set<String> TYPES_WITH_PROPERTIES = Set.of("TABL", "STRU", "TYPE");

	/** Result of the function group search: found, or missing in the target system. */
	static final String EMPTY = "";
	/**
	 * Any other return value of findFunctionGroup is an error text, which analyzeObject puts into
	 * the row with status error.
	 */
	static final String MISSING = "missing";

	public DownportAnalyzeTool(BridgeRegistry registry) {
		super(registry);
	}

	@Override
	public String getName() {
		return TOOL_NAME;
	}

	@Override
	public String getDescription() {
		// The diff direction and status names in this text describe what execute and analyzeObject
		// write. Changing those strings there means changing this text too.
		return "Compare one object, a list, a transport request, a task, or a package between a source "
			+ "system and one or more target systems in one call, before you bring the objects to a target "
			+ "system (a downport: a change goes from a newer system to an older one). One call "
			+ "covers every object and every class include; sap_compare_systems covers one object or one "
			+ "include per call. The tool also checks the source version in each target without a write. "
			+ "'systemId' is the source system. The input is 'transport' (a request or a task of "
			+ "the source system), 'objects', or 'package'. For each target and object the tool reads "
			+ "the active versions in both systems and returns one table row with the status (same, differs, "
			+ "missing in target, missing in source, inactive only, not supported, error), the result of a "
			+ "syntax check of the source version in the target, and the diff size. "
			+ "The diffs follow the table; '-' lines are the target, '+' lines are the source. "
			+ "The rows of each target are in write order. The tool writes nothing. sap_syntax_check "
			+ "with 'source' checks an adapted text; the write tools write it with the correction request "
			+ "as 'transport'.";
	}

	@Override
	protected JsonObject buildInputSchema() {
		// Only systemId and targets are marked required here. The rule that exactly one of
		// transport, objects or package is given is enforced in execute, not in the schema.
		JsonObject root = new JsonObject();
		root.addProperty("type", "object");
		JsonObject props = new JsonObject();

		props.add("transport", stringProperty(
			"A transport request or a task of the source system (for example K900123). A request "
			+ "gives the objects of the request and of all its tasks. A task gives the objects of the "
			+ "task only; the tool does not read the parent request."));

		// Item schema for one entry of 'objects'. parseObjectList rejects entries without
		// objectType or objectName, matching the required list built below.
		JsonObject object = new JsonObject();
		object.addProperty("type", "object");
		JsonObject objectProps = new JsonObject();
		objectProps.add("objectType", stringProperty("Object type, as in sap_compare_systems or as the ADT "
			+ "type of sap_search_object (CLAS/OC), or REPS for an include."));
		objectProps.add("objectName", stringProperty("Object name."));
		objectProps.add("functionGroup", stringProperty("Function group of a FUNC."));
		object.add("properties", objectProps);
		JsonArray objectRequired = new JsonArray();
		objectRequired.add("objectType");
		objectRequired.add("objectName");
		object.add("required", objectRequired);

		JsonObject objects = new JsonObject();
		objects.addProperty("type", "array");
		objects.addProperty("description", "The objects to compare. The call gives 'transport', "
			+ "'objects', or 'package'. 'objectType' takes the types of sap_compare_systems; "
			+ "FUNC needs 'functionGroup'. REPS takes the name of a program include or a function "
			+ "group include; the tool finds it with the repository search of the source system.");
		objects.add("items", object);
		props.add("objects", objects);

		props.add("package", stringProperty("A package of the source system, instead of 'transport' or "
			+ "'objects'. The tool takes the objects of the package. Above 100 supported objects "
			+ "the tool compares nothing and returns the counts per package and per type."));

		JsonObject subpackages = new JsonObject();
		subpackages.addProperty("type", "boolean");
		subpackages.addProperty("description", "With 'package': true also takes the objects of the "
			+ "subpackages, all levels. Default false.");
		props.add("subpackages", subpackages);

		JsonObject targets = new JsonObject();
		targets.addProperty("type", "array");
		targets.addProperty("description", "The target systems (connected project names).");
		JsonObject targetItem = new JsonObject();
		targetItem.addProperty("type", "string");
		targets.add("items", targetItem);
		// Matches execute, which throws when no non-blank target remains after trimming.
		targets.addProperty("minItems", 1);
		props.add("targets", targets);

		// execute rejects a relative diffDir before any read. writeResults uses it only when the
		// total diff payload exceeds MAX_DIFF_CHARS.
		props.add("diffDir", stringProperty("Absolute folder. When the diffs exceed the size limit, the tool "
			+ "writes each diff to a file under this folder and returns the paths."));

		root.add("properties", props);
		JsonArray required = new JsonArray();
		required.add("systemId");
		required.add("targets");
		root.add("required", required);
		return root;
	}

	/** Version data of an object in one system. */
	static final class ObjectState {
		/**
		 * Read failure text. When set, the maps below may be partly filled, and analyzeObject
		 * reports the row as error without comparing.
		 */
		String error;
		/**
		 * Version per include key, in read order; for classes main comes first. hasActiveVersion
		 * and hasInactiveOnly look only at the first entry, so insertion order matters.
		 */
		final Map<String, SourceComparer.VersionState> includes = new LinkedHashMap<>();
		/**
		 * Include key to the URI that was read for it. checkSyntax passes it as the artifact name.
		 */
		final Map<String, String> includeNames = new LinkedHashMap<>();
		/**
		 * Include key to the link returned by the version read, passed to the check as the third
		 * artifact value.
		 */
		final Map<String, String> includeTitles = new LinkedHashMap<>();
		/**
		 * DDIC parts keyed by label: 'fields' for DTEL, DOMA and TTYP; 'properties' for TABL, STRU
		 * and TYPE; and 'technical settings' as well for TABL.
		 */
		final Map<String, SourceComparer.DdicVersionState> tables = new LinkedHashMap<>();
		/**
		 * Messages of a message class. It stays null when the class text could not be read, which
		 * hasActiveVersion treats as no active version.
		 */
		Map<String, MessageClassReader.MessageEntry> messages;
	}

	/** One result row for one source object in one target. */
	static final class ResultRow {
		/**
		 * Position within its target's table, starting at 1 for each target. writeResults uses it
		 * together with the target name to label diffs and to name diff files.
		 */
		int rowNumber;
		ResolvedObject object;
		String status;
		/**
		 * Stays '-' unless checkSyntax runs, and checkSyntax runs only for rows whose status is
		 * differs.
		 */
		String checkResult = "-";
		/**
		 * Joined with '; ' into the last table column; an empty list prints '-'.
		 */
		final List<String> notes = new ArrayList<>();
		final List<DiffEntry> diffs = new ArrayList<>();
		/**
		 * Filled by checkSyntax and buildTableFields. At most MAX_FINDINGS_SHOWN findings plus one
		 * summary line come from the check, and any missing-field notes from buildTableFields are
		 * added on top.
		 */
		final List<String> checkMessages = new ArrayList<>();
	}

	/** One diff text with the parts that the answer builds from it. */
	static final class DiffEntry {
		/**
		 * Include key or DDIC label such as 'fields' or 'messages'. Used in the diff header and in
		 * the diff file name.
		 */
		String name;
		/** Unified diff with the placeholders %TARGET% and %SOURCE%. */
		String diffText;
		/**
		 * Only the '@@' lines, or a line count for field and message diffs. Shown when the payload
		 * is large.
		 */
		String hunkHeaders;
		/**
		 * Size summary shown next to a written diff file.
		 */
		String diffStat;
		/**
		 * Normalization note from SourceComparer, printed under the diff header when set.
		 */
		String fieldsNote;
	}

	/**
	 * Validates all parameters before any remote read, so a wrong call reads nothing. Then it
	 * resolves the objects, enforces the object limit, sorts into write order, writes one table
	 * per target and finally appends the diffs. A target that is not connected gets a note instead
	 * of failing the call, and a failing object becomes an error row.
	 */
	@Override
	public String execute(JsonObject p) {
		String systemId = stringArg(p, "systemId");
		String transport = stringArg(p, "transport");
		String packageName = stringArg(p, "package");
		boolean subpackages = booleanArg(p, "subpackages", false);
		// A 'objects' value that is not an array counts as absent, so it adds nothing to the input
		// count below.
		JsonArray objectsParam = p.has("objects") && p.get("objects").isJsonArray()
			? p.getAsJsonArray("objects") : null;
		String diffDirParam = stringArg(p, "diffDir");

		List<String> targets = new ArrayList<>();
		// Entries that are not primitives, or that are blank, are dropped; the rest are trimmed.
		// Example: [" T1 ", "", 5] gives T1 and "5".
		if (p.has("targets") && p.get("targets").isJsonArray()) {
			for (JsonElement element : p.getAsJsonArray("targets")) {
				if (element.isJsonPrimitive() && !element.getAsString().isBlank()) {
					targets.add(element.getAsString().trim());
				}
			}
		}
		if (systemId == null || systemId.isEmpty()) {
			throw new IllegalArgumentException("Parameter 'systemId' (the source system) is required.");
		}
		if (targets.isEmpty()) {
			throw new IllegalArgumentException("Parameter 'targets' needs at least one target system.");
		}
		// Input choice before any read: the call itself stops more than one input.
		int inputCount = (transport != null && !transport.isBlank() ? 1 : 0)
			+ (objectsParam != null && objectsParam.size() > 0 ? 1 : 0)
			+ (packageName != null && !packageName.isBlank() ? 1 : 0);
		if (inputCount > 1) {
			throw new IllegalArgumentException("The call takes one of 'transport', 'objects', or "
				+ "'package', not more. The tool read nothing.");
		}
		if (inputCount == 0) {
			throw new IllegalArgumentException("The call needs 'transport', 'objects', or 'package'. "
				+ "The tool read nothing.");
		}
		// 'subpackages' only has meaning together with 'package', so any other combination is
		// rejected before a read.
		if (subpackages && (packageName == null || packageName.isBlank())) {
			throw new IllegalArgumentException("'subpackages' needs 'package'. The tool read nothing.");
		}
		// Only a non-empty diffDir is checked. An empty one counts as absent, as it does in
		// writeResults.
		if (diffDirParam != null && !diffDirParam.isEmpty() && !Paths.get(diffDirParam).isAbsolute()) {
			throw new IllegalArgumentException("'diffDir' must be an absolute folder. The tool read nothing.");
		}

		// The source system must be connected before the input is read.
		connectionResolver.ensureAvailable(systemId);
		if (!connectionResolver.getConnectedNames().contains(systemId)) {
			throw new IllegalArgumentException("System '" + systemId + "' is not connected. "
				+ "Connected systems: " + connectionResolver.getConnectedNames() + ".");
		}
		AdtClient source = connectionResolver.getByName(systemId);

		List<ResolvedObject> objects;
		String scopeDescription;
		String coverageNote = null;
		String duplicateNote = null;
		// Transport path: the entries of the request or task are resolved to objects, then CDS
		// rows are resolved under the object limit. The covered count becomes coverageNote.
		if (transport != null && !transport.isBlank()) {
			TransportSupport.TransportDetails details =
				TransportSupport.readRequest(source, systemId, transport);
			CdsSupport.CdsRowsResult resolved = CdsSupport.resolveCdsRows(
				TransportSupport.resolveObjects(details.objects, source, systemId),
				source, systemId, "request", MAX_OBJECTS);
			objects = resolved.rows;
			coverageNote = CdsSupport.coveredEntitiesNote(resolved.coveredCount);
			// Example: task K900124 with parent K900123, 12 entries and 10 resolved objects gives
			// 'task K900124 (task only; the parent request K900123 was not read), 12 entries, 10
			// objects'.
			scopeDescription = (details.isTask
				? "task " + details.requestNumber + " (task only; the parent request "
					+ (details.parentNumber.isEmpty() ? "" : details.parentNumber + " ")
					+ "was not read)"
				: "request " + details.requestNumber)
				+ ", " + details.objects.size() + " entries, " + objects.size() + " objects";
		} else if (packageName != null && !packageName.isBlank()) {
			PackageAnalysis.PackageSummary summary =
				PackageAnalysis.analyzePackage(source, systemId, packageName, subpackages);
			// The limit is checked twice: once on the raw package count, before the function group
			// merge reads more, and again after the merge, whose count can differ.
			int count = summary.totalCount();
			if (count > MAX_OBJECTS) {
				throw new IllegalArgumentException(summary.report(MAX_OBJECTS));
			}
			PackageAnalysis.PackageSummary loaded = summary.withMergedGroupObjects(source, systemId);
			// duplicateNote may be null. Every later use of it checks for null first.
			duplicateNote = FunctionGroupComparer.duplicateNote(loaded.droppedCount, true);
			if (loaded.totalCount() > MAX_OBJECTS) {
				throw new IllegalArgumentException(loaded.report(MAX_OBJECTS)
					+ (duplicateNote == null ? "" : "\n" + duplicateNote));
			}
			objects = loaded.objects;
			coverageNote = CdsSupport.coveredEntitiesNote(loaded.skippedCount);
			scopeDescription = loaded.summaryLine();
		} else {
			// List path: parse and deduplicate, check the limit before any include lookup, resolve
			// REPS names in the source, merge function group objects, then resolve CDS rows.
			List<ResolvedObject> parsed = parseObjectList(objectsParam);
			if (parsed.size() > MAX_OBJECTS) {
				throw new IllegalArgumentException("The list holds " + parsed.size()
					+ " objects. The tool analyzes at most 100 objects in one call. One call takes "
					+ "a part of the list.");
			}
			List<ResolvedObject> resolved = new ArrayList<>();
			for (ResolvedObject row : parsed) {
				// Only REPS rows without a status are looked up in the source; every other row
				// passes through unchanged.
				resolved.add(INCLUDE_TYPE.equals(row.objectType) && row.status == null
					? TransportSupport.resolveInclude(row.objectName, source, systemId) : row);
			}
			FunctionGroupComparer.MergeResult merge = FunctionGroupComparer.mergeGroupObjects(
				resolved, List.of(), source, systemId);
			objects = merge.objects;
			duplicateNote = FunctionGroupComparer.duplicateNote(merge.droppedCount, false);
			CdsSupport.CdsRowsResult resolvedRows = CdsSupport.resolveCdsRows(
				objects, source, systemId, "list", MAX_OBJECTS);
			objects = resolvedRows.rows;
			coverageNote = CdsSupport.coveredEntitiesNote(resolvedRows.coveredCount);
			scopeDescription = objects.size() + " objects from the list";
		}
		// For transport and list input, the limit is checked after resolution, since CDS and group
		// handling can change the count. Package input was already checked above.
		if ((packageName == null || packageName.isBlank()) && objects.size() > MAX_OBJECTS) {
			throw new IllegalArgumentException("The request holds " + objects.size()
				+ " objects. The tool analyzes at most 100 objects in one call. 'objects' takes "
				+ "a part of the list." + (coverageNote == null ? "" : "\n" + coverageNote)
				+ (duplicateNote == null ? "" : "\n" + duplicateNote));
		}
		// Sorting after all resolution gives every target table the same order. List.sort is
		// stable, so objects of one type keep their resolved order.
		objects = sortByWriteOrder(objects);

		StringBuilder out = new StringBuilder();
		out.append("Downport analysis. Source ").append(systemId)
			.append(", ").append(scopeDescription)
			.append(". Targets: ").append(String.join(", ", targets)).append(".\n");
		if (coverageNote != null) {
			out.append(coverageNote).append('\n');
		}
		if (duplicateNote != null) {
			out.append(duplicateNote).append('\n');
		}
		if (packageName != null && !packageName.isBlank()) {
			out.append("The list holds the object types that the ABAP Workbench search returns. "
					+ "Objects of other types in the package (for example switch framework objects "
					+ "or classification values) are not in this list.")
				.append('\n');
		}
		out.append("The rows of each target are in write order: DDIC types, CDS types, message classes, "
			+ "interfaces, classes, function groups and modules, programs.\n");
		out.append("Diff direction: '-' lines are the target now, '+' lines are the source version.\n");

		// Source states are keyed by object key and read only once, however many targets there
		// are. Function group lookups are keyed by 'target|group'.
		Map<String, ObjectState> sourceStates = new HashMap<>();
		Map<String, String> functionGroupChecks = new HashMap<>();
		List<ResultRow> rows = new ArrayList<>();
		// Keyed by row identity, since ResultRow does not override equals. Insertion order follows
		// the tables, which writeResults keeps.
		Map<ResultRow, String> rowTargets = new LinkedHashMap<>();
		for (String targetId : targets) {
			out.append('\n').append(targetId).append('\n');
			// A target that is not connected gets a message under its heading and no table, and
			// the loop goes on with the next target.
			connectionResolver.ensureAvailable(targetId);
			if (!connectionResolver.getConnectedNames().contains(targetId)) {
				out.append(targetId).append(" is not connected. Connected systems: ")
					.append(connectionResolver.getConnectedNames())
					.append(". The tool read nothing in ").append(targetId).append(".\n");
				continue;
			}
			AdtClient target = connectionResolver.getByName(targetId);
			out.append("| # | Object | Type | Status | Check in target | Diff |\n")
				.append("|---|---|---|---|---|---|\n");
			// Numbering restarts for each target, so target plus number identifies a row in the
			// diff section.
			int shown = 0;
			for (ResolvedObject object : objects) {
				ResultRow row = new ResultRow();
				row.rowNumber = ++shown;
				row.object = object;
				analyzeObject(row, object, source, systemId, target, targetId,
					sourceStates, functionGroupChecks);
				// A generated function library include: the row says so.
				if (isFunctionLibraryInclude(object)) {
					row.notes.add("The function library generates this include. "
						+ "The downport does not write it; the target system makes its own.");
				}
				// Name, type, check result and notes are escaped so that a '|' or a line break
				// cannot split the table; the status is written as it is.
				out.append("| ").append(row.rowNumber)
					.append(" | ").append(escapeCell(object.objectName))
					.append(" | ").append(escapeCell(object.objectType))
					.append(" | ").append(row.status)
					.append(" | ").append(escapeCell(row.checkResult))
					.append(" | ").append(escapeCell(row.notes.isEmpty()
						? "-" : String.join("; ", row.notes)))
					.append(" |\n");
				rows.add(row);
				rowTargets.put(row, targetId);
			}
		}
		writeResults(out, rows, rowTargets, systemId, diffDirParam);
		return out.toString().trim();
	}

	/**
	 * Fills the status, notes, diffs and check result of one row. The checks run in a fixed order:
	 * status preset by resolution, source read error, function group in the target, target read
	 * error, source without an active version, then target without one. Only when both sides are
	 * active are includes, DDIC parts and messages compared, and any difference leads to the
	 * syntax check.
	 */
	private void analyzeObject(ResultRow row, ResolvedObject object, AdtClient source,
			String systemId, AdtClient target, String targetId, Map<String, ObjectState> sourceStates,
			Map<String, String> functionGroupChecks) {
		// A row that resolution already gave a status keeps it with its message, and nothing is
		// read in either system.
		if (object.status != null) {
			row.status = object.status;
			row.notes.add(object.message);
			return;
		}
		// The source is read once per object key and reused for every target. A cached error state
		// gives an error row in each target.
		ObjectState sourceState = sourceStates.computeIfAbsent(
			object.key(), key -> readObjectState(source, systemId, object));
		if (sourceState.error != null) {
			row.status = "error";
			row.notes.add(sourceState.error);
			return;
		}
		ObjectState targetState = null;
		String missingGroupNote = null;
		// A function module whose group is not in the target counts as missing there.
		if ("FUNC".equals(object.objectType) && object.parentName != null && !object.parentName.isEmpty()) {
			// Example: FUNC Z_F of group ZG against T1 looks up 'T1|ZG' once, and further modules
			// of ZG in T1 reuse the result. MISSING builds a target state with an empty main
			// include, so the row becomes missing in target without reading the module.
			String groupState = functionGroupChecks.computeIfAbsent(
				targetId + "|" + object.parentName,
				key -> findFunctionGroup(target, targetId, object.parentName));
			if (MISSING.equals(groupState)) {
				targetState = new ObjectState();
				targetState.includes.put("main", new SourceComparer.VersionState());
				missingGroupNote = "function group " + object.parentName + " is not in " + targetId;
			} else if (!EMPTY.equals(groupState)) {
				row.status = "error";
				row.notes.add(groupState);
				return;
			}
		}
		if (targetState == null) {
			targetState = readObjectState(target, targetId, object);
		}
		if (targetState.error != null) {
			row.status = "error";
			row.notes.add(targetState.error);
			return;
		}
		// The source is checked first, so a source without an active version ends the row even
		// when the target lacks one too.
		if (!hasActiveVersion(sourceState, object)) {
			boolean inactiveOnlySource = hasInactiveOnly(sourceState, object);
			row.status = inactiveOnlySource ? "inactive only" : "missing in source";
			if (inactiveOnlySource) {
				row.notes.add(systemId + " holds only an inactive version");
			}
			return;
		}
		if (!hasActiveVersion(targetState, object)) {
			boolean inactiveOnlyTarget = hasInactiveOnly(targetState, object);
			row.status = inactiveOnlyTarget ? "inactive only" : "missing in target";
			if (inactiveOnlyTarget) {
				row.notes.add(targetId + " holds only an inactive version");
			}
			if (missingGroupNote != null) {
				row.notes.add(missingGroupNote);
			}
			return;
		}

		boolean differs = false;
		// Function groups compare only their main program, and the row says so.
		if ("FUGR".equals(object.objectType) && !object.unsupported) {
			row.notes.add("main program SAPL" + object.objectName + " only");
		}
		// Include by include: the source keys first, then the keys found only in the target.
		List<String> includeKeys = new ArrayList<>(sourceState.includes.keySet());
		for (String key : targetState.includes.keySet()) {
			if (!includeKeys.contains(key)) {
				includeKeys.add(key);
			}
		}
		for (String key : includeKeys) {
			SourceComparer.VersionState sourceInclude = sourceState.includes.get(key);
			SourceComparer.VersionState targetInclude = targetState.includes.get(key);
			boolean sourceActive = sourceInclude != null && sourceInclude.active;
			boolean targetActive = targetInclude != null && targetInclude.active;
			if (!sourceActive && !targetActive) {
				continue;
			}
			// oldText holds the source text, newText the target text; the diff shows the target as '-'.
			String oldText = sourceActive ? sourceInclude.source : "";
			String newText = targetActive ? targetInclude.source : "";
			// Texts that are exactly equal are skipped without a note. Texts that differ only in
			// what compareSources normalizes get a note with its equal message instead of a diff.
			if (sourceActive && targetActive
					&& sourceInclude.source.equals(targetInclude.source)) {
				continue;
			}
			String fieldsNote = null;
			if (sourceActive && targetActive) {
				// compareSources receives the target first and the source second. Its left result
				// replaces the target text and its right result the source text, so the diff below
				// still shows the target as '-'.
				SourceComparer.CompareResult compare = SourceComparer.compareSources(newText, oldText);
				if (compare.equal) {
					row.notes.add(key + ": " + compare.equalMessage());
					continue;
				}
				newText = compare.left;
				oldText = compare.right;
				fieldsNote = compare.diffNote();
			}
			differs = true;
			LineDiffer.DiffResult diff = LineDiffer.diffWithLimit(newText, oldText, 3, 0);
			// An include present on one side only is diffed against an empty text. For example, a
			// key found only in the source shows all its lines as '+'.
			if (!targetActive) {
				row.notes.add(key + ": missing in target");
			} else if (!sourceActive) {
				row.notes.add(key + ": missing in source");
			} else {
				// Example note: 'main +4 -2', or 'main +1 -1 (empty lines only)' when every
				// changed line is blank.
				row.notes.add(key + " +" + diff.added + " -" + diff.removed
					+ (isBlankChangeOnly(diff.text) ? " (empty lines only)" : ""));
			}
			DiffEntry entry = new DiffEntry();
			entry.name = key;
			// writeResults replaces the placeholders with the system names. Because this text
			// starts with '--- ', its header there gets no extra system label.
			entry.diffText = "--- %TARGET%\n+++ %SOURCE%\n" + diff.text;
			entry.fieldsNote = fieldsNote;
			entry.hunkHeaders = hunkHeaders(diff.text);
			entry.diffStat = "+" + diff.added + " -" + diff.removed;
			row.diffs.add(entry);
		}
		// DDIC parts are compared field by field.
		for (Map.Entry<String, SourceComparer.DdicVersionState> entry : sourceState.tables.entrySet()) {
			// Only labels present in the source are visited, so a DDIC label found only in the
			// target is not reported.
			String label = entry.getKey();
			SourceComparer.DdicVersionState sourceDdic = entry.getValue();
			SourceComparer.DdicVersionState targetDdic = targetState.tables.get(label);
			boolean sourceActive = sourceDdic != null && sourceDdic.active;
			boolean targetActive = targetDdic != null && targetDdic.active;
			if (!sourceActive && !targetActive) {
				continue;
			}
			if (sourceActive && targetActive) {
				List<String> fieldDiffs = DiffMaps.listFieldDiffs(
					targetDdic.ddicFetch.versionInfo.fields(),
					sourceDdic.ddicFetch.versionInfo.fields());
				if (!fieldDiffs.isEmpty()) {
					differs = true;
					// The label 'fields' is left out of the note: a DTEL with 3 differing fields
					// reads '3 fields', while other labels read, for example, 'properties: 1
					// field'.
					row.notes.add((label.equals("fields") ? "" : label + ": ")
						+ countLabel(fieldDiffs.size(), "field"));
					row.diffs.add(buildDiffEntry(label, fieldDiffs));
				}
				// Fields that are equal by the ADT value rules are listed in a note, but they do
				// not make the row differ.
				List<String> equalFields = DiffMaps.listEqualByRuleDiffs(
					targetDdic.ddicFetch.versionInfo.fields(),
					sourceDdic.ddicFetch.versionInfo.fields());
				if (!equalFields.isEmpty()) {
					row.notes.add((label.equals("fields") ? "" : label + ": ")
						+ "equal by the value rules of ADT: " + String.join(", ", equalFields));
				}
				continue;
			}
			differs = true;
			// A part that is active on one side only makes the row differ, but it adds no diff
			// entry.
			row.notes.add(label + ": missing in " + (sourceActive ? "target" : "source"));
		}
		// Messages are compared only when both sides hold a message map; for non-MSAG types both
		// are null.
		if (sourceState.messages != null && targetState.messages != null) {
			List<String> messageDiffs = DiffMaps.listMessageDiffs(
				targetState.messages, sourceState.messages);
			if (!messageDiffs.isEmpty()) {
				differs = true;
				row.notes.add(countLabel(messageDiffs.size(), "message"));
				row.diffs.add(buildDiffEntry("messages", messageDiffs));
			}
		}
		// The resolved object's own note strings come after the compare notes.
		row.notes.addAll(object.includes);
		noteInactiveVersion(row, sourceState, systemId);
		noteInactiveVersion(row, targetState, targetId);
		// The status is set only after every part has been compared, so a difference in any
		// include, DDIC part or message set gives differs.
		row.status = differs ? "differs" : "same";
		if (!differs) {
			return;
		}
		// Syntax check of the source version in the target system.
		checkSyntax(row, object, sourceState, targetState, target, targetId);
	}

	/** Function group include that the function library generates. */
	static boolean isFunctionLibraryInclude(ResolvedObject object) {
		// execute and checkSyntax both use this test, so the row note and the skipped check always
		// go together.
		return "FUGR include".equals(object.objectType)
			&& FunctionGroupComparer.isMainIncludeOf(object.parentName, object.subName);
	}

	/** True when the diff changes lines and every changed line is blank. */
	static boolean isBlankChangeOnly(String text) {
		// Example: the lines '+' and '-   ' give true, '+x' gives false, and a text with only
		// context lines gives false. analyzeObject passes the text before it prepends the '---'
		// and '+++' lines.
		boolean anyChange = false;
		for (String line : text.split("\n")) {
			if (line.startsWith("+") || line.startsWith("-")) {
				anyChange = true;
				if (!line.substring(1).trim().isEmpty()) {
					return false;
				}
			}
		}
		return anyChange;
	}

	/** ADT type of the object for the syntax check. */
	static String objectTypeLabel(ResolvedObject object) {
		// Include rows map directly to FUGR/I and PROG/I. Other types go through reporterTypeOf,
		// and a null from it makes checkSyntax report that no ADT type is known.
		if ("FUGR include".equals(object.objectType)) {
			return "FUGR/I";
		}
		if ("PROG include".equals(object.objectType)) {
			return "PROG/I";
		}
		return JsonResponses.reporterTypeOf(object.objectType);
	}

	/** Searches the function group as FUGR/F: empty when found, "missing" when not, else the error text. */
	static String findFunctionGroup(AdtClient client, String systemId, String groupName) {
		JsonArray matches;
		try {
			// At most 50 hits are requested. A hit counts only with the same name, ignoring case,
			// and type FUGR/F, so a hit with another name or type does not match.
			matches = ObjectSearch.search(client, systemId, groupName, "FUGR/F", 50);
		} catch (RuntimeException e) {
			// A failed search becomes an error text rather than an exception, with the HTTP status
			// when statusOf returns one above zero. That row then shows error and the other rows
			// go on.
			int status = AdtClient.statusOf(e);
			return "The search for the function group " + groupName + " in " + systemId + " failed: "
				+ (status > 0 ? "HTTP " + status + " " : "")
				+ AdtLinkResolver.cleanMessage(e.getMessage());
		}
		for (JsonElement element : matches) {
			JsonObject row = element.getAsJsonObject();
			if (row.has("name") && groupName.equalsIgnoreCase(row.get("name").getAsString().trim())
					&& row.has("type") && "FUGR/F".equalsIgnoreCase(row.get("type").getAsString())) {
				return EMPTY;
			}
		}
		return MISSING;
	}

	/**
	 * Syntax check of the source version in the target. An object without a check in the target
	 * gets "no check" with the reason.
	 */
	private static void checkSyntax(ResultRow row, ResolvedObject object,
			ObjectState sourceState, ObjectState targetState, AdtClient target, String targetId) {
		// The function library generates this include; the downport checks nothing here.
		if (isFunctionLibraryInclude(object)) {
			row.checkResult = "no check (the function library generates this include)";
			return;
		}
		String noCheckReason;
		// The check is skipped with a reason for a message class, for a type with no ADT type, or
		// when explainMissingReporter returns a reason for the target. A null reason means the
		// check can run.
		if ("MSAG".equals(object.objectType)) {
			noCheckReason = "a message class has no syntax";
		} else {
			String adtType = objectTypeLabel(object);
			try {
				noCheckReason = adtType == null
					? "EPOD knows no ADT type for " + object.objectType
					: CheckReporters.explainMissingReporter(target, targetId, adtType);
			} catch (RuntimeException e) {
				row.checkResult = "check failed: " + e.getMessage();
				return;
			}
		}
		if (noCheckReason != null) {
			row.checkResult = "no check (" + noCheckReason + ")";
			return;
		}

		List<CheckRuns.Artifact> artifacts = new ArrayList<>();
		try {
			// Source-based types send each active source include as one artifact. Field types
			// instead send one structure in the target's form, built from the source fields.
			if (!TYPES_WITH_FIELDS.contains(object.objectType)) {
				for (Map.Entry<String, SourceComparer.VersionState> entry : sourceState.includes.entrySet()) {
					if (entry.getValue().active) {
						artifacts.add(new CheckRuns.Artifact(
							sourceState.includeNames.get(entry.getKey()),
							entry.getValue().source,
							sourceState.includeTitles.get(entry.getKey())));
					}
				}
				// Tables and structures also check their properties in the target form.
				SourceComparer.DdicVersionState technical = sourceState.tables.get("properties");
				if (("TABL".equals(object.objectType) || "STRU".equals(object.objectType))
						&& technical != null && technical.active) {
					artifacts.add(buildTableFields(row, technical,
						targetState.tables.get("properties"), object.objectName, targetId));
				}
			} else {
				// Example: a DTEL sends the target's own XML filled with the source field values,
				// so the target checks the source content in its own form.
				artifacts.add(buildTableFields(row, sourceState.tables.get("fields"),
					targetState.tables.get("fields"), object.objectName, targetId));
			}
		} catch (XmlParser.DdicParseException e) {
			row.checkResult = "no check (the form of " + targetId
				+ " cannot take the source values: " + e.getMessage() + ")";
			return;
		}

		String contextUri = objectUri(object);
		try {
			// The check runs in the target against the object's URI with version 'active' and the
			// artifacts built above.
			String response = CheckRuns.runCheck(target, contextUri, "active", artifacts);
			String[] runStatus = JsonResponses.statusParts(response);
			// A run the target did not process reports its reason from statusParts instead of
			// counts.
			if (runStatus != null && "notProcessed".equalsIgnoreCase(runStatus[0])) {
				row.checkResult = "not processed: " + runStatus[1];
				return;
			}
			JsonObject parsed = JsonResponses.parseFindings(response);
			int errors = parsed.get("errorCount").getAsInt();
			int warnings = parsed.get("warningCount").getAsInt();
			// Example: 2 errors and 1 warning give '2 errors, 1 warning'. Warnings are left out at
			// zero; errors are always shown.
			row.checkResult = countLabel(errors, "error")
				+ (warnings > 0 ? ", " + countLabel(warnings, "warning") : "");
			JsonArray findings = parsed.getAsJsonArray("findings");
			// With 8 findings the row gets 5 lines plus '... 3 more messages'. A finding without
			// an include is shown as main.
			for (int i = 0; i < findings.size() && i < MAX_FINDINGS_SHOWN; i++) {
				JsonObject finding = findings.get(i).getAsJsonObject();
				row.checkMessages.add(finding.get("severity").getAsString()
					+ " " + (finding.has("include") ? finding.get("include").getAsString() : "main")
					+ " " + finding.get("line").getAsString() + ":" + finding.get("column").getAsString()
					+ " " + finding.get("message").getAsString());
			}
			if (findings.size() > MAX_FINDINGS_SHOWN) {
				row.checkMessages.add("... " + (findings.size() - MAX_FINDINGS_SHOWN) + " more messages");
			}
		} catch (RuntimeException e) {
			int status = AdtClient.statusOf(e);
			row.checkResult = "check failed: "
				+ (status > 0 ? "HTTP " + status + " " : "") + e.getMessage();
		}
	}

	/** Structure XML in the target form with the field content of the source. */
	private static CheckRuns.Artifact buildTableFields(ResultRow row,
			SourceComparer.DdicVersionState sourceBody, SourceComparer.DdicVersionState targetBody,
			String objectName, String targetId) {
		// The target's own DDIC response supplies the form and its name, and mapFields puts the
		// source fields into it. Source fields the target form lacks become check messages, so the
		// gap shows next to the result.
		DdicReader.DdicFetch targetFetch = targetBody.ddicFetch;
		XmlParser.FieldMapping mapped = XmlParser.mapFields(
			targetFetch.versionInfo, targetFetch.response.getName(),
			sourceBody.ddicFetch.versionInfo.fields(), objectName);
		for (String field : mapped.missingFields) {
			row.checkMessages.add("the form of " + targetId + " has no field " + field
				+ "; the check does not cover it");
		}
		return new CheckRuns.Artifact(
			targetFetch.sourceUri, mapped.content, targetFetch.response.getValue());
	}

	private static String countLabel(int count, String noun) {
		// Example: 1 gives '1 error'; 0 and 2 give '0 errors' and '2 errors'.
		return count + " " + noun + (count == 1 ? "" : "s");
	}

	static String objectUri(ResolvedObject object) {
		// A URI set during resolution wins over the one built from type, name and parent.
		if (object.uri != null) {
			return object.uri;
		}
		return AdtUris.objectUri(object.objectType, object.objectName, object.parentName);
	}

	/** Active state of one object. A read error lands in the state; one broken object stops nothing. */
	static ObjectState readObjectState(AdtClient client, String systemId, ResolvedObject object) {
		ObjectState state = new ObjectState();
		String context = object.objectType + " " + object.objectName;
		try {
			// Message classes read one XML text. A null text leaves messages null, which later
			// counts as no active version.
			if ("MSAG".equals(object.objectType)) {
				String xml = SourceComparer.readSourceText(client,
					ObjectTypes.messageClassKind().pathFor(object.objectName),
					"application/vnd.sap.adt.mc.messageclass+xml", systemId, context);
				if (xml != null) {
					state.messages = MessageClassReader.parseMessageClass(xml).messages;
				}
				return state;
			}
			// Field types read only their DDIC state under 'fields' and no source include.
			if (TYPES_WITH_FIELDS.contains(object.objectType)) {
				state.tables.put("fields", SourceComparer.readDdicState(
					client, systemId, ObjectTypes.kindOf(object.objectType), object.objectName));
				return state;
			}
			List<String[]> includes = "CLAS".equals(object.objectType)
				? readIncludeSources(client, systemId, object, context)
				: listIncludeSources(object);
			if (includes == null) {
				// The class could not be read: no version.
				state.includes.put("main", new SourceComparer.VersionState());
				return state;
			}
			for (String[] include : includes) {
				// Each include's version read also yields the link that the syntax check uses as
				// the artifact title.
				SourceComparer.VersionState include1 = SourceComparer.readVersionStateWithLink(client, include[1], systemId, context);
				state.includes.put(include[0], include1);
				state.includeNames.put(include[0], include[1]);
				state.includeTitles.put(include[0], include1.link);
				// A first include without an active version ends the read.
				if (state.includes.size() == 1 && !include1.active) {
					return state;
				}
			}
			// Properties are read only after the includes, so an object whose first include has no
			// active version never reads them.
			if (TYPES_WITH_PROPERTIES.contains(object.objectType)) {
				state.tables.put("properties", SourceComparer.readDdicState(
					client, systemId, ObjectTypes.propertiesKind(object.objectType), object.objectName));
				// Tables also read their technical settings.
				if ("TABL".equals(object.objectType)) {
					state.tables.put("technical settings", SourceComparer.readDdicState(
						client, systemId, ObjectTypes.technicalSettingsKind(), object.objectName));
				}
			}
		} catch (RuntimeException e) {
			state.error = e.getMessage() == null
				? "Read of " + context + " in " + systemId + " failed." : e.getMessage();
		}
		return state;
	}

	/**
	 * Include sources of a class, main first; null when the class source cannot be read.
	 */
	static List<String[]> readIncludeSources(AdtClient client, String systemId,
			ResolvedObject object, String context) {
		String uri = objectUri(object);
		// The include list comes from the class's own metadata. main is put first, with a fallback
		// URI when the list lacks it, because hasActiveVersion looks only at the first include.
		String objectSource = SourceComparer.readSourceText(client, uri, ContentTypes.acceptFor(uri), systemId, context);
		if (objectSource == null) {
			return null;
		}
		Map<String, String> includes = ClassIncludes.readIncludes(
			uri, JsonResponses.parse(objectSource, uri));
		List<String[]> sources = new ArrayList<>();
		sources.add(new String[] {
			"main", includes.getOrDefault("main", uri + "/source/main")});
		for (Map.Entry<String, String> include : includes.entrySet()) {
			if (!"main".equals(include.getKey())) {
				sources.add(new String[] {include.getKey(), include.getValue()});
			}
		}
		return sources;
	}

	/** Source of an object that is not a class: program, function group, include, function module. */
	static List<String[]> listIncludeSources(ResolvedObject object) {
		List<String[]> sources = new ArrayList<>();
		if ("FUGR include".equals(object.objectType)) {
			// Function group includes are keyed as 'include ' plus the include name, so notes and
			// diff names show which include it is.
			sources.add(new String[] {"include " + object.subName, object.uri + "/source/main"});
			return sources;
		}
		if ("PROG include".equals(object.objectType)) {
			sources.add(new String[] {"main", object.uri + "/source/main"});
			return sources;
		}
		String root = objectUri(object);
		// A type with no URI cannot be read, and the exception becomes the object's error in
		// readObjectState.
		if (root == null) {
			throw new IllegalArgumentException("Unsupported object type: " + object.objectType);
		}
		// TABL, STRU and TYPE label their text 'source'; other types use 'main'. The key appears
		// in notes and in diff names.
		String label = TYPES_WITH_PROPERTIES.contains(object.objectType) ? "source" : "main";
		sources.add(new String[] {label, root + "/source/main"});
		return sources;
	}

	private static boolean hasActiveVersion(ObjectState state, ResolvedObject object) {
		// Decides from the first include only. Objects without includes use the first DDIC entry,
		// which for field types is the only one.
		if ("MSAG".equals(object.objectType)) {
			return state.messages != null;
		}
		if (!state.includes.isEmpty()) {
			return state.includes.values().iterator().next().active;
		}
		SourceComparer.DdicVersionState ddic = state.tables.values().iterator().next();
		return ddic.active && ddic.empty;
	}

	private static boolean hasInactiveOnly(ObjectState state, ResolvedObject object) {
		// Message classes are never reported as inactive only; without messages they count as
		// missing.
		if ("MSAG".equals(object.objectType)) {
			return false;
		}
		if (!state.includes.isEmpty()) {
			return state.includes.values().iterator().next().hasInactive;
		}
		SourceComparer.DdicVersionState ddic = state.tables.values().iterator().next();
		return ddic.active && !ddic.empty;
	}

	/**
	 * Notes once per row when the system holds an inactive version next to the active one.
	 */
	private static void noteInactiveVersion(ResultRow row, ObjectState state, String systemId) {
		// An include or DDIC part counts only when it is active and also differs from an inactive
		// version. The contains check keeps the note to one line when both systems, or several
		// parts, match.
		boolean undeployedInactiveContent = false;
		for (SourceComparer.VersionState include : state.includes.values()) {
			undeployedInactiveContent |= include.active && include.differsFromInactive;
		}
		for (SourceComparer.DdicVersionState ddic : state.tables.values()) {
			undeployedInactiveContent |= ddic.active && ddic.hasInactiveContent;
		}
		String note = systemId + " also holds an inactive version";
		if (undeployedInactiveContent && !row.notes.contains(note)) {
			row.notes.add(note);
		}
	}

	/** Field or message diff lines as a diff entry. */
	private static DiffEntry buildDiffEntry(String name, List<String> diffLines) {
		DiffEntry entry = new DiffEntry();
		entry.name = name;
		// These lines are not a unified diff. Because the text does not start with '--- ',
		// writeResults adds the two system names to its header.
		entry.diffText = String.join("\n", diffLines);
		// These diffs have no hunk headers; the line count stands in for them.
		entry.hunkHeaders = diffLines.size() + " lines";
		entry.diffStat = diffLines.size() + " lines";
		return entry;
	}

	private static String hunkHeaders(String diffText) {
		List<String> hunks = new ArrayList<>();
		for (String line : diffText.split("\n")) {
			// Keeps only the '@@' lines, which form the large-payload view of a unified diff.
			if (line.startsWith("@@")) {
				hunks.add(line);
			}
		}
		return String.join("\n", hunks);
	}

	/**
	 * Appends the diffs and check messages: small diffs inline; large diffs as hunk headers only,
	 * or with diffDir as files, one folder per target.
	 */
	private static void writeResults(StringBuilder out, List<ResultRow> rows,
			Map<ResultRow, String> rowTargets, String systemId, String diffDirParam) {
		// The size is estimated over all targets together, adding 40 characters per diff and 20
		// per message for labels, and the chosen mode applies to every row. Example: two diffs of
		// 2000 characters give 4080, above MAX_DIFF_CHARS, so hunk headers or files are used.
		int explicitChars = 0;
		for (ResultRow row : rows) {
			for (DiffEntry diff : row.diffs) {
				explicitChars += diff.diffText.length() + 40;
			}
			for (String message : row.checkMessages) {
				explicitChars += message.length() + 20;
			}
		}
		boolean largePayload = explicitChars > MAX_DIFF_CHARS;
		// Files are written only when the payload is large and diffDir is set. Small payloads stay
		// inline even when diffDir is given.
		boolean fileLabels = largePayload && diffDirParam != null && !diffDirParam.isEmpty();
		StringBuilder diffPart = new StringBuilder();
		StringBuilder messagePart = new StringBuilder();
		for (ResultRow row : rows) {
			String targetId = rowTargets.get(row);
			String indices = "[" + targetId + " " + row.rowNumber + "] ";
			for (DiffEntry diff : row.diffs) {
				String diffText = diff.diffText
					.replace("%TARGET%", targetId).replace("%SOURCE%", systemId);
				// Trailing line breaks are removed so each diff ends right before the next header.
				diffText = diffText.replaceAll("\\n+$", "");
				String header = indices + row.object.objectName + " " + diff.name
					+ (diffText.startsWith("--- ") ? "" : " (" + targetId + " | " + systemId + ")")
					+ (diff.fieldsNote == null ? "" : "\n" + diff.fieldsNote);
				if (fileLabels) {
					// One folder per target.
					Path file = Paths.get(diffDirParam, safeFileName(targetId), String.format(Locale.ROOT,
						"%02d-%s-%s-%s.diff", row.rowNumber,
						safeFileName(row.object.objectType), safeFileName(row.object.objectName),
						safeFileName(diff.name)));
					try {
						Files.createDirectories(file.getParent());
						Files.write(file, (header + "\n" + diffText + "\n").getBytes(StandardCharsets.UTF_8));
						diffPart.append('\n').append(indices).append(file)
							.append(" (").append(diff.diffStat).append(", ").append(Files.size(file)).append(" B)");
					} catch (IOException e) {
						// A write failure is reported in place of the path, and the remaining
						// files are still written.
						diffPart.append('\n').append(indices).append("The diff file ").append(file)
							.append(" could not be written: ").append(e.getMessage());
					}
				} else if (largePayload) {
					diffPart.append("\n\n").append(header).append('\n').append(diff.hunkHeaders);
				} else {
					diffPart.append("\n\n").append(header).append('\n').append(diffText);
				}
			}
			for (String message : row.checkMessages) {
				messagePart.append('\n').append(indices).append(message);
			}
		}
		if (fileLabels) {
			out.append("\nThe diffs exceed ").append(MAX_DIFF_CHARS).append(" characters. "
				+ "The tool wrote them to files:").append(diffPart).append('\n');
		} else if (largePayload) {
			// Removes one of the two leading line breaks, so the diffs start one blank line below
			// the last table.
			out.append(diffPart.toString().replaceFirst("^\n", ""))
				.append("\n\nThe diffs exceed ").append(MAX_DIFF_CHARS).append(" characters. "
				+ "The result shows the hunk headers only. 'diffDir' writes them to files.\n");
		} else {
			out.append(diffPart.toString().replaceFirst("^\n", "")).append('\n');
		}
		// Check messages come after all diffs in every mode, each labeled with its target and row
		// number.
		if (messagePart.length() > 0) {
			out.append("\nCheck messages (line:column in the source version of the include):")
				.append(messagePart);
		}
	}

	/** Parses 'objects' into rows, one row per object key. */
	private static List<ResolvedObject> parseObjectList(JsonArray array) {
		List<ResolvedObject> rows = new ArrayList<>();
		Map<String, ResolvedObject> unique = new LinkedHashMap<>();
		for (JsonElement element : array) {
			if (!element.isJsonObject()) {
				throw new IllegalArgumentException("Each entry of 'objects' needs 'objectType' "
					+ "and 'objectName'. The tool read nothing.");
			}
			JsonObject object = element.getAsJsonObject();
			String objectType = stringArg(object, "objectType");
			String objectName = stringArg(object, "objectName");
			String functionGroup = stringArg(object, "functionGroup");
			// Any malformed entry fails the whole call before anything is read.
			if (objectType == null || objectType.isEmpty() || objectName == null || objectName.isEmpty()) {
				throw new IllegalArgumentException("Each entry of 'objects' needs 'objectType' "
					+ "and 'objectName'. The tool read nothing.");
			}
			// Type and name are trimmed and upper-cased, so 'clas' with ' zcl_a ' gives the same
			// row as 'CLAS' with 'ZCL_A'.
			String type = objectType.trim().toUpperCase(Locale.ROOT);
			String name = objectName.trim().toUpperCase(Locale.ROOT);
			// An ADT type of the object search counts like its base type: CLAS/OC is CLAS.
			String baseType = type.contains("/") ? JsonResponses.resolvedTypeOf(type) : null;
			if (baseType != null) {
				type = baseType;
			}
			ResolvedObject row;
			if (INCLUDE_TYPE.equals(type)) {
				row = ResolvedObject.of(INCLUDE_TYPE, name, null);
			} else if (CdsSupport.isStobType(type)) {
				row = ResolvedObject.of(type, name, null);
			} else if (CdsSupport.isViewType(type)) {
				row = CdsSupport.ddicViewRow(type, name, "list");
			} else if (OBJECT_TYPES_ORDER.contains(type) && !type.contains(" ")) {
				if ("FUNC".equals(type) && (functionGroup == null || functionGroup.isEmpty())) {
					// A FUNC without a group becomes a failure row instead of an exception, so the
					// other objects are still compared.
					row = ResolvedObject.failure(type, name, "FUNC needs 'functionGroup'.");
				} else {
					row = ResolvedObject.of(type, name,
						functionGroup == null || functionGroup.isEmpty() ? null
							: functionGroup.trim().toUpperCase(Locale.ROOT));
				}
			} else {
				// Unknown types become unsupported rows, which still show in the table.
				row = ResolvedObject.unsupported(type, name);
			}
			// Of entries with the same key, the first one is kept and later ones are dropped.
			unique.putIfAbsent(row.key(), row);
		}
		rows.addAll(unique.values());
		return rows;
	}

	/** Write order of the analysis rows: dependencies before the objects that use them. */
	static List<ResolvedObject> sortByWriteOrder(List<ResolvedObject> objects) {
		List<ResolvedObject> sorted = new ArrayList<>(objects);
		sorted.sort(Comparator.comparingInt(DownportAnalyzeTool::writeOrderOf));
		return sorted;
	}

	private static int writeOrderOf(ResolvedObject object) {
		// Rows with a preset status sort last (1000), after known types by list index and unknown
		// types (999). Example: DTEL gets 1 and CLAS gets 14.
		if (object.status != null) {
			return 1000;
		}
		int index = OBJECT_TYPES_ORDER.indexOf(object.objectType);
		return index < 0 ? 999 : index;
	}

	private static String escapeCell(String value) {
		// Null gives an empty cell. Example: 'a|b' becomes 'a/b'.
		return value == null ? "" : value.replace("|", "/").replace("\n", " ");
	}

	/** Replaces the characters that are not safe in a file name. */
	private static String safeFileName(String name) {
		// Example: 'FUGR include' becomes 'FUGR_include', and '/ABC/X' becomes '_ABC_X'.
		return name.replaceAll("[^A-Za-z0-9_.-]", "_");
	}
}
