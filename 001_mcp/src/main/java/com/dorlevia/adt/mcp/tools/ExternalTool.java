package com.dorlevia.adt.mcp.tools;

/**
 * <p>Tool whose input schema and arguments are passed as JSON strings.</p>
 */
public interface ExternalTool {

    /**
     * Unlike McpTool, the schema and arguments cross as JSON text, so the tool parses them itself.
     */
    String getName();

    String getDescription();

    /**
     * JSON Schema of the tool's input, as a string.
     */
    String getInputSchemaJson();

    /**
     * Runs the tool.
     *
     * @param arguments the arguments as a JSON string
     * @return result text
     */
    String execute(String arguments);
}
