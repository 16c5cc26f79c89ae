/*
 * Sends ABAP source text to the server's pretty-printer endpoint and returns a JSON object with a
 * success flag and the formatted text. execute builds a client from the call parameters, checks
 * that 'source' is present, posts it as plain text and reads plain text back, without saving
 * anything to the object on the server.
 */
package com.dorlevia.adt.mcp.internal;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

public class SapPrettyPrintTool extends AbstractTool {

	private static final String PRETTY_PRINTER_PATH = "/sap/bc/adt/abapsource/prettyprinter";
	private static final String TEXT_PLAIN = "text/plain";

	public SapPrettyPrintTool(AdtSessionRegistry sessionRegistry) {
		super(sessionRegistry);
	}

	@Override
	public String getName() {
		return "sap_pretty_print";
	}

	@Override
	public String getDescription() {
		return "Format (pretty-print) ABAP source using the server's pretty-printer service. "
				+ "Provide the source. The server uses its stored pretty-printer settings. "
				+ "The tool returns the formatted source as text. It does not change the object in SAP.";
	}

	@Override
	protected JsonObject buildSchema() {
		JsonObject schema = new JsonObject();
		schema.addProperty("type", "object");

		JsonObject props = new JsonObject();

		JsonObject sourceProp = new JsonObject();
		sourceProp.addProperty("type", "string");
		sourceProp.addProperty("description", "The ABAP source code to format.");
		props.add("source", sourceProp);

		schema.add("properties", props);
		JsonArray req = new JsonArray();
		req.add("source");
		schema.add("required", req);
		return schema;
	}

	@Override
	public String execute(JsonObject params) {
		AdtClient client = ClientFactory.createClient(params);

		String source = getString(params, "source");
		if (source == null || source.isEmpty())
			throw new IllegalArgumentException("Parameter 'source' is required.");

		// Plain text is both the request body type and the accepted response type, so the
		// formatted code comes back as the raw response string.
		String prettySource = client.postText(PRETTY_PRINTER_PATH, source, TEXT_PLAIN, TEXT_PLAIN);

		JsonObject result = new JsonObject();
		result.addProperty("success", true);
		// A null or empty reply falls back to the input text, so the result always carries a
		// non-empty source.
		result.addProperty("source",
				prettySource != null && !prettySource.isEmpty() ? prettySource : source);
		return result.toString();
	}
}
