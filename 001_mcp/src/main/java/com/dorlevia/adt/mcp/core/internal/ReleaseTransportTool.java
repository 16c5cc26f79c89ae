/*
 * Releases a transport request or task through the ADT transport organizer in three HTTP steps
 * that execute runs in order: it reads the request, posts to the release link found in that
 * answer, and reads the request again. findReleaseLink and findLinkHref pull the link out of the
 * first read. ReleaseReport.parseReport turns the post answer into a status and a message list.
 * readTransportStatus pulls the status letter out of the second read. buildReleaseResult and
 * describeRelease merge both sources into one JSON answer, and failures inside the release steps
 * come back as JSON with success false rather than as exceptions.
 */
package com.dorlevia.adt.mcp.core.internal;

import com.dorlevia.adt.mcp.tools.BridgeRegistry;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * MCP tool that releases a transport request or task.
 *
 * <p>The tool inputs are:
 * {@code transport (required): Transport number.}</p>
 *
 * <p>The tool reads the request first and posts to the release link that the
 * request offers, with the media type
 * {@code application/vnd.sap.adt.transportorganizer.v1+xml}. Afterwards it
 * reads the status of the request again (released = status R/N); when that
 * read fails, the release report decides the success flag.</p>
 */
public class ReleaseTransportTool extends BaseTool {

    /**
     * Namespace of the request and task elements and of their number, status and status_text
     * attributes in organizer answers.
     */
    private static final String tmNamespace = "http://www.sap.com/cts/adt/tm";

    /**
     * Namespace that findLinkHref requires on a link child before it compares the rel attribute.
     */
    private static final String atomNamespace = "http://www.w3.org/2005/Atom";

    /**
     * Release relation. The link with {@value #newReleaseJobsRelation} is
     * preferred; {@value #releaseJobsRelation} is the fallback.
     */
    static final String newReleaseJobsRelation =
            "http://www.sap.com/cts/relations/newreleasejobs";

    /**
     * Fallback relation: findReleaseLink asks for it only when no link carries the preferred
     * relation or that link's href is empty.
     */
    static final String releaseJobsRelation =
            "http://www.sap.com/cts/relations/releasejobs";

    /**
     * Release report status values that count as a release.
     */
    static final String releasedStatus = "released";

    /**
     * isReleased accepts this status in any case, but describeRelease appends the report text as
     * warnings only when the status equals this value exactly.
     */
    static final String releasedWithWarningStatus = "releasedwithwarning";

    /**
     * Request status letters that count as released.
     */
    static final java.util.List<String> releasedStatuses =
            java.util.List.of("R", "N");

    /**
     * Namespace of the checkReport and checkMessage elements and of the status, statusText, type
     * and shortText attributes that parseReport reads.
     */
    private static final String checkRunNamespace =
            "http://www.sap.com/adt/checkrun";

    /**
     * Creates the tool with a registry instance.
     *
     * @param registry the MCP registry instance
     */
    public ReleaseTransportTool(BridgeRegistry registry) {
        super(registry);
    }

    @Override
    public String getName() {
        return "sap_transport_release";
    }

    @Override
    public String getDescription() {
        return "Release a transport request (or task) by its number. Triggers the "
                + "release job. A released request cannot be changed. This step "
                + "cannot be undone.";
    }

    @Override
    protected JsonObject buildInputSchema() {
        // Schema with one required string property, transport; execute still rejects a missing or
        // empty value itself.
        JsonObject schema = new JsonObject();
        schema.addProperty("type", "object");
        JsonObject props = new JsonObject();
        JsonObject transport = new JsonObject();
        transport.addProperty("type", "string");
        transport.addProperty("description",
                "Transport request or task number, for example DEVK900123.");
        props.add("transport", transport);
        schema.add("properties", props);
        JsonArray req = new JsonArray();
        req.add("transport");
        schema.add("required", req);
        return schema;
    }

    @Override
    protected java.util.List<EndpointSpec> describeEndpoints(
            JsonObject arguments) {
        java.util.List<EndpointSpec> specs = new java.util.ArrayList<>();
        // Only the transport request collection is listed, while the release post goes to whatever
        // URI the request's link names.
        specs.add(new EndpointSpec("/sap/bc/adt/cts/transportrequests",
                "transport requests"));
        return specs;
    }

