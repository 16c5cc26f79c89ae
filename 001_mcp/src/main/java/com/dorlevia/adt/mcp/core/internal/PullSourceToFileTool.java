/*
 * Reads the source of an ABAP object through an ADT client, writes it as UTF-8 to a local absolute
 * path, and returns only JSON metadata about the written file. execute checks the arguments and
 * then picks one of several sources. A non-null result from ReadSourceTool.readObject comes first.
 * Next is a single member, written by writeElementBlock after a marker line. Otherwise execute
 * reads a class include, the combined class source, a program include or the plain source URL.
 * Every branch creates missing parent directories, overwrites the file and reports its line and
 * byte counts.
 */
package com.dorlevia.adt.mcp.core.internal;

import com.dorlevia.adt.mcp.tools.BridgeRegistry;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class PullSourceToFileTool extends BaseTool {

	public PullSourceToFileTool(BridgeRegistry registry) {
		super(registry);
	}

	@Override
	public String getName() {
		return "sap_pull_source_to_file";
	}

	@Override
	public String getDescription() {
		// The text points callers to the companion push tools, so it has to match the marker line
		// that writeElementBlock writes and the branch order in execute.
		return "Write the source of an ABAP object to a local file. The response holds metadata only. "
				+ "The file is the input of sap_push_source_from_file after a local edit. "
				+ "A file of one member ('element') starts with a marker line. "
				+ "sap_push_source_from_file refuses such a file, and sap_push_element writes a member. "
				+ "For one member, sap_pull_source with 'element' returns less text. "
				+ "For DTEL, DOMA, TTYP, MSAG, and a 'ddicPart' other than 'source' the file holds the lines of sap_pull_source. "
				+ "No write tool takes this file. SRVB and ENQU have no text source.";
	}

	@Override
	protected JsonObject buildInputSchema() {
		JsonObject schema = new JsonObject();
		schema.addProperty("type", "object");

		JsonObject properties = new JsonObject();
		properties.add("objectType", AdtUris.objectTypeSchema());
		properties.add("objectName", AdtUris.objectNameSchema());
		properties.add("functionGroup", AdtUris.functionGroupProperty());

		JsonObject filePathProp = new JsonObject();
		filePathProp.addProperty("type", "string");
		filePathProp.addProperty("description", "Absolute path of the file to write.");
		properties.add("filePath", filePathProp);

		JsonObject includeTypeProp = new JsonObject();
		includeTypeProp.addProperty("type", "string");
		// The constants are joined into the text, so the named default and the combined value
		// always match the values that execute compares against.
		includeTypeProp.addProperty("description", "CLAS only: the include to write to the file. Default " + MAIN_INCLUDE + ". "
				+ "Values as in sap_pull_source. "
				+ "'" + ALL_INCLUDE + "' gives main and every include with real code in one file, which "
				+ "sap_push_source_from_file does not take.");
		// execute does not check includeType against this list; for a class, any other value goes
		// unchanged to ClassIncludes.fetchInclude.
		JsonArray includeEnum = new JsonArray();
		includeEnum.add(MAIN_INCLUDE);
		includeEnum.add("definitions");
		includeEnum.add("implementations");
		includeEnum.add("macros");
		includeEnum.add("testclasses");
		includeEnum.add(ALL_INCLUDE);
		includeTypeProp.add("enum", includeEnum);
		properties.add("includeType", includeTypeProp);

		JsonObject elementParam = new JsonObject();
		elementParam.addProperty("type", "string");
		elementParam.addProperty("description", "Member to write to the file, in the forms of "
				+ "sap_pull_source 'element' (a CLAS or INTF member, a section, a FORM, or a MODULE). "
				+ "The file holds only the block, after a marker comment line.");
		properties.add("element", elementParam);
		properties.add("include", stringProperty("PROG: a program include (objectName: a main program of it, "
				+ "or the include itself). FUGR: an include of the group in objectName, for example LSTXDTOP. "
				+ "With 'element' the block is in this include, else the tool reads the include."));
		properties.add("mainProgram", stringProperty("The main program (a program or a function group) of a program include "
				+ "that has several main programs. Without it the tool lists the main programs."));
		JsonObject partParam = new JsonObject();
		partParam.addProperty("type", "string");
		partParam.addProperty("description", "With 'element', CLAS and INTF only: 'implementation' or 'definition'. "
				+ "Default: implementation for a method with an implementation, else definition. "
				+ "Another value is refused.");
		JsonArray partEnum = new JsonArray();
		partEnum.add("implementation");
		partEnum.add("definition");
		partParam.add("enum", partEnum);
		properties.add("part", partParam);

		// These schemas come from ReadSourceTool, so the ddicPart and messages values that
		// readObject reads from args follow the same rules as on the read tool.
		properties.add("ddicPart", ReadSourceTool.buildDdicPartSchema("The values work as on sap_pull_source."));
		properties.add("messages", ReadSourceTool.buildMessagesSchema(
				"For MSAG: the message numbers to write. Without this value the file holds all messages."));

		schema.add("properties", properties);

		// Only these three are required; every other property is optional, and execute treats an
		// empty string the same as a missing value.
		JsonArray required = new JsonArray();
		required.add("objectType");
		required.add("objectName");
		required.add("filePath");
		schema.add("required", required);

		return schema;
	}

	/**
	 * Selects the combined class source from ClassIncludes.readClassSource; the equals comparison
	 * is case-sensitive, so "ALL" is passed on as an ordinary include name.
	 */
	private static final String ALL_INCLUDE = "all";
	private static final String MAIN_INCLUDE = "main";

	@Override
	public String execute(JsonObject args) {
		// The part argument is checked before the client is resolved, so a refused value stops the
		// call before any read takes place.
		String partError = ReadSourceTool.lookupPartText(args, "read");
		if (partError != null) throw new IllegalArgumentException(partError);
		AdtClient client = registry.resolve(args);
		String objectType = stringArg(args, "objectType");
		String objectName = stringArg(args, "objectName");
		String filePath = stringArg(args, "filePath");
		String includeType = stringArg(args, "includeType");
		String elementName = stringArg(args, "element");

		if (objectType == null || objectType.isEmpty()) {
			throw new IllegalArgumentException("Parameter 'objectType' is required.");
		}
		if (objectName == null || objectName.isEmpty()) {
			throw new IllegalArgumentException("Parameter 'objectName' is required.");
		}
		if (filePath == null || filePath.isEmpty()) {
			throw new IllegalArgumentException("Parameter 'filePath' is required.");
		}

		// Validate target path is absolute
		Path targetPath = Path.of(filePath);
		if (!targetPath.isAbsolute()) {
			throw new IllegalArgumentException("Parameter 'filePath' must be an absolute path.");
		}

		// A non-null result takes precedence over element and includeType; those arguments are
		// only read when readObject returns null.
		ReadSourceTool.ReadResult packaged = ReadSourceTool.readObject(registry, client, args, true);
		if (packaged != null) return writeFullSource(packaged, objectType, objectName, filePath, targetPath);

		// A single member, written with a marker line that sap_push_source_from_file refuses.
		if (elementName != null && !elementName.isEmpty()) {
			return writeElementBlock(client, args, objectType, objectName, filePath, targetPath, elementName);
		}

		// A null or empty includeType becomes "main"; this key is used only by the class branches.
		String includeKey = includeType == null || includeType.isEmpty() ? MAIN_INCLUDE : includeType;

		String content;
		// Reported as "include" in the result; it stays includeKey except for a program include,
		// where it becomes the upper-cased include name.
		String resolvedType = includeKey;
		String fallback = null;
		String note = null;
		// Both "CLAS" and "CLASS" are accepted, in any letter case.
		boolean isClass = "CLAS".equalsIgnoreCase(objectType) || "CLASS".equalsIgnoreCase(objectType);

		// In the combined read, the reader's note is reported as "fallback" and its warning as
		// "note".
		if (isClass && ALL_INCLUDE.equals(includeKey)) {
			ClassIncludes.SourceResult classSource = ClassIncludes.readClassSource(client, objectType, objectName);
			content = classSource.source;
			fallback = classSource.note;
			note = classSource.warning;
		} else if (isClass && !ALL_INCLUDE.equals(includeKey)) {
			content = ClassIncludes.fetchInclude(client, objectType, objectName, includeKey);
		} else if (stringArg(args, "include") != null && !stringArg(args, "include").isEmpty()) {
			String include = stringArg(args, "include");
			content = ClassIncludes.fetchPlainSource(client, AbapElementSupport.includeSourcePath(objectType, objectName, include));
			resolvedType = include.toUpperCase();
		} else {
			content = ClassIncludes.fetchPlainSource(client, resolveSourceUrl(args));
		}

		// A null read yields an empty file reported as 0 lines and 0 bytes.
		if (content == null) content = "";

		try {
			// getParent is null for a bare root path; createDirectories does nothing for
			// directories that already exist.
			Path parent = targetPath.getParent();
			if (parent != null) {
				Files.createDirectories(parent);
			}

			byte[] data = content.getBytes(StandardCharsets.UTF_8);
			// Files.write without options creates the file or truncates an existing one.
			Files.write(targetPath, data);

			// Counts newlines plus one: "a\nb" gives 2 and "a\nb\n" gives 3, because a trailing
			// newline adds a line.
			long lineCount = content.isEmpty() ? 0 : content.chars().filter(c -> c == '\n').count() + 1;

			JsonObject result = new JsonObject();
			result.addProperty("status", "ok");
			result.addProperty("object", objectName.toUpperCase());
			result.addProperty("type", objectType.toUpperCase());
			result.addProperty("include", resolvedType);
			result.addProperty("file_path", filePath);
			result.addProperty("lines", lineCount);
			// A UTF-8 byte count, which can exceed the character count; "ä" is 1 character but 2
			// bytes.
			result.addProperty("bytes", data.length);
			if (fallback != null) result.addProperty("fallback", fallback);
			if (note != null) result.addProperty("note", note);

			return result.toString();
		} catch (IOException e) {
			// The IOException is wrapped with the path included in the message, and the cause is
			// kept.
			throw new RuntimeException("Failed to write file: " + filePath + " — " + e.getMessage(), e);
		}
	}

	/**
	 * Writes the text of a read object to disk, metadata only in the response.
	 *
	 * @param packaged
	 *            the result read by {@link ReadSourceTool#readObject}
	 * @param objectType
	 *            the ADT type code of the object
	 * @param objectName
	 *            the name of the object
	 * @param filePath
	 *            the path of the written file, as given
	 * @param targetPath
	 *            the path of the written file, as a {@link Path}
	 * @return the result as JSON text
	 */
	private static String writeFullSource(ReadSourceTool.ReadResult packaged, String objectType, String objectName,
			String filePath, Path targetPath) {
		try {
			Path parent = targetPath.getParent();
			if (parent != null) {
				Files.createDirectories(parent);
			}

			// The read text is written unchanged; unlike execute, this result has no "include"
			// field and reports packaged.name as "version".
			byte[] data = packaged.text.getBytes(StandardCharsets.UTF_8);
			Files.write(targetPath, data);

			// Same count as in execute: for example, empty text gives 0 and "x" gives 1.
			long lineCount = packaged.text.isEmpty() ? 0 : packaged.text.chars().filter(c -> c == '\n').count() + 1;

			JsonObject result = new JsonObject();
			result.addProperty("status", "ok");
			result.addProperty("object", objectName.toUpperCase());
			result.addProperty("type", objectType.toUpperCase());
			result.addProperty("version", packaged.name);
			result.addProperty("file_path", filePath);
			result.addProperty("lines", lineCount);
			result.addProperty("bytes", data.length);
			return result.toString();
		} catch (IOException e) {
			throw new RuntimeException("Failed to write file: " + filePath + " — " + e.getMessage(), e);
		}
	}

	/**
	 * Writes the block of one member to a file. The file starts with a marker line.
	 *
	 * @param client
	 *            the SAP client
	 * @param args
	 *            the tool arguments
	 * @param objectType
	 *            the ADT type code of the object
	 * @param objectName
	 *            the name of the object
	 * @param filePath
	 *            the path of the written file, as given
	 * @param targetPath
	 *            the path of the written file, as a {@link Path}
	 * @param elementName
	 *            the member to write
	 * @return the result as JSON text
	 */
	private String writeElementBlock(AdtClient client, JsonObject args, String objectType, String objectName,
			String filePath, Path targetPath, String elementName) {
		ReadSourceTool.ElementReadResult read = ReadSourceTool.readElementBlock(client, registry.resolveName(args), args,
				elementName);
		// The part is reported only for non-program objects and for blocks that are not sections.
		boolean plainBlock = !AbapElementSupport.isProgramType(objectType) && !"section".equals(read.kind);
		// The kind is replaced with null when plainBlock is false, and the later "part" field
		// checks exactly that.
		ObjectStructureReader.SourceBlock shown = new ObjectStructureReader.SourceBlock(read.text, read.count, read.size, plainBlock ? read.kind : null, read.note);
		String implementation = read.detail;

		// A null block text still produces a file that holds just the marker line.
		String block = shown.text == null ? "" : shown.text;
		// The object name is upper-cased but the element name is kept as given; the marker adds
		// one line, so a two-line block is reported as 3 lines.
		String content = "* EPOD-MCP member block: " + objectName.toUpperCase() + " " + elementName + " - do not push with sap_push_source_from_file\n"
				+ block;

		try {
			Path parent = targetPath.getParent();
			if (parent != null) {
				Files.createDirectories(parent);
			}
			byte[] data = content.getBytes(StandardCharsets.UTF_8);
			Files.write(targetPath, data);

			// content always includes the marker, so the empty case never applies here.
			long lineCount = content.isEmpty() ? 0 : content.chars().filter(c -> c == '\n').count() + 1;

			JsonObject result = new JsonObject();
			result.addProperty("status", "ok");
			result.addProperty("object", objectName.toUpperCase());
			result.addProperty("type", objectType.toUpperCase());
			result.addProperty("element", elementName);
			if (shown.kind != null) result.addProperty("part", shown.kind);
			// read.detail is reported as "source" only when the reader supplied one.
			if (implementation != null) result.addProperty("source", implementation);
			// These line numbers describe the block's position in the object's source, not its
			// position in the written file.
			result.addProperty("startLine", shown.startLine);
			result.addProperty("endLine", shown.endLine);
			result.addProperty("file_path", filePath);
			result.addProperty("lines", lineCount);
			result.addProperty("bytes", data.length);
			if (shown.notice != null) result.addProperty("note", shown.notice);
			return result.toString();
		} catch (IOException e) {
			throw new RuntimeException("Failed to write file: " + filePath + " — " + e.getMessage(), e);
		}
	}
}
