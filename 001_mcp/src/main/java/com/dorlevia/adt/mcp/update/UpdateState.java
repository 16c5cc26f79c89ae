package com.dorlevia.adt.mcp.update;

import java.time.Instant;

/**
 * The stored facts of the update check: when it last looked, and the
 * version that has been shown.
 */
public interface UpdateState {

	/** When the check last looked, or {@code null} for never. */
	Instant lastCheck();

	/**
	 * Set after every look that got past the due test, failed or not; UpdateCheck.due measures the
	 * interval from it.
	 */
	void setLastCheck(Instant instant);

	/** The version that has been shown, or {@code null} for none. */
	String shownVersion();

	void setShownVersion(String version);

	/**
	 * Called when the installed version is the newest; does nothing unless
	 * an implementation has something to forget.
	 */
	default void clearUpdate() {
	}
}
