package com.dorlevia.adt.mcp.core.internal;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.LongConsumer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The ATC run: one worklist for one object, one run against it, and the read of the worklist.
 * <p>
 * The links of the worklist create, the run create and the worklist read come from the ATC
 * collections of the discovery. The fixed paths below are only the fallback when the system
 * names no template link there. The customized check variant comes from the collection
 * {@code atccustomizing}.
 * </p>
 * <p>
 * When the run template has the variable {@code clientWait}, the run is sent with
 * {@code clientWait=false}. Its status is then read from the {@code Location} path until the run
 * ends, and the worklist from the status link with the relation {@code .../results/worklistid}.
 * </p>
 */
public final class AtcRunService {

    /** The accepted types of the ATC customizing. */
    public static final String CUSTOMIZING_ACCEPT =
            "application/xml,"
            + " application/vnd.sap.atc.customizing-v1+xml,"
            + " application/vnd.sap.atc.customizing-v2+xml,"
            + " application/vnd.sap.atc.customizing-v3+xml";

    /** The property of the customizing that names the check variant. */
    static final String SYSTEM_CHECK_VARIANT_KEY = "systemCheckVariant";

    /** The accepted type of the worklist create: the answer is the worklist ID as plain text. */
    public static final String TEXT_PLAIN_TYPE = "text/plain";

    /** Content type of the run create body, the objectSets. */
    public static final String XML_CONTENT_TYPE = "application/xml";

    /** The accepted type of the answer of the run create without clientWait. */
    public static final String XML_ACCEPT_TYPE = "application/xml";

    /** The accepted type of the answer of the run create with clientWait. */
    public static final String RUN_ACCEPT_TYPE =
            "application/vnd.sap.atc.run.objectsets.v2+xml, application/xml";

    /** The accepted type of the status of a background run. */
    public static final String BACKGROUND_RUN_ACCEPT_TYPE = "application/vnd.sap.adt.backgroundrun.v1+xml";

    /** The accepted type of a worklist. */
    public static final String WORKLIST_ACCEPT_TYPE = "application/atc.worklist.v1+xml";

    /** The namespace of the background runs. */
    static final String BACKGROUND_RUNS_NS = "http://www.sap.com/adt/backgroundruns";
    /** The namespace of the links of the run status. */
    static final String ATOM_NS = "http://www.w3.org/2005/Atom";

    /** The fallback path of the worklist create, when the feed names none. */
    static final String WORKLIST_TEMPLATE =
            "/sap/bc/adt/atc/worklists{?checkVariant}";

    /** The fallback path of the run create, when the feed names none. */
    static final String RUN_TEMPLATE =
            "/sap/bc/adt/atc/runs{?worklistId}";

    /** The fallback path of the worklist read, when the feed names none. */
    static final String WORKLIST_READ_TEMPLATE =
            "/sap/bc/adt/atc/worklists/{worklistId}{?timestamp,usedObjectSet,includeExemptedFindings}";

    /** The wait between two status reads of a background run. */
    static final int POLL_INTERVAL_SECONDS = 4;

    /** The cap of the wait for a background run; past it the status reads stop with an error. */
    static final int MAX_WAIT_SECONDS = 300;

    /** The status of a run that has not ended yet. */
    private static final String STATUS_RUNNING = "running";

    /** A cancelled run ends without a worklist to read. */
    private static final String STATUS_CANCELLED = "cancelled";

    // The sleep between two status reads; Thread.sleep by default.
    static volatile LongConsumer sleeper = AtcRunService::pauseMillis;

    /**
     * Static members only; no instances.
     */
    private AtcRunService() {
    }

    /**
     * The result of a worklist create.
     */
    public static final class Worklist {

        /** The variant of the check, explicit or customized. */
        public final String checkVariant;

        /** True when the variant comes from the customizing of the system. */
        public final boolean defaulted;

        /** How often the status of the run was read, 0 for a run without clientWait. */
        public final int statusReads;

        /** The read worklist, exactly as the system delivered it. */
        public final String worklist;

        Worklist(String checkVariant, boolean defaulted, int statusReads, String worklist) {
            this.checkVariant = checkVariant;
            this.defaulted = defaulted;
            this.statusReads = statusReads;
            this.worklist = worklist;
        }
    }

