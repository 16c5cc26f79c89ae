package com.dorlevia.adt.mcp.tools;

import com.dorlevia.adt.mcp.core.internal.AdtClient;
import com.dorlevia.adt.mcp.core.internal.AdtLinkResolver;
import com.dorlevia.adt.mcp.core.internal.RequestContext;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * <p>The set of bridged SAP systems, plus each one's {@link AccessMode}.</p>
 *
 * <p>Target resolution, per request:</p>
 * <ol>
 *   <li>explicit {@code systemId} argument;</li>
 *   <li>else the single connected (or, with a provider, configured) system;</li>
 *   <li>else error: several systems and none chosen, or none at all.</li>
 * </ol>
 */
public class BridgeRegistry {

    /**
     * Per system, the bridged client ({@link AdtClient}).
     */
    private final Map<String, AdtClient> bridges = new LinkedHashMap<>();

    /**
     * Access mode per system ({@link AccessMode}).
     */
    private final Map<String, AccessMode> modes = new LinkedHashMap<>();

    /**
     * Optional index of configured systems ({@code null} if absent).
     */
    private SystemProvider provider;

    /**
     * Connects a configured system on demand for {@link #resolve} ({@code null} = on-demand off).
     */
    private SystemResolver resolver;

    /**
     * Editor peer ({@code null} if none). Volatile: read without the monitor.
     */
    private volatile EditorAccess editorAccessor;

    /**
     * Installs the {@link SystemProvider} and its {@link SystemResolver} (on-demand connection for
     * {@link #resolve}); a {@code null} resolver keeps on-demand connection off.
     */
    public synchronized void setSystemHooks(SystemProvider provider, SystemResolver resolver) {
        this.provider = provider;
        this.resolver = resolver;
    }

    /**
     * Injects the editor peer; {@code null} clears it.
     */
    public void setEditorAccess(EditorAccess editorAccessor) {
        // Volatile write without the monitor, so readers see the latest peer.
        this.editorAccessor = editorAccessor;
    }

    /**
     * Editor peer, or {@code null} if none.
     */
    public EditorAccess editorAccess() {
        return editorAccessor;
    }

    /**
     * The installed system provider, or {@code null}.
     */
    public synchronized SystemProvider systemProvider() {
        return provider;
    }

    /**
     * Registers a connected system and seeds its access mode to {@link AccessMode#WRITE} unless one is set.
     */
    public synchronized void register(String systemId, AdtClient client) {
        bridges.put(systemId, client);
        // putIfAbsent keeps a mode set before registering, such as READ_ONLY set ahead of the
        // connect.
        modes.putIfAbsent(systemId, AccessMode.WRITE);
    }

    /**
     * Removes a connected system, dropping its mode and releasing it in {@link AdtLinkResolver}.
     */
    public synchronized void unregister(String systemId) {
        bridges.remove(systemId);
        // Dropping the mode means a reconnected system starts in WRITE again.
        modes.remove(systemId);
        AdtLinkResolver.release(systemId);
    }

    /**
     * Names of connected systems (snapshot).
     */
    public synchronized List<String> getConnectedNames() {
        return new ArrayList<>(bridges.keySet());
    }

    /**
     * Connected bridged client for {@code systemId}, or {@code null} if none.
     */
    public synchronized AdtClient getByName(String systemId) {
        return bridges.get(systemId);
    }

    /**
     * Sets the access mode for {@code systemId}.
     */
    public synchronized void setMode(String systemId, AccessMode mode) {
        modes.put(systemId, mode);
    }

    /**
     * Access mode for {@code systemId}; {@link AccessMode#WRITE} when unknown.
     */
    public synchronized AccessMode getMode(String systemId) {
        // Unknown systems count as writable, so read-only must always be set explicitly.
        return modes.getOrDefault(systemId, AccessMode.WRITE);
    }

