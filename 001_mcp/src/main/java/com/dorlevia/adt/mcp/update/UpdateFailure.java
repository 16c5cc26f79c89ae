package com.dorlevia.adt.mcp.update;

/**
 * A retrieval that produced no usable {@code latest.json}: the transport
 * failed, the answer was not JSON, or it carried no usable version.
 */
public final class UpdateFailure extends RuntimeException {

	/**
	 * Throwable is Serializable, so this exception declares a fixed serial version.
	 */
	private static final long serialVersionUID = 1L;

	public UpdateFailure(String message) {
		super(message);
	}
}
