/*
 * Reads the source of an ABAP object from the server and writes it as UTF-8 to a local absolute
 * path. The reply holds metadata such as line and byte counts, object and include, but not the
 * text. execute validates the required parameters, then takes one of three read paths: one member
 * block through MemberReader when 'element' is set, class includes through IncludeSupport, or the
 * main source by object URL for any other type. writeMemberBlock adds a marker comment line on
 * top, which sets its file apart from a full source. Both write paths create missing parent
 * folders and replace an existing file.
 */
package com.dorlevia.adt.mcp.internal;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class SapPullSourceToFileTool extends AbstractTool {

    /**
     * Default include when none is given, and also the enum value for the class's global
     * definition and implementation.
     */
    private static final String MAIN_INCLUDE = "main";
    /**
     * Selects the combined read of the class includes, the only value that goes through
     * IncludeSupport.readIncludes.
     */
    private static final String ALL_INCLUDES = "all";

    public SapPullSourceToFileTool(AdtSessionRegistry sessionRegistry) {
        super(sessionRegistry);
    }

    @Override
    public String getName() {
        return "sap_pull_source_to_file";
    }

    @Override
    public String getDescription() {
        return "Write the source of an ABAP object to a local file. "
                + "The response holds metadata only, not the source. "
                + "Use this tool when you edit the source with a local file tool and then "
                + "write it back with sap_push_source_from_file. "
                + "To only read a member, use sap_pull_source with 'element'. That returns "
                + "less text than the file. "
                + "'filePath' must be an absolute path. "
                + "A file with only one member block starts with a marker comment line. "
                + "sap_push_source_from_file refuses such a file. "
                + "Use sap_push_element for a member change. "
                + "These types have no text source. The tool cannot read them: "
                + "DTEL, DOMA, SRVB, TTYP, ENQU, MSAG.";
    }

    @Override
    protected JsonObject buildSchema() {
        JsonObject schema = new JsonObject();
        schema.addProperty("type", "object");

        JsonObject props = new JsonObject();
        props.add("objectType", ObjectSchemas.objectTypeSchema());
        props.add("objectName", ObjectSchemas.objectNameSchema());
        props.add("functionGroup", ObjectSchemas.functionGroupSchema());

        JsonObject filePathProp = new JsonObject();
        filePathProp.addProperty("type", "string");
        filePathProp.addProperty("description", "Absolute path to write the source file to");
        props.add("filePath", filePathProp);

        JsonObject includeTypeProp = new JsonObject();
        includeTypeProp.addProperty("type", "string");
        includeTypeProp.addProperty("description",
                "For classes: which include to fetch. Each value maps to an Eclipse class tab. "
                + "'main' = Global Class, the DEFINITION and IMPLEMENTATION together (default). "
                + "'definitions' = Class-relevant Local Types. "
                + "'implementations' = Local Types. "
                + "'macros' = Macros. "
                + "'testclasses' = Test Classes. "
                + "'all' = MAIN plus every other include that holds real code. "
                + "The tool skips an include whose body is only ADT boilerplate comment lines. "
                + "A multi-include result cannot go back through sap_push_source_from_file, "
                + "because the includes are different ADT URLs. "
                + "Ignored for non-class types.");
        // These are the values the schema advertises; execute passes a class's includeType on to
        // IncludeSupport.readInclude without checking it against this list.
        JsonArray includeTypeEnum = new JsonArray();
        includeTypeEnum.add(MAIN_INCLUDE);
        includeTypeEnum.add("definitions");
        includeTypeEnum.add("implementations");
        includeTypeEnum.add("macros");
        includeTypeEnum.add("testclasses");
        includeTypeEnum.add(ALL_INCLUDES);
        includeTypeProp.add("enum", includeTypeEnum);
        props.add("includeType", includeTypeProp);

        JsonObject elementProp = new JsonObject();
        elementProp.addProperty("type", "string");
        elementProp.addProperty("description",
                "Member name to write to the file (for example a method). "
                + "Supported types: CLAS and INTF. "
                + "The tool writes only the member block, not the whole object. "
                + "The file then starts with a marker comment line.");
        props.add("element", elementProp);

        JsonObject partProp = new JsonObject();
        partProp.addProperty("type", "string");
        partProp.addProperty("description",
                "Which member part to write when 'element' is set: 'implementation' (default) or 'definition'.");
        JsonArray partEnum = new JsonArray();
        partEnum.add("implementation");
        partEnum.add("definition");
        partProp.add("enum", partEnum);
        props.add("part", partProp);

        schema.add("properties", props);
        JsonArray req = new JsonArray();
        req.add("objectType");
        req.add("objectName");
        req.add("filePath");
        schema.add("required", req);

        return schema;
    }

    @Override
    public String execute(JsonObject params) {
        AdtClient client = ClientFactory.createClient(params);

        String rawType = getString(params, "objectType");
        String rawName = getString(params, "objectName");
        String filePath = getString(params, "filePath");
        String includeType = getString(params, "includeType");
        String element = getString(params, "element");

        if (rawType == null || rawType.isEmpty())
            throw new IllegalArgumentException("Parameter 'objectType' is required.");
        if (rawName == null || rawName.isEmpty())
            throw new IllegalArgumentException("Parameter 'objectName' is required.");
        if (filePath == null || filePath.isEmpty())
            throw new IllegalArgumentException("Parameter 'filePath' is required.");

        // A relative path is rejected before any source is read, so the file never lands relative
        // to the process working directory; Path.of throws InvalidPathException for a string the
        // file system cannot parse.
        Path target = Path.of(filePath);
        if (!target.isAbsolute())
            throw new IllegalArgumentException("Parameter 'filePath' must be an absolute path.");

        // The member path is checked before includeType gets its default, so includeType is
        // ignored whenever element is non-empty.
        if (element != null && !element.isEmpty()) {
            return writeMemberBlock(client, params, rawType, rawName, filePath, target, element);
        }

        if (includeType == null || includeType.isEmpty())
            includeType = MAIN_INCLUDE;

        String source;
        String fallback = null;
        String note = null;

        // CLAS and CLASS in any case count as a class; every other type, INTF included, reads its
        // main source through buildObjectUrl.
        boolean isClass = "CLAS".equalsIgnoreCase(rawType) || "CLASS".equalsIgnoreCase(rawType);

        if (isClass && ALL_INCLUDES.equals(includeType)) {
            // Only the combined read yields 'fallback' and 'note', taken from the result's info
            // and note fields; on the other paths they stay null and the response omits them.
            IncludeSupport.IncludeSource all = IncludeSupport.readIncludes(client, rawType, rawName);
            source = all.content;
            fallback = all.info;
            note = all.note;
        } else if (isClass && !ALL_INCLUDES.equals(includeType)) {
            // includeType is passed on as given here, with no change of case.
            source = IncludeSupport.readInclude(client, rawType, rawName, includeType);
        } else {
            source = IncludeSupport.readSource(client, buildObjectUrl(params));
        }

        // A null read becomes an empty string, so the file is still written, with 0 bytes and a
        // line count of 0.
        if (source == null)
            source = "";

        try {
            // getParent is null for a bare root path, which skips folder creation;
            // createDirectories does nothing when the folders already exist.
            Path parent = target.getParent();
            if (parent != null)
                Files.createDirectories(parent);

            byte[] data = source.getBytes(StandardCharsets.UTF_8);
            // With no open options, Files.write creates the file or truncates an existing one, so
            // a previous file at this path is replaced.
            Files.write(target, data);

            // Lines are the newline count plus one, so "a\nb" counts 2 and an empty source counts
            // 0.
            long lines = source.isEmpty() ? 0 : source.chars().filter(c -> c == '\n').count() + 1;

            JsonObject result = new JsonObject();
            result.addProperty("status", "ok");
            result.addProperty("object", rawName.toUpperCase());
            result.addProperty("type", rawType.toUpperCase());
            result.addProperty("include", includeType);
            result.addProperty("file_path", filePath);
            result.addProperty("lines", lines);
            result.addProperty("bytes", data.length);
            if (fallback != null)
                result.addProperty("fallback", fallback);
            if (note != null)
                result.addProperty("note", note);

            return result.toString();
        } catch (IOException e) {
            // Only I/O errors from creating folders or writing are wrapped here; errors from the
            // server reads above propagate unchanged.
            throw new RuntimeException("Failed to write file: " + filePath + " — " + e.getMessage(), e);
        }
    }

    /**
     * Reads one member block through MemberReader, passing the optional functionGroup and part
     * straight from params, and writes it behind a one-line header. The response adds the part,
     * start and end lines and the 'full' flag from the read result.
     */
    private String writeMemberBlock(AdtClient client, JsonObject params, String type, String name,
            String filePath, Path target, String element) {
        MemberReader.MemberResult res = MemberReader.readMember(client, type, name,
                getString(params, "functionGroup"), element, getString(params, "part"));

        String source = res.source == null ? "" : res.source;
        // The header names the uppercased object and the element as given, and it ends with a
        // newline, so the member source starts on the file's second line.
        String header = "* EPOD-MCP member block: " + name.toUpperCase() + " " + element
                + " - do not push with sap_push_source_from_file\n";
        String content = header + source;

        try {
            Path parent = target.getParent();
            if (parent != null)
                Files.createDirectories(parent);

            byte[] data = content.getBytes(StandardCharsets.UTF_8);
            Files.write(target, data);

            // Content always holds at least the header, so lines is never below 2; an empty member
            // gives the header plus an empty last line, counted as 2.
            long lines = content.isEmpty() ? 0 : content.chars().filter(c -> c == '\n').count() + 1;

            JsonObject result = new JsonObject();
            result.addProperty("status", "ok");
            result.addProperty("object", name.toUpperCase());
            result.addProperty("type", type.toUpperCase());
            result.addProperty("element", element);
            result.addProperty("part", res.part);
            result.addProperty("startLine", res.startLine);
            result.addProperty("endLine", res.endLine);
            result.addProperty("full", res.full);
            result.addProperty("file_path", filePath);
            result.addProperty("lines", lines);
            result.addProperty("bytes", data.length);
            if (res.note != null)
                result.addProperty("note", res.note);

            return result.toString();
        } catch (IOException e) {
            throw new RuntimeException("Failed to write file: " + filePath + " — " + e.getMessage(), e);
        }
    }
}
