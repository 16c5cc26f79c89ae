package com.dorlevia.adt.mcp.tools;

/**
 * <p>Access mode of an SAP system:</p>
 * <ul>
 *   <li>{@link #READ_ONLY}: mutations refused;</li>
 *   <li>{@link #WRITE}: mutations allowed.</li>
 * </ul>
 */
public enum AccessMode {
    /**
     * WRITE is also the default BridgeRegistry seeds and reports for unknown systems.
     */
    WRITE("write"),
    READ_ONLY("read-only");

    /**
     * Display label.
     */
    private final String labelText;

    AccessMode(String labelText) {
        this.labelText = labelText;
    }

    /**
     * Display label.
     */
    public String label() {
        return labelText;
    }

    /**
     * Next mode, so a single toggle button can cycle ({@link #WRITE} &rarr; {@link #READ_ONLY} &rarr; {@link #WRITE}).
     */
    public AccessMode toggled() {
        // Any mode other than WRITE toggles to WRITE. A third constant would need its own branch.
        return this == WRITE ? READ_ONLY : WRITE;
    }
}
