/*
 * Fetches the element info document of one ABAP element from the ADT repository information system
 * and returns the response body unchanged. execute resolves the connection and checks the path and
 * type arguments. It then looks up the elementinfo collection through
 * AdtLinkResolver.requireCollection, which also receives the fixed path, and sends one GET with
 * both arguments as query parameters.
 */
package com.dorlevia.adt.mcp.core.internal;

import com.dorlevia.adt.mcp.tools.BridgeRegistry;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Built-in tool: element info — signature, type, and documentation of one
 * ABAP element by path.
 */
public class ElementInfoTool extends BaseTool {

    private static final String ELEMENT_INFO_PATH =
            "/sap/bc/adt/repository/informationsystem/elementinfo";
    /**
     * Prefers the v3 element info format and also accepts the plain one.
     */
    private static final String ACCEPT_HEADER =
            "application/vnd.sap.adt.elementinfo.v3+xml, application/vnd.sap.adt.elementinfo+xml";

    public ElementInfoTool(BridgeRegistry bridgeRegistry) {
        super(bridgeRegistry);
    }

    @Override
    public String getName() {
        return "sap_element_info";
    }

    @Override
    public String getDescription() {
        return "Get the signature, the type, and the documentation of one ABAP element without "
                + "reading the object source. The response is raw ADT XML of about 4 KB.";
    }

    @Override
    protected JsonObject buildInputSchema() {
        JsonObject schema = new JsonObject();
        schema.addProperty("type", "object");

        JsonObject properties = new JsonObject();

        JsonObject path = new JsonObject();
        path.addProperty("type", "string");
        path.addProperty("description", "The element path: '<class>' or '<class>.<method>' "
                + "(for example cl_example.get_data). The case does not matter.");
        properties.add("path", path);

        JsonObject type = new JsonObject();
        type.addProperty("type", "string");
        type.addProperty("description",
                "The ADT type of the element: CLAS/OC for a class, CLAS/OM for a method.");
        properties.add("type", type);

        schema.add("properties", properties);

        JsonArray required = new JsonArray();
        required.add("path");
        required.add("type");
        schema.add("required", required);
        return schema;
    }

    @Override
    protected List<EndpointSpec> describeEndpoints(JsonObject input) {
        // Lists the single endpoint the tool calls, with a short label for it.
        List<EndpointSpec> endpoints = new ArrayList<>();
        endpoints.add(new EndpointSpec(ELEMENT_INFO_PATH,
                "element info"));
        return endpoints;
    }

    @Override
    public String execute(JsonObject input) {
        AdtClient client = connectionResolver.resolve(input);
        String path = stringArg(input, "path");
        // A missing path throws, while a missing type below is returned as a JSON object with
        // success false; in both cases no element request is sent.
        if (path == null || path.isEmpty()) {
            throw new IllegalArgumentException("Parameter 'path' is required.");
        }
        String type = stringArg(input, "type");
        if (type == null || type.isEmpty()) {
            JsonObject error = new JsonObject();
            error.addProperty("success", false);
            error.addProperty("error",
                    "type is required: CLAS/OC for a class, CLAS/OM for a method.");
            return error.toString();
        }
        AdtLinkResolver.AdtFeed endpoint = AdtLinkResolver.requireCollection(client,
                connectionResolver.resolveName(input),
                "http://www.sap.com/adt/categories/respository", "elementinfo",
                "/sap/bc/adt/repository/informationsystem/elementinfo", "element info");
        // Both values go through urlEncode before they are appended to the collection href.
        String url = endpoint.href + "?path=" + urlEncode(path) + "&type=" + urlEncode(type);
        String body = client.get(url, ACCEPT_HEADER);
        // A null body becomes an empty string, so this path never returns null.
        return body == null ? "" : body;
    }
}
