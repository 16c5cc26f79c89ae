package com.dorlevia.adt.mcp.example;

import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.jar.JarFile;

import org.osgi.framework.Bundle;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

import standin.SapSystemStandIn;

/**
 * The part of the host program that Eclipse with ADT plays in the workbench: a SAP system for each
 * name (the stand-in, reached through the destination setting), an Equinox framework with the
 * runtime bundles, the stubs bundle and the core bundle, and the service the core bundle offers.
 */
public final class Host implements AutoCloseable {

    /** The bundles installed, in this order; the jars come from the bundles folder. */
    static final List<String> BUNDLES = List.of("org.osgi.service.prefs", "org.osgi.service.event",
            "org.eclipse.equinox.common", "org.eclipse.equinox.preferences", "org.eclipse.equinox.registry",
            "org.eclipse.core.jobs", "org.eclipse.core.contenttype", "org.eclipse.equinox.app", "org.eclipse.core.runtime",
            "org.eclipse.compare.core", "com.google.gson", "slf4j.api", "org.eclipse.jetty.util", "org.eclipse.jetty.io",
            "org.eclipse.jetty.http", "org.eclipse.jetty.server", "com.sap.adt.stubs", "com.dorlevia.adt.mcp.core");

    private final Framework framework;
    private final Bundle core;
    private final List<SapSystemStandIn> systems = new ArrayList<>();

    private Host(Framework framework, Bundle core) {
        this.framework = framework;
        this.core = core;
    }

    /**
     * Starts a stand-in for each system name (the destination setting points the name at it) and
     * the framework with its state in {@code work}; the core bundle is started.
     */
    public static Host start(Path bundles, Path work, List<String> systemNames) throws Exception {
        Map<String, String> config = new HashMap<>();
        config.put(Constants.FRAMEWORK_STORAGE, work.resolve("osgi").toString());
        config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
        config.put("osgi.instance.area", work.resolve("instance").toUri().toString());
        // slf4j (Jetty's log API) asks for a service loader mediator; without one it logs nowhere
        config.put(Constants.FRAMEWORK_SYSTEMCAPABILITIES_EXTRA, "osgi.extender;osgi.extender=osgi.serviceloader.processor;"
                + "version:Version=1.0,osgi.serviceloader;osgi.serviceloader=org.slf4j.spi.SLF4JServiceProvider");
        Framework framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(config);
        framework.start();
        Host host = null;
        try {
            Map<String, Path> jars = new HashMap<>();
            try (var files = Files.list(bundles)) {
                for (Path jar : (Iterable<Path>) files::iterator) {
                    try (JarFile file = new JarFile(jar.toFile())) {
                        String name = file.getManifest() == null ? null
                                : file.getManifest().getMainAttributes().getValue(Constants.BUNDLE_SYMBOLICNAME);
                        if (name != null) {
                            jars.put(name.split(";")[0].trim(), jar);
                        }
                    }
                }
            }
            List<Bundle> installed = new ArrayList<>();
            for (String name : BUNDLES) {
                Path jar = jars.get(name);
                if (jar == null) {
                    throw new IllegalStateException("The bundle " + name + " is not in " + bundles + ".");
                }
                installed.add(framework.getBundleContext().installBundle(jar.toUri().toString()));
            }
            host = new Host(framework, installed.get(installed.size() - 1));
            for (String name : systemNames) {
                SapSystemStandIn standIn = SapSystemStandIn.start();
                host.systems.add(standIn);
                System.setProperty("adt.destination." + name, standIn.url());
            }
            host.core.start();
            return host;
        } catch (Exception | Error e) {
            try {
                (host != null ? host : new Host(framework, null)).close();
            } catch (Exception suppressed) {
                e.addSuppressed(suppressed);
            }
            throw e;
        }
    }

    /** The folder of the bundle jars beside this class's build output: target/bundles. */
    public static Path defaultBundles() throws Exception {
        return Path.of(Host.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParent().resolve("bundles");
    }

    /** A class of the core bundle, as the framework loads it. */
    public Class<?> coreClass(String name) throws ClassNotFoundException {
        return core.loadClass(name);
    }

    /** The running McpServerService. */
    public Object service() throws Exception {
        return call(coreClass("com.dorlevia.adt.mcp.core.McpServerService"), null, "getDefault");
    }

    /** Calls a public method of a core object (or a static one with target null) by name and argument count. */
    public static Object call(Class<?> type, Object target, String method, Object... args) throws Exception {
        for (Method candidate : type.getMethods()) {
            if (candidate.getName().equals(method) && candidate.getParameterCount() == args.length) {
                try {
                    return candidate.invoke(target, args);
                } catch (java.lang.reflect.InvocationTargetException e) {
                    throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
                }
            }
        }
        throw new NoSuchMethodException(type.getName() + "." + method + "/" + args.length);
    }

    /** Calls a method of the service. */
    public Object service(String method, Object... args) throws Exception {
        Object service = service();
        return call(service.getClass(), service, method, args);
    }

    /** Stores a setting through the core bundle's settings. */
    public void setting(String key, String value) throws Exception {
        call(coreClass("com.dorlevia.adt.mcp.core.CorePreferences"), null, "setString", key, value);
    }

    @Override
    public void close() throws Exception {
        framework.stop();
        framework.waitForStop(10_000);
        systems.forEach(SapSystemStandIn::stop);
    }

    /** A folder for a run's state. */
    public static Path workFolder(String name) throws IOException {
        return Files.createDirectories(Path.of("target", name));
    }
}
