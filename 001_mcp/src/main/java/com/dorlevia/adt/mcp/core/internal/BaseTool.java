package com.dorlevia.adt.mcp.core.internal;

import com.dorlevia.adt.mcp.tools.AccessMode;
import com.dorlevia.adt.mcp.tools.BridgeRegistry;
import com.dorlevia.adt.mcp.tools.McpTool;
import com.dorlevia.adt.mcp.tools.SystemProvider;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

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
        SystemProvider provider = registry.systemProvider();
        return provider != null ? provider.readOnlyText(systemId, getName())
                : "The system " + systemId + " is read-only: " + getName()
                        + " is refused. The MCP Server view switches it to write mode.";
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
