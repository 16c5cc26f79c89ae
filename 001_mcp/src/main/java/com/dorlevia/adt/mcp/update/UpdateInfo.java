package com.dorlevia.adt.mcp.update;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One completed check with a newer release behind it.
 *
 * @param installed the installed version
 * @param latest    the newest published version
 * @param latestDate the day that version was released
 * @param versions  the published releases newer than the installed one
 * @param link      where to take it
 */
public record UpdateInfo(String installed, String latest, String latestDate,
		List<LatestFile.Section> versions, DownloadLink link) {

	public UpdateInfo {
		// Copied and made unmodifiable; a null list throws, so versions is never null and later
		// changes to the caller's list do not reach it.
		versions = Collections.unmodifiableList(new ArrayList<>(versions));
	}
}
