package com.dorlevia.adt.mcp.internal;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Thread-safe registry of active SAP system connections, keyed by systemId.
 */
public class AdtSessionRegistry {

	/**
	 * Insertion order is kept, so getSystemIds and the "Available" lists in errors show systems in
	 * registration order.
	 */
	private final Map<String, AdtClient> sessions = new LinkedHashMap<String, AdtClient>();
	private final Map<String, AccessMode> accessModes = new LinkedHashMap<String, AccessMode>();

	/**
	 * Registering an existing id replaces its client.
	 */
	public synchronized void register(String systemId, AdtClient client) {
		sessions.put(systemId, client);
		// Keep an existing access mode; default to WRITE only if none exists yet.
		accessModes.putIfAbsent(systemId, AccessMode.WRITE);
	}

	/**
	 * The mode is dropped too, so a later register starts again at WRITE.
	 */
	public synchronized void unregister(String systemId) {
		sessions.remove(systemId);
		accessModes.remove(systemId);
	}

	public synchronized List<String> getSystemIds() {
		return new ArrayList<String>(sessions.keySet());
	}

	public synchronized AdtClient getSession(String systemId) {
		return sessions.get(systemId);
	}

	/**
	 * This also accepts ids without a session. The mode survives until unregister and is kept by a
	 * later register.
	 */
	public synchronized void setAccessMode(String systemId, AccessMode mode) {
		accessModes.put(systemId, mode);
	}

	public synchronized AccessMode getAccessMode(String systemId) {
		// A systemId with no recorded mode defaults to WRITE.
		return accessModes.getOrDefault(systemId, AccessMode.WRITE);
	}

	/**
	 * Pick the target connection using the optional "systemId" argument.
	 *
	 * - A given systemId must be registered, else IllegalArgumentException.
	 * - Without systemId, a single session is selected implicitly.
	 * - No sessions, or several without systemId, throw IllegalStateException.
	 *
	 * Marks the chosen system as used.
	 */
	public synchronized AdtClient resolveSession(JsonObject args) {
		// One lock covers both resolution and lookup, so the chosen session cannot be removed in
		// between.
		return sessions.get(resolveSystemId(args));
	}

	/** Pick only the target systemId using the systemId selection rules. */
	public synchronized String resolveSystemId(JsonObject args) {
		// A JSON null, empty or whitespace-only systemId counts as absent.
		String systemId = (args != null && args.has("systemId") && !args.get("systemId").isJsonNull())
				? args.get("systemId").getAsString().trim()
				: null; //$NON-NLS-1$ //$NON-NLS-2$
		if (systemId != null && !systemId.isEmpty()) {
			if (!sessions.containsKey(systemId)) {
				throw new IllegalArgumentException(
						("Unknown systemId: '" + systemId + "'. Available: " + sessions.keySet())); //$NON-NLS-1$ //$NON-NLS-2$
			}
			// Usage is marked only on success; every failure path throws first.
			SystemUsage.markUsed(systemId);
			return systemId;
		}
		if (sessions.size() == 1) {
			// A single connection is selected without a systemId.
			String only = sessions.keySet().iterator().next();
			SystemUsage.markUsed(only);
			return only;
		}
		// Reached only with zero sessions or with two or more.
		if (sessions.isEmpty()) {
			throw new IllegalStateException("No SAP systems connected. Connect at least one ABAP project in the MCP Server view."); //$NON-NLS-1$
		}
		throw new IllegalStateException(
				"Multiple systems connected. Specify 'systemId'. Available: " + sessions.keySet()); //$NON-NLS-1$
	}

	/**
	 * Creates a registry with the given client registered under the id "default".
	 */
	public static AdtSessionRegistry createWithSession(AdtClient client) {
		AdtSessionRegistry registry = new AdtSessionRegistry();
		registry.register("default", client); //$NON-NLS-1$
		return registry;
	}
}
