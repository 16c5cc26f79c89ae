/*
 * Looks up which transport requests hold one ABAP object by querying the repository information
 * system's transports endpoint, passing the object's ADT URI as a query parameter. The URI comes
 * from a direct URL argument, normalized, or else is derived from type, name and optional function
 * group via objectUri. The reply text goes back unparsed.
 */
package com.dorlevia.adt.mcp.core.internal;

import com.dorlevia.adt.mcp.tools.BridgeRegistry;
import com.google.gson.JsonObject;

/**
 * Tool: sap_transport_of_object — finds which transport request(s) an ABAP object is
 * assigned to, via the repository objectproperties/transports endpoint. The response
 * body is returned verbatim (empty string when there is none).
 */
public class TransportOfObjectTool extends BaseTool {

    private static final String trPropertiesMediaType =
        "application/vnd.sap.adt.repository.trproperties.result.v1+xml";

    public TransportOfObjectTool(BridgeRegistry sessionRegistry) {
        super(sessionRegistry);
    }

    @Override
    public String getName() {
        return "sap_transport_of_object";
    }

    @Override
    public String getDescription() {
        return "Find which transport request(s) an ABAP object is assigned to. "
            + "Provide objectType + objectName, or objectSourceUrl directly.";
    }

    @Override
    protected JsonObject buildInputSchema() {
        JsonObject schema = new JsonObject();
        schema.addProperty("type", "object");

        JsonObject properties = new JsonObject();
        properties.add("objectType", AdtUris.objectTypeSchema());
        properties.add("objectName", AdtUris.objectNameSchema());
        properties.add("functionGroup", AdtUris.functionGroupProperty());

        JsonObject objectSourceUrl = new JsonObject();
        objectSourceUrl.addProperty("type", "string");
        objectSourceUrl.addProperty("description",
            "Direct ADT object URL. If provided, objectType and objectName are ignored.");
        properties.add("objectSourceUrl", objectSourceUrl);

        schema.add("properties", properties);
        return schema;
    }

    @Override
    public String execute(JsonObject arguments) {
        AdtClient client = connectionResolver.resolve(arguments);

        // Only a null objectSourceUrl falls back to objectUri(arguments), so a direct URL
        // overrides objectType and objectName even when they are also supplied. The argument is
        // read twice: once for the check and once for normalization.
        String objectUri = stringArg(arguments, "objectSourceUrl") != null
            ? AdtUris.normalizePath(stringArg(arguments, "objectSourceUrl")) : objectUri(arguments);

        // The whole object URI travels as the value of the single uri parameter rather than as
        // part of the path, which is why it is encoded.
        String path = "/sap/bc/adt/repository/informationsystem/objectproperties/transports"
            + "?uri=" + urlEncode(objectUri);

        String properties = client.get(path, trPropertiesMediaType);
        return properties == null ? "" : properties;
    }
}
