package com.dorlevia.adt.mcp.server;

import com.dorlevia.adt.mcp.core.internal.RequestContext;
import com.dorlevia.adt.mcp.server.http.JdkHttpTransport;
import com.dorlevia.adt.mcp.server.http.McpHttpExchange;
import com.dorlevia.adt.mcp.server.http.McpHttpHandler;
import com.dorlevia.adt.mcp.server.http.McpHttpTransport;
import com.dorlevia.adt.mcp.tools.McpTool;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * The MCP server: JSON-RPC 2.0 over streamable HTTP at {@value #MCP_PATH} on the loopback address,
 * guarded by a bearer token. It lists and calls the registered tools, reports each call to the
 * tool-call listeners and the security log, and hands requests under {@value #CONTROL_PATH} to the
 * control handler when one is set.
 */
public final class McpServer {

    /** Receiver of the server's running state. */
    public interface IServerStatusListener {
        void onStatusChanged(boolean running, String statusText);
    }

    static final String MCP_PATH = "/mcp";
    static final String CONTROL_PATH = "/control";
    static final String SESSION_HEADER = "Mcp-Session-Id";
    static final String PROTOCOL_VERSION = "2025-03-26";
    private static final List<String> PROTOCOL_VERSIONS = List.of("2024-11-05", PROTOCOL_VERSION, "2025-06-18");

    private final int port;
    private final TokenStore tokenStore;
    private final Supplier<McpHttpTransport> transportFactory;
    private final Map<String, McpTool> tools = new ConcurrentHashMap<>();
    private final List<ToolCallListener> toolCallListeners = new CopyOnWriteArrayList<>();
    /** Session id to the client label given at initialize. */
    private final Map<String, String> sessions = new ConcurrentHashMap<>();

    private volatile String token;
    private volatile IServerStatusListener statusListener;
    private volatile Consumer<String> warnLogger = System.err::println;
    private volatile SecurityEventLog securityLog;
    private volatile ControlHandler controlHandler;
    private volatile boolean running;
    private McpHttpTransport transport;
    private ExecutorService executor;

    public McpServer(int port, TokenStore tokenStore) {
        this(port, tokenStore, JdkHttpTransport::new);
    }

    public McpServer(int port, TokenStore tokenStore, Supplier<McpHttpTransport> transportFactory) {
        this.port = port;
        this.tokenStore = tokenStore;
        this.transportFactory = transportFactory != null ? transportFactory : JdkHttpTransport::new;
        String stored = tokenStore.load();
        if (stored == null || stored.isBlank()) {
            stored = newToken();
            tokenStore.save(stored);
        }
        this.token = stored;
    }

    public void setStatusListener(IServerStatusListener listener) {
        this.statusListener = listener;
    }

    public void setWarnLogger(Consumer<String> logger) {
        this.warnLogger = logger != null ? logger : System.err::println;
    }

    public void setSecurityLog(SecurityEventLog log) {
        this.securityLog = log;
    }

    public void setControlHandler(ControlHandler handler) {
        this.controlHandler = handler;
    }

    /** Adds the tools by name; a later tool replaces an earlier one of the same name. */
    public void registerTools(List<McpTool> list) {
        for (McpTool tool : list) {
            tools.put(tool.getName(), tool);
        }
    }

    public void addToolCallListener(ToolCallListener listener) {
        toolCallListeners.add(listener);
    }

    public void removeToolCallListener(ToolCallListener listener) {
        toolCallListeners.remove(listener);
    }

    public synchronized void start() throws IOException {
        if (running) {
            return;
        }
        McpHttpTransport created = transportFactory.get();
        ExecutorService pool = Executors.newCachedThreadPool(work -> {
            Thread thread = new Thread(work, "mcp-http");
            thread.setDaemon(true);
            return thread;
        });
        Map<String, McpHttpHandler> handlers = new LinkedHashMap<>();
        handlers.put(MCP_PATH, this::handleMcp);
        if (controlHandler != null) {
            handlers.put(CONTROL_PATH, this::handleControl);
        }
        try {
            created.start(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), pool, handlers);
        } catch (IOException | RuntimeException e) {
            pool.shutdownNow();
            throw e;
        }
        transport = created;
        executor = pool;
        running = true;
        security("server_start", "port", port, "tools", tools.size());
        status(true, "MCP server running on http://127.0.0.1:" + port + MCP_PATH);
    }

    public synchronized void stop() {
        if (!running) {
            return;
        }
        running = false;
        transport.stop(1);
        executor.shutdownNow();
        transport = null;
        executor = null;
        sessions.clear();
        security("server_stop", "port", port);
        status(false, "MCP server stopped");
    }

    public boolean isRunning() {
        return running;
    }

    public String getAuthToken() {
        return token;
    }

    /** Replaces the token by a new random one and stores it. */
    public String regenerateToken() {
        return replaceToken(newToken(), "regenerate");
    }

    /** Replaces the token by the given one and stores it. */
    public String rotateToken(String newToken) {
        if (newToken == null || newToken.isBlank()) {
            throw new IllegalArgumentException("The new token must not be empty.");
        }
        return replaceToken(newToken.trim(), "rotate");
    }

    /** Open sessions per client label. */
    public Map<String, Integer> sessionCounts() {
        Map<String, Integer> counts = new HashMap<>();
        for (String client : sessions.values()) {
            counts.merge(client, 1, Integer::sum);
        }
        return counts;
    }

    private synchronized String replaceToken(String replacement, String source) {
        token = replacement;
        tokenStore.save(replacement);
        security("token_change", "source", source);
        return replacement;
    }

    private static String newToken() {
        byte[] bytes = new byte[32];
        new SecureRandom().nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private boolean authorized(McpHttpExchange exchange) throws IOException {
        List<String> values = exchange.requestHeaders("Authorization");
        byte[] expected = ("Bearer " + token).getBytes(StandardCharsets.UTF_8);
        if (values != null && values.size() == 1
                && MessageDigest.isEqual(expected, values.get(0).trim().getBytes(StandardCharsets.UTF_8))) {
            return true;
        }
        security("auth_failure", "path", exchange.requestPath(), "reason",
                values == null ? "missing token" : "wrong token");
        exchange.setResponseHeader("WWW-Authenticate", "Bearer");
        // The unread body stays on the connection, so the client must not reuse it.
        exchange.setResponseHeader("Connection", "close");
        send(exchange, 401, "{\"error\":\"unauthorized\"}");
        return false;
    }

    private void handleControl(McpHttpExchange exchange) throws IOException {
        if (!authorized(exchange)) {
            return;
        }
        String body = new String(exchange.requestBody().readAllBytes(), StandardCharsets.UTF_8);
        ControlHandler.Reply reply = controlHandler.handle(exchange.requestMethod(), exchange.requestPath(), body);
        send(exchange, reply.status(), reply.json());
    }

    private void handleMcp(McpHttpExchange exchange) throws IOException {
        if (!authorized(exchange)) {
            return;
        }
        String method = exchange.requestMethod();
        String sessionId = exchange.firstRequestHeader(SESSION_HEADER);
        if ("DELETE".equals(method)) {
            boolean ended = sessionId != null && sessions.remove(sessionId) != null;
            send(exchange, sessionId == null ? 400 : ended ? 200 : 404, null);
            return;
        }
        if (!"POST".equals(method)) {
            exchange.setResponseHeader("Allow", "POST, DELETE");
            send(exchange, 405, null);
            return;
        }
        JsonObject request;
        try {
            request = JsonParser.parseString(
                    new String(exchange.requestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException e) {
            send(exchange, 400, error(null, -32700, "Parse error: a single JSON-RPC object is expected").toString());
            return;
        }
        JsonElement id = request.get("id");
        String rpcMethod = request.has("method") ? request.get("method").getAsString() : null;
        if ("initialize".equals(rpcMethod)) {
            String newSession = UUID.randomUUID().toString();
            JsonObject params = request.has("params") ? request.getAsJsonObject("params") : new JsonObject();
            sessions.put(newSession, clientLabel(params));
            exchange.setResponseHeader(SESSION_HEADER, newSession);
            send(exchange, 200, result(id, initializeResult(params)).toString());
            return;
        }
        if (sessionId == null) {
            send(exchange, 400, error(id, -32600, "Missing " + SESSION_HEADER + " header").toString());
            return;
        }
        String client = sessions.get(sessionId);
        if (client == null) {
            send(exchange, 404, error(id, -32001, "Session not found").toString());
            return;
        }
        if (id == null || rpcMethod == null) {
            // notifications (notifications/initialized included) and responses are accepted
            send(exchange, 202, null);
            return;
        }
        JsonObject answer;
        switch (rpcMethod) {
            case "ping":
                answer = result(id, new JsonObject());
                break;
            case "tools/list":
                answer = result(id, listTools());
                break;
            case "tools/call":
                JsonObject params = request.has("params") ? request.getAsJsonObject("params") : new JsonObject();
                McpTool tool = params.has("name") ? tools.get(params.get("name").getAsString()) : null;
                answer = tool == null ? error(id, -32602, "Unknown tool: " + params.get("name"))
                        : result(id, callTool(client, tool, params.has("arguments")
                                ? params.getAsJsonObject("arguments") : new JsonObject()));
                break;
            default:
                answer = error(id, -32601, "Method not found: " + rpcMethod);
        }
        send(exchange, 200, answer.toString());
    }

    private static String clientLabel(JsonObject params) {
        JsonObject info = params.has("clientInfo") ? params.getAsJsonObject("clientInfo") : null;
        return info != null && info.has("name") ? info.get("name").getAsString() : "unknown";
    }

    private static JsonObject initializeResult(JsonObject params) {
        String asked = params.has("protocolVersion") ? params.get("protocolVersion").getAsString() : null;
        JsonObject result = new JsonObject();
        result.addProperty("protocolVersion", asked != null && PROTOCOL_VERSIONS.contains(asked) ? asked : PROTOCOL_VERSION);
        JsonObject toolsCapability = new JsonObject();
        toolsCapability.addProperty("listChanged", false);
        JsonObject capabilities = new JsonObject();
        capabilities.add("tools", toolsCapability);
        result.add("capabilities", capabilities);
        JsonObject serverInfo = new JsonObject();
        serverInfo.addProperty("name", "abap-adt");
        serverInfo.addProperty("version", "1.0.0");
        result.add("serverInfo", serverInfo);
        return result;
    }

    private JsonObject listTools() {
        JsonArray list = new JsonArray();
        tools.values().stream().sorted((a, b) -> a.getName().compareTo(b.getName())).forEach(tool -> {
            JsonObject entry = new JsonObject();
            entry.addProperty("name", tool.getName());
            entry.addProperty("description", tool.getDescription());
            entry.add("inputSchema", tool.getInputSchema());
            list.add(entry);
        });
        JsonObject result = new JsonObject();
        result.add("tools", list);
        return result;
    }

    /** Runs one tool on this thread inside a fresh request context and reports the call. */
    private JsonObject callTool(String client, McpTool tool, JsonObject arguments) {
        ToolCallEvent event = new ToolCallEvent(Instant.now(), client, tool.getName());
        toolCallListeners.forEach(listener -> notify(listener::started, event));
        long begin = System.nanoTime();
        String text;
        String reason = null;
        boolean failed = false;
        RequestContext context;
        RequestContext.initialize();
        try {
            text = tool.execute(arguments);
            reason = refusal(text);
        } catch (IllegalArgumentException | IllegalStateException e) {
            text = e.getMessage();
            reason = text;
            failed = true;
        } catch (RuntimeException e) {
            text = tool.getName() + " failed: " + e;
            reason = text;
            failed = true;
        } finally {
            context = RequestContext.current();
            RequestContext.clear();
        }
        text = text != null ? text : "";
        event.setSystemId(context.getTarget());
        event.setObject(context.getUri() != null ? context.getUri() : string(arguments, "objectName"));
        event.setMs((System.nanoTime() - begin) / 1_000_000L);
        event.setChars(text.length());
        event.setResult(failed ? "error" : context.isCompleted() ? "refused" : reason != null ? "failed" : "ok");
        event.setReason(reason);
        toolCallListeners.forEach(listener -> notify(listener::finished, event));
        security("tool_call", "client", client, "systemId", event.getSystemId(), "tool", tool.getName(),
                "object", event.getObject(), "result", event.getResult(), "ms", event.getMs(),
                "chars", event.getChars(), "reason", reason);

        JsonObject content = new JsonObject();
        content.addProperty("type", "text");
        content.addProperty("text", text);
        JsonArray contents = new JsonArray();
        contents.add(content);
        JsonObject result = new JsonObject();
        result.add("content", contents);
        result.addProperty("isError", failed);
        return result;
    }

    /** The {@code error} of a {@code {"success":false,"error":...}} answer, else null. */
    private static String refusal(String text) {
        try {
            JsonElement parsed = JsonParser.parseString(text);
            if (parsed.isJsonObject() && parsed.getAsJsonObject().has("success")
                    && !parsed.getAsJsonObject().get("success").getAsBoolean()) {
                String error = string(parsed.getAsJsonObject(), "error");
                return error != null ? error : "success false";
            }
        } catch (RuntimeException e) {
            // plain text answer
        }
        return null;
    }

    private static String string(JsonObject json, String name) {
        JsonElement value = json.get(name);
        return value != null && value.isJsonPrimitive() ? value.getAsString() : null;
    }

    private void notify(Consumer<ToolCallEvent> step, ToolCallEvent event) {
        try {
            step.accept(event);
        } catch (RuntimeException e) {
            warnLogger.accept("A tool call listener failed: " + e);
        }
    }

    private void status(boolean isRunning, String text) {
        IServerStatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(isRunning, text);
        }
    }

    /** Writes a security event from name/value pairs. */
    private void security(String event, Object... pairs) {
        SecurityEventLog log = securityLog;
        if (log == null) {
            return;
        }
        Map<String, Object> fields = new HashMap<>();
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            fields.put((String) pairs[i], pairs[i + 1]);
        }
        log.write(event, fields);
    }

    private static JsonObject result(JsonElement id, JsonObject result) {
        JsonObject answer = new JsonObject();
        answer.addProperty("jsonrpc", "2.0");
        answer.add("id", id);
        answer.add("result", result);
        return answer;
    }

    private static JsonObject error(JsonElement id, int code, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("message", message);
        JsonObject answer = new JsonObject();
        answer.addProperty("jsonrpc", "2.0");
        answer.add("id", id);
        answer.add("error", error);
        return answer;
    }

    /** Sends a JSON body, or no body for null; the body is closed so that both transports finish. */
    private static void send(McpHttpExchange exchange, int status, String json) throws IOException {
        if (json == null || json.isEmpty()) {
            exchange.sendResponseHeaders(status, -1);
            exchange.responseBody().close();
            return;
        }
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.setResponseHeader("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.responseBody()) {
            out.write(bytes);
        }
    }
}
