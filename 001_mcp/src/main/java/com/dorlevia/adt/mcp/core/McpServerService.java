package com.dorlevia.adt.mcp.core;

import com.dorlevia.adt.mcp.core.internal.Logger;
import com.dorlevia.adt.mcp.core.internal.Updates;
import com.dorlevia.adt.mcp.core.internal.ModeStore;
import com.dorlevia.adt.mcp.core.internal.RawGetTool;
import com.dorlevia.adt.mcp.core.internal.SqlQueryTool;
import com.dorlevia.adt.mcp.core.internal.ToolCatalog;
import com.dorlevia.adt.mcp.core.internal.DownportAnalyzeTool;
import com.dorlevia.adt.mcp.core.internal.ExternalToolAdapter;
import com.dorlevia.adt.mcp.core.internal.AdtClient;
import com.dorlevia.adt.mcp.server.ControlHandler;
import com.dorlevia.adt.mcp.server.McpServer;
import com.dorlevia.adt.mcp.server.SecurityEventLog;
import com.dorlevia.adt.mcp.server.TokenStore;
import com.dorlevia.adt.mcp.server.ToolCallListener;
import com.dorlevia.adt.mcp.server.http.McpHttpTransport;
import com.dorlevia.adt.mcp.tools.AccessMode;
import com.dorlevia.adt.mcp.tools.BridgeRegistry;
import com.dorlevia.adt.mcp.tools.EditorAccess;
import com.dorlevia.adt.mcp.tools.ExternalTool;
import com.dorlevia.adt.mcp.tools.SystemProvider;
import com.dorlevia.adt.mcp.tools.SystemResolver;
import com.dorlevia.adt.mcp.update.DownloadLink;
import com.dorlevia.adt.mcp.update.EclipseProxies;
import com.dorlevia.adt.mcp.update.UpdateCheck;
import com.dorlevia.adt.mcp.update.UpdateInfo;
import com.dorlevia.adt.mcp.update.UpdateProxy;
import com.dorlevia.adt.mcp.update.UpdateSource;
import com.dorlevia.adt.mcp.update.UpdateState;
import com.dorlevia.adt.mcp.update.UpdateTexts;

import java.io.IOException;
import java.net.ProxySelector;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledExecutorService;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;

/**
 * Composition root of the MCP server: holds the single service instance of the plug-in, builds the
 * {@link McpServer} with its tools, token store and security log, and forwards server status, tool
 * calls, messages and update notices to the registered listeners.
 *
 * <p>
 * The service instance is kept for the whole session, so the listeners registered with it survive
 * stopping and restarting the server. The token is loaded from the token store when a server is
 * created.
 */
public final class McpServerService {

	/**
	 * Registration flag of the SQL query tool (sap_sql_query). Unregistered by default; the tool is
	 * registered only when the flag is true.
	 */
	private static final String sqlFlagProperty = "com.dorlevia.adt.mcp.sql";


	/**
	 * Registration flag of the Raw GET tool (sap_adt_raw_get). Unregistered by default; the tool is
	 * registered only when the flag is true.
	 */
	private static final String rawFlagProperty = "com.dorlevia.adt.mcp.raw";

	/**
	 * Registration flag of the downport analysis tool (sap_downport_analyze). Unregistered by
	 * default; the tool is registered only when the flag is true.
	 */
	static final String downportFlagProperty = "com.dorlevia.adt.mcp.downport";

	/** Lazily created default instance, see {@link #getDefault()}. */
	private static McpServerService instance;

	/** ADT bridges the registered tools delegate to; empty until connections are added. */
	private volatile BridgeRegistry bridges = new BridgeRegistry();

	/** The current server, null while none exists. */
	private volatile McpServer server;

	/** The security log the server writes tool calls and security events into. */
	private volatile SecurityEventLog securityLog;

	/** Listener that reacts to the configured detail level when it changes, unregistered on close. */
	private IEclipsePreferences.IPreferenceChangeListener preferenceListener;

	// Optional hooks used when the server is built.
	private volatile String transportClassName;
	private volatile TokenStore tokenStore;
	private volatile Supplier<List<ExternalTool>> externalTools;

	/** Provider of registered systems and its resolver, handed to each bridge registry. */
	private volatile SystemProvider systemProvider;
	private volatile SystemResolver systemResolver;

	/** Callback into the editor for the editor-backed tools, handed to each bridge registry. */
	private volatile EditorAccess editorAccess;

	/** Receiver of server-control requests, from the UI. */
	private volatile ControlHandler controlHandler;

	/** Resolver of the tool-registration flags; null falls back to system properties. */
	private volatile FlagSource flagSource;

