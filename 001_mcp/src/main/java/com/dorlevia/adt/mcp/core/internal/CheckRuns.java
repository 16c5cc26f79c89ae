package com.dorlevia.adt.mcp.core.internal;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

/**
 * Check runs for ABAP sources: the check object list with base64 artifacts, the start position
 * of a finding and the include type of a source URI.
 */
public final class CheckRuns {

    /** Path of the check runs. */
    public static final String CHECKRUNS_PATH = "/sap/bc/adt/checkruns";

    /** Reporter of the ABAP repository check. */
    public static final String ABAP_REPORTER_NAME = "abapCheckRun";

    /** Path of the check runs with the reporter of the ABAP repository check. */
    public static final String CHECKRUNS_WITH_REPORTER_PATH =
            CHECKRUNS_PATH + "?reporters=" + ABAP_REPORTER_NAME;

    /** Content type of the check object list. */
    public static final String CHECK_OBJECTS_TYPE =
            "application/vnd.sap.adt.checkobjects+xml";

    /** Accepted type of the check messages. */
    public static final String CHECK_MESSAGES_TYPE =
            "application/vnd.sap.adt.checkmessages+xml";

    /** The {@code status} value of a check message whose source was not processed. */
    public static final String NOT_PROCESSED_STATUS = "notProcessed";

    /**
     * Static members only; no instances.
     */
    private CheckRuns() {
    }

    /**
     * An artifact within a checkObject: the uri, the content and its content type.
     */
    public static final class Artifact {

        /** The include URI, for example {@code .../includes/PLOCAL}. */
        public final String uri;

        /** The in-memory content that the system checks instead of the stored one. */
        public final String content;

        /** The media type of the artifact content, written into the envelope as given. */
        public final String contentType;

        public Artifact(String uri, String content, String contentType) {
            this.uri = uri;
            this.content = content;
            this.contentType = contentType;
        }
    }

    /**
     * Run the check of one object.
     *
     * @param client     the authenticated client
     * @param objectUri  URI of the object
     * @param version    object version, for example "active" or "inactive"
     * @param artifacts  in-memory artifacts; null or empty checks the stored source
     * @return the check messages, as the system answered them
     */
    public static String runCheck(AdtClient client, String objectUri, String version,
            List<Artifact> artifacts) {
        // The check run URI is resolved again on each call.
        return client.post(
                resolveCheckRunUrl(client), buildCheckObjectList(objectUri, version, artifacts),
                CHECK_OBJECTS_TYPE, CHECK_MESSAGES_TYPE);
    }

    /**
     * Read the check run URI from the collection {@code checkruns} of the discovery.
     *
     * @return the collection href, with the reporter parameter unless the system uses its
     *         discovery and names no reporters link
     */
    static String resolveCheckRunUrl(AdtClient client) {
        // A client without a system ID is looked up under "".
        String reference = client.systemId() == null ? "" : client.systemId();
        AdtLinkResolver.AdtFeed checkrunsFeed = AdtLinkResolver.requireCollection(client, reference,
                "http://www.sap.com/adt/categories/check", "checkruns", CHECKRUNS_PATH, "the check run");
        // The reporter parameter is added when the feed has the reporters link, or when the system
        // does not use its discovery. A discovery system without the link gets the bare href.
        boolean hasReporterChoice = checkrunsFeed.link(
                "http://www.sap.com/adt/categories/check/relations/reporters") != null
                || !AdtLinkResolver.usesDiscovery(client, reference);

        // For example, /sap/bc/adt/checkruns?reporters=abapCheckRun.
        return checkrunsFeed.href + (hasReporterChoice ? "?" + "reporters" + "=" + ABAP_REPORTER_NAME : "");
    }

