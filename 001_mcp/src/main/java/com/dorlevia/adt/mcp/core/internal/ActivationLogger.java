/*
 * Formats one ADT activation request and its outcome into a single text block and writes it to the
 * Eclipse log of the bundle that loaded the class, or to standard error when there is none.
 * isActivationEnabled and isActivationUrl let a caller decide whether to log at all. logExchange
 * records a received response and logExchangeFailure records a thrown error, and both use
 * appendRequest, so the REQUEST section has the same layout in either case. Header values whose
 * names contain authorization or cookie are redacted in both sections, and RuntimeExceptions from
 * the status and header accessors are swallowed so a failing accessor does not abort the entry.
 */
package com.dorlevia.adt.mcp.core.internal;

import com.sap.adt.communication.message.IHeaders;
import com.sap.adt.communication.message.IResponse;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

// Logs raw activation request/response exchanges, with credential headers redacted
final class ActivationLogger
{
    /**
     * Matched as a substring, so any URL under this path qualifies, for example
     * AdtEndpoints.inactiveObjectsPath.
     */
    private static final String activationPath = "/sap/bc/adt/activation";

    private ActivationLogger()
    {
    }

    /**
     * Delegates to the shared raw-logging flag, so activation logging has no switch of its own.
     */
    static boolean isActivationEnabled()
    {
        return FeatureFlags.isRawLoggingEnabled();
    }

    static boolean isActivationUrl(String adtUri)
    {
        return adtUri != null && adtUri.contains(activationPath);
    }

    /**
     * Builds the entry in a fixed order (request, then status, response headers and response body)
     * and logs it as one message.
     */
    static void logExchange(String method, String url, IHeaders headers, String requestBody,
            String contentType, String accept, IResponse response, String responseBody)
    {
        StringBuilder out = new StringBuilder();
        out.append("=== ADT ACTIVATION EXCHANGE (com.dorlevia.adt.mcp.raw) ===\n");
        appendRequest(out, method, url, headers, requestBody, contentType, accept);
        out.append("RESPONSE\n");
        // Stays -1 when getStatus throws a RuntimeException, so the entry still gets written, with
        // -1 marking an unreadable status.
        int status = -1;
        try
        {
            status = response.getStatus();
        }
        catch(RuntimeException e)
        {
        }
        out.append("  status: ").append(status).append('\n');
        appendResponseHeaders(out, response);
        appendBody(out, "  response body", responseBody);
        out.append("=== END ===");
        logMessage(out.toString());
    }

    /**
     * Used when the call threw instead of returning a response. The RESPONSE section then holds
     * the exception class and message in place of status, headers and body.
     */
    static void logExchangeFailure(String method, String url, IHeaders headers, String requestBody,
            String contentType, String accept, Throwable failure)
    {
        StringBuilder out = new StringBuilder();
        out.append("=== ADT ACTIVATION EXCHANGE (com.dorlevia.adt.mcp.raw) \u2014 THREW ===\n");
        appendRequest(out, method, url, headers, requestBody, contentType, accept);
        out.append("RESPONSE\n");
        out.append("  exception: ").append(failure.getClass().getName()).append('\n');
        out.append("  message: ").append(failure.getMessage()).append('\n');
        out.append("=== END ===");
        logMessage(out.toString());
    }

    private static void appendRequest(StringBuilder out, String method, String url, IHeaders headers, String requestBody,
            String contentType, String accept)
    {
        out.append("REQUEST\n");
        out.append("  method: ").append(method).append('\n');
        out.append("  url: ").append(url).append('\n');
        // Turns true only when an unredacted header is printed. A null map, an empty map, a read
        // error or a map holding only credential headers therefore all add the note below.
        boolean headersLogged = false;
        if(headers != null)
        {
            // A RuntimeException from the header map ends the loop silently and keeps whatever
            // headers were appended before it.
            try
            {
                Map<String, String> fieldMap = headers.getFieldMap();
                if(fieldMap != null)
                {
                    for(Map.Entry<String, String> entry : fieldMap.entrySet())
                    {
                        if(isSensitiveHeader(entry.getKey()))
                        {
                            out.append("  header ").append(entry.getKey()).append(": <redacted>\n");
                        }
                        else
                        {
                            out.append("  header ").append(entry.getKey()).append(": ")
                                    .append(entry.getValue()).append('\n');
                            headersLogged = true;
                        }
                    }
                }
            }
            catch(RuntimeException e)
            {
            }
        }
        if(!headersLogged)
        {
            out.append("  (header map empty; the plugin set these fields:)\n");
        }
        // Printed in every case, so the caller's Content-Type and Accept appear even when the map
        // showed nothing.
        out.append("  set Content-Type: ").append(contentType).append('\n');
        out.append("  set Accept: ").append(accept).append('\n');
        appendBody(out, "  request body", requestBody);
    }

    /**
     * On a RuntimeException from any accessor, the not-available line is added after any headers
     * already written.
     */
    private static void appendResponseHeaders(StringBuilder out, IResponse response)
    {
        try
        {
            if(response.getHeaders() != null)
            {
                Map<String, String> fieldMap = response.getHeaders().getFieldMap();
                if(fieldMap != null)
                {
                    for(Map.Entry<String, String> entry : fieldMap.entrySet())
                    {
                        if(isSensitiveHeader(entry.getKey()))
                        {
                            out.append("  header ").append(entry.getKey()).append(": <redacted>\n");
                        }
                        else
                        {
                            out.append("  header ").append(entry.getKey()).append(": ")
                                    .append(entry.getValue()).append('\n');
                        }
                    }
                }
            }
        }
        catch(RuntimeException e)
        {
            out.append("  (response headers not available)\n");
        }
    }

    private static void appendBody(StringBuilder out, String label, String body)
    {
        // Counts UTF-8 bytes, not characters: a body of "é" is one character but reports 2 bytes,
        // and null reports 0.
        int byteCount = body == null ? 0 : body.getBytes(StandardCharsets.UTF_8).length;
        if(body == null || body.isEmpty())
        {
            out.append(label).append(": empty body (").append(byteCount).append(" bytes)\n");
        }
        else
        {
            out.append(label).append(" (").append(byteCount).append(" bytes):\n");
            out.append(body).append('\n');
        }
    }

    /**
     * Case-insensitive substring test, so Authorization, Proxy-Authorization, Cookie and
     * Set-Cookie are all redacted. A null name is never redacted.
     */
    private static boolean isSensitiveHeader(String name)
    {
        if(name == null)
        {
            return false;
        }
        String lower = name.toLowerCase();
        return lower.contains("authorization") || lower.contains("cookie");
    }

    // Writes to the bundle's Eclipse log, or to stderr outside OSGi
    static void logMessage(String message)
    {
        // FrameworkUtil.getBundle returns null when the class was not loaded by an OSGi bundle,
        // and that case takes the stderr path.
        Bundle bundle = FrameworkUtil.getBundle(ActivationLogger.class);
        if(bundle != null)
        {
            Platform.getLog(bundle).log(new Status(IStatus.INFO, "com.dorlevia.adt.mcp.plugin", message));
        }
        else
        {
            System.err.println(message);
        }
    }
}
