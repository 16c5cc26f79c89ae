/*
 * Returns ABAP source to the caller, choosing among three reads in a fixed order in execute. A
 * non-main includeType goes first to readInclude, which validates the combination and reads one
 * class include or all of them through IncludeSupport. A non-empty element goes next to
 * readElement, which returns one member block wrapped in JSON with its line range. Otherwise the
 * main source is fetched from the object URL, with an optional version query, and is unwrapped
 * when the reply looks like XML.
 */
package com.dorlevia.adt.mcp.internal;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

public class SapPullSourceTool extends AbstractTool {

    public SapPullSourceTool(AdtSessionRegistry sessionRegistry) {
        super(sessionRegistry);
    }

    @Override
    public String getName() {
        return "sap_pull_source";
    }

    @Override
    public String getDescription() {
        return "Read the source of an ABAP object. To read one member (for example one method), "
                + "set 'element'. The tool then returns only the member block. This is the cheapest read. "
                + "If you do not know the member name, call sap_object_members first. "
                + "'element' supports CLAS and INTF. "
                + "With 'element', the tool returns the full source with a note when the object "
                + "has fewer lines than the threshold (default 200). "
                + "Without 'element', the tool returns the full main source. "
                + "Identify the object with objectType and objectName (and functionGroup for FUNC), "
                + "or with objectSourceUrl. "
                + "To edit the source in a local file, use sap_pull_source_to_file. "
                + "For a class, 'includeType' selects another include, for example testclasses. "
                + "The default is the main source. "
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

        JsonObject urlProp = new JsonObject();
        urlProp.addProperty("type", "string");
        urlProp.addProperty("description",
                "Direct ADT source URL. It must end with /source/main "
                + "(for example /sap/bc/adt/oo/classes/zcl_example/source/main). "
                + "The 'uri' from sap_search_object is an object URL: add /source/main to it. "
                + "If you set this parameter, the tool ignores objectType and objectName. "
                + "The tool ignores this parameter when 'element' is set.");
        props.add("objectSourceUrl", urlProp);

        JsonObject versionProp = new JsonObject();
        versionProp.addProperty("type", "string");
        versionProp.addProperty("description",
                "Source version to retrieve: 'active' or 'inactive'. "
                + "The tool ignores this parameter when 'element' is set. "
                + "Without a version, the tool returns the newest saved source: the inactive version when one exists.");
        JsonArray vEnum = new JsonArray();
        vEnum.add("active");
        vEnum.add("inactive");
        versionProp.add("enum", vEnum);
        props.add("version", versionProp);

        JsonObject elementProp = new JsonObject();
        elementProp.addProperty("type", "string");
        elementProp.addProperty("description",
                "Member name to read (for example a method). "
                + "Supported types: CLAS and INTF. "
                + "The tool needs objectType and objectName for this parameter. "
                + "The tool reads the main include only. A member in another include returns an error that names the include.");
        props.add("element", elementProp);

        JsonObject partProp = new JsonObject();
        partProp.addProperty("type", "string");
        partProp.addProperty("description",
                "Which member part to read when 'element' is set: 'implementation' (default) or 'definition'.");
        JsonArray partEnum = new JsonArray();
        partEnum.add("implementation");
        partEnum.add("definition");
        partProp.add("enum", partEnum);
        props.add("part", partProp);

        // The includeType schema comes from IncludeSupport instead of being built here.
        props.add("includeType", IncludeSupport.includeTypeSchema(true));

        // No 'required' list is added, so a call with no parameters passes the schema and reaches
        // execute.
        schema.add("properties", props);
        return schema;
    }