	/** Persisted update state, from the UI; falls back to the plug-in settings. */
	private volatile UpdateState updateState;

	/** Resolver of installer downloads per asset kind, from the UI. */
	private volatile Function<String, DownloadLink> downloadLinks;

	/** Executor of the scheduled version check, null while none is pending. */
	private ScheduledExecutorService scheduler;

	/**
	 * Copy-on-write lets listeners be added or removed while other threads iterate; each loop sees
	 * a snapshot.
	 */
	private final CopyOnWriteArrayList<McpServer.IServerStatusListener> statusListeners = new CopyOnWriteArrayList<>();
	private final CopyOnWriteArrayList<ToolCallListener> toolCallListeners = new CopyOnWriteArrayList<>();
	private final CopyOnWriteArrayList<Consumer<String>> messageListeners = new CopyOnWriteArrayList<>();
	private final CopyOnWriteArrayList<Consumer<UpdateInfo>> updateListeners = new CopyOnWriteArrayList<>();

	/** Fans out from the (re)created server to all status listeners. */
	private final McpServer.IServerStatusListener statusForwarder =
			(running, statusText) -> statusListeners.forEach(l -> l.onStatusChanged(running, statusText));

	private McpServerService() {
	}

	/** The single instance of the plug-in. */
	public static synchronized McpServerService getDefault() {
		if (instance == null) {
			instance = new McpServerService();
		}
		return instance;
	}

	/** Shuts the single instance down, called when the core bundle stops. */
	static synchronized void shutdownDefault() {
		// The instance is kept after close, so a later getDefault returns this same closed object.
		if (instance != null) {
			instance.close();
		}
	}

	/** Creates the bridge registry and the security log for this session. */
	public synchronized void open(Path securityLogFolder) {
		// Fresh registries for this instance; the (re)created server builds the tool catalog against them.
		this.bridges = new BridgeRegistry();
		// Hooks set before open are reapplied to the fresh registry. Bridges connected to the
		// previous registry are not carried over.
		this.bridges.setSystemHooks(systemProvider, systemResolver);
		this.bridges.setEditorAccess(editorAccess);

		// The level is read from the settings before the listener exists, so the first change
		// event finds the log in place.
		this.securityLog = new SecurityEventLog(securityLogFolder, Logger::warn);
		this.securityLog.setDetailLevel(configuredLogLevel());
		registerLogLevelListener();
	}

	/** Stops the server and unregisters the settings listener. */
	public synchronized void close() {
		// Cancelled first so a pending version check cannot fire while the server stops.
		cancelUpdateCheck();
		// Unlike stop(), the server reference is kept and its tool-call listeners stay attached.
		McpServer running = this.server;
		if (running != null && running.isRunning()) {
			running.stop();
		}
		if (preferenceListener != null) {
			// Unregistered so later level changes no longer reach this session's log.
			CorePreferences.instance().removePreferenceChangeListener(preferenceListener);
			preferenceListener = null;
		}
	}

	/** Class name of the HTTP transport the server uses; null keeps the server's own transport. */
	public void setTransportClass(String className) {
		this.transportClassName = className;
	}

	public void setTokenStore(TokenStore tokenStore) {
		this.tokenStore = tokenStore;
	}

	public void setExternalTools(Supplier<List<ExternalTool>> externalTools) {
		this.externalTools = externalTools;
	}

	/**
	 * Installs the connection hooks, kept for later registries and applied to the current one.
	 */
	public synchronized void setSystemHooks(SystemProvider systemProvider, SystemResolver systemResolver) {
		this.systemProvider = systemProvider;
		this.systemResolver = systemResolver;
		// Kept for registries created by later open() calls and also applied to the current one.
		this.bridges.setSystemHooks(systemProvider, systemResolver);
	}

	/**
	 * Installs the editor callback of the editor-backed tools.
	 */
	public synchronized void setEditorAccess(EditorAccess editorAccess) {
		this.editorAccess = editorAccess;
		this.bridges.setEditorAccess(editorAccess);
	}

	/**
	 * Applies a mode to the system's connection.
	 */
	public void applyMode(String name, AccessMode mode) {
		// Not persisted; toggleMode is the path that stores a mode.
		this.bridges.setMode(name, mode);
	}

	/** Mode the system's connection currently enforces. */
	public AccessMode currentMode(String name) {
		return this.bridges.getMode(name);
	}

	/** Handler of server-control requests. */
	public void setControlHandler(ControlHandler controlHandler) {
		this.controlHandler = controlHandler;
	}

