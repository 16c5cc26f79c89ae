/*
 * Fetches the ADT runtime-dumps Atom feed with a GET, optionally narrowed to one user, and returns
 * the parsed entries wrapped in a JSON object with their count. The schema exposes only the user
 * filter, and execute appends it as the sole query parameter.
 */
package com.dorlevia.adt.mcp.internal;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/**
 * Tool: sap_short_dumps — list recent ABAP runtime errors (short dumps / ST22) via ADT.
 * Reads the ADT runtime-dumps feed (/sap/bc/adt/runtime/dumps), optionally filtered with
 * ?user=, and parses it via AdtResponseParser.parseFeed.
 */
public class ShortDumpsTool extends AbstractTool {

    private static final String dumpsPath = "/sap/bc/adt/runtime/dumps";
    private static final String feedMediaType = "application/atom+xml;type=feed";

    public ShortDumpsTool(AdtSessionRegistry sessionRegistry) {
        super(sessionRegistry);
    }

    @Override
    public String getName() {
        return "sap_short_dumps";
    }

    @Override
    public String getDescription() {
        return "List recent ABAP runtime errors / short dumps (ST22). Optionally filter by user.";
    }

    @Override
    protected JsonObject getInputSchema() {
        JsonObject schema = new JsonObject();
        schema.addProperty("type", "object");

        JsonObject properties = new JsonObject();

        JsonObject user = new JsonObject();
        user.addProperty("type", "string");
        user.addProperty("description", "Filter dumps by the user who triggered them. Optional.");
        properties.add("user", user);

        schema.add("properties", properties);
        return schema;
    }

    @Override
    public String execute(JsonObject arguments) {
        // A client is created for each call from the arguments before the filter is read.
        AdtClient client = ClientFactory.createClient(arguments);

        String path = dumpsPath;
        String user = getString(arguments, "user");
        // A null user and an empty user both mean no filter, which leaves the bare dumps path.
        if (user != null && !user.isEmpty()) {
            path += "?user=" + urlEncode(user);
        }

        String feed = client.get(path, feedMediaType);
        JsonArray dumps = AdtResponseParser.parseFeed(feed);

        // count comes from the same parsed array that is returned under dumps, so both report the
        // same number of entries.
        JsonObject result = new JsonObject();
        result.addProperty("count", dumps.size());
        result.add("dumps", dumps);
        return result.toString();
    }
}
