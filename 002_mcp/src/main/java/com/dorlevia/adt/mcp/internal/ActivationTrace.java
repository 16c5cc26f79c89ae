package com.dorlevia.adt.mcp.internal;

import com.sap.adt.communication.message.IHeaders;
import com.sap.adt.communication.message.IResponse;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

/**
 * Opt in trace of requests to the ADT activation endpoint {@code /sap/bc/adt/activation}. It logs
 * the request as this plugin sends it (method, url, headers, body) and the response (status,
 * headers, body) or the thrown exception, to the Eclipse log, or to stderr outside an OSGi
 * framework. Credential headers are redacted. It is off by default and enabled with the system
 * property {@code com.dorlevia.adt.mcp.raw}.
 */
final class ActivationTrace {

	private static final String RAW_LOG_PROPERTY = "com.dorlevia.adt.mcp.raw"; //$NON-NLS-1$
	private static final String ACTIVATION_PATH = "/sap/bc/adt/activation"; //$NON-NLS-1$

	private ActivationTrace() {
	}

	static boolean isRawLoggingEnabled() {
		// True only when the property is set to "true", ignoring case; any other value or absence
		// keeps tracing off.
		return Boolean.getBoolean(RAW_LOG_PROPERTY);
	}

	static boolean isActivationUrl(String url) {
		// Substring test, so sub-paths and URLs with a query under the activation path are traced
		// too.
		return url != null && url.contains(ACTIVATION_PATH);
	}

	/** Logs the complete request/response exchange of one activation POST. */
	static void logExchange(String method, String url, IHeaders headers, String requestBody,
			String contentType, String accept, IResponse response, String responseBody) {
		StringBuilder out = new StringBuilder();
		out.append("=== ADT ACTIVATION EXCHANGE (").append(RAW_LOG_PROPERTY).append(") ===\n"); //$NON-NLS-1$ //$NON-NLS-2$
		appendRequest(out, method, url, headers, requestBody, contentType, accept);
		out.append("RESPONSE\n"); //$NON-NLS-1$
		// -1 stands for a status the response could not give; the trace is still written.
		int status = -1;
		try {
			status = response.getStatus();
		} catch (RuntimeException ignored) {
			// not available
		}
		out.append("  status: ").append(status).append('\n'); //$NON-NLS-1$
		appendResponseHeaders(out, response);
		appendBody(out, "  response body", responseBody); //$NON-NLS-1$
		out.append("=== END ==="); //$NON-NLS-1$
		emit(out.toString());
	}

	/** Logs a request that threw before a response was received. */
	static void logFailedExchange(String method, String url, IHeaders headers, String requestBody,
			String contentType, String accept, Throwable cause) {
		StringBuilder out = new StringBuilder();
		out.append("=== ADT ACTIVATION EXCHANGE (").append(RAW_LOG_PROPERTY).append(") — THREW ===\n"); //$NON-NLS-1$ //$NON-NLS-2$
		appendRequest(out, method, url, headers, requestBody, contentType, accept);
		out.append("RESPONSE\n  exception: ").append(cause.getClass().getName()).append('\n'); //$NON-NLS-1$
		// cause must not be null. A null message prints as "null".
		out.append("  message: ").append(cause.getMessage()).append('\n'); //$NON-NLS-1$
		out.append("=== END ==="); //$NON-NLS-1$
		emit(out.toString());
	}

	private static void appendRequest(StringBuilder out, String method, String url, IHeaders headers,
			String requestBody, String contentType, String accept) {
		out.append("REQUEST\n"); //$NON-NLS-1$
		out.append("  method: ").append(method).append('\n'); //$NON-NLS-1$
		out.append("  url: ").append(url).append('\n'); //$NON-NLS-1$

		// Set only by headers printed in full. If the map is empty or unreadable, or every header
		// was redacted, the note below is written.
		boolean anyConfigured = false;
		if (headers != null) {
			try {
				Map<String, String> fields = headers.getFieldMap();
				if (fields != null) {
					for (Map.Entry<String, String> entry : fields.entrySet()) {
						if (isSensitiveHeader(entry.getKey())) {
							out.append("  header ").append(entry.getKey()).append(": <redacted>\n"); //$NON-NLS-1$ //$NON-NLS-2$
							continue;
						}
						out.append("  header ").append(entry.getKey()).append(": ").append(entry.getValue()) //$NON-NLS-1$ //$NON-NLS-2$
								.append('\n');
						anyConfigured = true;
					}
				}
			} catch (RuntimeException ignored) {
				// header map not readable
			}
		}
		if (!anyConfigured) {
			out.append("  (header map empty; the plugin set these fields:)\n"); //$NON-NLS-1$
		}
		// Written every time from the arguments, since these fields may be absent from the header
		// map.
		out.append("  set Content-Type: ").append(contentType).append('\n'); //$NON-NLS-1$
		out.append("  set Accept: ").append(accept).append('\n'); //$NON-NLS-1$
		appendBody(out, "  request body", requestBody); //$NON-NLS-1$
	}

	private static void appendResponseHeaders(StringBuilder out, IResponse response) {
		try {
			if (response.getHeaders() == null) {
				return;
			}
			Map<String, String> fields = response.getHeaders().getFieldMap();
			if (fields == null) {
				return;
			}
			for (Map.Entry<String, String> entry : fields.entrySet()) {
				if (isSensitiveHeader(entry.getKey())) {
					out.append("  header ").append(entry.getKey()).append(": <redacted>\n"); //$NON-NLS-1$ //$NON-NLS-2$
					continue;
				}
				out.append("  header ").append(entry.getKey()).append(": ").append(entry.getValue()) //$NON-NLS-1$ //$NON-NLS-2$
						.append('\n');
			}
		} catch (RuntimeException ignored) {
			// Header lines appended before the failure stay in the output.
			out.append("  (response headers not available)\n"); //$NON-NLS-1$
		}
	}

	private static void appendBody(StringBuilder out, String label, String body) {
		// The length is reported in UTF-8 bytes.
		int bytes = body == null ? 0 : body.getBytes(StandardCharsets.UTF_8).length;
		if (body == null || body.isEmpty()) {
			out.append(label).append(": empty body (").append(bytes).append(" bytes)\n"); //$NON-NLS-1$ //$NON-NLS-2$
			return;
		}
		out.append(label).append(" (").append(bytes).append(" bytes):\n"); //$NON-NLS-1$ //$NON-NLS-2$
		out.append(body).append('\n');
	}

	private static boolean isSensitiveHeader(String name) {
		if (name == null) {
			return false;
		}
		String lower = name.toLowerCase();
		// Case-insensitive substring test, so Proxy-Authorization, Cookie and Set-Cookie are all
		// redacted.
		return lower.contains("authorization") || lower.contains("cookie"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	private static void emit(String message) {
		// Null when the class was not loaded by an OSGi framework.
		Bundle bundle = FrameworkUtil.getBundle(ActivationTrace.class);
		if (bundle != null) {
			Platform.getLog(bundle).log(new Status(IStatus.INFO, bundle.getSymbolicName(), message));
			return;
		}
		// Outside an OSGi framework there is no Eclipse log.
		System.err.println(message);
	}
}
