package com.dorlevia.adt.mcp.update;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Authenticator;
import java.net.ConnectException;
import java.net.ProxySelector;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpConnectTimeoutException;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpTimeoutException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

/**
 * Retrieves {@code latest.json} from the update site on every call, through
 * the given proxy selector and the default {@link Authenticator}, when one
 * is set. Every failure ends as an {@link UpdateFailure}.
 */
public final class UpdateSource {

	/** The location of {@code latest.json}. */
	private static final String LATEST_URL =
			"https://updates.example/team/adt-mcp-updatesite/raw/branch/main/latest.json";

	/** The setting that points the check at another {@code latest.json}, e.g. one on this machine. */
	public static final String URL_PROPERTY = "com.dorlevia.adt.mcp.updateUrl";

	/** A file of descriptive metadata; anything bigger is not it. */
	static final int MAX_BYTES = 1 << 20;

	/** How long connecting may take. */
	static final Duration CONNECT_TIMEOUT = Duration.ofSeconds(10);

	/** How long the request may take. */
	static final Duration REQUEST_TIMEOUT = Duration.ofSeconds(20);

	private final URI uri;
	private final ProxySelector proxy;
	private final Duration connectTimeout;
	private final Duration requestTimeout;

	/** Production endpoint through the given proxy selector. */
	public UpdateSource(ProxySelector proxy) {
		this(URI.create(System.getProperty(URL_PROPERTY, LATEST_URL)), proxy, CONNECT_TIMEOUT, REQUEST_TIMEOUT);
	}

	UpdateSource(URI uri, ProxySelector proxy, Duration connectTimeout, Duration requestTimeout) {
		this.uri = uri;
		this.proxy = proxy;
		this.connectTimeout = connectTimeout;
		this.requestTimeout = requestTimeout;
	}

	public static URI latestUri() {
		return URI.create(LATEST_URL);
	}

	/** The host of the update site. */
	public static String siteHost() {
		return latestUri().getHost();
	}

	/**
	 * The page of the site, derived from the raw location: everything before
	 * {@code /raw/}, or the whole location when there is no such part.
	 */
	public static String sitePage() {
		int marker = LATEST_URL.indexOf("/raw/");
		// Cut at the first "/raw/"; a marker at position 0 or none leaves the whole location.
		return marker > 0 ? LATEST_URL.substring(0, marker) : LATEST_URL;
	}

	/** The retrieval target. */
	URI uri() {
		return uri;
	}

	/**
	 * Fetches and parses the file.
	 *
	 * @throws UpdateFailure   when nothing usable was received
	 * @throws InterruptedException when the retrieval thread is interrupted
	 */
	public LatestFile fetch() throws InterruptedException {
		// A new client for each call, so a changed proxy selector result or default Authenticator
		// takes effect on the next fetch.
		HttpClient.Builder builder = HttpClient.newBuilder()
				.proxy(proxy)
				.connectTimeout(connectTimeout)
				.followRedirects(HttpClient.Redirect.NORMAL);
		Authenticator credentials = Authenticator.getDefault();
		if (credentials != null) {
			builder.authenticator(credentials);
		}
		HttpClient client = builder.build();
		HttpRequest request = HttpRequest.newBuilder(uri)
				.timeout(requestTimeout)
				.GET()
				.build();
		HttpResponse<InputStream> response;
		try {
			// Streamed so the size cap applies while reading, not after the whole body sits in
			// memory.
			response = client.send(request, HttpResponse.BodyHandlers.ofInputStream());
		} catch (IOException ex) {
			throw new UpdateFailure(reason(ex));
		}
		// The body is closed on every path, a non-200 status included.
		try (InputStream body = response.body()) {
			if (response.statusCode() != 200) {
				throw new UpdateFailure("HTTP " + response.statusCode());
			}
			// Decoded as UTF-8 whatever charset the response names.
			String json = new String(readCapped(body), StandardCharsets.UTF_8);
			return LatestFile.parse(json);
		} catch (IOException ex) {
			throw new UpdateFailure(reason(ex));
		}
	}

	/** Reads the body up to {@link #MAX_BYTES}, failing beyond it. */
	private static byte[] readCapped(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int total = 0;
		for (int read; (read = in.read(buffer)) >= 0;) {
			// Checked before writing, so at most MAX_BYTES are kept: a body of exactly 1,048,576
			// bytes passes, one byte more fails.
			total += read;
			if (total > MAX_BYTES) {
				throw new UpdateFailure("the file is larger than 1 MiB");
			}
			out.write(buffer, 0, read);
		}
		return out.toByteArray();
	}

	/** A short description of a retrieval failure: its kind and, when there is one, its message. */
	static String reason(IOException ex) {
		// HttpConnectTimeoutException extends HttpTimeoutException, so the narrower test must come
		// first.
		if (ex instanceof HttpConnectTimeoutException) {
			return "connect timeout";
		}
		if (ex instanceof HttpTimeoutException) {
			return "request timeout";
		}
		// for a ConnectException the cause's class says more than its own
		String name = ex.getClass().getSimpleName();
		Throwable cause = ex.getCause();
		if (ex instanceof ConnectException && cause != null) {
			name = cause.getClass().getSimpleName();
		}
		String detail = ex.getMessage();
		if (detail == null || detail.isBlank()) {
			detail = cause == null ? null : cause.getMessage();
		}
		// With no message anywhere only the class name is left, e.g. "ConnectException" or the
		// cause's simple name.
		return detail == null || detail.isBlank() ? name : name + ": " + detail;
	}
}