    @Override
    public String execute(JsonObject arguments) {
        // Write permission is checked before any connection is resolved or argument read, so a
        // refused call sends no HTTP request.
        String ctxError = checkWriteAllowed(arguments);
        if (ctxError != null) {
            return ctxError;
        }
        AdtClient client = connectionResolver.resolve(arguments);

        String transport = stringArg(arguments, "transport");
        if (transport == null || transport.isEmpty()) {
            // Thrown outside the try below, so a missing number reaches the caller as an exception
            // instead of a JSON error.
            throw new IllegalArgumentException(
                    "Parameter 'transport' is required.");
        }

        try {
            String requestXml;
            try {
                requestXml = TransportLockChecker.fetchRequest(client, transport);
            } catch (RuntimeException readError) {
                // A failed read means no release request is sent.
                int code = AdtClient.statusOf(readError);
                // The message shows the number trimmed and upper-cased, and adds the HTTP code
                // only when statusOf yields a positive one; the outer catch turns this exception
                // into JSON with success false.
                throw new IllegalStateException("The read of the request "
                        + transport.trim().toUpperCase(java.util.Locale.ROOT)
                        + " failed: "
                        + (code > 0 ? "HTTP " + code + " " : "")
                        + readError.getMessage()
                        + " EPOD sent no release request.", readError);
            }

            // A parse failure, or an answer without a matching element or link, gives null here,
            // and the tool then refuses without posting.
            String releaseUri = findReleaseLink(requestXml, transport);
            if (releaseUri == null) {
                JsonObject refused = new JsonObject();
                refused.addProperty("success", false);
                // The raw argument is echoed here, while the error text uses the trimmed,
                // upper-cased number.
                refused.addProperty("transport", transport);
                refused.addProperty("error", "The request "
                        + transport.trim().toUpperCase(java.util.Locale.ROOT)
                        + " has no release link ("
                        + newReleaseJobsRelation + " or "
                        + releaseJobsRelation + "). EPOD sent no release "
                        + "request.");
                return refused.toString();
            }

            // The post carries no body; its answer is the release report that buildReleaseResult
            // parses.
            String response = client.post(releaseUri, null, null,
                    "application/vnd.sap.adt.transportorganizer.v1+xml");

            // The number is normalized because readTransportStatus compares it as given with
            // trimmed, upper-cased element numbers.
            return buildReleaseResult(client,
                    transport.trim().toUpperCase(java.util.Locale.ROOT),
                    response).toString();
        } catch (Exception e) {
            // Any exception from the steps above, the post included, ends here; e.getMessage() may
            // be null, and Gson then stores a JSON null for error.
            JsonObject error = new JsonObject();
            error.addProperty("success", false);
            error.addProperty("transport", transport);
            error.addProperty("error", e.getMessage());
            return error.toString();
        }
    }

    /**
     * Builds the result of a release run from the release report and a fresh
     * read of the request. The request status decides the success flag when
     * it can be read; otherwise the release report decides it.
     */
    static JsonObject buildReleaseResult(
            AdtClient client, String transport,
            String releaseResponse) {
        // Parsing never throws: an empty, blank or unparsable answer yields a report with a null
        // status and no messages.
        ReleaseReport report = ReleaseReport.parseReport(releaseResponse);
        String[] requestStatus = null;
        String statusWarning = null;
        try {
            // Second read of the request; a RuntimeException from the read or from parsing in
            // readTransportStatus becomes a note instead of a failure.
            String request = TransportLockChecker.fetchRequest(client, transport);
            requestStatus = readTransportStatus(request, transport);
            if (requestStatus == null) {
                statusWarning = "The read of " + transport
                        + " after the release holds no element with this"
                        + " number.";
            }
        } catch (RuntimeException readError) {
            // The status read failed; the note reports it.
            int code = AdtClient.statusOf(readError);
            statusWarning = "The read of " + transport
                    + " after the release failed: "
                    + (code > 0 ? "HTTP " + code + " " : "")
                    + readError.getMessage();
        }

        // Example: a fresh status of R or N gives true whatever the report says, and any other
        // letter gives false; only when no status was read does a report status such as released
        // or releasedwithwarning decide.
        boolean success = requestStatus != null
                ? releasedStatuses.contains(requestStatus[0])
                : report.isReleased();

        JsonObject result = new JsonObject();
        result.addProperty("success", success);
        result.addProperty("transport", transport);
        if (requestStatus != null) {
            result.addProperty("status", requestStatus[0]);
            // The status text is left out when the attribute is empty after trimming.
            if (!requestStatus[1].isEmpty()) {
                result.addProperty("statusText", requestStatus[1]);
            }
        }
        if (report.releaseStatus != null) {
            result.addProperty("releaseStatus", report.releaseStatus);
        }
        result.addProperty("message",
                describeRelease(transport, success, report, requestStatus));
        if (!report.messages.isEmpty()) {
            result.add("messages", report.messages);
        }
        if (statusWarning != null) {
            result.addProperty("statusNote", statusWarning
                    + " The release report decides the field success.");
        }
        // The raw answer is attached only when no report status was parsed, so a caller can still
        // see an answer the parser could not interpret.
        if (report.releaseStatus == null && releaseResponse != null
                && !releaseResponse.isEmpty()) {
            result.addProperty("response", releaseResponse);
        }
        return result;
    }

