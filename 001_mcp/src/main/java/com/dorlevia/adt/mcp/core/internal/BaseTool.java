package com.dorlevia.adt.mcp.core.internal;

import com.dorlevia.adt.mcp.tools.AccessMode;
import com.dorlevia.adt.mcp.tools.BridgeRegistry;
import com.dorlevia.adt.mcp.tools.McpTool;
import com.dorlevia.adt.mcp.tools.SystemProvider;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the ADT tools: the input schema with the {@code systemId} property every tool takes,
 * the registry that resolves the target system, the argument readers and the write gate that
 * refuses a write tool on a read-only system.
 */
public abstract class BaseTool implements McpTool {

    /** The connected systems. */
    protected final BridgeRegistry registry;

    /** The same registry, under the name the tools resolve their connection with. */
    protected final BridgeRegistry connectionResolver;

    protected BaseTool(BridgeRegistry registry) {
        this.registry = registry;
        this.connectionResolver = registry;
    }

    /** An ADT collection a tool uses: its path, a label, and where the discovery lists it. */
    public static final class EndpointSpec {
        public final String path;
        public final String label;
        public final String categoryUri;
        public final String term;

        public EndpointSpec(String path, String label) {
            this(path, label, null, null);
        }

        public EndpointSpec(String path, String label, String categoryUri, String term) {
            this.path = path;
            this.label = label;
            this.categoryUri = categoryUri;
            this.term = term;
        }
    }

    /** The tool's own schema plus the {@code systemId} property. */
    @Override
    public JsonObject getInputSchema() {
        JsonObject schema = buildInputSchema();
        if (!schema.has("properties")) {
            schema.add("properties", new JsonObject());
        }
        JsonObject properties = schema.getAsJsonObject("properties");
        if (!properties.has("systemId")) {
            SystemProvider provider = registry.systemProvider();
            JsonObject systemId = new JsonObject();
            systemId.addProperty("type", "string");
            systemId.addProperty("description", provider != null ? provider.systemIdDescription(registry)
                    : "The SAP system (connected ABAP project), as sap_list_systems names it. "
                            + "Optional when one system is connected.");
            properties.add("systemId", systemId);
        }
        return schema;
    }

    /** The tool's schema: an object with no properties unless the tool says otherwise. */
    protected JsonObject buildInputSchema() {
        JsonObject schema = new JsonObject();
        schema.addProperty("type", "object");
        schema.add("properties", new JsonObject());
        return schema;
    }

    /** The schema of a tool that names one object: objectType and objectName (required), functionGroup. */
    protected static JsonObject objectSchema() {
        JsonObject properties = new JsonObject();
        properties.add("objectType", AdtUris.objectTypeSchema());
        properties.add("objectName", AdtUris.objectNameSchema());
        properties.add("functionGroup", AdtUris.functionGroupProperty());
        return schemaOf(properties, "objectType", "objectName");
    }

    /** An object schema with the properties, of which the named ones are required. */
    protected static JsonObject schemaOf(JsonObject properties, String... required) {
        JsonObject schema = new JsonObject();
        schema.addProperty("type", "object");
        schema.add("properties", properties);
        JsonArray names = new JsonArray();
        for (String name : required) {
            names.add(name);
        }
        schema.add("required", names);
        return schema;
    }

    /** Whether the tool changes the system; such a tool is refused on a read-only system. */
    protected boolean isWriteTool() {
        return true;
    }

    /**
     * The refusal of a write tool on a read-only system, or null to carry on. Runs before the
     * connection is resolved.
     */
    protected String checkWriteAllowed(JsonObject args) {
        if (!isWriteTool()) {
            return null;
        }
        String systemId = registry.resolveName(args);
        if (registry.getMode(systemId) != AccessMode.READ_ONLY) {
            return null;
        }
        // The refusal completes the request, so the call is logged as refused.
        RequestContext.markCompleted();
        SystemProvider provider = registry.systemProvider();
        return provider != null ? provider.readOnlyText(systemId, getName())
                : "The system " + systemId + " is read-only: " + getName()
                        + " is refused. The MCP Server view switches it to write mode.";
    }

    /**
     * The write gate of a tool that names its target itself (an object type, a source URL): the
     * read-only refusal, or null to carry on.
     */
    protected String checkWritePermission(JsonObject args, String target, String objectName) {
        return checkWriteAllowed(args);
    }

    /** The ADT collections the call uses: by default that of the arguments' object type. */
    protected List<EndpointSpec> describeEndpoints(JsonObject args) {
        List<EndpointSpec> endpoints = new ArrayList<>();
        String type = stringArg(args, "objectType");
        String collection = type == null ? null : AdtUris.collectionPath(type);
        if (collection != null) {
            endpoints.add(new EndpointSpec(collection, AdtUris.normalizeType(type) + " objects"));
        }
        return endpoints;
    }

