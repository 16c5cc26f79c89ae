/*
 * Lists the current user's inactive objects. execute finds the inactiveobjects collection of the
 * activation category through AdtLinkResolver, which also receives the fixed path. It then fetches
 * that collection and returns the XML converted to JSON by JsonResponses.toJson.
 */
package com.dorlevia.adt.mcp.core.internal;

import com.dorlevia.adt.mcp.tools.BridgeRegistry;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Built-in tool: inactive ABAP objects.
 */
public class InactiveObjectsTool extends BaseTool {

    /**
     * Prefers version 2 of the inactive objects format, then version 1, and takes any XML at the
     * lower weight of 0.8.
     */
    static final String INACTIVE_ACCEPT =
            "application/vnd.sap.adt.inactivectsobjects.v2+xml, "
            + "application/vnd.sap.adt.inactivectsobjects+xml, "
            + "application/xml;q=0.8";

    public InactiveObjectsTool(BridgeRegistry bridgeRegistry) {
        super(bridgeRegistry);
    }

    @Override
    public String getName() {
        return "sap_inactive_objects";
    }

    @Override
    public String getDescription() {
        return "List the inactive ABAP objects of the current user.";
    }

    @Override
    protected JsonObject buildInputSchema() {
        // The tool takes no arguments, so the schema has an empty property list.
        JsonObject schema = new JsonObject();
        schema.addProperty("type", "object");
        schema.add("properties", new JsonObject());
        return schema;
    }

    @Override
    protected List<EndpointSpec> describeEndpoints(JsonObject input) {
        List<EndpointSpec> endpoints = new ArrayList<>();
        // Carries the same category and term that execute uses for the collection lookup.
        endpoints.add(new EndpointSpec("/sap/bc/adt/activation/inactiveobjects",
                "the inactive objects",
                "http://www.sap.com/adt/categories/activation", "inactiveobjects"));
        return endpoints;
    }

    @Override
    public String execute(JsonObject input) {
        AdtClient client = connectionResolver.resolve(input);
        String systemId = connectionResolver.resolveName(input);
        AdtLinkResolver.AdtFeed endpoint = AdtLinkResolver.requireCollection(client, systemId,
                "http://www.sap.com/adt/categories/activation", "inactiveobjects",
                "/sap/bc/adt/activation/inactiveobjects", "the inactive objects");
        String result = client.get(endpoint.href, INACTIVE_ACCEPT);
        return JsonResponses.toJson(result).toString();
    }
}
