package com.dorlevia.adt.mcp.update;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The download address of a site folder on disk, read from its
 * {@value #SITE_FILE} file, together with the newest version its
 * {@value #COMPOSITE} lists.
 */
public final class SiteFolder {

	/** The file in the site folder that holds the download address. */
	public static final String SITE_FILE = "epod-site.properties";

	/** The property holding the download address. */
	public static final String KEY = "download";

	/** The p2 composite that lists the site's versions. */
	static final String COMPOSITE = "compositeContent.xml";

	/** The line naming a version's folder, as {@code compositeContent.xml} writes it. */
	private static final Pattern CHILD = Pattern.compile("<child\\s+location\\s*=\\s*['\"]([^'\"]+)['\"]");

	private SiteFolder() {
	}

	/**
	 * The download address the site in {@code dir} names, tagged with the
	 * folder and its newest version — or {@code null} when the folder is no
	 * p2 composite site, or when it names no address.
	 */
	public static DownloadLink read(Path dir) {
		// Without the composite file the folder is not a site, even when it holds a site file.
		if (dir == null || !Files.isRegularFile(dir.resolve(COMPOSITE))) {
			return null;
		}
		String url = readKey(dir.resolve(SITE_FILE));
		// The version may be null when no child location reads as one; the link is still returned.
		return url == null ? null
				: DownloadLink.fromLocalSite(url, dir.toString(), newestChild(dir.resolve(COMPOSITE)));
	}

	/** The download address a site file names, or {@code null} when it names none. */
	public static String readKey(Path siteFile) {
		if (siteFile == null || !Files.isRegularFile(siteFile)) {
			return null;
		}
		Properties properties = new Properties();
		try (Reader in = Files.newBufferedReader(siteFile, StandardCharsets.UTF_8)) {
			properties.load(in);
		} catch (IOException | IllegalArgumentException e) {
			return null;
		}
		String url = properties.getProperty(KEY);
		return url == null || url.isBlank() ? null : url.trim();
	}

	/** The newest version the composite lists, or {@code null} when none of its children is one. */
	static String newestChild(Path composite) {
		String xml;
		try {
			xml = Files.readString(composite, StandardCharsets.UTF_8);
		} catch (IOException e) {
			return null;
		}
		String newest = null;
		Matcher location = CHILD.matcher(xml);
		while (location.find()) {
			// Only the first three dot parts count: "1.4.2.qualifier" gives 1.4.2, while "1.4" is
			// skipped.
			String[] parts = location.group(1).split("\\.");
			if (parts.length < 3) {
				continue;
			}
			String version = parts[0] + '.' + parts[1] + '.' + parts[2];
			// Strictly greater, so among equal versions the first one stays.
			if (VersionText.comparable(version) && (newest == null || VersionText.compare(version, newest) > 0)) {
				newest = version;
			}
		}
		return newest;
	}
}
