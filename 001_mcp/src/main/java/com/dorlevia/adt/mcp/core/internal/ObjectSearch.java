/*
 * Wraps the repository quick search for the tool and for other analyses that call the static
 * helpers directly. execute checks the query, reads maxResults (default 50) and resolves the
 * client and system name, then delegates to search. Every search first looks up the search
 * collection's href for that system, GETs it with query parameters, and turns each objectReference
 * of the XML answer into a flat JSON hit.
 */
package com.dorlevia.adt.mcp.core.internal;

import com.dorlevia.adt.mcp.tools.BridgeRegistry;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Tool: sap_search_object — the repository's quick search by name pattern, optionally of one
 * object type. Also the search the package and CDS analyses run.
 */
public class ObjectSearch extends BaseTool {

    /**
     * This is the Accept header for every request made by search and packageObjects.
     */
    static final String SEARCH_ACCEPT = "application/xml";
    static final int DEFAULT_MAX_RESULTS = 50;

    public ObjectSearch(BridgeRegistry registry) {
        super(registry);
    }

    @Override
    public String getName() {
        return "sap_search_object";
    }

    @Override
    public String getDescription() {
        return "Search ABAP repository objects by name. 'query' is a name pattern with * as wildcard, "
                + "for example ZCL_*. Each hit has name, type (e.g. CLAS/OC), uri, packageName and description.";
    }

    @Override
    protected boolean isWriteTool() {
        return false;
    }

    @Override
    protected JsonObject buildInputSchema() {
        JsonObject properties = new JsonObject();
        properties.add("query", stringProperty("Name pattern, * as wildcard."));
        properties.add("objectType", stringProperty("Optional ADT type of the hits, e.g. CLAS/OC or FUGR/F."));
        JsonObject max = new JsonObject();
        max.addProperty("type", "integer");
        max.addProperty("description", "Most hits returned. Default " + DEFAULT_MAX_RESULTS + ".");
        properties.add("maxResults", max);
        return schemaOf(properties, "query");
    }

    @Override
    public String execute(JsonObject arguments) {
        String query = stringArg(arguments, "query");
        // A missing or blank query is refused before any connection is resolved.
        if (query == null || query.isBlank()) {
            throw new IllegalArgumentException("Parameter 'query' is required.");
        }
        // The value is passed to the server as given; only an absent key falls back to the
        // default.
        int max = arguments.has("maxResults") ? arguments.get("maxResults").getAsInt() : DEFAULT_MAX_RESULTS;
        AdtClient client = connectionResolver.resolve(arguments);
        // The system name is needed as well as the client, because the search URL is looked up per
        // system.
        return search(client, connectionResolver.resolveName(arguments), query, stringArg(arguments, "objectType"), max)
                .toString();
    }

    /**
     * This overload is the search with no type filter.
     */
    static JsonArray search(AdtClient client, String systemId, String query, int maxResults) {
        return search(client, systemId, query, null, maxResults);
    }

    /** The objects of a package (the package itself left out), as {@link #search} gives its hits. */
    static JsonArray packageObjects(AdtClient client, String systemId, String packageName, int maxResults) {
        // The wildcard query with packageName limits hits to that package. For example, "ZPKG"
        // with 50 gives href?operation=quickSearch&query=*&packageName=ZPKG&maxResults=50.
        return objectReferences(client.get(searchUrl(client, systemId) + "?operation=quickSearch&query=*&packageName="
                + AdtUris.encode(packageName) + "&maxResults=" + maxResults, SEARCH_ACCEPT));
    }

    /** The hits of the quick search: uri, type, name, packageName and description of each. */
    static JsonArray search(AdtClient client, String systemId, String query, String objectType, int maxResults) {
        // For example, query ZCL_* with objectType CLAS/OC and max 50 appends the encoded pattern,
        // &maxResults=50 and &objectType= with the encoded type. A null or blank type omits that
        // parameter.
        return objectReferences(client.get(searchUrl(client, systemId) + "?operation=quickSearch&query="
                + AdtUris.encode(query) + "&maxResults=" + maxResults
                + (objectType == null || objectType.isBlank() ? "" : "&objectType=" + AdtUris.encode(objectType)),
                SEARCH_ACCEPT));
    }

    static String searchUrl(AdtClient client, String systemId) {
        // Each call asks AdtLinkResolver afresh for the collection's href, and callers append
        // their query string to it.
        return AdtLinkResolver.requireCollection(client, systemId, AdtEndpoints.repositorySearchCategory,
                AdtEndpoints.searchTerm, AdtEndpoints.searchPath, "the object search").href;
    }

    /** The {@code adtcore:objectReference} elements of an answer as JSON. */
    static JsonArray objectReferences(String xml) {
        JsonArray hits = new JsonArray();
        // A null answer reaches the parser as an empty string rather than null. Matching is
        // namespace-blind and in document order, nested elements included.
        NodeList references = XmlParser.parse(xml == null ? "" : xml).getElementsByTagNameNS("*", "objectReference");
        for (int i = 0; i < references.getLength(); i++) {
            Element reference = (Element) references.item(i);
            JsonObject hit = new JsonObject();
            // Every hit gets the same five keys in this order, whatever the element carries.
            for (String name : new String[] {"uri", "type", "name", "packageName", "description"}) {
                hit.addProperty(name, JsonResponses.attribute(reference, name));
            }
            hits.add(hit);
        }
        return hits;
    }
}
