package com.dorlevia.adt.mcp.update;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The update site's {@code latest.json}: the newest version, its release
 * date, and the listed releases with their changes.
 */
public record LatestFile(String version, String date, List<Section> versions) {

	/** One release: the version, when it was released, what changed. */
	public record Section(String version, String date, String changes) {
	}

	public LatestFile {
		// Copied and wrapped, so a later change to the caller's list does not reach the record,
		// and the record's list cannot be changed; a null list throws.
		versions = Collections.unmodifiableList(new ArrayList<>(versions));
	}

	/**
	 * Reads the file body.
	 *
	 * @throws UpdateFailure when the body is not JSON, names no usable
	 *                       version, or names one that is not a version
	 *                       number
	 */
	public static LatestFile parse(String json) {
		JsonElement parsed;
		try {
			parsed = JsonParser.parseString(json);
		} catch (JsonParseException e) {
			throw new UpdateFailure("the file is not valid JSON");
		}
		// A top-level array, string or number is refused, as is malformed text.
		if (parsed == null || !parsed.isJsonObject()) {
			throw new UpdateFailure("the file is not a JSON object");
		}
		JsonObject root = parsed.getAsJsonObject();
		String version = string(root, "version");
		if (version == null || version.isBlank()) {
			throw new UpdateFailure("the file names no version");
		}
		// Only the top-level version must be a comparable number; a section needs only a non-blank
		// version.
		if (!VersionText.comparable(version)) {
			throw new UpdateFailure("the file names the version " + version + ", which is not a version number");
		}
		String date = string(root, "date");

		List<Section> sections = new ArrayList<>();
		JsonElement listed = root.get("versions");
		if (listed != null && listed.isJsonArray()) {
			for (JsonElement entry : listed.getAsJsonArray()) {
				// Entries that are no object or carry no version are skipped, not fatal.
				if (!entry.isJsonObject()) {
					continue;
				}
				JsonObject item = entry.getAsJsonObject();
				String sectionVersion = string(item, "version");
				if (sectionVersion == null || sectionVersion.isBlank()) {
					continue;
				}
				String sectionDate = string(item, "date");
				String changes = string(item, "changes");
				// A missing date or change text becomes an empty string, so Section fields are
				// never null; versions and dates are trimmed, changes are kept as written.
				sections.add(new Section(sectionVersion.trim(), sectionDate == null ? "" : sectionDate.trim(),
						changes == null ? "" : changes));
			}
		}
		return new LatestFile(version.trim(), date == null ? "" : date.trim(), sections);
	}

	/**
	 * The sections newer than {@code installed}, in the order the file
	 * lists them.
	 */
	public List<Section> sectionsAfter(String installed) {
		List<Section> after = new ArrayList<>();
		for (Section section : versions) {
			// The file's listing order is kept; nothing is sorted by version here.
			if (VersionText.newer(section.version(), installed)) {
				after.add(section);
			}
		}
		return after;
	}

	/** The string at {@code name}, or {@code null} when absent, null or not text. */
	private static String string(JsonObject json, String name) {
		JsonElement element = json.get(name);
		// A number or boolean under the key counts as absent, not as its text.
		return element != null && element.isJsonPrimitive() && element.getAsJsonPrimitive().isString()
				? element.getAsString()
				: null;
	}
}
