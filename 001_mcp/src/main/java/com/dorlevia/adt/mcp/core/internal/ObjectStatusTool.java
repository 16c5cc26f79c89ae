/*
 * Reports whether an object is active: it resolves the object URI and client from the arguments,
 * asks ObjectStatus.isObjectInactive, and answers with the object name, URI and "active" or
 * "inactive" as JSON.
 */
package com.dorlevia.adt.mcp.core.internal;

import com.dorlevia.adt.mcp.tools.BridgeRegistry;
import com.google.gson.JsonObject;

import java.util.Locale;

/**
 * Tool: sap_object_status — whether an object has an inactive version waiting for activation.
 */
public class ObjectStatusTool extends BaseTool {

    public ObjectStatusTool(BridgeRegistry registry) {
        super(registry);
    }

    @Override
    public String getName() {
        return "sap_object_status";
    }

    @Override
    public String getDescription() {
        return "Tell whether an ABAP object is active or has an inactive version that sap_activate activates.";
    }

    @Override
    protected boolean isWriteTool() {
        return false;
    }

    @Override
    protected JsonObject buildInputSchema() {
        return objectSchema();
    }

    @Override
    public String execute(JsonObject arguments) {
        String uri = objectUri(arguments);
        AdtClient client = connectionResolver.resolve(arguments);
        boolean inactive = ObjectStatus.isObjectInactive(client, uri);
        JsonObject result = new JsonObject();
        // The name is echoed from the arguments, upper-cased with Locale.ROOT so the result does
        // not depend on the default locale; "zcl_demo" becomes "ZCL_DEMO".
        result.addProperty("object", stringArg(arguments, "objectName").toUpperCase(Locale.ROOT));
        result.addProperty("uri", uri);
        result.addProperty("status", inactive ? "inactive" : "active");
        return result.toString();
    }
}
