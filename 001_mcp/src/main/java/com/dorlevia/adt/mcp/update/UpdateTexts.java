package com.dorlevia.adt.mcp.update;

import java.util.List;

/**
 * The update texts, so that the format has one single definition.
 */
public final class UpdateTexts {

    /** The designation of the package in the check information text. */
    public static final String PACKAGE = "the installed package";

    /** The known update sites in the known-update-sites instruction text. */
    public static final String ECLIPSE_SITES = "the known update sites";

    /** The guide that names the update site. */
    public static final String ECLIPSE_GUIDE = "install/eclipse.md";

    /** The prefix of every check information text. */
    private static final String CHECK = "Update check: ";

    private UpdateTexts() {
    }

    /** The check information text when an update is present. */
    public static String available(UpdateInfo info) {
        // The date in brackets appears only when one is known; a link that is null or not found
        // yields the missing-link text instead of a URL.
        return CHECK + "EPOD " + info.latest() + " is available" + dateInBrackets(info.latestDate())
                + ". Installed: " + info.installed() + ". " + linkSentences(info.link());
    }

    /** The check information text when the installed version is the newest one. */
    public static String newest(String installed) {
        return CHECK + "EPOD " + installed + " is the newest version.";
    }

    /** The check information text when no answer came from the given site. */
    public static String noAnswer(String site) {
        return CHECK + "no answer from the update site (" + site + "). Next check in 24 hours.";
    }

    /** The check information text on a reading failure; the flag marks which interval applies. */
    public static String checkFailed(String detail, boolean dailyErrors) {
        // A true flag gives the 24-hour interval and a false flag the 1-hour interval.
        return CHECK + "the check failed (" + detail + "). Next check in "
                + (dailyErrors ? "24 hours." : "1 hour.");
    }

    /** The check information text when the notice cannot be delivered; it points to the error log. */
    public static String noticeFailed(String installed, String detail) {
        return CHECK + "the notice of EPOD " + installed + " failed (" + detail
                + "). The error log holds the details.";
    }

    /** The check information text when the version of the installed package is unknown. */
    public static String unknownInstalled() {
        return CHECK + "the installed EPOD version is unknown. The check sent no request."
                + " Next check in 24 hours.";
    }

    /** The headline of the popup window. */
    public static String popupTitle(UpdateInfo info) {
        return "EPOD ADT MCP Server " + info.latest() + " is available";
    }

    /** The head line of the popup window. */
    public static String popupHead(UpdateInfo info) {
        String released = info.latestDate();
        // The released sentence is left out for a null or blank date, so the head never reads
        // "Released: ." with nothing in it.
        return "Installed: " + info.installed() + "."
                + ((released == null || released.isBlank()) ? "" : " Released: " + released + ".");
    }

    /** The download link text when the link is not present in the installed package. */
    public static String missingLink(DownloadLink link) {
        // With no link or no location, the text names the installed package; the guide sentence is
        // added only when the link names a guide.
        String where = link == null || link.where() == null ? PACKAGE : link.where();
        String text = "Download link: not found in " + where + ".";
        if (link != null && link.guide() != null) {
            text += " The guide " + link.guide() + " names the site.";
        }
        return text;
    }

    /** The local update site sentence, or null when there is none. */
    public static String localSite(DownloadLink link) {
        if (link == null || link.localSite() == null) {
            return null;
        }
        String version = link.localVersion() == null ? "an unknown version" : link.localVersion();
        return "The local update site " + link.localSite() + " holds " + version + ".";
    }

    /** Both sentences of the download link text (link and local site) for the check information text. */
    public static String linkSentences(DownloadLink link) {
        // A null link and a link that was not found both take the missing-link text, so url() is
        // read only from a found link.
        if (link == null || !link.found()) {
            return missingLink(link);
        }
        String sentence = "Download: " + link.url() + ".";
        String localSite = localSite(link);
        return localSite == null ? sentence : sentence + " " + localSite;
    }

    /** The change list, one section per release. */
    public static String sections(List<LatestFile.Section> changes) {
        StringBuilder out = new StringBuilder();
        for (LatestFile.Section section : changes) {
            // The blank line goes only between sections, never before the first; an empty list
            // gives an empty string.
            if (out.length() > 0) {
                out.append("\n\n");
            }
            out.append("## ").append(section.version());
            if (section.date() != null && !section.date().isBlank()) {
                out.append(" — ").append(section.date());
            }
            // Null changes count as empty, and a body that is only whitespace leaves the heading
            // on its own line.
            String body = section.changes() == null ? "" : section.changes().strip();
            if (!body.isEmpty()) {
                out.append('\n').append(body);
            }
        }
        return out.toString();
    }

    /** The single line under the standalone transport. */
    public static String standaloneLine(UpdateInfo info) {
        String line = "Update: EPOD " + info.latest() + " is available. Installed: "
                + info.installed() + ". ";
        DownloadLink link = info.link();
        // Unlike the check text, this line leaves out the local site sentence and puts no period
        // after the URL.
        return line + (link == null || !link.found() ? missingLink(link) : "Download: " + link.url());
    }

    private static String dateInBrackets(String released) {
        // A null or blank date gives an empty string, so no empty brackets appear.
        return released == null || released.isBlank() ? "" : " (" + released + ")";
    }
}
