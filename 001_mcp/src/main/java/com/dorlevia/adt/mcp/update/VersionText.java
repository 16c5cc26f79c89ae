package com.dorlevia.adt.mcp.update;

/**
 * The three-place version numbers and their order in one place, so that "newer" has no second
 * definition.
 */
public final class VersionText {

    private VersionText() {
    }

    /**
     * Reads major.minor.patch. Leading zeros are allowed ("1.02.3" is accepted and "1.2.3" is the
     * same version). Pre-release texts, missing parts and text in place of a number are not version
     * numbers; they return null and never mark "newer" as true.
     */
    public static int[] parse(String text) {
        if (text == null) {
            return null;
        }
        // The limit of -1 keeps trailing empty parts, so "1.2.3." splits into four parts and is
        // rejected.
        String[] parts = text.trim().split("\\.", -1);
        if (parts.length != 3) {
            return null;
        }
        int[] version = new int[3];
        for (int i = 0; i < 3; i++) {
            String part = parts[i];
            // At most nine digits keep parseInt within int range; 999999999 is below 2147483647.
            if (part.isEmpty() || part.length() > 9) {
                return null;
            }
            for (int c = 0; c < part.length(); c++) {
                char ch = part.charAt(c);
                // Only ASCII digits pass, so signs such as "+1", which parseInt would accept, are
                // rejected.
                if (ch < '0' || ch > '9') {
                    return null;
                }
            }
            version[i] = Integer.parseInt(part);
        }
        return version;
    }

    /** The text is a three-place version number. */
    public static boolean comparable(String a) {
        return parse(a) != null;
    }

    /**
     * The comparison of the numeric parts; throws for text that is not a version number, so there
     * is no hidden fallback.
     */
    public static int compare(String a, String b) {
        int[] x = parse(a);
        int[] y = parse(b);
        if (x == null || y == null) {
            throw new IllegalArgumentException("The version text " + (x == null ? a : b) + " is not comparable.");
        }
        for (int i = 0; i < 3; i++) {
            if (x[i] != y[i]) {
                // The first differing part decides, so 1.10.0 is newer than 1.9.5.
                return Integer.compare(x[i], y[i]);
            }
        }
        return 0;
    }

    /** The first version number is newer when both are comparable and the first is larger. */
    public static boolean newer(String candidate, String installed) {
        // Both texts are checked first, so compare never throws here and unreadable text gives
        // false.
        return comparable(candidate) && comparable(installed) && compare(candidate, installed) > 0;
    }
}
