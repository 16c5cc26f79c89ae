package com.dorlevia.adt.mcp.update;

/**
 * Where the new version can be taken from ({@link #url()}).
 *
 * @param url       the address to take, or {@code null} when none was found
 * @param localSite the site folder it was read from, when it was found on disk
 * @param localVersion the version held in that folder
 * @param where     for display, what was looked at and came up empty, when {@code url} is null
 * @param guide     the page that explains it, when {@code url} is null
 */
public record DownloadLink(String url, String localSite, String localVersion,
		String where, String guide) {

	/** A link that is only an address. */
	public static DownloadLink of(String url) {
		return new DownloadLink(url, null, null, null, null);
	}

	/** A link read from a site folder on disk, with the version it holds. */
	public static DownloadLink fromLocalSite(String url, String localSite, String localVersion) {
		return new DownloadLink(url, localSite, localVersion, null, null);
	}

	/** Nothing was found: {@code where} was looked at, {@code guide} explains. */
	public static DownloadLink missing(String where, String guide) {
		// url stays null here, so found() is false for every link built this way.
		return new DownloadLink(null, null, null, where, guide);
	}

	/** Whether a usable address was found. */
	public boolean found() {
		// A blank address counts as none, the same as null, so callers need only this check before
		// using url().
		return url != null && !url.isBlank();
	}
}