    /**
     * Create a worklist for an object, run the check and read the worklist back.
     *
     * @param client        the authenticated client
     * @param systemId      the system whose discovery and customizing are read, also named in errors
     * @param objectUri     the ADT URI of the object to check
     * @param objectName    the object name in the run request
     * @param checkVariant  the variant to check against, null or empty uses the customizing default
     * @return the worklist and the used variant
     */
    public static Worklist createWorklist(AdtClient client, String systemId,
            String objectUri, String objectName, String checkVariant) {

        // A null or empty variant counts as not given; the customized one is read instead, and
        // defaulted records that for the caller.
        boolean defaulted = checkVariant == null || checkVariant.isEmpty();
        // readCheckVariant may return "" when the system names none; that value goes into the
        // template unchanged.
        String variant = defaulted ? readCheckVariant(client, systemId) : checkVariant;

        // Worklist create: the variant goes into the template, the answer is the worklist ID as plain text.
        String worklistLink = resolveTemplateLink(client, systemId,
                "atcworklists", "/sap/bc/adt/atc/worklists", "http://www.sap.com/adt/atc/relations/new",
                WORKLIST_TEMPLATE, "the ATC worklist create");
        // A template without the variable stops before any request.
        if (!AdtLinkResolver.hasVariable(worklistLink, "checkVariant")) {
            throw new IllegalStateException("The ATC worklist template of " + systemId + " ("
                    + worklistLink + ") has no variable checkVariant. EPOD sent no request.");
        }
        Map<String, String> arguments = new LinkedHashMap<>();
        arguments.put("checkVariant", variant);
        String worklistPath = AdtLinkResolver.expand(worklistLink, arguments);
        // The answer may be plain text or XML; parseWorklistId handles both and returns null when
        // it finds no ID.
        String worklistId = parseWorklistId(
                client.post(worklistPath, null, null, TEXT_PLAIN_TYPE));
        // No run is sent for a worklist whose ID is unknown.
        if (worklistId == null || worklistId.isEmpty()) {
            throw new IllegalStateException(
                    "Failed to create ATC worklist: could not extract worklist ID from response");
        }

        // The run create takes the worklistId only through its template.
        String runLink = resolveTemplateLink(client, systemId,
                "atcruns", "/sap/bc/adt/atc/runs", "http://www.sap.com/adt/atc/relations/worklist",
                RUN_TEMPLATE, "the ATC run");
        if (!AdtLinkResolver.hasVariable(runLink, "worklistId")) {
            throw new IllegalStateException("The ATC run template of " + systemId + " ("
                    + runLink + ") has no variable worklistId. EPOD sent no request.");
        }
        // clientWait=false is sent only when the template has the variable.
        boolean clientWait = AdtLinkResolver.hasVariable(runLink, "clientWait");
        Map<String, String> runArguments = new LinkedHashMap<>();
        runArguments.put("worklistId", worklistId);
        if (clientWait) {
            runArguments.put("clientWait", "false");
        }
        String runPath = AdtLinkResolver.expand(runLink, runArguments);
        String runBody = buildRunRequest(objectUri, objectName);

        // Stays 0 on the branch without clientWait, as the Worklist field promises.
        int statusReads = 0;
        String worklistPath2;
        if (clientWait) {
            // The run answers with its status path in the Location header.
            var runPost = client.postWithResponse(runPath, runBody, XML_CONTENT_TYPE, RUN_ACCEPT_TYPE);
            String statusPath = runPost.location();
            if (statusPath == null || statusPath.isEmpty()) {
                throw new IllegalStateException("The ATC run answer of " + systemId
                        + " for worklist " + worklistId
                        + " has no Location header. EPOD read no status and no result.");
            }

            // The status is read every four seconds, for at most five minutes.
            String workListHref = null;
            // Counts only the planned sleeps, not the request time, so the real wait is longer
            // than MAX_WAIT_SECONDS. With 4 s per read, the 75th read is at waited 300; a
            // still-running status there throws, so there are at most 75 reads.
            int waited = 0;
            while (workListHref == null) {
                // The sleep comes before every read, the first too, so the first status is read
                // after 4 s. A replaced sleeper changes only the wait, not the counting.
                sleeper.accept(POLL_INTERVAL_SECONDS * 1000L);
                waited += POLL_INTERVAL_SECONDS;
                String statusXml;
                try {
                    statusXml = client.get(statusPath, BACKGROUND_RUN_ACCEPT_TYPE);
                    // Only successful reads are counted; a failing read throws before the
                    // increment.
                    statusReads++;
                } catch (RuntimeException e) {
                    // A positive HTTP status is added to the message; otherwise only the message
                    // text is used.
                    int status = AdtClient.statusOf(e);
                    throw new IllegalStateException("The status read of the ATC run of worklist "
                            + worklistId + " on " + systemId
                            + " failed: "
                            + (status > 0 ? "HTTP " + status + " " : "")
                            + AdtLinkResolver.cleanMessage(e.getMessage())
                            + " EPOD read no result.", e);
                }
                String[] runStatus;
                try {
                    runStatus = parseRunStatus(statusXml);
                } catch (RuntimeException e) {
                    throw new IllegalStateException("The status of the ATC run of worklist "
                            + worklistId + " on " + systemId
                            + " could not be read: "
                            + AdtLinkResolver.cleanMessage(e.getMessage())
                            + " EPOD read no result.", e);
                }
                // "" when the root has no status attribute. That counts as ended, not running, so
                // the link is checked next.
                String extrinsicStatus = runStatus[0];
                if (STATUS_RUNNING.equals(extrinsicStatus)) {
                    // The cap is checked after the read, so a run that ends on the last allowed
                    // read still gives its result.
                    if (waited >= MAX_WAIT_SECONDS) {
                        throw new IllegalStateException("The ATC run of worklist " + worklistId
                                + " on " + systemId + " still runs after "
                                + waited + " seconds (" + statusReads + " status reads)."
                                + " EPOD stopped the status reads and read no result.");
                    }
                    continue;
                }
                // A cancelled run has no worklist to read, so it stops here rather than looking
                // for the link.
                if (STATUS_CANCELLED.equals(extrinsicStatus)) {
                    throw new IllegalStateException("The ATC run of worklist " + worklistId
                            + " on " + systemId + " ended with the status cancelled."
                            + " EPOD read no result.");
                }
                // A finished run links its worklist.
                workListHref = runStatus[1];
                // A non-null href is the loop's only normal exit. An ended status without the link
                // throws instead of reading again.
                if (workListHref == null) {
                    throw new IllegalStateException("The status of the ATC run of worklist "
                            + worklistId + " on " + systemId
                            + " (status " + (extrinsicStatus.isEmpty() ? "none" : extrinsicStatus)
                            + ") has no link http://www.sap.com/abap/checks/atc/relations/results/worklistid"
                            + ". EPOD read no result.");
                }
            }
            // The worklist is read without exempted findings.
            worklistPath2 = workListHref
                    + (workListHref.contains("?") ? "&" : "?")
                    + "includeExemptedFindings=false";
        } else {
            // Without clientWait the run is posted, and the worklist is read through its own template.
            client.post(runPath, runBody, XML_CONTENT_TYPE, XML_ACCEPT_TYPE);
            // The answer of the run post is not read here; the worklist is read by its ID through
            // the read template.
            String worklistLink2 = resolveTemplateLink(client, systemId,
                    "atcworklists", "/sap/bc/adt/atc/worklists", "http://www.sap.com/adt/atc/relations/get",
                    WORKLIST_READ_TEMPLATE, "the ATC worklist read");
            if (!AdtLinkResolver.hasVariable(worklistLink2, "worklistId")) {
                throw new IllegalStateException("The ATC worklist read template of " + systemId
                        + " (" + worklistLink2 + ") has no variable worklistId. EPOD read no result.");
            }
            Map<String, String> worklistArguments = new LinkedHashMap<>();
            worklistArguments.put("worklistId", worklistId);
            // Both branches read without exempted findings. Only worklistId is required of this
            // template.
            worklistArguments.put("includeExemptedFindings", "false");
            worklistPath2 = AdtLinkResolver.expand(worklistLink2, worklistArguments);
        }

        // Read the worklist.
        String worklist = client.get(worklistPath2, WORKLIST_ACCEPT_TYPE);
        return new Worklist(variant, defaulted, statusReads, worklist);
    }

