package com.dorlevia.adt.mcp.server;

/**
 * Geometry rule of the responsive dashboard layout.
 *
 * <p>Pure function, testable outside of SWT.
 */
public final class LayoutRule {

    private LayoutRule() {
    }

    /** Horizontal when the width exceeds the height. */
    public static boolean isHorizontal(int clientWidth, int clientHeight) {
        // The comparison is strict, so a square area such as 400x400 counts as vertical.
        return clientWidth > clientHeight;
    }
}