    @Override
    public String execute(JsonObject params) {
        AdtClient client = ClientFactory.createClient(params);

        // A non-main includeType reads that include instead of the main source.
        String includeType = getString(params, "includeType");
        // 'main' in any case falls through to the normal path, so includeType=main behaves like no
        // includeType. This test runs before the element check, so a non-main include combined
        // with element ends in readInclude's error instead of a member read.
        if (includeType != null && !includeType.isEmpty() && !"main".equalsIgnoreCase(includeType)) {
            return readInclude(client, params, includeType);
        }

        String element = getString(params, "element");
        if (element != null && !element.isEmpty()) {
            return readElement(client, params, element);
        }

        // buildObjectUrl is inherited, and its result may get a version query appended below.
        String sourceUrl = buildObjectUrl(params);

        String version = getString(params, "version");
        if (version != null && !version.isEmpty()) {
            // The separator depends on whether the URL already has a query: .../source/main
            // becomes .../source/main?version=inactive, while a URL that already contains ? gets
            // &version=inactive.
            sourceUrl += (sourceUrl.contains("?") ? "&" : "?") + "version=" + encodeValue(version);
        }

        String source = client.getText(sourceUrl, "text/plain");
        // Leading whitespace is trimmed before the check, so a reply that begins with a tag goes
        // to unwrapAdtXml; plain source text is returned unchanged, and a null reply is returned
        // as null.
        if (source != null && source.trim().startsWith("<")) {
            source = unwrapAdtXml(source);
        }

        return source;
    }

    /**
     * Runs only for a non-main includeType. Validation uses objectType and objectName, and
     * objectSourceUrl only counts as a flag for whether a URL was supplied.
     */
    private String readInclude(AdtClient client, JsonObject params, String includeType) {
        String type = getString(params, "objectType");
        String name = getString(params, "objectName");
        String sourceUrl = getString(params, "objectSourceUrl");

        String err = IncludeSupport.validateIncludeType(type, name, includeType,
                sourceUrl != null && !sourceUrl.isEmpty(),
                true, "read");
        // The element and version checks run only when IncludeSupport reports no error, so its
        // message takes precedence and at most one error is thrown.
        if (err == null) {
            String element = getString(params, "element");
            String version = getString(params, "version");
            if (element != null && !element.isEmpty()) {
                err = "'element' reads the main include only. Do not set includeType with element. "
                        + "The tool read nothing.";
            } else if (version != null && !version.isEmpty()) {
                err = "'version' applies to the main source only. Do not set includeType with version. "
                        + "The tool read nothing.";
            }
        }
        if (err != null)
            throw new IllegalArgumentException(err);

        // 'all' matches in any case and returns only the combined content, dropping the info and
        // note that the file tool puts into its response.
        if ("all".equalsIgnoreCase(includeType)) {
            IncludeSupport.IncludeSource all = IncludeSupport.readIncludes(client, type, name);
            return all.content;
        }

        // Other values are lowercased before the read, so 'TestClasses' and 'testclasses' select
        // the same include.
        return IncludeSupport.readInclude(client, type, name, includeType.toLowerCase());
    }

    /**
     * Builds a JSON reply with the member source, its part, start and end lines and the 'full'
     * flag from MemberReader; version and objectSourceUrl are not read on this path.
     */
    private String readElement(AdtClient client, JsonObject params, String element) {
        String rawType = getString(params, "objectType");
        String rawName = getString(params, "objectName");

        MemberReader.MemberResult res = MemberReader.readMember(client, rawType, rawName,
                getString(params, "functionGroup"), element, getString(params, "part"));

        JsonObject result = new JsonObject();
        // A missing name becomes an empty string instead of failing on toUpperCase; the note key
        // appears only when MemberReader supplies one.
        result.addProperty("object", rawName == null ? "" : rawName.toUpperCase());
        result.addProperty("element", element);
        result.addProperty("part", res.part);
        result.addProperty("startLine", res.startLine);
        result.addProperty("endLine", res.endLine);
        result.addProperty("full", res.full);
        if (res.note != null)
            result.addProperty("note", res.note);
        result.addProperty("source", res.source);
        return result.toString();
    }

}