    private static String describeRelease(String transport, boolean success,
            ReleaseReport report, String[] requestStatus) {
        // Status sentence that both branches share, in the form " The status of X is R (text)." or
        // without the parentheses when the text is empty; it is empty when no status was read.
        String statusFacts = requestStatus == null ? ""
                : " The status of " + transport + " is " + requestStatus[0]
                + (requestStatus[1].isEmpty() ? "" : " ("
                + requestStatus[1] + ")") + ".";
        if (success) {
            String text = transport + " is released." + statusFacts;
            // A trailing period is added only when the report text lacks one.
            if (releasedWithWarningStatus.equals(report.releaseStatus)) {
                text += " The release report has warnings: "
                        + report.statusText
                        + (report.statusText != null
                        && report.statusText.endsWith(".") ? "" : ".");
            }
            return text;
        }
        String text = "The server did not release " + transport + ".";
        // A non-empty report text explains the refusal; otherwise the missing report is stated
        // only when no report status was parsed at all.
        if (report.statusText != null && !report.statusText.isEmpty()) {
            text += " " + report.statusText
                    + (report.statusText.endsWith(".") ? "" : ".");
        } else if (report.releaseStatus == null) {
            text += " The answer holds no release report.";
        }
        text += statusFacts;
        if (!report.messages.isEmpty()) {
            text += " The field messages holds the server messages.";
        }
        return text;
    }

    /**
     * The release report of the transport organizer answer: the status and
     * status text of the first chkrun:checkReport and its chkrun:checkMessage
     * children.
     */
    static final class ReleaseReport {

        /**
         * Status from the first checkReport; null when the answer had no checkReport or could not
         * be parsed.
         */
        String releaseStatus;

        String statusText;

        /**
         * One object per checkMessage, with type and with text taken from shortText;
         * buildReleaseResult adds the array only when it is non-empty.
         */
        final JsonArray messages = new JsonArray();

        /**
         * The comparison ignores case, so a null status gives false.
         */
        boolean isReleased() {
            return releasedStatus.equalsIgnoreCase(releaseStatus)
                    || releasedWithWarningStatus.equalsIgnoreCase(releaseStatus);
        }

        static ReleaseReport parseReport(String xml) {
            ReleaseReport report = new ReleaseReport();
            if (xml == null || xml.isBlank()) {
                return report;
            }
            // An unparsable answer yields an empty report.
            Element root;
            try {
                root = XmlParser.parse(xml).getDocumentElement();
            } catch (RuntimeException parseError) {
                return report;
            }
            // The search covers descendants at any depth, and only the first checkReport in
            // document order is used.
            NodeList reports =
                    root.getElementsByTagNameNS(checkRunNamespace, "checkReport");
            if (reports.getLength() == 0) {
                return report;
            }
            Element checkReport = (Element) reports.item(0);
            report.releaseStatus = checkReport.getAttributeNS(
                    checkRunNamespace, "status");
            report.statusText = checkReport.getAttributeNS(
                    checkRunNamespace, "statusText");
            // Messages are collected from all descendants of that report, not only from its direct
            // children.
            NodeList checkMessages = checkReport.getElementsByTagNameNS(
                    checkRunNamespace, "checkMessage");
            for (int i = 0; i < checkMessages.getLength(); i++) {
                Element checkMessage = (Element) checkMessages.item(i);
                JsonObject message = new JsonObject();
                message.addProperty("type", checkMessage.getAttributeNS(
                        checkRunNamespace, "type"));
                message.addProperty("text", checkMessage.getAttributeNS(
                        checkRunNamespace, "shortText"));
                report.messages.add(message);
            }
            return report;
        }
    }

