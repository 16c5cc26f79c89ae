package com.dorlevia.adt.mcp.tools;

/**
 * <p>Connects a configured system on demand for {@link BridgeRegistry}.</p>
 */
public interface SystemResolver {
    /**
     * Connects the named system, which is then expected to be registered under the same name.
     *
     * @param systemName configured system name, also the {@link BridgeRegistry} key
     */
    void connect(String systemName);
}
