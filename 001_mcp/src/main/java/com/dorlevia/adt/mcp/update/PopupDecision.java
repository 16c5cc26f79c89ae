package com.dorlevia.adt.mcp.update;

import java.util.function.BooleanSupplier;

/**
 * Whether a new release is worth a pop-up: not when it has been shown
 * before, and not when p2 reports it already.
 */
public enum PopupDecision {

	/** The pop-up may be shown. */
	SHOW,

	/** The version has been shown before — stay quiet. */
	SHOWN_BEFORE,

	/** p2 reports the update — stay quiet. */
	P2_REPORTS;

	/**
	 * Decides whether the check's outcome may become a pop-up.
	 *
	 * @param shownMemo the version the pop-up has been shown for
	 *                  ({@code null} when none)
	 * @param current   the version to decide on
	 * @param reporter  whether p2 reports the update
	 */
	public static PopupDecision decide(String shownMemo, String current, BooleanSupplier reporter) {
		// Checked first, so the reporter is not asked about a version already shown; the match is
		// exact text.
		if (shownMemo != null && shownMemo.equals(current)) {
			return SHOWN_BEFORE;
		}
		// The reporter is called at most once per decision.
		return reporter.getAsBoolean() ? P2_REPORTS : SHOW;
	}
}
