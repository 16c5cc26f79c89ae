package com.dorlevia.adt.mcp.internal;

/**
 * Reads and writes string values by key.
 */
public interface PropertyStore {

    /**
     * Reads the value stored under key by setValue.
     */
    String getValue(String key);

    void setValue(String key, String value);
}
