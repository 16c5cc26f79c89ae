package com.dorlevia.adt.mcp.core;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * OSGi lifecycle of the core bundle. Seeds the default preferences on start and shuts the server
 * service down and saves the settings when the bundle stops.
 */
public class CoreActivator implements BundleActivator {

	@Override
	public void start(BundleContext context) throws Exception {
		// Seeds the default scope before anything reads the settings, so unset keys return the
		// seeded values.
		CorePreferences.initializeDefaults();
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		// Stops the server first so the flush below persists whatever the session left pending.
		McpServerService.shutdownDefault();
		CorePreferences.flush();
	}
}
