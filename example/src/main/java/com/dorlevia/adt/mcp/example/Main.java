package com.dorlevia.adt.mcp.example;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.IntSupplier;

/**
 * Starts the plug-in here as the workbench start does: the host (stand-in SAP systems, Equinox
 * with the core bundle), then the service opened on a state folder, each system connected with its
 * stored mode, and the server started on the configured port. Prints the MCP client configuration
 * and runs until stopped.
 *
 * <p>Arguments: the system names (default A4H), and {@code --port N} to store the port setting.
 */
public final class Main {

    private Main() {
    }

    public static void main(String[] args) throws Exception {
        List<String> systems = new ArrayList<>();
        String port = null;
        for (int i = 0; i < args.length; i++) {
            if ("--port".equals(args[i]) && i + 1 < args.length) {
                port = args[++i];
            } else {
                systems.add(args[i]);
            }
        }
        if (systems.isEmpty()) {
            systems.add("A4H");
        }
        Path work = Host.workFolder("example-run");
        Host host = Host.start(Host.defaultBundles(), work, systems);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                host.close();
            } catch (Exception e) {
                // stopping anyway
            }
        }));
        if (port != null) {
            host.setting("mcp.server.port", port);
        }
        host.service("open", work.resolve("security-log"));
        // As Startup does: the full-source threshold of the element reads comes from the settings.
        Class<?> preferences = host.coreClass("com.dorlevia.adt.mcp.core.CorePreferences");
        IntSupplier threshold = () -> {
            try {
                return (Integer) Host.call(preferences, null, "getInt", "mcp.source.full.threshold");
            } catch (Exception e) {
                return 0;
            }
        };
        Host.call(host.coreClass("com.dorlevia.adt.mcp.core.internal.ObjectStructureReader"), null,
                "setThresholdSupplier", threshold);
        for (String system : systems) {
            host.service("connect", system);
            host.service("applyStoredMode", system);
        }
        int configured = (Integer) host.service("configuredPort");
        host.service("start", configured);
        System.out.println(Host.call(host.coreClass("com.dorlevia.adt.mcp.core.McpServerService"), null, "clientConfig",
                configured, host.service("authToken")));
        System.out.println("Connected systems: " + host.service("connectedNames") + ". Stop with Ctrl+C.");
        Thread.currentThread().join();
    }
}
