package com.dorlevia.adt.mcp.server;

/**
 * Token estimation using the four-character rule.
 */
public final class TokenEstimate {

    private TokenEstimate() {
    }

    /**
     * Estimated size in tokens of a response of the given character count.
     *
     * @return the estimate; {@code null} if the character count is unknown
     */
    public static Long of(Integer charCount) {
        if (charCount == null) {
            return null;
        }
        // Division by 4.0, then round half up: 10 -> 2.5 -> 3, 5 -> 1.25 -> 1, 0 -> 0.
        return Math.round(charCount.intValue() / 4.0);
    }
}
