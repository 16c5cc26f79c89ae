package com.dorlevia.adt.mcp.core.internal;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sap.adt.communication.http.AdtHttpSession;
import com.sap.adt.communication.message.IHeaders;
import com.sap.adt.communication.message.IResponse;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The connection of one SAP system: ADT requests over the system's session. An answer with an
 * HTTP status of 400 or more fails with {@link AdtHttpException}, which carries the status and the
 * backend's exception type and message.
 */
public final class AdtClient {

    /** The system's facts: user, language and system id. */
    static final String SYSTEM_INFORMATION_PATH = "/sap/bc/adt/core/http/systeminformation";

    private static final Pattern EXCEPTION_TYPE = Pattern.compile("<type\\s+id=\"([^\"]*)\"");
    private static final Pattern EXCEPTION_MESSAGE = Pattern.compile("<message[^>]*>([^<]*)</message>");

    private AdtHttpSession session;
    private String systemName;
    private volatile JsonObject systemInformation;

    /** The answer of a POST with the Location header the system sent. */
    public record Posted(String body, String location) {
    }

    /** Opens the session of the named system (its ABAP project or destination). */
    public void attach(String systemName) {
        this.session = AdtHttpSession.open(systemName);
        this.systemName = systemName;
    }

    /** The name this client was attached with; null before attach. */
    public String systemId() {
        return systemName;
    }

    /** GET; the body as text. */
    public String get(String url, String accept) {
        return send("GET", url, null, null, accept, null).getBody();
    }

    /** GET with extra request headers; the whole answer, whatever its status. */
    public IResponse get(String url, String accept, Map<String, String> options) {
        return exchange("GET", url, null, null, accept, options);
    }

    /** The body of an answer as text, never null. */
    public static String readBody(IResponse response) {
        String body = response == null ? null : response.getBody();
        return body == null ? "" : body;
    }

    /** GET; the body as name and the answer's content type as value. */
    public NamedValue fetchValue(String url, String accept) {
        IResponse response = send("GET", url, null, null, accept, null);
        return new NamedValue(response.getBody(), header(response, "Content-Type"));
    }

    /** POST; the body as text. Body and content type may be null. */
    public String post(String url, String body, String contentType, String accept) {
        return post(url, body, contentType, accept, null);
    }

    /** POST with extra request headers (may be null); the body as text. */
    public String post(String url, String body, String contentType, String accept, Map<String, String> options) {
        return send("POST", url, body, contentType, accept, options).getBody();
    }

    /** POST; the body together with the Location header of the answer. */
    public Posted postWithResponse(String url, String body, String contentType, String accept) {
        IResponse response = send("POST", url, body, contentType, accept, null);
        return new Posted(response.getBody(), header(response, "Location"));
    }

    /** PUT of a whole document, e.g. a source under a lock handle; the body as text. */
    public String put(String url, String body, String contentType, String accept) {
        return send("PUT", url, body, contentType, accept, null).getBody();
    }

    public String getUser() {
        return fact("userName");
    }

    public String getLanguage() {
        return fact("language");
    }

    public String getMasterSystem() {
        return fact("systemID");
    }

    /** The HTTP status of a failed request, or 0 when the failure carries none. */
    public static int statusOf(RuntimeException failure) {
        for (Throwable cause = failure; cause != null; cause = cause.getCause()) {
            if (cause instanceof AdtHttpException) {
                return ((AdtHttpException) cause).getStatusCode();
            }
        }
        return 0;
    }

    private String fact(String name) {
        JsonObject facts = systemInformation;
        if (facts == null) {
            JsonElement parsed = JsonParser.parseString(get(SYSTEM_INFORMATION_PATH, "application/json"));
            facts = parsed.isJsonObject() ? parsed.getAsJsonObject() : new JsonObject();
            systemInformation = facts;
        }
        JsonElement value = facts.get(name);
        return value != null && value.isJsonPrimitive() ? value.getAsString() : null;
    }

    private IResponse send(String method, String url, String body, String contentType, String accept,
            Map<String, String> options) {
        IResponse response = exchange(method, url, body, contentType, accept, options);
        if (response.getStatus() >= 400) {
            String text = readBody(response);
            Matcher type = EXCEPTION_TYPE.matcher(text);
            Matcher message = EXCEPTION_MESSAGE.matcher(text);
            throw new AdtHttpException(response.getStatus(), type.find() ? type.group(1) : null,
                    message.find() ? message.group(1).trim()
                            : "HTTP " + response.getStatus() + " for " + method + " " + url);
        }
        return response;
    }

    private IResponse exchange(String method, String url, String body, String contentType, String accept,
            Map<String, String> options) {
        if (session == null) {
            throw new IllegalStateException("The ADT client is not attached to a system.");
        }
        Map<String, String> headers = new LinkedHashMap<>();
        headers.put("Accept", accept);
        headers.put("Content-Type", body == null ? null : contentType);
        if (options != null) {
            headers.putAll(options);
        }
        IHeaders requestHeaders = () -> headers;
        boolean traced = ActivationLogger.isActivationEnabled() && ActivationLogger.isActivationUrl(url);
        try {
            IResponse response = session.execute(method, url, headers, body);
            if (traced) {
                ActivationLogger.logExchange(method, url, requestHeaders, body, contentType, accept, response,
                        response.getBody());
            }
            return response;
        } catch (RuntimeException e) {
            if (traced) {
                ActivationLogger.logExchangeFailure(method, url, requestHeaders, body, contentType, accept, e);
            }
            throw e;
        }
    }

    private static String header(IResponse response, String name) {
        IHeaders headers = response.getHeaders();
        Map<String, String> fields = headers == null ? null : headers.getFieldMap();
        if (fields != null) {
            for (Map.Entry<String, String> field : fields.entrySet()) {
                if (field.getKey().equalsIgnoreCase(name)) {
                    return field.getValue();
                }
            }
        }
        return null;
    }
}
