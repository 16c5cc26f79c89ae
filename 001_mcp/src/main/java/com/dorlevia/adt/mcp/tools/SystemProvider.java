package com.dorlevia.adt.mcp.tools;

import java.util.List;

/**
 * <p>Optionally supplies the configured SAP systems to {@link BridgeRegistry}.</p>
 */
public interface SystemProvider {
    /**
     * Returns configured system names.
     *
     * @return system identifiers
     */
    List<String> names();

    /**
     * Renders the list of systems.
     *
     * @param registry the registry
     * @return rendered output
     */
    String listSystems(BridgeRegistry registry);

    /**
     * Description of the tools' {@code systemId} field.
     *
     * @param registry the registry
     * @return description
     */
    String systemIdDescription(BridgeRegistry registry);

    /**
     * Text used when no system is configured.
     */
    String noSystemText();

    /**
     * Text for a call of {@code toolName} on the read-only system {@code systemId}.
     */
    String readOnlyText(String systemId, String toolName);
}