    /**
     * Read the check variant that the system customizes for ATC, from the customizing feed.
     *
     * @param client    the authenticated client
     * @param systemId  the system whose customizing is read, also named in error messages
     * @return the customized variant, never null, empty when the system has no customizing collection
     *         or names no variant
     */
    public static String readCheckVariant(AdtClient client, String systemId) {
        // The variant is kept as a fact of the system under this key, so the customizing feed is
        // read through the cache.
        return AdtLinkResolver.cachedFact(client, systemId, "atc:systemCheckVariant", () -> {
            AdtLinkResolver.AdtFeed feed = AdtLinkResolver.findCollection(client, systemId,
                    "http://www.sap.com/adt/categories/atc", "atccustomizing");
            if (feed == null) {
                // A system without the customizing collection gives "", not an error.
                return "";
            }
            String customizingXml;
            try {
                customizingXml = client.get(feed.href, CUSTOMIZING_ACCEPT);
            } catch (RuntimeException e) {
                int status = AdtClient.statusOf(e);
                throw new IllegalStateException("The ATC customizing of " + systemId
                        + " could not be read: "
                        + (status > 0 ? "HTTP " + status + " " : "")
                        + AdtLinkResolver.cleanMessage(e.getMessage())
                        + " EPOD did not run the ATC check.", e);
            }
            // Parse errors come back as IllegalStateException naming the system.
            return findCheckVariant(customizingXml, systemId);
        });
    }

