/*
 * Builds a transport-request listing URL from optional status and user arguments, GETs the
 * organizer tree and returns the parsed entries with their count as a JSON object. The input
 * schema offers the two filters. execute reads them back, maps the status word to a one-letter
 * request-status code, and appends each non-empty filter as a query parameter in a fixed order:
 * status first, then user.
 */
package com.dorlevia.adt.mcp.core.internal;

import com.dorlevia.adt.mcp.tools.BridgeRegistry;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/**
 * Tool: sap_transport_list — lists transport requests from the transport organizer,
 * optionally filtered by status and owner. The tool is read-only, so it calls no write gate.
 * Response is a transportorganizertree.v1 tree, parsed with JsonResponses.parseArray.
 */
public class TransportListTool extends BaseTool {

    private static final String transportsPath = "/sap/bc/adt/cts/transportrequests";
    private static final String treeMediaType =
        "application/vnd.sap.adt.transportorganizertree.v1+xml";

    public TransportListTool(BridgeRegistry sessionRegistry) {
        super(sessionRegistry);
    }

    @Override
    public String getName() {
        return "sap_transport_list";
    }

    @Override
    public String getDescription() {
        return "List transport requests from the transport organizer. Filter by status "
            + "(modifiable / released) and/or owner.";
    }

    @Override
    protected JsonObject buildInputSchema() {
        JsonObject schema = new JsonObject();
        schema.addProperty("type", "object");

        JsonObject properties = new JsonObject();

        JsonObject status = new JsonObject();
        status.addProperty("type", "string");
        status.addProperty("description",
            "Transport status filter: 'modifiable' (D) or 'released' (R). Optional.");
        JsonArray statusEnum = new JsonArray();
        statusEnum.add("modifiable");
        statusEnum.add("released");
        status.add("enum", statusEnum);
        properties.add("status", status);

        JsonObject user = new JsonObject();
        user.addProperty("type", "string");
        user.addProperty("description", "Owning user filter (SAP user name). Optional.");
        properties.add("user", user);

        schema.add("properties", properties);
        return schema;
    }

    @Override
    public String execute(JsonObject arguments) {
        AdtClient client = connectionResolver.resolve(arguments);

        StringBuilder path = new StringBuilder(transportsPath);
        // sep starts as '?' and becomes '&' after the first parameter is appended. With both
        // filters set, the path ends in ?requestStatus=R&user=..., and with neither filter the
        // bare path is requested.
        String sep = "?";

        String status = stringArg(arguments, "status");
        if (status != null && !status.isEmpty()) {
            // ADT requestStatus: D = modifiable, R = released.
            String code = "released".equalsIgnoreCase(status) ? "R" : "D";
            path.append(sep).append("requestStatus=").append(urlEncode(code));
            sep = "&";
        }

        String user = stringArg(arguments, "user");
        if (user != null && !user.isEmpty()) {
            path.append(sep).append("user=").append(urlEncode(user));
            sep = "&";
        }

        String tree = client.get(path.toString(), treeMediaType);
        JsonArray transports = JsonResponses.parseArray(tree);

        // count is taken from the same array that is embedded under transports, so the two always
        // agree.
        JsonObject result = new JsonObject();
        result.addProperty("count", transports.size());
        result.add("transports", transports);
        return result.toString();
    }
}