	/** Resolver the tool-registration flags are read from. */
	public void setFlagSource(FlagSource flagSource) {
		this.flagSource = flagSource;
	}

	/** Persisted state of the version check. */
	public void setUpdateState(UpdateState updateState) {
		this.updateState = updateState;
	}

	/** Resolver of the installer downloads an update offers. */
	public void setDownloadLinks(Function<String, DownloadLink> downloadLinks) {
		this.downloadLinks = downloadLinks;
	}

	/** Changes the detail level of the security log file at runtime. */
	public void setSecurityLogLevel(SecurityEventLog.DetailLevel level) {
		SecurityEventLog log = this.securityLog;
		// Ignored before open(), when no log exists.
		if (log != null) {
			log.setDetailLevel(level);
		}
	}

	/** Current detail level of the security log. */
	public SecurityEventLog.DetailLevel securityLogLevel() {
		SecurityEventLog log = this.securityLog;
		// Reports FULL while no log exists.
		return log != null ? log.getDetailLevel() : SecurityEventLog.DetailLevel.FULL;
	}

	/** Writes a discrete security event of the security log. */
	public void logSecurityEvent(String type, Map<String, Object> fields) {
		SecurityEventLog log = this.securityLog;
		if (log != null) {
			log.write(type, fields);
		}
	}

	/** Names of the connected systems. */
	public List<String> connectedNames() {
		return this.bridges.getConnectedNames();
	}

	/** Registers a bridge for the named system. */
	public void connect(String name) {
		// Attached before registration, so the registry never holds an unattached client.
		AdtClient client = new AdtClient();
		client.attach(name);
		this.bridges.register(name, client);
	}

	/** Removes the bridge of the named system. */
	public void disconnect(String name) {
		this.bridges.unregister(name);
	}

	/** Applies the persisted mode of the system to its connection. */
	public void applyStoredMode(String name) {
		this.bridges.setMode(name, storedMode(name));
	}

	/** Persisted mode of the system. */
	public AccessMode storedMode(String name) {
		return ModeStore.load(CorePreferences.modePreferences(), name);
	}

	/** Toggles and persists the system's mode, applies it when connected and logs the change. */
	public AccessMode toggleMode(String name) {
		// Starts from the stored mode, not from one set by applyMode.
		AccessMode mode = storedMode(name).toggled();
		ModeStore.store(CorePreferences.modePreferences(), name, mode);
		BridgeRegistry registry = this.bridges;
		// Only a connected system gets the mode now; others pick it up through applyStoredMode.
		if (registry.getConnectedNames().contains(name)) {
			registry.setMode(name, mode);
		}
		// Logged whether or not the system is connected. Before open() nothing is written.
		logModeToggle(name, mode.label());
		return mode;
	}

	/** Configured port, or 3000 when none is set. */
	public int configuredPort() {
		int port = CorePreferences.getInt(CorePreferences.PORT_KEY);
		// An unset or non-positive port, e.g. 0 or -1, gives 3000.
		return port > 0 ? port : 3000;
	}

	public boolean autoStartEnabled() {
		return CorePreferences.getBoolean("mcp.server.autostart"); //$NON-NLS-1$
	}

	/** Creates and starts a server on the port, then schedules the version check. */
	public synchronized void start(int port) throws IOException {
		// Without an injected store, the token persists in the plug-in settings.
		TokenStore store = tokenStore != null ? tokenStore : CorePreferences.tokenStore();
		// A bad transport class name is not detected here; it fails with IllegalStateException
		// when the factory is invoked.
		McpServer created = transportClassName != null
				? new McpServer(port, store, transportFactory(transportClassName))
				: new McpServer(port, store);
		// Assigned before start, so if created.start() throws, the unstarted server stays
		// referenced and no check is scheduled.
		this.server = created;
		created.setStatusListener(statusForwarder);
		created.setWarnLogger(Logger::warn);
		created.setSecurityLog(securityLog);
		if (controlHandler != null) {
			created.setControlHandler(controlHandler);
		}
		// Tools and listeners are attached before start so the first request already sees them.
		registerTools(created);
		for (ToolCallListener listener : toolCallListeners) {
			created.addToolCallListener(listener);
		}
		created.start();
		// Scheduled only after the server started without an exception.
		scheduleUpdateCheck();
	}

	/** Stops and drops the server. */
	public synchronized void stop() {
		cancelUpdateCheck();
		McpServer current = this.server;
		if (current == null) {
			return;
		}
		// Listeners are detached before stopping; they stay registered here and attach to the next
		// server.
		for (ToolCallListener listener : toolCallListeners) {
			current.removeToolCallListener(listener);
		}
		current.stop();
		this.server = null;
	}