    /**
     * Build the check object list; each artifact carries its content in base64.
     */
    public static String buildCheckObjectList(String objectUri, String version,
            List<Artifact> artifacts) {
        StringBuilder body = new StringBuilder();
        body.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
            .append("<chkrun:checkObjectList xmlns:chkrun=\"http://www.sap.com/adt/checkrun\"")
            .append(" xmlns:adtcore=\"http://www.sap.com/adt/core\">\n")
            .append("  <chkrun:checkObject adtcore:uri=\"").append(escapeXml(objectUri)).append("\"")
            .append(" chkrun:version=\"").append(escapeXml(version)).append("\"");
        // Without artifacts the element closes itself, and the stored source is checked.
        if (artifacts == null || artifacts.isEmpty()) {
            body.append("/>\n");
        } else {
            body.append(">\n    <chkrun:artifacts>\n");
            for (Artifact artifact : artifacts) {
                body.append("      <chkrun:artifact");
                // The contentType attribute is left out when it is null or empty.
                if (artifact.contentType != null && !artifact.contentType.isEmpty()) {
                    body.append(" chkrun:contentType=\"")
                            .append(escapeXml(artifact.contentType)).append('"');
                }
                body.append(" chkrun:uri=\"").append(escapeXml(artifact.uri)).append("\">")
                    .append("<chkrun:content>")
                    .append(base64Content(artifact.content))
                    .append("</chkrun:content></chkrun:artifact>\n");
            }
            body.append("    </chkrun:artifacts>\n  </chkrun:checkObject>\n");
        }
        body.append("</chkrun:checkObjectList>");
        return body.toString();
    }

    /**
     * Encode a text as base64 of its UTF-8 bytes, with all line ends turned into CRLF first.
     */
    static String base64Content(String text) {
        // Order matters: CRLF to LF, then lone CR to LF, then every LF to CRLF. Without the first
        // step, CRLF would become CR CR LF. For example, a\rb\r\nc\n becomes a\r\nb\r\nc\r\n.
        String normalized = (text == null ? "" : text)
                .replace("\r\n", "\n").replace('\r', '\n').replace("\n", "\r\n");
        return Base64.getEncoder()
                .encodeToString(normalized.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Split a finding position like {@code #start=12,4} into its two numbers.
     *
     * @param start the URI of the finding
     * @return the two numbers, the second 0 when absent; {@code null} without {@code #start=}
     *         or when a number does not parse
     */
    public static int[] parseStartRange(String start) {
        if (start == null) {
            return null;
        }
        int marker = start.indexOf("#start=");
        if (marker < 0) {
            return null;
        }
        // For example, ...#start=12,4;end=12,9 gives 12,4, then {12, 4}; #start=7 gives {7, 0}.
        String range = start.substring(marker + "#start=".length());
        // Only the part up to the first semicolon is read.
        int semicolon = range.indexOf(';');
        if (semicolon >= 0) {
            range = range.substring(0, semicolon);
        }
        // An empty range splits into [""], which does not parse and gives null. Parts after the
        // second are ignored.
        String[] parts = range.split(",");
        try {
            int from = Integer.parseInt(parts[0].trim());
            int len = parts.length > 1 ? Integer.parseInt(parts[1].trim()) : 0;
            return new int[]{from, len};
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Read the include type out of a source URI: the decoded segment after {@code /includes/},
     * or "main" for a URI ending in {@code /source/main}.
     *
     * @return the lowercase include type, or null when the URI names none
     */
    public static String includeTypeFromUri(String sourceUri) {
        if (sourceUri == null) {
            return null;
        }
        String fragment = sourceUri;
        // The fragment is cut off first, so #start=... does not enter the include name or break
        // the /source/main check.
        int hash = fragment.indexOf('#');
        if (hash >= 0) {
            fragment = fragment.substring(0, hash);
        }
        int includesIndex = fragment.indexOf("/includes/");
        if (includesIndex >= 0) {
            String segment = fragment.substring(includesIndex + "/includes/".length());
            int slash = segment.indexOf('/');
            // Only the segment up to the next slash is decoded and lowercased.
            return AdtUris.decode(slash < 0 ? segment : segment.substring(0, slash))
                    .toLowerCase();
        }
        // Only an exact /source/main ending counts; a trailing slash or a query gives null.
        return fragment.endsWith("/source/main") ? "main" : null;
    }

    private static String escapeXml(String s) {
        if (s == null) {
            return "";
        }
        return s.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&apos;");
    }
}
