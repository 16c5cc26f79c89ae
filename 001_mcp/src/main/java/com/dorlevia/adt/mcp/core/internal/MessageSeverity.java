package com.dorlevia.adt.mcp.core.internal;

/**
 * The severity of an ABAP message by its type letter.
 */
final class MessageSeverity {

    enum Severity {
        INFO, WARNING, ERROR, STOP
    }

    private MessageSeverity() {
    }

    /** S and I inform, W warns, E is an error, A and X stop; anything else informs. */
    static Severity parseSeverity(String type) {
        switch (type == null ? "" : type.trim().toUpperCase(java.util.Locale.ROOT)) {
            case "W":
                return Severity.WARNING;
            case "E":
                return Severity.ERROR;
            case "A":
            case "X":
                return Severity.STOP;
            default:
                return Severity.INFO;
        }
    }
}
