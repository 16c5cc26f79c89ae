package com.dorlevia.adt.mcp.core.internal;

/**
 * An ADT backend error with its HTTP status and the backend's exception type, so callers can tell
 * failure kinds apart without parsing message text.
 */
public class AdtHttpException extends RuntimeException {

	/**
	 * Needed because RuntimeException is Serializable.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * The raw HTTP status, compared against 403 by LockErrors.
	 */
	private final int statusCode;
	/** The backend's exception type, may be null. */
	private final String errorType;

	/**
	 * @param statusCode HTTP status of the response that failed
	 * @param errorType  the backend exception type, may be null
	 * @param message    the error message
	 */
	public AdtHttpException(int statusCode, String errorType, String message) {
		// Passed to super so getMessage returns it; the lock failure messages quote it.
		super(message);
		this.statusCode = statusCode;
		this.errorType = errorType;
	}

	/** As {@link #AdtHttpException(int, String, String)}, carrying the underlying cause. */
	public AdtHttpException(int statusCode, String errorType, String message, Throwable cause) {
		super(message, cause);
		this.statusCode = statusCode;
		this.errorType = errorType;
	}

	/** The HTTP status of the failed response. */
	public int getStatusCode() {
		return statusCode;
	}

	/** The backend's exception type; may be null. */
	public String getErrorType() {
		return errorType;
	}
}
