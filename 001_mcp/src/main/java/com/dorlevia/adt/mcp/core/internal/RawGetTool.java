/*
 * Sends a GET to a caller-given ADT path and reports the reply without parsing it. execute checks
 * the path, resolves a client from the same params, and returns a JSON object with the status, the
 * UTF-8 byte count, the headers and the body. The schema marks path as required and accept as
 * optional. execute enforces the path rules itself, so a missing or foreign path throws
 * IllegalArgumentException before any request is sent.
 */
package com.dorlevia.adt.mcp.core.internal;

import com.dorlevia.adt.mcp.tools.BridgeRegistry;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sap.adt.communication.message.IResponse;

import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Diagnostic GET that returns the response body unparsed, together with the status and the headers.
 */
public class RawGetTool extends BaseTool {

    /**
     * The check compares against the prefix including its trailing slash, so a bare "/sap/bc/adt"
     * or "/sap/bc/adtx/..." is refused.
     */
    private static final String ADT_PREFIX = "/sap/bc/adt/";

    public RawGetTool(BridgeRegistry registry) {
        super(registry);
    }

    @Override
    public String getName() {
        return "sap_adt_raw_get";
    }

    @Override
    public String getDescription() {
        return "Diagnostic: send a raw GET to an ADT path (must start with /sap/bc/adt/) and return the unparsed body, "
                + "the HTTP status, and the response headers.";
    }

    @Override
    protected JsonObject buildInputSchema() {
        JsonObject schema = new JsonObject();
        schema.addProperty("type", "object");

        JsonObject properties = new JsonObject();

        JsonObject path = new JsonObject();
        path.addProperty("type", "string");
        path.addProperty("description", "The ADT path. It must start with /sap/bc/adt/. It may carry a query string.");
        properties.add("path", path);

        JsonObject accept = new JsonObject();
        accept.addProperty("type", "string");
        accept.addProperty("description", "The Accept header. Optional.");
        properties.add("accept", accept);

        schema.add("properties", properties);

        JsonArray required = new JsonArray();
        required.add("path");
        schema.add("required", required);

        return schema;
    }

    @Override
    public String execute(JsonObject params) {
        // The client is resolved before the path is validated, so resolution also runs for calls
        // that are then refused.
        AdtClient client = connectionResolver.resolve(params);

        String path = stringArg(params, "path");
        if (path == null || path.isEmpty()) {
            throw new IllegalArgumentException("Parameter 'path' is required.");
        }
        if (!path.startsWith(ADT_PREFIX)) {
            throw new IllegalArgumentException("Parameter 'path' must start with " + ADT_PREFIX + ".");
        }

        // The optional accept value is handed to the get call as read, with no default here; the
        // third argument is always null.
        IResponse response = client.get(path, stringArg(params, "accept"), null);
        String body = AdtClient.readBody(response);

        JsonObject result = new JsonObject();
        result.addProperty("status", response.getStatus());
        // This counts the body's UTF-8 bytes, not its characters: a body "äb" gives a byteCount of
        // 3 for 2 characters.
        result.addProperty("byteCount", body.getBytes(StandardCharsets.UTF_8).length);

        JsonObject headers = new JsonObject();
        // Headers are copied only when both the header object and its field map exist; otherwise
        // the result carries an empty headers object.
        if (response.getHeaders() != null) {
            Map<String, String> fieldMap = response.getHeaders().getFieldMap();
            if (fieldMap != null) {
                for (Map.Entry<String, String> header : fieldMap.entrySet()) {
                    headers.addProperty(header.getKey(), header.getValue());
                }
            }
        }
        result.add("headers", headers);

        result.addProperty("body", body);

        return result.toString();
    }
}