    /**
     * Find the property with the name systemCheckVariant, in any namespace, and return its value,
     * or an empty string when the customizing names none.
     *
     * @param customizingXml the read customizing, the XML text
     * @param systemId       only used for the error message
     * @return the variant, empty when none is named
     */
    static String findCheckVariant(String customizingXml, String systemId) {
        Document doc;
        try {
            // null is parsed as an empty text, so its error gets the same message as any
            // unreadable customizing.
            doc = XmlParser.parse(customizingXml == null ? "" : customizingXml);
        } catch (RuntimeException e) {
            throw new IllegalStateException("The ATC customizing of " + systemId
                    + " could not be read: "
                    + AdtLinkResolver.cleanMessage(e.getMessage())
                    + " EPOD did not run the ATC check.", e);
        }

        // The wildcard matches property elements in any namespace. The first one named
        // systemCheckVariant in document order wins.
        NodeList properties = doc.getElementsByTagNameNS("*", "property");
        for (int i = 0; i < properties.getLength(); i++) {
            Element property = (Element) properties.item(i);
            // A matching property without a value attribute gives "".
            if (SYSTEM_CHECK_VARIANT_KEY.equals(attributeValue(property, "name"))) {
                return attributeValue(property, "value");
            }
        }
        return "";
    }

    /**
     * Split the status of a background run into the status attribute of its root element and the
     * href of its Atom link with the relation {@code .../results/worklistid}.
     *
     * @param backgroundRunXml the status of the run, an XML text
     * @return element zero the status value ("" when the attribute is absent), element one the
     *         href of the result link, null when there is none or it is empty
     */
    static String[] parseRunStatus(String backgroundRunXml) {
        Document doc = XmlParser.parse(backgroundRunXml == null ? "" : backgroundRunXml);
        String status = attributeValue(doc.getDocumentElement(), "status");

        String workListHref = null;
        NodeList links = doc.getElementsByTagNameNS(ATOM_NS, "link");
        // The loop stops at the first link with the results relation; later ones are ignored.
        for (int i = 0; i < links.getLength() && workListHref == null; i++) {
            Element link = (Element) links.item(i);
            if ("http://www.sap.com/abap/checks/atc/relations/results/worklistid".equals(link.getAttribute("rel"))) {
                String href = link.getAttribute("href");
                // An empty href counts as no link, so the caller reports the missing link.
                workListHref = href.isEmpty() ? null : href;
            }
        }
        return new String[]{status, workListHref};
    }

