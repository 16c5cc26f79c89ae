package com.dorlevia.adt.mcp.core.internal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The reporters list of the check engine: the object types the reporter abapCheckRun supports.
 * <p>
 * The list is read from the collection {@code reporters} of the check category. When the system
 * has no such collection, a fixed fallback list of types stands in.
 * </p>
 */
public final class CheckReporters {

    /** The accepted type of the reporters list. */
    public static final String REPORTERS_ACCEPT_TYPE =
        "application/vnd.sap.adt.reporters+xml";

    /** The namespace of the reporters list. */
    private static final String CHECKRUN_NS = "http://www.sap.com/adt/checkrun";

    /** The object types assumed when the system has no reporters list. */
    static final List<String> DEFAULT_OBJECT_TYPES = List.of("PROG*", "CLAS*", "INTF*", "FUGR*");

    /** The abapCheckRun, the reporter of the ABAP repository check. */
    static final String ABAP_CHECK_RUN = "abapCheckRun";

    /** The key under which the reporters list of a system is kept. */
    private static final String FACT_REPORTERS_LIST = "check:reporters";

    /** First line of a list read from the system. */
    private static final String LIST_MARKER = "list";
    /** First line of the fallback list. */
    private static final String FALLBACK_MARKER = "fallback";

    /**
     * Static members only; no instances.
     */
    private CheckReporters() {
    }

    /**
     * Explain why the reporter abapCheckRun does not support the object type.
     *
     * @param client     the authenticated client
     * @param systemId   the system whose reporters list is read, also named in the reason
     * @param objectType the object type to look up, for example {@code PROG/P}
     * @return the reason, or {@code null} when the type is supported or the system does not use
     *         its discovery
     */
    public static String explainMissingReporter(AdtClient client, String systemId,
            String objectType) {
        // Systems that do not use their discovery get no reason, even for unsupported types.
        if (!AdtLinkResolver.usesDiscovery(client, systemId)) {
            return null;
        }
        // The cached fact is one string: a marker line, then one type per line. split with -1
        // always yields at least the marker, so get(0) is safe to call.
        List<String> lines = Arrays.asList(AdtLinkResolver.cachedFact(
                client, systemId, FACT_REPORTERS_LIST,
                () -> loadReporters(client, systemId)).split("\n", -1));
        // Any first line other than list means the fallback list, and the reason is worded for
        // that.
        boolean knownAnswer = LIST_MARKER.equals(lines.get(0));
        for (String type : lines.subList(1, lines.size())) {
            // Empty lines are skipped, so they never match.
            if (!type.isEmpty() && matchesType(objectType, type)) {
                return null;
            }
        }
        return knownAnswer
                ? "the reporters list of " + systemId + " has no " + objectType
                : systemId + " has no reporters list, and the fallback list of ADT has no "
                        + objectType;
    }

    /**
     * Match an object type against an entry of the supported-type list. An entry names
     * a type directly or with a star as wildcard ({@code CLAS*}).
     *
     * @param type          the object type to look up
     * @param supportedType an entry of the supported-type list
     * @return whether the entry covers the type
     */
    static boolean matchesType(String type, String supportedType) {
        // Only the first star becomes .*, the rest of the entry is used as a regular expression,
        // and the whole type must match: PROG* covers PROG/P, PROG alone does not. A null type
        // never matches.
        return type != null
                && type.matches(supportedType.replaceFirst("[*]", ".*"));
    }

    /**
     * Read the reporters list of the system via its discovery collection, or give the fallback
     * list when the system has none. The first line is the marker, the types follow one per line.
     */
    private static String loadReporters(AdtClient client, String systemId) {
        AdtLinkResolver.AdtFeed reportersFeed = AdtLinkResolver.findCollection(client, systemId,
                "http://www.sap.com/adt/categories/check", "reporters");
        if (reportersFeed == null) {
            return FALLBACK_MARKER + "\n" + String.join("\n", DEFAULT_OBJECT_TYPES);
        }

        String reporters;
        try {
            reporters = client.get(
                    reportersFeed.href, REPORTERS_ACCEPT_TYPE);
        } catch (RuntimeException e) {
            int status = AdtClient.statusOf(e);
            throw new IllegalStateException("The reporters list of " + systemId
                    + " could not be read: "
                    + (status > 0 ? "HTTP " + status + " " : "")
                    + AdtLinkResolver.cleanMessage(e.getMessage()), e);
        }

        List<String> supportedTypes = parseSupportedTypes(
                reporters, ABAP_CHECK_RUN, systemId);
        // Logged only when the list is really read, not for the fallback.
        Logger.info("The reporters list of " + systemId + " was read: the reporter "
                + ABAP_CHECK_RUN + " lists " + supportedTypes.size() + " types.");
        // A reporter without types gives just the marker, so every type is then reported missing
        // from the system's list.
        return LIST_MARKER + (supportedTypes.isEmpty()
                ? "" : "\n" + String.join("\n", supportedTypes));
    }

    /**
     * Collect the supportedType children of the named reporter, by namespace.
     *
     * @param reportersXml the read list, the XML text
     * @param reporterName the reporter whose types are to be delivered
     * @param systemId     only used for the error message
     * @return the types, possibly empty, in document order
     */
    static List<String> parseSupportedTypes(String reportersXml, String reporterName,
            String systemId) {
        Document doc;
        try {
            doc = XmlParser.parse(reportersXml == null ? "" : reportersXml);
        } catch (RuntimeException e) {
            throw new IllegalStateException("The reporters list of " + systemId
                    + " could not be read: "
                    + AdtLinkResolver.cleanMessage(e.getMessage()), e);
        }
        List<String> result = new ArrayList<>();
        NodeList reporters = doc.getElementsByTagNameNS(CHECKRUN_NS, "reporter");
        for (int i = 0; i < reporters.getLength(); i++) {
            Element reporter = (Element) reporters.item(i);
            // The name must carry the checkrun namespace; an unprefixed name attribute has no
            // namespace and does not match.
            if (!reporterName.equals(reporter.getAttributeNS(CHECKRUN_NS, "name"))) {
                continue;
            }
            // Only direct children are read. Every reporter with the name adds its types, in
            // document order.
            NodeList children = reporter.getChildNodes();
            for (int j = 0; j < children.getLength(); j++) {
                Node child = children.item(j);
                if (child instanceof Element
                        && "supportedType".equals(child.getLocalName())
                        && CHECKRUN_NS.equals(child.getNamespaceURI())) {
                    // Types are trimmed, and blank ones are dropped.
                    String type = child.getTextContent() == null
                            ? "" : child.getTextContent().trim();
                    if (!type.isEmpty()) {
                        result.add(type);
                    }
                }
            }
        }
        return result;
    }
}
