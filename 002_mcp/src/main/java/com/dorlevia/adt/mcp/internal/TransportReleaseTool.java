/*
 * Releases one transport request or task by posting an empty body to its newreleasejobs resource
 * and reports the outcome as JSON that echoes the transport number. The configuration check runs
 * first and its refusal is returned unchanged. A missing number throws. Any exception from the
 * post itself is caught and turned into a success=false object.
 */
package com.dorlevia.adt.mcp.internal;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/**
 * Tool: sap_transport_release — releases a transport request or task by its number. Releasing
 * is a POST with an empty body to .../transportrequests/{number}/newreleasejobs; a released
 * request cannot be changed and the step cannot be undone. It runs the configuration gate via
 * checkConfiguration. A failed request is reported as success=false with the error message
 * instead of being thrown.
 */
public class TransportReleaseTool extends AbstractTool {

    private static final String releasePath = "/sap/bc/adt/cts/transportrequests/";
    private static final String xmlMediaType = "application/xml";

    public TransportReleaseTool(AdtSessionRegistry sessionRegistry) {
        super(sessionRegistry);
    }

    @Override
    public String getName() {
        return "sap_transport_release";
    }

    @Override
    public String getDescription() {
        return "Release a transport request (or task) by its number. Triggers the release job. "
            + "A released request cannot be changed. This step cannot be undone.";
    }

    @Override
    protected JsonObject getInputSchema() {
        JsonObject schema = new JsonObject();
        schema.addProperty("type", "object");

        JsonObject properties = new JsonObject();

        JsonObject transport = new JsonObject();
        transport.addProperty("type", "string");
        transport.addProperty("description", "Transport request or task number (e.g. DEVK900123).");
        properties.add("transport", transport);

        schema.add("properties", properties);

        JsonArray required = new JsonArray();
        required.add("transport");
        schema.add("required", required);

        return schema;
    }

    @Override
    public String execute(JsonObject arguments) {
        String refusal = checkConfiguration(arguments);
        if (refusal != null) {
            return refusal;
        }

        AdtClient client = ClientFactory.createClient(arguments);

        String transport = getString(arguments, "transport");
        // This check runs after the gate and after the client is created, so a refused call never
        // reaches it, and the exception it throws is not caught by the try below.
        if (transport == null || transport.isEmpty()) {
            throw new IllegalArgumentException("Parameter 'transport' is required.");
        }

        // The prefix already ends in a slash, so the encoded number forms one path segment
        // followed by /newreleasejobs.
        String path = releasePath + urlEncode(transport) + "/newreleasejobs";
        try {
            // The body is an empty string, and application/xml is passed for both media-type
            // arguments.
            String response = client.post(path, "", xmlMediaType, xmlMediaType, requestOptions);
            JsonObject ok = new JsonObject();
            ok.addProperty("success", true);
            ok.addProperty("transport", transport);
            // A non-empty server reply is kept under response; an empty or null reply yields just
            // success and transport.
            if (response != null && !response.isEmpty()) {
                ok.addProperty("response", response);
            }
            return ok.toString();
        } catch (Exception e) {
            JsonObject fail = new JsonObject();
            fail.addProperty("success", false);
            fail.addProperty("transport", transport);
            // Exceptions created without a message have a null getMessage, and Gson then stores
            // error as JSON null.
            fail.addProperty("error", e.getMessage());
            return fail.toString();
        }
    }
}