    /**
     * Reads the status letter and the status text of the request or task with
     * the given number from a transport organizer answer.
     *
     * @return {status letter, status text} or {@code null} when no element
     *         carries the number
     */
    static String[] readTransportStatus(String organizerXml, String transport) {
        // A null answer is parsed as an empty string; unlike findReleaseLink, this method lets
        // parse failures reach its caller.
        Document doc = XmlParser.parse(
                organizerXml == null ? "" : organizerXml);
        Element root = doc.getDocumentElement();
        // Requests are searched before tasks, and the first element whose trimmed, upper-cased
        // number equals transport wins; transport is compared as given, so the caller must pass it
        // normalized.
        for (String name : new String[]{"request", "task"}) {
            NodeList elements = root.getElementsByTagNameNS(
                    tmNamespace, name);
            for (int i = 0; i < elements.getLength(); i++) {
                Element element = (Element) elements.item(i);
                if (transport.equals(element.getAttributeNS(tmNamespace,
                        "number").trim().toUpperCase(java.util.Locale.ROOT))) {
                    // Entry 0 is the status letter, trimmed and upper-cased; entry 1 is the
                    // trimmed status text, which may be empty.
                    return new String[]{
                            element.getAttributeNS(tmNamespace, "status").trim().toUpperCase(java.util.Locale.ROOT),
                            element.getAttributeNS(tmNamespace, "status_text").trim()};
                }
            }
        }
        return null;
    }

    /**
     * Finds the release link of a request in a transport organizer answer: the
     * namespace-aware atom:link of the matching element with
     * rel=http://www.sap.com/cts/relations/newreleasejobs, else
     * releasejobs.
     */
    static String findReleaseLink(String organizerXml, String transport) {
        Document doc;
        try {
            doc = XmlParser.parse(
                    organizerXml == null ? "" : organizerXml);
        } catch (RuntimeException parseError) {
            // A damaged answer offers no release link.
            return null;
        }
        Element root = doc.getDocumentElement();
        // The wanted number is normalized here, so lower-case or padded input still matches.
        String wanted = transport == null ? "" : transport.trim().toUpperCase(java.util.Locale.ROOT);
        for (String name : new String[]{"request", "task"}) {
            NodeList elements = root.getElementsByTagNameNS(
                    tmNamespace, name);
            for (int i = 0; i < elements.getLength(); i++) {
                Element element = (Element) elements.item(i);
                String number = element.getAttributeNS(tmNamespace, "number");
                if (number.isEmpty()) {
                    number = element.getAttribute("tm:number"); // Fallback for parsers without namespace awareness
                }
                if (!wanted.equals(number.trim().toUpperCase(java.util.Locale.ROOT))) {
                    continue;
                }
                // Only the first element with the number is examined: if it has neither relation,
                // the result is null even when a later element carries the same number.
                String found = findLinkHref(element,
                        newReleaseJobsRelation);
                return found != null ? found
                        : findLinkHref(element, releaseJobsRelation);
            }
        }
        return null;
    }

    private static String findLinkHref(Element element, String relation) {
        // Only direct children are scanned, and the first atom link whose rel matches exactly
        // decides the result.
        for (Node child = element.getFirstChild(); child != null;
                child = child.getNextSibling()) {
            if (!(child instanceof Element)) {
                continue;
            }
            if (!atomNamespace.equals(child.getNamespaceURI())
                    || !"link".equals(child.getLocalName())) {
                continue;
            }
            if (relation.equals(((Element) child).getAttribute("rel"))) {
                String href = ((Element) child).getAttribute("href");
                // An empty href counts as absent, which lets findReleaseLink try the fallback
                // relation.
                return href.isEmpty() ? null : href;
            }
        }
        return null;
    }
}
