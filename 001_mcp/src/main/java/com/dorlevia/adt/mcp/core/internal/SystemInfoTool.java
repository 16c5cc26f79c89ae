/*
 * Answers sap_system_info with one JSON object: the resolved system name, the client's logon user,
 * language and master system, and the access mode the registry holds for that name. It needs no
 * lock or request, so it skips the write check that LockObjectTool runs first.
 */
package com.dorlevia.adt.mcp.core.internal;

import com.dorlevia.adt.mcp.tools.BridgeRegistry;
import com.google.gson.JsonObject;

/**
 * Tool: sap_system_info — the facts of a connected system: logon user, language and the system
 * id that new objects get as master system.
 */
public class SystemInfoTool extends BaseTool {

    public SystemInfoTool(BridgeRegistry registry) {
        super(registry);
    }

    @Override
    public String getName() {
        return "sap_system_info";
    }

    @Override
    public String getDescription() {
        return "Show the facts of a connected SAP system: logon user, logon language and system id "
                + "(the master system of new objects), with the mode of the connection.";
    }

    /**
     * Returning false declares the tool as not writing; BaseTool holds what that changes.
     */
    @Override
    protected boolean isWriteTool() {
        return false;
    }

    @Override
    public String execute(JsonObject arguments) {
        AdtClient client = connectionResolver.resolve(arguments);
        String name = connectionResolver.resolveName(arguments);
        JsonObject result = new JsonObject();
        result.addProperty("system", name);
        result.addProperty("user", client.getUser());
        result.addProperty("language", client.getLanguage());
        result.addProperty("masterSystem", client.getMasterSystem());
        // The mode is looked up by the resolved name from 719, not through the client.
        result.addProperty("mode", registry.getMode(name).label());
        return result.toString();
    }
}
