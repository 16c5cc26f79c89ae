package com.dorlevia.adt.mcp.core;

/**
 * Resolves a named feature flag. When no source is configured the check falls back to the system
 * property of the same name.
 */
public interface FlagSource {

	/** Current state of a flag. */
	boolean isOn(String name);

	/**
	 * State of a flag from a source, falling back to the system property of the same name when no
	 * source is given.
	 *
	 * @param name flag name, also the system property to read
	 * @param source configured source, or null
	 */
	static boolean flagOn(String name, FlagSource source) {
		// Only "true", in any letter case, turns a flag on. An absent property parses as false.
		return source != null ? source.isOn(name) : Boolean.parseBoolean(System.getProperty(name));
	}
}
