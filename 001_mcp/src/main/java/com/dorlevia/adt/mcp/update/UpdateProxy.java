package com.dorlevia.adt.mcp.update;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

/**
 * The {@link ProxySelector} for update retrievals: Eclipse's own proxy
 * configuration first, the JVM default second, an https proxy from the
 * environment third, and {@link Proxy#NO_PROXY} when none of them names one.
 *
 * <p>
 * Proxy addresses are never resolved locally: a name only the proxy can
 * resolve must reach the proxy, not the local resolver.
 */
public final class UpdateProxy extends ProxySelector {

	/** Answers like {@link EclipseProxies}. */
	private final Function<URI, List<Proxy>> eclipse;
	/** The JVM default selector, consulted second. */
	private final ProxySelector jvm;
	/** Reads a process environment variable. */
	private final Function<String, String> environment;

	public UpdateProxy(Function<URI, List<Proxy>> eclipse, ProxySelector jvm,
			Function<String, String> environment) {
		this.eclipse = eclipse;
		this.jvm = jvm;
		this.environment = environment;
	}

	@Override
	public List<Proxy> select(URI uri) {
		// Eclipse first, then the JVM default, then the environment; the first non-empty answer
		// wins.
		List<Proxy> fromEclipse = fromEclipse(uri);
		if (!fromEclipse.isEmpty()) {
			return fromEclipse;
		}
		List<Proxy> fromJvm = fromJvm(uri);
		if (!fromJvm.isEmpty()) {
			return fromJvm;
		}
		Proxy fromEnvironment = fromEnvironment(uri);
		// Always one entry: a ProxySelector answers with NO_PROXY, not an empty list, when the
		// connection goes direct.
		return List.of(fromEnvironment != null ? fromEnvironment : Proxy.NO_PROXY);
	}

	@Override
	public void connectFailed(URI uri, SocketAddress address, IOException cause) {
		// nothing is remembered: the next request takes the chain again
	}

	/** The proxies Eclipse names for the address. */
	private List<Proxy> fromEclipse(URI uri) {
		if (eclipse == null) {
			return List.of();
		}
		try {
			// Filtered so a DIRECT entry from Eclipse does not end the chain before the JVM and
			// environment are asked.
			List<Proxy> proxies = realProxies(eclipse.apply(uri));
			if (!proxies.isEmpty()) {
				return proxies;
			}
			return List.of();
		} catch (RuntimeException | LinkageError e) {
			// a failing lookup must never decide a retrieval
			return List.of();
		}
	}

	/** The proxies the JVM default selector names, unless that selector is this one. */
	private List<Proxy> fromJvm(URI uri) {
		// When this selector is installed as the JVM default, asking jvm would call select here
		// again without end.
		if (jvm == null || jvm == this) {
			return List.of();
		}
		try {
			return realProxies(jvm.select(uri));
		} catch (RuntimeException e) {
			return List.of();
		}
	}

	/** The candidates without null and {@code DIRECT} entries. */
	private static List<Proxy> realProxies(List<Proxy> candidates) {
		if (candidates == null) {
			return List.of();
		}
		return candidates.stream()
				.filter(proxy -> proxy != null && proxy.type() != Proxy.Type.DIRECT)
				.toList();
	}

	/**
	 * The https proxy of the process environment, unless the host is
	 * excluded by {@code no_proxy}; the lower-case variables are read first,
	 * the upper-case ones when those are absent or blank.
	 */
	Proxy fromEnvironment(URI uri) {
		String raw = variable("https_proxy", "HTTPS_PROXY");
		if (raw == null) {
			return null;
		}
		String host = uri.getHost();
		// A URI without a host is never excluded.
		if (host != null && excluded(host, variable("no_proxy", "NO_PROXY"))) {
			return null;
		}
		return parse(raw);
	}

	/** An environment variable that counts: the lower-case one first, when present and non-blank. */
	private String variable(String lower, String upper) {
		if (environment == null) {
			return null;
		}
		String value = environment.apply(lower);
		if (value == null || value.isBlank()) {
			value = environment.apply(upper);
		}
		return value == null || value.isBlank() ? null : value.trim();
	}

	/**
	 * A proxy value such as {@code http://host:port} or a scheme-less
	 * {@code host:port}; a {@code socks} scheme gives a SOCKS proxy, any other
	 * an HTTP one. The address stays unresolved.
	 */
	static Proxy parse(String value) {
		// A scheme-less value is read as http: "proxy:3128" gives an HTTP proxy at port 3128.
		String candidate = value.contains("://") ? value : "http://" + value;
		URI uri;
		try {
			uri = URI.create(candidate);
		} catch (IllegalArgumentException e) {
			return null;
		}
		String host = uri.getHost();
		// A value from which URI can read no host gives no proxy.
		if (host == null || host.isBlank()) {
			return null;
		}
		int port = uri.getPort();
		if (port < 0) {
			port = "https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80;
		}
		// startsWith covers socks, socks4, socks5 and socks5h alike.
		Proxy.Type type = uri.getScheme() != null && uri.getScheme().toLowerCase(Locale.ROOT).startsWith("socks")
				? Proxy.Type.SOCKS
				: Proxy.Type.HTTP;
		return new Proxy(type, InetSocketAddress.createUnresolved(host, port));
	}

	/**
	 * A mask is a host suffix — an optional leading dot, an optional wildcard,
	 * matching the host itself and every subdomain below — or {@code *}, which
	 * switches the proxy off for everything.
	 */
	static boolean excluded(String host, String mask) {
		if (mask == null) {
			return false;
		}
		String target = host.toLowerCase(Locale.ROOT);
		// Entries split on commas and whitespace: "a.test, .b.test" gives two masks.
		for (String entry : mask.split("[,\\s]+")) {
			String pattern = entry.trim().toLowerCase(Locale.ROOT);
			if (pattern.isEmpty()) {
				continue;
			}
			if (pattern.equals("*")) {
				return true;
			}
			// a single port suffix is dropped; only the host is compared
			int colon = pattern.lastIndexOf(':');
			// Only a single colon after the first character counts: "host:8080" becomes "host",
			// while an IPv6 address with several colons stays whole.
			if (colon > 0 && pattern.indexOf(':') == colon) {
				pattern = pattern.substring(0, colon);
			}
			if (pattern.startsWith("*.")) {
				pattern = pattern.substring(2);
			} else if (pattern.startsWith(".")) {
				pattern = pattern.substring(1);
			}
			// The dot keeps the boundary: "corp.test" excludes "api.corp.test" but not
			// "badcorp.test".
			if (target.equals(pattern) || target.endsWith("." + pattern)) {
				return true;
			}
		}
		return false;
	}
}
