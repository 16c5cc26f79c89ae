package com.dorlevia.adt.mcp.server;

/**
 * Listener of the tool call lifecycle.
 */
public interface ToolCallListener {

    /** A tool call starts. */
    void started(ToolCallEvent event);

    /** A tool call finishes. */
    void finished(ToolCallEvent event);
}
