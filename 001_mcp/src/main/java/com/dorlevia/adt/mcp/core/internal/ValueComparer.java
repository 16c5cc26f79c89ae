package com.dorlevia.adt.mcp.core.internal;

/**
 * Compares DDIC field values of two systems by what they mean rather than by their spelling.
 */
final class ValueComparer {

    private ValueComparer() {
    }

    /**
     * Whether two values of the field are equal: the same after trimming, a missing value and an
     * empty one, numbers with and without leading zeros, and the flags X/true and ""/false.
     */
    static boolean equalByRule(String field, String first, String second) {
        String a = canonical(first);
        String b = canonical(second);
        return a.equals(b);
    }

    private static String canonical(String value) {
        String trimmed = value == null ? "" : value.trim();
        if (trimmed.equalsIgnoreCase("X") || trimmed.equalsIgnoreCase("true")) {
            return "true";
        }
        if (trimmed.equalsIgnoreCase("false")) {
            return "";
        }
        if (trimmed.matches("\\d+")) {
            return trimmed.replaceFirst("^0+(?=\\d)", "");
        }
        return trimmed;
    }
}
