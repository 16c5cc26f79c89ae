/*
 * Produces the text reply of the sap_list_systems tool, which takes no arguments. When the
 * registry holds a system provider, the listing is handed to it whole. Otherwise each connected
 * name gets one line with its status and its mode label, and names are padded to the longest one
 * so the columns line up.
 */
package com.dorlevia.adt.mcp.core.internal;

import com.dorlevia.adt.mcp.tools.BridgeRegistry;
import com.dorlevia.adt.mcp.tools.SystemProvider;
import com.google.gson.JsonObject;

import java.util.List;

/**
 * Tool: sap_list_systems — the connected systems, with the mode that says what
 * the connection may do.
 */
public class ListSystemsTool extends BaseTool {

    public ListSystemsTool(BridgeRegistry registry) {
        super(registry);
    }

    @Override
    public String getName() {
        return "sap_list_systems";
    }

    @Override
    public String getDescription() {
        return "List the connected SAP systems and their mode. The mode says whether the write "
                + "tools work on that system.";
    }

    @Override
    protected boolean isWriteTool() {
        return false;
    }

    @Override
    protected JsonObject buildInputSchema() {
        JsonObject schema = new JsonObject();
        schema.addProperty("type", "object");
        schema.add("properties", new JsonObject());
        return schema;
    }

    @Override
    public String execute(JsonObject args) {
        // A provider, when present, takes precedence, so the fallback below runs only without one.
        SystemProvider provider = registry.systemProvider();
        if (provider != null) {
            return provider.listSystems(registry);
        }
        List<String> systems = registry.getConnectedNames();
        if (systems.isEmpty()) {
            return "No SAP systems connected.";
        }

        // Width of the longest name; for names "A1" and "PROD" it is 4, so "A1" is padded to "A1
        // ".
        int Width = 0;
        for (String s : systems) {
            Width = Math.max(Width, s.length());
        }

        StringBuilder builder = new StringBuilder();
        for (String name : systems) {
            if (builder.length() > 0) {
                builder.append("\n");
            }
            String mode = registry.getMode(name).label();
            // The status field is nine wide, exactly the length of "connected".
            builder.append(String.format("%-" + Width + "s  %-9s  %s", name, "connected", mode));
        }
        return builder.toString();
    }
}