    /**
     * The refusal of an {@code objectSourceUrl} that is no main source URL, as a JSON error; null
     * when none is given or it ends with /source/main.
     */
    protected String checkSourceUrl(JsonObject args, String sourceUrl, String objectName) {
        if (sourceUrl == null || sourceUrl.isEmpty() || sourceUrl.endsWith("/source/main")) {
            return null;
        }
        JsonObject error = new JsonObject();
        error.addProperty("success", false);
        error.addProperty("error", "objectSourceUrl must end with /source/main. The tool wrote nothing to "
                + objectName + ".");
        return error.toString();
    }

    /**
     * The source URL of the call: {@code objectSourceUrl}, or the main source of the object the
     * arguments name; without either, the refusal of {@link #objectUri}.
     */
    protected String resolveSourceUrl(JsonObject args) {
        String given = stringArg(args, "objectSourceUrl");
        if (given != null && !given.isEmpty()) {
            return given;
        }
        return objectUri(args) + "/source/main";
    }

    /** Text for sending: line breaks as LF only. */
    protected static String prepareSource(String source) {
        return source.replace("\r\n", "\n").replace('\r', '\n');
    }

    /** A line for the plug-in's log. */
    protected void log(String message) {
        Logger.info(message);
    }

    /** How the tool writes, for a note on an editor that holds unsaved changes of the object. */
    protected String lockNote() {
        return "The tool locks, writes and unlocks the object itself.";
    }

    /** What the description of a write tool adds. */
    protected String descriptionSuffix() {
        return isWriteTool() ? " A system in read-only mode refuses this tool." : "";
    }

    protected static JsonObject transportProperty() {
        return stringProperty("Transport request for a transport-relevant object, e.g. A4HK900001. "
                + "Without it the request the object is locked in is used.");
    }

    protected static JsonObject activateProperty() {
        JsonObject property = new JsonObject();
        property.addProperty("type", "boolean");
        property.addProperty("description", "Activate after the write. Default true.");
        return property;
    }

    /** A boolean argument, or the default when it is absent. */
    protected static boolean booleanArg(JsonObject args, String name, boolean defaultValue) {
        JsonElement value = args == null ? null : args.get(name);
        return value == null || value.isJsonNull() ? defaultValue : value.getAsBoolean();
    }

    /** An integer argument, or the default when it is absent. */
    protected static int intArg(JsonObject args, String name, int defaultValue) {
        JsonElement value = args == null ? null : args.get(name);
        return value == null || value.isJsonNull() ? defaultValue : value.getAsInt();
    }

    /** Text for an XML attribute or element: the five markup characters escaped. */
    protected static String escapeXml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
                .replace("'", "&apos;");
    }

    /** The text of an XML document (all its text nodes); markup that does not parse loses its tags. */
    static String xmlText(String xml) {
        try {
            return XmlParser.parse(xml).getDocumentElement().getTextContent();
        } catch (IllegalArgumentException e) {
            return xml.replaceAll("<[^>]*>", "");
        }
    }

    /** A string argument, or null when it is absent or JSON null. */
    protected static String stringArg(JsonObject args, String name) {
        JsonElement value = args == null ? null : args.get(name);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    /** A string property of the input schema. */
    protected static JsonObject stringProperty(String description) {
        JsonObject property = new JsonObject();
        property.addProperty("type", "string");
        property.addProperty("description", description);
        return property;
    }

    /** Percent-encoding of a query value. */
    protected static String urlEncode(String text) {
        return AdtUris.encode(text);
    }

    /**
     * The URL of the object the arguments name (objectType, objectName, functionGroup); for TABL
     * with ddicPart technicalSettings, the URL of its technical settings.
     */
    protected static String objectUri(JsonObject args) {
        String type = stringArg(args, "objectType");
        String name = stringArg(args, "objectName");
        if (name == null || name.isBlank()) {
            throw new IllegalArgumentException("objectName is required.");
        }
        if ("technicalSettings".equalsIgnoreCase(stringArg(args, "ddicPart"))) {
            return "/sap/bc/adt/ddic/db/settings/" + AdtUris.encodeName(name.trim());
        }
        String uri = AdtUris.objectUri(type, name, stringArg(args, "functionGroup"));
        if (uri == null) {
            throw new IllegalArgumentException("Unknown objectType '" + type + "'. Known: " + AdtUris.objectTypes() + ".");
        }
        if (uri.contains("{group}")) {
            throw new IllegalArgumentException("functionGroup is required for a function module.");
        }
        return uri;
    }
}