    /**
     * Read an attribute value regardless of its namespace: the plain name first, then the first
     * attribute with that local name; "" when there is none.
     */
    private static String attributeValue(Element element, String name) {
        // The plain name is tried first, so an unprefixed attribute wins over a prefixed one with
        // the same local name.
        if (element.hasAttribute(name)) {
            return element.getAttribute(name);
        }
        NamedNodeMap attributes = element.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            Node attr = attributes.item(i);
            // getLocalName is null for attributes parsed without namespaces. Those match only
            // through hasAttribute above.
            if (name.equals(attr.getLocalName())) {
                return attr.getNodeValue();
            }
        }
        return "";
    }

    /**
     * Get the template link of an ATC collection from its feed, with a fallback path.
     * <p>
     * A link with a non-empty href is returned as it is. Without one, a system that uses its
     * discovery stops here before any request; otherwise the fallback path is used.
     * </p>
     */
    private static String resolveTemplateLink(AdtClient client, String systemId,
            String collectionId, String collectionPath, String relation,
            String fallbackPath, String purpose) {
        AdtLinkResolver.AdtFeed feed = AdtLinkResolver.requireCollection(
                client, systemId, "http://www.sap.com/adt/categories/atc", collectionId, collectionPath, purpose);
        AdtLinkResolver.AdtLink link = feed.link(relation);
        // A null or empty href counts as no link.
        if (link != null && link.href != null && !link.href.isEmpty()) {
            return link.href;
        }
        // The fixed fallback paths are used only by systems that do not use their discovery; the
        // others stop without a request.
        if (AdtLinkResolver.usesDiscovery(client, systemId)) {
            throw new IllegalStateException("The ATC collection " + feed.href + " of "
                    + systemId + " has no template link " + relation + " for " + purpose
                    + ". EPOD sent no request.");
        }
        return fallbackPath;
    }

    /**
     * Build the run request that selects the named object.
     */
    static String buildRunRequest(String objectUri, String objectName) {
        // Uri and name are escaped because they sit in double-quoted attribute values.
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<atc:run xmlns:atc=\"http://www.sap.com/adt/atc\" maximumVerdicts=\"100\">\n"
            + "  <objectSets xmlns:adtcore=\"http://www.sap.com/adt/core\">\n"
            + "    <objectSet kind=\"inclusive\">\n"
            + "      <adtcore:objectReferences>\n"
            + "        <adtcore:objectReference adtcore:uri=\"" + escapeXml(objectUri)
                + "\" adtcore:name=\"" + escapeXml(objectName) + "\"/>\n"
            + "      </adtcore:objectReferences>\n"
            + "    </objectSet>\n"
            + "  </objectSets>\n"
            + "</atc:run>";
    }

    /**
     * Extract the worklist ID from the create answer. A plain text answer is the ID itself; an XML
     * answer is searched for a worklistId or id attribute, then for such an element.
     */
    static String parseWorklistId(String response) {
        // A trimmed answer that is not empty and does not start with < is the ID itself.
        String trimmed = response != null ? response.trim() : null;
        if (trimmed != null && !trimmed.isEmpty() && !trimmed.startsWith("<")) {
            return trimmed;
        }
        // A whitespace-only answer passes this check, then finds nothing in the searches below and
        // gives null.
        if (response == null || response.isEmpty()) {
            return null;
        }
        // Search order: attribute worklistId, attribute id, element worklistId, element id; the
        // first hit wins.
        String value = extractAttribute(response, "worklistId");
        if (value == null) {
            value = extractAttribute(response, "id");
        }
        if (value == null) {
            value = extractElement(response, "worklistId");
        }
        if (value == null) {
            value = extractElement(response, "id");
        }
        return value;
    }

    /**
     * Extract the value of an XML attribute, no matter which namespace prefix it has.
     */
    private static String extractAttribute(String xml, String attributeName) {
        // Only double-quoted values are found, and only the first occurrence. The needle also
        // matches a prefixed name such as x:worklistId=".
        String needle = attributeName + "=\"";
        int start = xml.indexOf(needle);
        if (start < 0) return null;
        int valueStart = start + needle.length();
        int valueEnd = xml.indexOf('"', valueStart);
        if (valueEnd < 0) return null;
        String value = xml.substring(valueStart, valueEnd).trim();
        return value.isEmpty() ? null : value;
    }

    /**
     * Extract the text content of an XML element, no matter which namespace prefix it has.
     */
    private static String extractElement(String xml, String elementName) {
        // +2 skips < and >; for example, <id> at index 0 puts the content at 4.
        int openIndex = xml.indexOf("<" + elementName + ">");
        int contentStart;
        if (openIndex >= 0) {
            contentStart = openIndex + elementName.length() + 2;
        } else {
            // Finds a prefixed tag such as <atc:worklistId>; +2 skips the colon and >.
            int prefixedOpen = xml.indexOf(":" + elementName + ">");
            if (prefixedOpen < 0) return null;
            int tagStart = xml.lastIndexOf('<', prefixedOpen);
            if (tagStart < 0) return null;
            contentStart = prefixedOpen + elementName.length() + 2;
        }
        // The content ends at the next </, so only text up to the first closing tag is taken.
        int contentEnd = xml.indexOf("</", contentStart);
        if (contentEnd < 0) return null;
        String value = xml.substring(contentStart, contentEnd).trim();
        return value.isEmpty() ? null : value;
    }

    /**
     * Escape a string for an XML attribute value.
     */
    private static String escapeXml(String value) {
        // null gives an empty attribute value.
        if (value == null) return "";
        // & is replaced first so the entities added by the later replaces are not escaped again.
        return value.replace("&", "&amp;")
                    .replace("<", "&lt;")
                    .replace(">", "&gt;")
                    .replace("\"", "&quot;")
                    .replace("'", "&apos;");
    }

    /**
     * Wait between two status reads. An interrupt keeps the interrupt flag and ends the wait
     * with an error.
     */
    private static void pauseMillis(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // The interrupt flag is set again so callers further up still see the interrupt.
            Thread.currentThread().interrupt();
            throw new IllegalStateException("The wait for the ATC run status was interrupted."
                    + " EPOD read no result.", e);
        }
    }
}