	public boolean hasServer() {
		return server != null;
	}

	public boolean isRunning() {
		McpServer current = this.server;
		return current != null && current.isRunning();
	}

	/** Bearer token of the server, null while none exists. */
	public String authToken() {
		McpServer current = this.server;
		return current != null ? current.getAuthToken() : null;
	}

	public String regenerateToken() {
		McpServer current = this.server;
		if (current == null) {
			// Requires a server to exist, running or not.
			throw new IllegalStateException("The server does not exist.");
		}
		return current.regenerateToken();
	}

	public String rotateToken(String token) {
		McpServer current = this.server;
		if (current == null) {
			throw new IllegalStateException("The server does not exist.");
		}
		return current.rotateToken(token);
	}

	/** Session counts of the running server, empty when it is not running. */
	public Map<String, Integer> sessionCounts() {
		McpServer current = this.server;
		// The empty map is immutable.
		return current != null && current.isRunning() ? current.sessionCounts() : Collections.emptyMap();
	}

	/** Start message with a client configuration snippet for the port and token. */
	public static String clientConfig(int port, String token) {
		// Binds the snippet to the loopback address. The token is inserted verbatim into the start
		// message and the header line.
		String url = "http://127.0.0.1:" + port;
		return "MCP server started on " + url
				+ "\nAdd to your MCP client configuration:\n{\n  \"mcpServers\": {\n    \"abap-adt\": {\n      \"type\": \"streamable-http\",\n      \"url\": \""
				+ url + "/mcp\",\n      \"headers\": { \"Authorization\": \"Bearer " + token + "\" }\n    }\n  }\n}";
	}

	/** Registers the standard tools, the flagged tools and the external tools with the server. */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private void registerTools(McpServer target) {
		BridgeRegistry registry = this.bridges;
		// A raw list holds standard, flagged and adapted external tools together. The copy keeps
		// the catalog's list unmodified.
		List tools = new ArrayList<>(ToolCatalog.createTools(registry));
		// Read once so all three flags come from the same source.
		FlagSource flags = this.flagSource;
		if (FlagSource.flagOn(sqlFlagProperty, flags)) {
			tools.add(new SqlQueryTool(registry));
			Logger.info("sap_sql_query is registered (property com.dorlevia.adt.mcp.sql=true).");
		} else {
			Logger.info("sap_sql_query is not registered (property com.dorlevia.adt.mcp.sql not set to true).");
		}
		if (FlagSource.flagOn(rawFlagProperty, flags)) {
			tools.add(new RawGetTool(registry));
			Logger.info("sap_adt_raw_get is registered (property com.dorlevia.adt.mcp.raw=true).");
		} else {
			Logger.info("sap_adt_raw_get is not registered (property com.dorlevia.adt.mcp.raw not set to true).");
		}
		if (FlagSource.flagOn(downportFlagProperty, flags)) {
			tools.add(new DownportAnalyzeTool(registry));
			Logger.info("sap_downport_analyze is registered (property com.dorlevia.adt.mcp.downport=true).");
		} else {
			Logger.info("sap_downport_analyze is not registered (property com.dorlevia.adt.mcp.downport not set to true).");
		}
		Supplier<List<ExternalTool>> external = this.externalTools;
		if (external != null) {
			// The supplier is asked on every start, so each restart registers the current external
			// tools.
			for (ExternalTool tool : external.get()) {
				tools.add(new ExternalToolAdapter(tool));
			}
		}
		target.registerTools(tools);
	}

	/** Factory that instantiates the named transport class reflectively. */
	private static Supplier<McpHttpTransport> transportFactory(String className) {
		return () -> {
			try {
				// Loaded through this bundle's class loader and needs a public no-argument
				// constructor. A class that is not a McpHttpTransport fails with
				// ClassCastException, which is not wrapped.
				return (McpHttpTransport) Class.forName(className, true, McpServerService.class.getClassLoader())
						.getConstructor().newInstance();
			} catch (ReflectiveOperationException | LinkageError e) {
				throw new IllegalStateException(
						"The HTTP transport " + className + " is not available in this runtime: " + e, e);
			}
		};
	}

	/** Replaces any pending version check with a newly scheduled one. */
	private void scheduleUpdateCheck() {
		// At most one scheduler exists per service.
		cancelUpdateCheck();
		UpdateState state = updateState != null ? updateState : CorePreferences.updateState();
		// Proxies come from the Eclipse proxy settings, then the default selector, then the
		// environment.
		UpdateProxy proxy = new UpdateProxy(uri -> EclipseProxies.select(uri), ProxySelector.getDefault(),
				System::getenv);
		scheduler = UpdateCheck.schedule(new UpdateCheck(new UpdateSource(proxy), state, Updates::installedVersion,
				downloadLinks, this::report, this::notifyUpdate, this::reportFailure));
	}

