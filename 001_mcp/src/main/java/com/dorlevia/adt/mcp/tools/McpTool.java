package com.dorlevia.adt.mcp.tools;

import com.google.gson.JsonObject;

/**
 * <p>A tool with its name, description, input schema and handler.</p>
 */
public interface McpTool {

    /**
     * Tool name.
     */
    String getName();

    /**
     * Description of the tool.
     */
    String getDescription();

    /**
     * JSON schema object for the tool's input.
     */
    JsonObject getInputSchema();

    /**
     * Runs the tool with its JSON arguments.
     *
     * @param arguments tool JSON arguments
     * @return tool output
     */
    String execute(JsonObject arguments);
}