    /**
     * Resolves the target bridge via {@link #resolveName}.
     *
     * <p>If the target is not connected and a resolver is installed, connects it through the resolver first.</p>
     */
    public AdtClient resolve(JsonObject args) {
        String systemId;
        AdtClient bridge;
        SystemResolver connector;
        // Name, bridge and resolver are read under one lock as a snapshot. connect() runs outside
        // it, so a resolver that registers from another thread cannot deadlock against register().
        synchronized (this) {
            systemId = resolveName(args);
            bridge = bridges.get(systemId);
            connector = resolver;
        }
        // Without a resolver, a configured but unconnected system returns null here.
        if (bridge == null && connector != null) {
            connector.connect(systemId);
            AdtClient connected;
            synchronized (this) {
                // The map is read again because connect() is expected to register the system under
                // the same name.
                connected = bridges.get(systemId);
            }
            if (connected == null) {
                // Reached when connect() returned without registering the system.
                throw new IllegalStateException("System " + systemId + " is not connected after the logon.");
            }
            return connected;
        }
        return bridge;
    }

    /**
     * Connects the configured system if it is not connected yet, without resolving a target.
     *
     * <p>No-op without provider or resolver, for names the provider does not know, or once connected.</p>
     */
    public void ensureAvailable(String systemId) {
        SystemResolver connector;
        synchronized (this) {
            // All preconditions are checked under one lock. The possibly slow connect() runs after
            // it is released.
            if (resolver == null || provider == null || systemId == null
                    || bridges.containsKey(systemId) || !provider.names().contains(systemId)) {
                return;
            }
            connector = resolver;
        }
        connector.connect(systemId);
    }

    /**
     * Resolves the target name only: {@code systemId} | sole system | error.
     */
    public synchronized String resolveName(JsonObject args) {
        // A JSON null, a missing key or a blank value after trimming all count as no choice. The
        // call then falls back to the sole system.
        String sap = (args != null && args.has("systemId") && !args.get("systemId").isJsonNull())
                ? args.get("systemId").getAsString().trim() : null;
        if (provider != null) {
            // With a provider, the configured list governs, not only connected systems.
            return resolveAvailableSystemId(sap);
        }
        if (sap != null && !sap.isEmpty()) {
            if (!bridges.containsKey(sap)) {
                throw new IllegalArgumentException("Unknown systemId: '" + sap + "'. Available: " + bridges.keySet() + ".");
            }
            // The target is recorded only once the name is accepted.
            RequestContext.setTarget(sap);
            return sap;
        }
        if (bridges.size() == 1) {
            String only = bridges.keySet().iterator().next();
            RequestContext.setTarget(only);
            return only;
        }
        if (bridges.isEmpty()) {
            throw new IllegalStateException("No SAP systems connected. The MCP Server view can connect an ABAP project.");
        }
        throw new IllegalStateException("Multiple systems connected. The call needs 'systemId'. Available: " + bridges.keySet() + ".");
    }

    /**
     * Configured-systems resolution: a system is addressable while configured, whether connected or not.
     */
    private String resolveAvailableSystemId(String sap) {
        List<String> available = provider.names();
        if (sap != null && !sap.isEmpty()) {
            // An explicit name passes if it is connected or configured.
            if (!bridges.containsKey(sap) && !available.contains(sap)) {
                throw new IllegalArgumentException("Unknown systemId: '" + sap + "'. Available: " + available + ".");
            }
            RequestContext.setTarget(sap);
            return sap;
        }
        // The implicit choice counts configured names only. Example: configured [A], connected A
        // and B gives A.
        if (available.size() == 1) {
            String only = available.get(0);
            RequestContext.setTarget(only);
            return only;
        }
        if (available.isEmpty()) {
            throw new IllegalStateException(provider.noSystemText());
        }
        throw new IllegalStateException("Multiple systems available. The call needs 'systemId'. Available: " + available + ".");
    }

    /**
     * Registry with a single bridge registered under key {@code "default"}.
     */
    public static BridgeRegistry singleBridge(AdtClient bridge) {
        BridgeRegistry reg = new BridgeRegistry();
        // The "default" key lets callers omit systemId while this is the only bridge.
        reg.register("default", bridge);
        return reg;
    }
}
