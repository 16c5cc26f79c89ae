package com.dorlevia.adt.mcp.core.internal;

/**
 * Switches read from system properties.
 */
final class FeatureFlags {

    /** Traces the ADT activation exchanges to the log; the same property registers sap_adt_raw_get. */
    private static final String RAW_LOGGING_PROPERTY = "com.dorlevia.adt.mcp.raw";

    private FeatureFlags() {
    }

    static boolean isRawLoggingEnabled() {
        return Boolean.getBoolean(RAW_LOGGING_PROPERTY);
    }
}
