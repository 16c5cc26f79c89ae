/*
 * Runs a guarded SELECT through the data preview. execute refuses an empty query, a query that
 * does not start with SELECT, or a row limit outside 1 to 1000 before any connection is resolved.
 * It then finds the freestyle preview collection's href and POSTs the trimmed statement as plain
 * text with the row limit. table turns the column-oriented XML answer into column names and row
 * arrays.
 */
package com.dorlevia.adt.mcp.core.internal;

import com.dorlevia.adt.mcp.tools.BridgeRegistry;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Locale;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Tool: sap_sql_query — a freestyle SELECT through the data preview of ADT, with a row limit.
 * Registered only while its flag is on.
 */
public class SqlQueryTool extends BaseTool {

    /**
     * This is the row limit used when the caller gives no maxRows.
     */
    static final int DEFAULT_MAX_ROWS = 100;
    /**
     * This is the highest row limit accepted, checked before anything is sent.
     */
    static final int MAX_ROWS = 1000;
    static final String TABLE_ACCEPT = "application/xml, application/vnd.sap.adt.datapreview.table.v1+xml";

    public SqlQueryTool(BridgeRegistry registry) {
        super(registry);
    }

    @Override
    public String getName() {
        return "sap_sql_query";
    }

    @Override
    public String getDescription() {
        return "Run a freestyle ABAP SQL SELECT through the data preview and return the columns and rows. "
                + "Only SELECT statements; at most " + MAX_ROWS + " rows (maxRows, default " + DEFAULT_MAX_ROWS + ").";
    }

    @Override
    protected boolean isWriteTool() {
        return false;
    }

    @Override
    protected JsonObject buildInputSchema() {
        JsonObject properties = new JsonObject();
        properties.add("query", stringProperty("The SELECT statement, e.g. SELECT * FROM t000."));
        JsonObject maxRows = new JsonObject();
        maxRows.addProperty("type", "integer");
        maxRows.addProperty("description", "Most rows returned. Default " + DEFAULT_MAX_ROWS + ", at most " + MAX_ROWS + ".");
        properties.add("maxRows", maxRows);
        return schemaOf(properties, "query");
    }

    @Override
    public String execute(JsonObject arguments) {
        String query = stringArg(arguments, "query");
        if (query == null || query.isBlank()) {
            throw new IllegalArgumentException("Parameter 'query' is required.");
        }
        // Only the leading word is checked, after trimming and upper-casing, so "  select * from
        // t000" passes and a statement starting with WITH is refused.
        if (!query.trim().toUpperCase(Locale.ROOT).startsWith("SELECT")) {
            throw new IllegalArgumentException("sap_sql_query runs SELECT statements only. The tool sent nothing.");
        }
        // When the argument is absent, intArg falls back to the default of 100.
        int maxRows = intArg(arguments, "maxRows", DEFAULT_MAX_ROWS);
        // Values such as 0 or 1001 are refused here, so the server never sees them.
        if (maxRows < 1 || maxRows > MAX_ROWS) {
            throw new IllegalArgumentException("'maxRows' is 1 to " + MAX_ROWS + ". The tool sent nothing.");
        }
        AdtClient client = connectionResolver.resolve(arguments);
        String url = AdtLinkResolver.requireCollection(client, connectionResolver.resolveName(arguments),
                AdtEndpoints.datapreviewCategory, AdtEndpoints.dataPreviewFreeStyleTerm, AdtEndpoints.freeStylePreviewPath,
                "the freestyle data preview").href;
        // The limit travels as the rowNumber parameter, so maxRows 100 posts to
        // href?rowNumber=100. The body is the trimmed statement.
        String answer = client.post(url + "?rowNumber=" + maxRows, query.trim(), "text/plain", TABLE_ACCEPT);
        return table(answer).toString();
    }

    /** The data preview answer as columns and rows. */
    static JsonObject table(String xml) {
        // The answer is column-major: each columns element holds a metadata element with the
        // column name and the data values of that column in row order.
        Element root = XmlParser.parse(xml).getDocumentElement();
        JsonArray names = new JsonArray();
        JsonArray rows = new JsonArray();
        NodeList columns = root.getElementsByTagNameNS("*", "columns");
        for (int c = 0; c < columns.getLength(); c++) {
            Element column = (Element) columns.item(c);
            NodeList metadata = column.getElementsByTagNameNS("*", "metadata");
            // A column without metadata gets an empty name, so names stay aligned with the
            // columns.
            names.add(metadata.getLength() == 0 ? "" : JsonResponses.attribute((Element) metadata.item(0), "name"));
            NodeList data = column.getElementsByTagNameNS("*", "data");
            for (int r = 0; r < data.getLength(); r++) {
                // Rows are added as needed. If the first column has 2 values and the second has 3,
                // the third row holds only the second column's value.
                while (rows.size() <= r) {
                    rows.add(new JsonArray());
                }
                rows.get(r).getAsJsonArray().add(data.item(r).getTextContent());
            }
        }
        NodeList total = root.getElementsByTagNameNS("*", "totalRows");
        JsonObject result = new JsonObject();
        result.add("columns", names);
        result.add("rows", rows);
        // The server's totalRows is used when present; otherwise the count of rows built here is
        // reported.
        result.addProperty("totalRows", total.getLength() == 0 ? rows.size() : Integer.parseInt(total.item(0).getTextContent().trim()));
        return result;
    }
}
