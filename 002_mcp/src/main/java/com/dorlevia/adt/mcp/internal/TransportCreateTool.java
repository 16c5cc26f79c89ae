/*
 * Creates a workbench or customizing transport request by posting a small XML document to the
 * transport-requests endpoint, then reports the new request as JSON. execute first runs the
 * configuration check and returns any refusal text unchanged. It then validates the arguments,
 * builds the body with buildRequestXml and posts it, passing the organizer media type for both
 * type arguments. The reply is parsed as a tree: an object first node supplies the transport
 * number, and otherwise a non-empty raw reply is echoed back.
 */
package com.dorlevia.adt.mcp.internal;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/**
 * Tool: sap_transport_create — create a transport request via
 * POST /sap/bc/adt/cts/transportrequests. It runs the configuration gate via
 * checkConfiguration and builds the XML body with escapeXml. The new transport number
 * is read out of the response XML via AdtResponseParser.parseTree.
 */
public class TransportCreateTool extends AbstractTool {

    private static final String transportsPath = "/sap/bc/adt/cts/transportrequests";
    private static final String organizerMediaType =
        "application/vnd.sap.adt.transportorganizer.v1+xml";

    public TransportCreateTool(AdtSessionRegistry sessionRegistry) {
        super(sessionRegistry);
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
    protected JsonObject getInputSchema() {
        JsonObject schema = new JsonObject();
        schema.addProperty("type", "object");

        JsonObject properties = new JsonObject();

        JsonObject description = new JsonObject();
        description.addProperty("type", "string");
        description.addProperty("description", "Short description for the transport request.");
        properties.add("description", description);

        JsonObject type = new JsonObject();
        type.addProperty("type", "string");
        type.addProperty("description", "Request type: 'K' = workbench (default), 'W' = customizing.");
        JsonArray typeEnum = new JsonArray();
        typeEnum.add("K");
        typeEnum.add("W");
        type.add("enum", typeEnum);
        properties.add("type", type);

        JsonObject target = new JsonObject();
        target.addProperty("type", "string");
        target.addProperty("description", "Transport target (e.g. system/layer). Optional.");
        properties.add("target", target);

        schema.add("properties", properties);

        JsonArray required = new JsonArray();
        required.add("description");
        schema.add("required", required);

        return schema;
    }

    @Override
    public String execute(JsonObject arguments) {
        // The gate runs before any argument check, so a refused call returns the refusal even when
        // description is missing.
        String refusal = checkConfiguration(arguments);
        if (refusal != null) {
            return refusal;
        }

        AdtClient client = ClientFactory.createClient(arguments);

        String description = getString(arguments, "description");
        if (description == null || description.isEmpty()) {
            throw new IllegalArgumentException("Parameter 'description' is required.");
        }

        // A missing or empty type defaults to K (workbench). Any other non-empty value is sent to
        // the server as given, because the schema enum is not checked here.
        String type = getString(arguments, "type");
        if (type == null || type.isEmpty()) {
            type = "K";
        }
        String target = getString(arguments, "target");

        String xml = buildRequestXml(description, type, target);
        String response = client.post(
            transportsPath, xml, organizerMediaType, organizerMediaType, requestOptions);

        JsonArray nodes = AdtResponseParser.parseTree(response);
        JsonObject result = new JsonObject();
        result.addProperty("success", true);
        // The first node must be an object carrying a number member; that value becomes transport,
        // and the whole node is added under request.
        if (nodes.size() > 0 && nodes.get(0).isJsonObject()) {
            JsonObject created = nodes.get(0).getAsJsonObject();
            result.addProperty("transport", created.get("number").getAsString());
            result.add("request", created);
        } else if (response != null && !response.isEmpty()) {
            result.addProperty("response", response);
        }
        return result.toString();
    }

    /** Builds the &lt;tm:root&gt; create-request document with escaped attribute values. */
    private static String buildRequestXml(String description, String type, String target) {
        // Every attribute value passes through escapeXml before being placed inside double quotes,
        // and tm:target is written only for a non-empty target. For description X, type K and no
        // target, the result is one self-closing tm:request element with tm:desc="X" and
        // tm:type="K" inside tm:root.
        StringBuilder xml = new StringBuilder();
        xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        xml.append("<tm:root xmlns:tm=\"http://www.sap.com/cts/adt/tm\"")
            .append(" tm:useraction=\"newrequest\">\n");
        xml.append("  <tm:request tm:desc=\"").append(escapeXml(description)).append("\"");
        xml.append(" tm:type=\"").append(escapeXml(type)).append("\"");
        if (target != null && !target.isEmpty()) {
            xml.append(" tm:target=\"").append(escapeXml(target)).append("\"");
        }
        xml.append("/>\n");
        xml.append("</tm:root>");
        return xml.toString();
    }
}
