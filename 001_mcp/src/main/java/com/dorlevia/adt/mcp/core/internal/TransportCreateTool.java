/*
 * Implements the sap_transport_create tool, which creates a transport request through the ADT
 * transport organizer. execute first checks that writes are allowed, resolves a client for the
 * call, validates the description and sets a default request type. It then posts an XML newrequest
 * document built by buildTransportXml to the transport requests path. The answer is parsed as a
 * JSON array and reduced to a result object with the new transport number; buildInputSchema and
 * describeEndpoints describe the parameters and the one endpoint to the tool framework.
 */
package com.dorlevia.adt.mcp.core.internal;

import com.dorlevia.adt.mcp.tools.BridgeRegistry;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TransportCreateTool extends BaseTool {

    private static final String TRANSPORT_REQUESTS_PATH = "/sap/bc/adt/cts/transportrequests";

    private static final String TRANSPORT_CONTENT_TYPE = "application/vnd.sap.adt.transportorganizer.v1+xml";

    /** The request options of the create: its answer is the organizer document. */
    private static final Map<String, String> TRANSPORT_ACCEPT = Map.of("Accept", TRANSPORT_CONTENT_TYPE);

    public TransportCreateTool(final BridgeRegistry registry) {
        super(registry);
    }

    @Override
    public String getName() {
        return "sap_transport_create";
    }

    @Override
    public String getDescription() {
        return "Create a new transport request. Returns the new transport number.";
    }

    @Override
    protected JsonObject buildInputSchema() {
        // Only description is required; the schema limits type to K or W, and target is free text.
        final JsonObject schema = new JsonObject();
        schema.addProperty("type", "object");
        final JsonObject properties = new JsonObject();
        final JsonObject description = new JsonObject();
        description.addProperty("type", "string");
        description.addProperty("description", "Short description for the transport request.");
        properties.add("description", description);
        final JsonObject type = new JsonObject();
        type.addProperty("type", "string");
        type.addProperty("description", "Request type: 'K' = workbench (default), 'W' = customizing.");
        final JsonArray types = new JsonArray();
        types.add("K");
        types.add("W");
        type.add("enum", types);
        properties.add("type", type);
        final JsonObject target = new JsonObject();
        target.addProperty("type", "string");
        target.addProperty("description", "Transport target, for example a system or a layer.");
        properties.add("target", target);
        schema.add("properties", properties);
        final JsonArray required = new JsonArray();
        required.add("description");
        schema.add("required", required);
        return schema;
    }

    @Override
    protected List<EndpointSpec> describeEndpoints(final JsonObject parameters) {
        // The same single endpoint is listed whatever the parameters are.
        final List<EndpointSpec> endpoints = new ArrayList<>();
        endpoints.add(new EndpointSpec(TRANSPORT_REQUESTS_PATH, "transport requests"));
        return endpoints;
    }

    @Override
    public String execute(final JsonObject parameters) {

        // A non-null text from the write check is returned as the tool result, and no request is
        // sent.
        final String adtError = checkWriteAllowed(parameters);
        if (adtError != null) {
            return adtError;
        }
        final AdtClient client = connectionResolver.resolve(parameters);
        final String description = stringArg(parameters, "description");
        if (description == null || description.isEmpty()) {
            throw new IllegalArgumentException("Parameter 'description' is required.");
        }
        String type = stringArg(parameters, "type");
        // A null or empty type falls back to K, workbench; any other non-empty value is sent as
        // given, with no check against the schema's list.
        if (type == null || type.isEmpty()) {
            type = "K";
        }
        final String target = stringArg(parameters, "target");
        final String body = buildTransportXml(description, type, target);
        // The organizer media type is passed for both media type arguments of the call and again
        // in the Accept header map.
        final String response = client.post(TRANSPORT_REQUESTS_PATH, body,
                TRANSPORT_CONTENT_TYPE, TRANSPORT_CONTENT_TYPE, TRANSPORT_ACCEPT);
        final JsonArray requests = JsonResponses.parseArray(response);
        final JsonObject result = new JsonObject();
        result.addProperty("success", true);
        // When the first array element is an object, its number field becomes the transport value
        // and the whole object is returned as well; otherwise a non-empty raw response is passed
        // back unparsed.
        if (requests.size() > 0 && requests.get(0).isJsonObject()) {
            final JsonObject request = requests.get(0).getAsJsonObject();
            result.addProperty("transport", request.get("number").getAsString());
            result.add("request", request);
        } else if (response != null && !response.isEmpty()) {
            result.addProperty("response", response);
        }
        return result.toString();
    }

    private static String buildTransportXml(final String description, final String type, final String target) {
        final StringBuilder xml = new StringBuilder();
        xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        xml.append("<tm:root xmlns:tm=\"http://www.sap.com/cts/adt/tm\" tm:useraction=\"newrequest\">\n");
        // Each value goes through escapeXml because it is written into a double-quoted XML
        // attribute.
        xml.append("  <tm:request tm:desc=\"").append(escapeXml(description)).append("\"");
        xml.append(" tm:type=\"").append(escapeXml(type)).append("\"");
        // The target attribute is left out of the request element when target is null or empty.
        if (target != null && !target.isEmpty()) {
            xml.append(" tm:target=\"").append(escapeXml(target)).append("\"");
        }
        xml.append("/>\n");
        xml.append("</tm:root>");
        return xml.toString();
    }
}
