package com.dorlevia.adt.mcp.server;

/**
 * Storage for the bearer token of the server.
 */
public interface TokenStore {

    /**
     * Loads the token from storage.
     *
     * @return the stored token
     */
    String load();

    /**
     * Saves the token.
     *
     * @param token the new token
     */
    void save(String token);
}
