package com.dorlevia.adt.mcp.core.internal;

import com.dorlevia.adt.mcp.tools.AccessMode;

/**
 * The access mode of each system, kept in the settings under {@value #KEY_PREFIX}{@code <system>}
 * by its label; a system without a stored mode is in write mode.
 */
public final class ModeStore {

    static final String KEY_PREFIX = "mcp.mode.";

    private ModeStore() {
    }

    public static AccessMode load(ModePreferences preferences, String systemName) {
        String stored = preferences.read(KEY_PREFIX + systemName);
        return AccessMode.READ_ONLY.label().equals(stored) ? AccessMode.READ_ONLY : AccessMode.WRITE;
    }

    public static void store(ModePreferences preferences, String systemName, AccessMode mode) {
        preferences.write(KEY_PREFIX + systemName, mode.label());
    }
}