	private void cancelUpdateCheck() {
		ScheduledExecutorService pending = this.scheduler;
		if (pending != null) {
			// shutdownNow also interrupts a check that is already running.
			pending.shutdownNow();
			this.scheduler = null;
		}
	}

	/** Logs a message and passes it to the message listeners. */
	private void report(String message) {
		Logger.info(message);
		fireMessage(message);
	}

	/** Logs a failure and passes its message to the message listeners. */
	private void reportFailure(String message, Throwable error) {
		Logger.error(message, error);
		fireMessage(message);
	}

	/** Passes an update notice to the update listeners; a failing listener is reported. */
	private void notifyUpdate(UpdateInfo info) {
		for (Consumer<UpdateInfo> listener : updateListeners) {
			try {
				listener.accept(info);
			} catch (RuntimeException | LinkageError e) {
				String message = UpdateTexts.noticeFailed(info.latest(), e.getClass().getSimpleName());
				Logger.error(message, e);
				fireMessage(message);
			}
		}
	}

	public void addStatusListener(McpServer.IServerStatusListener listener) {
		// Null listeners are ignored here and in the other add methods.
		if (listener != null) {
			statusListeners.add(listener);
		}
	}

	public void removeStatusListener(McpServer.IServerStatusListener listener) {
		statusListeners.remove(listener);
	}

	/** Adds a tool-call listener; it is attached to servers started afterwards. */
	public void addToolCallListener(ToolCallListener listener) {
		if (listener != null) {
			toolCallListeners.add(listener);
		}
	}

	public void removeToolCallListener(ToolCallListener listener) {
		// Also detached from the current server, not only from future ones.
		toolCallListeners.remove(listener);
		McpServer current = this.server;
		if (current != null) {
			current.removeToolCallListener(listener);
		}
	}

	public void addMessageListener(Consumer<String> listener) {
		if (listener != null) {
			messageListeners.add(listener);
		}
	}

	public void removeMessageListener(Consumer<String> listener) {
		messageListeners.remove(listener);
	}

	public void addUpdateListener(Consumer<UpdateInfo> listener) {
		if (listener != null) {
			updateListeners.add(listener);
		}
	}

	public void removeUpdateListener(Consumer<UpdateInfo> listener) {
		updateListeners.remove(listener);
	}

	/** Folder of the active security log file, null before {@link #open(Path)}. */
	public Path securityLogFolder() {
		SecurityEventLog log = this.securityLog;
		// The folder is taken from the active file rather than the path passed to open().
		return log != null ? log.activeFile().getParent() : null;
	}

	private static SecurityEventLog.DetailLevel configuredLogLevel() {
		return SecurityEventLog.DetailLevel.fromString(CorePreferences.getString(CorePreferences.LOG_LEVEL_KEY));
	}

	/** Applies, logs and announces changes of the configured log detail level. */
	private void registerLogLevelListener() {
		IEclipsePreferences preferences = CorePreferences.instance();
		// Removes the earlier listener so repeated open() calls do not register twice.
		if (preferenceListener != null) {
			preferences.removePreferenceChangeListener(preferenceListener);
		}
		preferenceListener = event -> {
			// The node holds every plug-in setting; only the log level key is handled.
			if (!CorePreferences.LOG_LEVEL_KEY.equals(event.getKey())) {
				return;
			}
			SecurityEventLog.DetailLevel level = configuredLogLevel();
			SecurityEventLog log = this.securityLog;
			if (log != null) {
				log.setDetailLevel(level);
				Map<String, Object> fields = new HashMap<>();
				fields.put("level", level.label());
				log.write("level_change", fields);
				// Announced only when a log exists to apply the level to.
				fireMessage("The log detail level is now " + level.label() + ".");
			}
		};
		preferences.addPreferenceChangeListener(preferenceListener);
	}

	private void logModeToggle(String systemId, String mode) {
		SecurityEventLog log = this.securityLog;
		if (log == null) {
			return;
		}
		Map<String, Object> fields = new HashMap<>();
		fields.put("systemId", systemId);
		fields.put("mode", mode);
		log.write("readonly_toggle", fields);
	}

	private void fireMessage(String message) {
		// A listener that throws stops delivery to later listeners and propagates to the caller.
		for (Consumer<String> listener : messageListeners) {
			listener.accept(message);
		}
	}

}
