package com.dorlevia.adt.mcp.core.internal;

import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.Version;

/**
 * The installed version of the plug-in, as the update check compares it.
 */
public final class Updates {

    private Updates() {
    }

    /** The core bundle's version as major.minor.micro; null outside a framework. */
    public static String installedVersion() {
        Bundle bundle = FrameworkUtil.getBundle(Updates.class);
        if (bundle == null) {
            return null;
        }
        Version version = bundle.getVersion();
        return version.getMajor() + "." + version.getMinor() + "." + version.getMicro();
    }
}
