/*
 * Seeded rows are held in an in-memory H2 database, and every column is created as VARCHAR(255).
 * The statement text goes to H2 exactly as written, so a preview here compares and sorts all
 * values as strings in H2's SQL dialect. The SAP system's freestyle data preview instead takes
 * ABAP SQL and reads dictionary tables whose columns have types.
 */
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Part of the SAP system stand-in: its tables with rows, in an in-memory H2 database seeded from
 * the data file, for the freestyle data preview. Answers a SELECT as the data preview's table.
 */
final class Database {

    /** A statement the database refused, with its message. */
    static final class QueryException extends RuntimeException {
        private static final long serialVersionUID = 1L;

        QueryException(String message) {
            super(message);
        }
    }

    private final Connection connection;

    Database(Iterable<JsonElement> objects) {
        try {
            connection = DriverManager.getConnection("jdbc:h2:mem:" + UUID.randomUUID() + ";DB_CLOSE_DELAY=-1");
            for (JsonElement element : objects) {
                JsonObject object = element.getAsJsonObject();
                if (!object.has("rows") || object.getAsJsonArray("rows").isEmpty()) {
                    continue;
                }
                List<String> columns = new ArrayList<>(object.getAsJsonArray("rows").get(0).getAsJsonObject().keySet());
                try (Statement statement = connection.createStatement()) {
                    statement.execute("CREATE TABLE " + object.get("name").getAsString() + " ("
                            + String.join(" VARCHAR(255), ", columns) + " VARCHAR(255))");
                }
                for (JsonElement row : object.getAsJsonArray("rows")) {
                    try (var insert = connection.prepareStatement("INSERT INTO " + object.get("name").getAsString()
                            + " (" + String.join(", ", columns) + ") VALUES (" + "?, ".repeat(columns.size() - 1) + "?)")) {
                        for (int i = 0; i < columns.size(); i++) {
                            insert.setString(i + 1, row.getAsJsonObject().get(columns.get(i)).getAsString());
                        }
                        insert.execute();
                    }
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException("The stand-in's database could not be built: " + e.getMessage(), e);
        }
    }

    /** The result of a SELECT, at most {@code maxRows} rows, as the data preview's table XML. */
    synchronized String query(String sql, int maxRows) {
        try (Statement statement = connection.createStatement()) {
            statement.setMaxRows(maxRows);
            try (ResultSet result = statement.executeQuery(sql)) {
                ResultSetMetaData meta = result.getMetaData();
                List<List<String>> columns = new ArrayList<>();
                for (int c = 0; c < meta.getColumnCount(); c++) {
                    columns.add(new ArrayList<>());
                }
                int rows = 0;
                while (result.next()) {
                    rows++;
                    for (int c = 0; c < meta.getColumnCount(); c++) {
                        columns.get(c).add(result.getString(c + 1));
                    }
                }
                StringBuilder out = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><dataPreview:tableData"
                        + " xmlns:dataPreview=\"http://www.sap.com/adt/dataPreview\"><dataPreview:totalRows>" + rows
                        + "</dataPreview:totalRows>");
                for (int c = 0; c < columns.size(); c++) {
                    out.append("<dataPreview:columns><dataPreview:metadata dataPreview:name=\"")
                            .append(SapSystemStandIn.xml(meta.getColumnLabel(c + 1))).append("\"/><dataPreview:dataSet>");
                    for (String value : columns.get(c)) {
                        out.append("<dataPreview:data>").append(SapSystemStandIn.xml(value == null ? "" : value))
                                .append("</dataPreview:data>");
                    }
                    out.append("</dataPreview:dataSet></dataPreview:columns>");
                }
                return out.append("</dataPreview:tableData>").toString();
            }
        } catch (SQLException e) {
            throw new QueryException(e.getMessage());
        }
    }
}
