package com.dorlevia.adt.mcp.core.internal;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

/**
 * Messages of the plug-in: written to the Eclipse log of the core bundle, or to stderr outside an
 * OSGi framework (or where the framework has no Eclipse runtime).
 */
public final class Logger {

    private static final String PLUGIN_ID = "com.dorlevia.adt.mcp.plugin";

    private Logger() {
    }

    public static void info(String message) {
        log(IStatus.INFO, message, null);
    }

    public static void warn(String message) {
        log(IStatus.WARNING, message, null);
    }

    public static void error(String message, Throwable error) {
        log(IStatus.ERROR, message, error);
    }

    private static void log(int severity, String message, Throwable error) {
        Bundle bundle = FrameworkUtil.getBundle(Logger.class);
        if (bundle != null) {
            try {
                Platform.getLog(bundle).log(new Status(severity, PLUGIN_ID, message, error));
                return;
            } catch (LinkageError | RuntimeException e) {
                // no Eclipse runtime in this framework: fall through to stderr
            }
        }
        String level = severity == IStatus.ERROR ? "ERROR" : severity == IStatus.WARNING ? "WARN" : "INFO";
        System.err.println("[adt-mcp] " + level + " " + message);
        if (error != null) {
            error.printStackTrace();
        }
    }
}
