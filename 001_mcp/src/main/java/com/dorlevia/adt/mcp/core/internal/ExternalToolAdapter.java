package com.dorlevia.adt.mcp.core.internal;

import com.dorlevia.adt.mcp.tools.ExternalTool;
import com.dorlevia.adt.mcp.tools.McpTool;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Adapts an {@link ExternalTool} to the {@link McpTool} interface.
 *
 * <p>It delegates directly to the wrapped tool without state.</p>
 */
public final class ExternalToolAdapter implements McpTool {

    private final ExternalTool tool;

    /**
     * Creates a new adapter for the given external tool.
     *
     * @param tool the external tool to adapt, must not be null
     * @throws IllegalArgumentException if tool is null
     */
    public ExternalToolAdapter(ExternalTool tool) {
        // The null check fails at construction, so every delegating method can rely on a non-null
        // tool.
        if (tool == null) {
            throw new IllegalArgumentException("tool must not be null");
        }
        this.tool = tool;
    }

    /**
     * Delegates to the wrapped tool's name.
     *
     * @return the tool name from the external tool
     */
    @Override
    public String getName() {
        return tool.getName();
    }

    /**
     * Delegates to the wrapped tool's description.
     *
     * @return the tool description from the external tool
     */
    @Override
    public String getDescription() {
        return tool.getDescription();
    }

    /**
     * Converts the external tool's JSON schema string to a JsonObject.
     *
     * <p>If the schema string is not a JSON object, parsing fails with an
     * exception.</p>
     *
     * @return JsonObject containing the parsed schema
     */
    @Override
    public JsonObject getInputSchema() {
        // The schema is parsed again on every call, with no caching. Malformed JSON throws a Gson
        // syntax exception, and valid JSON that is not an object throws IllegalStateException.
        return JsonParser.parseString(tool.getInputSchemaJson()).getAsJsonObject();
    }

    /**
     * Delegates to the wrapped tool's execute method.
     *
     * <p>The input JsonObject is serialized to a string and passed to the
     * external tool. The result is returned as-is.</p>
     *
     * @param input the tool input, may be null
     * @return tool result as JSON string
     */
    @Override
    public String execute(JsonObject input) {
        // A null input is sent as "{}", so the external tool always receives JSON object text.
        return tool.execute(input != null ? input.toString() : "{}");
    }
}
