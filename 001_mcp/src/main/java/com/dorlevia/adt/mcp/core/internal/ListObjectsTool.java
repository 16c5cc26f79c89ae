/*
 * Lists one package's objects for the sap_list_objects tool: it checks and normalizes the package
 * name, resolves a client and connection name from the arguments, and wraps the search's array
 * with the package and its size as count.
 */
package com.dorlevia.adt.mcp.core.internal;

import com.dorlevia.adt.mcp.tools.BridgeRegistry;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Locale;

/**
 * Tool: sap_list_objects — the objects of one package, as the repository search lists them.
 */
public class ListObjectsTool extends BaseTool {

    /**
     * The limit passed to ObjectSearch.packageObjects for one package.
     */
    static final int MAX_OBJECTS = 1000;

    public ListObjectsTool(BridgeRegistry registry) {
        super(registry);
    }

    @Override
    public String getName() {
        return "sap_list_objects";
    }

    @Override
    public String getDescription() {
        return "List the objects of an ABAP package: name, type, uri and description of each.";
    }

    @Override
    protected boolean isWriteTool() {
        // Read-only, since listing changes nothing on the server.
        return false;
    }

    @Override
    protected JsonObject buildInputSchema() {
        JsonObject properties = new JsonObject();
        properties.add("packageName", stringProperty("The package, e.g. ZDEMO or $TMP."));
        return schemaOf(properties, "packageName");
    }

    @Override
    public String execute(JsonObject arguments) {
        String packageName = stringArg(arguments, "packageName");
        // A missing or blank name fails here, before any connection is resolved.
        if (packageName == null || packageName.isBlank()) {
            throw new IllegalArgumentException("Parameter 'packageName' is required.");
        }
        // " zdemo " becomes ZDEMO; the answer echoes this normalized name, not the raw argument.
        String requested = packageName.trim().toUpperCase(Locale.ROOT);
        AdtClient client = connectionResolver.resolve(arguments);
        JsonArray objects = ObjectSearch.packageObjects(client, connectionResolver.resolveName(arguments), requested,
                MAX_OBJECTS);
        JsonObject result = new JsonObject();
        result.addProperty("package", requested);
        result.addProperty("count", objects.size());
        result.add("objects", objects);
        return result.toString();
    }
}
