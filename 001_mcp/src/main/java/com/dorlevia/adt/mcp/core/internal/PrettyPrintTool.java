/*
 * Sends caller-supplied ABAP source to the server's pretty printer and returns the formatted text.
 * execute checks the source and resolves the printer link through AdtLinkResolver with the same
 * path and label that describeEndpoints reports. It then posts the source as plain text and
 * accepts plain text back. The object in the system is not touched, and an empty reply gives back
 * the input unchanged.
 */
package com.dorlevia.adt.mcp.core.internal;

import com.dorlevia.adt.mcp.tools.BridgeRegistry;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Tool sap_pretty_print: formats ABAP source with the pretty printer service of the SAP server.
 * The formatted source is only returned; the tool does not change the object in SAP.
 */
public class PrettyPrintTool extends BaseTool {

    /**
     * This path is used both in the endpoint list and in the link lookup in execute, so both refer
     * to the same service.
     */
    private static final String PRETTY_PRINTER_PATH = "/sap/bc/adt/abapsource/prettyprinter";

    private static final String PLAIN_TEXT_TYPE = "text/plain";

    public PrettyPrintTool(BridgeRegistry registry) {
        super(registry);
    }

    @Override
    public String getName() {
        return "sap_pretty_print";
    }

    @Override
    public String getDescription() {
        return "Format (pretty-print) ABAP source with the pretty-printer service of the server "
            + "and its stored settings. The tool returns the formatted source as text. It does not "
            + "change the object in SAP.";
    }

    @Override
    protected JsonObject buildInputSchema() {
        JsonObject schema = new JsonObject();
        schema.addProperty("type", "object");

        JsonObject properties = new JsonObject();
        JsonObject source = new JsonObject();
        source.addProperty("type", "string");
        source.addProperty("description", "The ABAP source code to format.");
        properties.add("source", source);
        schema.add("properties", properties);

        JsonArray required = new JsonArray();
        required.add("source");
        schema.add("required", required);
        return schema;
    }

    /** The endpoint that the tool needs. */
    @Override
    protected List<EndpointSpec> describeEndpoints(JsonObject arguments) {
        List<EndpointSpec> specs = new ArrayList<>();
        specs.add(new EndpointSpec(PRETTY_PRINTER_PATH, "the pretty printer"));
        return specs;
    }

    @Override
    public String execute(JsonObject arguments) {
        AdtClient client = connectionResolver.resolve(arguments);

        String source = stringArg(arguments, "source");
        if (source == null || source.isEmpty()) {
            throw new IllegalArgumentException("Parameter 'source' is required.");
        }

        String systemName = connectionResolver.resolveName(arguments);
        // The request goes to the href the resolver returns, not to the fixed path directly.
        AdtLinkResolver.AdtFeed target = AdtLinkResolver.resolveLink(
            client, systemName, PRETTY_PRINTER_PATH, "the pretty printer");

        // The body and the accepted reply are both plain text.
        String formatted = client.post(target.href, source, PLAIN_TEXT_TYPE, PLAIN_TEXT_TYPE);
        // A null or empty reply falls back to the original source, so the caller always gets text
        // back.
        return (formatted == null || formatted.isEmpty()) ? source : formatted;
    }
}
