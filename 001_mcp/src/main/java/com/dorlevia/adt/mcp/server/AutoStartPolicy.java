package com.dorlevia.adt.mcp.server;

/** The auto-start decision: start when enabled, not yet running and configured. */
public final class AutoStartPolicy {

    /** Key of the auto-start preference. */
    public static final String AUTO_START_KEY = "mcp.server.autostart";

    private AutoStartPolicy() {
    }

    /** @param configured whether the server is configured */
    public static boolean shouldStart(boolean autoStartEnabled, boolean running, boolean configured) {
        // All three conditions must hold, so an already running server never triggers a second
        // start.
        return autoStartEnabled && !running && configured;
    }
}
