package com.dorlevia.adt.mcp.core.internal;

/**
 * Reads and writes string values by key.
 */
public interface ModePreferences {

    /**
     * Reads the value stored under key by write.
     */
    String read(String key);

    void write(String key, String value);
}
