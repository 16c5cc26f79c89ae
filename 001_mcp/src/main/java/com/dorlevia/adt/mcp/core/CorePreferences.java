package com.dorlevia.adt.mcp.core;

import com.dorlevia.adt.mcp.core.internal.Logger;
import com.dorlevia.adt.mcp.core.internal.ModePreferences;
import com.dorlevia.adt.mcp.server.TokenStore;
import com.dorlevia.adt.mcp.update.UpdateState;

import java.time.Instant;
import java.time.format.DateTimeParseException;

import org.eclipse.core.runtime.preferences.DefaultScope;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.osgi.service.prefs.BackingStoreException;

/**
 * Single accessor of the plug-in settings. All settings live in one preference node; reading uses
 * the instance scope overlaid on the default scope seeded by {@link #initializeDefaults()}.
 */
public final class CorePreferences {

	/** Node name shared by every bundle of the plug-in. */
	public static final String NODE = "com.dorlevia.adt.mcp.plugin"; //$NON-NLS-1$
	/** MCP server port. */
	public static final String PORT_KEY = "mcp.server.port"; //$NON-NLS-1$
	/** Detail level of the security log file. */
	public static final String LOG_LEVEL_KEY = "mcp.security.log.level"; //$NON-NLS-1$

	/** Bearer token of the MCP server, kept across restarts. */
	public static final String TOKEN_KEY = "mcp.server.token"; //$NON-NLS-1$
	/** When the check for a new version last ran, as an ISO instant. */
	public static final String UPDATE_LAST_CHECK_KEY = "mcp.update.lastCheck"; //$NON-NLS-1$
	/** The remote version this IDE last reported. */
	public static final String UPDATE_SHOWN_VERSION_KEY = "mcp.update.shownVersion";

	private CorePreferences() {
	}

	/** Seeds the default node; called when the core bundle starts. */
	public static void initializeDefaults() {
		IEclipsePreferences defaults = defaultNode();
		// Matches the 3000 fallback in McpServerService.configuredPort.
		defaults.putInt(PORT_KEY, 3000);
		defaults.putBoolean("mcp.server.autostart", false); //$NON-NLS-1$
		// Parsed by SecurityEventLog.DetailLevel.fromString when the security log is opened.
		defaults.put(LOG_LEVEL_KEY, "full"); //$NON-NLS-1$
		// The full-source line threshold of element reads; the same default as the reader's.
		defaults.putInt("mcp.source.full.threshold", 200); //$NON-NLS-1$
	}

	/** Persisted values of the plug-in node. */
	public static IEclipsePreferences instance() {
		return InstanceScope.INSTANCE.getNode(NODE);
	}

	/** Seeded default values of the plug-in node. */
	private static IEclipsePreferences defaultNode() {
		return DefaultScope.INSTANCE.getNode(NODE);
	}

	/** A persisted text value, falling back to the seeded default. */
	public static String getString(String key) {
		// A key with no seeded default reads as "", not null.
		return instance().get(key, defaultNode().get(key, ""));
	}

	/** A persisted number, falling back to the seeded default. */
	public static int getInt(String key) {
		// A key with no seeded default reads 0, and a stored value that is not a number also
		// yields the default.
		return instance().getInt(key, defaultNode().getInt(key, 0));
	}

	/** A persisted flag, falling back to the seeded default. */
	public static boolean getBoolean(String key) {
		return instance().getBoolean(key, defaultNode().getBoolean(key, false));
	}

	/**
	 * Stores a text value, or drops it when it equals the seeded default.
	 *
	 * @param key preference key
	 * @param value new value
	 */
	public static void setString(String key, String value) {
		// Removing a value that equals the default keeps the store minimal; get() then
		// falls through to the seeded default above.
		if (defaultNode().get(key, "").equals(value)) { //$NON-NLS-1$
			// Equality is tested against "" when no default is seeded, so storing an empty value
			// removes the key. The value must be non-null.
			instance().remove(key);
		} else {
			instance().put(key, value);
		}
		// Every set writes through to disk immediately.
		flush();
	}

	/**
	 * Persists the pending changes. A failure is logged.
	 */
	public static void flush() {
		try {
			// Only the instance scope is written; the seeded defaults are rebuilt on each bundle
			// start.
			instance().flush();
		} catch (BackingStoreException e) {
			// Logged rather than thrown, so setString and bundle stop carry on after a failed
			// save.
			Logger.error("Could not save the MCP server settings", e);
		}
	}

	/** Persists the bearer token across restarts. */
	public static TokenStore tokenStore() {
		return new TokenStore() {
			@Override
			public String load() {
				String token = getString(TOKEN_KEY);
				// A blank stored token counts as no token.
				return token == null || token.isBlank() ? null : token;
			}

			@Override
			public void save(String token) {
				setString(TOKEN_KEY, token);
			}
		};
	}

	/** Persists the version-check timestamp and the last shown remote version. */
	public static UpdateState updateState() {
		return new UpdateState() {
			@Override
			public Instant lastCheck() {
				String value = getString(UPDATE_LAST_CHECK_KEY);
				if (value == null || value.isBlank()) {
					return null;
				}
				try {
					return Instant.parse(value.trim());
				} catch (DateTimeParseException e) {
					// A corrupt stored value counts as never checked.
					return null;
				}
			}

			@Override
			public void setLastCheck(Instant checked) {
				// Instant.toString writes the ISO-8601 form that Instant.parse reads back in
				// lastCheck.
				setString(UPDATE_LAST_CHECK_KEY, checked.toString());
			}

			@Override
			public String shownVersion() {
				String value = getString(UPDATE_SHOWN_VERSION_KEY);
				return value == null || value.isBlank() ? null : value.trim();
			}

			@Override
			public void setShownVersion(String version) {
				setString(UPDATE_SHOWN_VERSION_KEY, version);
			}
		};
	}

	/** Persists a connection's access mode in the plug-in settings. */
	public static ModePreferences modePreferences() {
		return new ModePreferences() {
			@Override
			public String read(String key) {
				// Keys go unchanged into the shared plug-in node; an unset key reads "".
				return getString(key);
			}

			@Override
			public void write(String key, String value) {
				setString(key, value);
			}
		};
	}
}
