package com.dorlevia.adt.mcp.core.internal;

/**
 * Error classification and message wording for object lock and unlock requests. An ADT error with
 * HTTP 403 and type {@code ExceptionResourceNoAccess} counts as a no access error; the failure
 * messages carry status, error type and server message.
 */
public final class LockErrors {

	/** HTTP status of a no access error. */
	private static final int FORBIDDEN_STATUS = 403;

	/** Error type of a no access error. */
	private static final String NO_ACCESS_TYPE = "ExceptionResourceNoAccess"; //$NON-NLS-1$

	private LockErrors() {
	}

	/** True for an ADT error with HTTP 403 and type {@code ExceptionResourceNoAccess}. */
	public static boolean isNoAccessError(AdtHttpException e) {
		// Both the status and the type must match. A null error type never matches, since equals
		// is called on the constant.
		return e.getStatusCode() == FORBIDDEN_STATUS && NO_ACCESS_TYPE.equals(e.getErrorType());
	}

	/** Failure message for an object that could not be locked. */
	public static String lockFailureMessage(AdtHttpException e, String target) {
		// A null error type or message is written as the text "null".
		return "The object " + target + " could not be locked. HTTP " + e.getStatusCode() //$NON-NLS-1$ //$NON-NLS-2$
				+ ", " + e.getErrorType() + ". Server message: " + e.getMessage() + "."; //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** Failure message for an object that could not be unlocked. */
	public static String unlockFailureMessage(AdtHttpException e, String target) {
		return "The object " + target + " could not be unlocked. HTTP " + e.getStatusCode() //$NON-NLS-1$ //$NON-NLS-2$
				+ ", " + e.getErrorType() + ". Server message: " + e.getMessage() + "."; //$NON-NLS-1$ //$NON-NLS-2$
	}
}
