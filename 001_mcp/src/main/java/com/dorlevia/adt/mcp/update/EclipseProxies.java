package com.dorlevia.adt.mcp.update;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.net.proxy.IProxyData;
import org.eclipse.core.net.proxy.IProxyService;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;

/**
 * The proxies Eclipse's {@link IProxyService} names, read from the OSGi
 * service registry.
 */
public final class EclipseProxies {

	private EclipseProxies() {
	}

	/**
	 * The proxies Eclipse names for {@code uri}, as {@link Proxy} entries, or
	 * an empty list when none is found — because the service isn't there,
	 * no entry has a host and port, or the lookup itself threw.
	 */
	public static List<Proxy> select(URI uri) {
		try {
			return query(uri);
		} catch (RuntimeException | LinkageError e) {
			return List.of();
		}
	}

	private static List<Proxy> query(URI uri) {
		// Outside an OSGi framework the class has no bundle, and the lookup ends with an empty
		// list.
		Bundle bundle = FrameworkUtil.getBundle(EclipseProxies.class);
		BundleContext context = bundle != null ? bundle.getBundleContext() : null;
		if (context == null) {
			return List.of();
		}
		ServiceReference<IProxyService> reference = context.getServiceReference(IProxyService.class);
		if (reference == null) {
			return List.of();
		}
		IProxyService service = context.getService(reference);
		if (service == null) {
			return List.of();
		}
		try {
			List<Proxy> proxies = new ArrayList<>();
			for (IProxyData data : service.select(uri)) {
				// an entry without host or port gives no address to build
				if (data.getHost() == null || data.getPort() <= 0) {
					continue;
				}
				// Every type but SOCKS, HTTPS included, becomes an HTTP proxy.
				Proxy.Type type = "SOCKS".equals(data.getType()) ? Proxy.Type.SOCKS : Proxy.Type.HTTP;
				// Left unresolved so the proxy, not the local resolver, looks up the name.
				proxies.add(new Proxy(type, InetSocketAddress.createUnresolved(data.getHost(), data.getPort())));
			}
			return proxies;
		} finally {
			// Each getService is paired with this release, also when select throws.
			context.ungetService(reference);
		}
	}
}
