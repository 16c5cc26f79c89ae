package com.dorlevia.adt.mcp.core.internal;


import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.xml.XMLConstants;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Function group handling for the comparison.
 *
 * <p>A function group row is expanded into its includes (FUGR/I) and
 * function modules (FUGR/FF), read from the group's object structure; rows
 * that duplicate such a part are dropped. Text elements (FUGR/PX) and other
 * parts are only noted.</p>
 */
final class FunctionGroupComparer {

    static final String INCLUDE_TYPE = "FUGR/I";
    static final String FUNCTION_MODULE_TYPE = "FUGR/FF";
    static final String TEXT_ELEMENTS_TYPE = "FUGR/PX";
    static final String TEXT_ELEMENTS_NOTE = "text elements not compared";

    private static final String CORE_NAMESPACE = "http://www.sap.com/adt/core";
    private static final String DEFINITION_IDENTIFIER_REL =
        "http://www.sap.com/adt/relations/source/definitionIdentifier";
    private static final String MAIN_SOURCE_SUFFIX = "/source/main";

    static final String INCLUDE_NOT_WRITTEN_NOTE =
        "The function library generates this include. The downport does not write it; "
        + "the target system makes its own.";
    static final String NO_CHECK_NOTE = "no check (the function library generates this include)";

    private FunctionGroupComparer() {
    }

    /** Outcome of a function group read: the group's parts, its notes, or the reason the tool gave up. */
    static final class GroupScan {
        final List<ResolvedObject> objects = new ArrayList<>();
        final List<String> notes = new ArrayList<>();
        /** The reason the tool gave up on the group, or null. */
        String error;
    }

    /** Outcome of folding the search-list hits into the list of compared objects. */
    static final class MergeResult {
        final List<ResolvedObject> objects;
        final int droppedCount;

        MergeResult(List<ResolvedObject> objects, int droppedCount) {
            this.objects = objects;
            this.droppedCount = droppedCount;
        }
    }

    /**
     * Expands each function group row into the group's parts and drops
     * rows that duplicate such a part. Rows that already carry a status
     * pass through unchanged.
     *
     * @param collected search-list hits that were kept
     * @param failures search-list hits already turned into listing errors
     * @param client ADT connection
     * @param systemId connection id or SID
     * @return merged objects and the number of duplicates dropped
     */
    static MergeResult mergeGroupObjects(List<ResolvedObject> collected,
                                         List<ResolvedObject> failures,
                                         AdtClient client, String systemId) {
        Map<String, List<ResolvedObject>> groupParts = new LinkedHashMap<>();
        Set<String> claimed = new HashSet<>();
        List<ResolvedObject> expanded = new ArrayList<>();
        for (ResolvedObject object : collected) {
            // Only function group rows without a status are expanded. Rows with a status, and rows
            // of any other type, pass through unchanged.
            if (!"FUGR".equals(object.objectType) || object.status != null) {
                expanded.add(object);
                continue;
            }
            GroupScan scan = readGroupStructure(client, systemId, object.objectName);
            // A failed read replaces the group row with a failure row. Its parts are then not
            // claimed, so separate rows for them are kept.
            if (scan.error != null) {
                expanded.add(ResolvedObject.failure(object.objectType, object.objectName,
                    scan.error));
                continue;
            }
            // The group row is marked unsupported and carries the group's notes;
            // its parts follow it in the merged list.
            object.unsupported = true;
            object.includes.addAll(scan.notes);
            expanded.add(object);
            // The parts are keyed by the group row's key, so the second loop can place them
            // directly after that row.
            groupParts.put(object.key(), scan.objects);
            for (ResolvedObject part : scan.objects) {
                claimed.add(part.key());
            }
        }
        List<ResolvedObject> merged = new ArrayList<>();
        int foldedOrDuplicate = 0;
        for (ResolvedObject object : expanded) {
            // A row that is a part of a group read above is dropped.
            if (!groupParts.containsKey(object.key()) && claimed.contains(object.key())) {
                foldedOrDuplicate++;
                continue;
            }
            merged.add(object);
            List<ResolvedObject> parts = groupParts.get(object.key());
            if (parts != null && "FUGR".equals(object.objectType) && object.unsupported) {
                merged.addAll(parts);
            }
        }
        // Failure rows come after all other rows. Claimed ones are dropped and added to the same
        // count as the duplicates.
        for (ResolvedObject object : failures) {
            // A failed row that is a part of a group read above is dropped as well.
            if (claimed.contains(object.key())) {
                foldedOrDuplicate++;
                continue;
            }
            merged.add(object);
        }
        return new MergeResult(merged, foldedOrDuplicate);
    }

    /**
     * Reads the object structure of a function group and returns its
     * includes and function modules, with notes on the parts that are not
     * compared.
     */
    static GroupScan readGroupStructure(AdtClient client, String systemId, String groupName) {
        String groupUrl = AdtUris.objectUri("FUGR", groupName, null);
        GroupScan result = new GroupScan();
        String groupResponse;
        try {
            groupResponse = client.get(groupUrl, ContentTypes.acceptFor(groupUrl));
        } catch (RuntimeException e) {
            // A 404 gives an empty scan with no error. The group row is kept and marked
            // unsupported, but it has no parts.
            if (AdtClient.statusOf(e) == 404) {
                return result; // A group that no longer exists has no parts.
            }
            result.error = groupReadErrorMessage(groupName, systemId, e);
            return result;
        }
        // Element 0 of the structure link is the href used to build the structure URL.
        String[] structureLink = ObjectStructureReader.findStructureLink(
            JsonResponses.parse(groupResponse, groupUrl));
        if (structureLink == null) {
            result.error = "The function group " + groupName + " in " + systemId
                    + " has no object structure link. The tool did not compare the group.";
            return result;
        }
        String structureUrl = UrlBuilder.resolve(groupUrl, structureLink[0]);
        String structureResponse;
        try {
            // The q-values rank the v2 object structure first, v1 at 0.9 and plain XML at 0.8.
            structureResponse = client.get(structureUrl,
                "application/xml;q=0.8, "
                + "application/vnd.sap.adt.objectstructure+xml;q=0.9, "
                + "application/vnd.sap.adt.objectstructure.v2+xml");
        } catch (RuntimeException e) {
            result.error = groupReadErrorMessage(groupName, systemId, e);
            return result;
        }
        // A structure that cannot be parsed becomes the group's error instead of an exception.
        try {
            return parseObjectStructure(structureResponse, groupName);
        } catch (RuntimeException e) {
            result.error = "The object structure of the function group " + groupName
                    + " in " + systemId + " could not be read: "
                    + AdtLinkResolver.cleanMessage(e.getMessage())
                    + " The tool did not compare the group.";
            return result;
        }
    }

    private static String groupReadErrorMessage(String groupName, String systemId,
                                                RuntimeException e) {
        int status = AdtClient.statusOf(e);
        return "The object structure of the function group " + groupName + " in "
                + systemId + " could not be read: "
                + (status > 0 ? "HTTP " + status + " " : "")
                + AdtLinkResolver.cleanMessage(e.getMessage())
                + " The tool did not compare the group.";
    }

    /**
     * Reads the objectStructureElement entries: includes and function
     * modules become parts whose URL is their source link without
     * /source/main; text elements and other parts with a source link
     * become notes.
     */
    static GroupScan parseObjectStructure(String xml, String groupName) {
        // A null response is parsed as an empty string.
        Document doc = XmlParser.parse(xml == null ? "" : xml);
        String groupUpper = groupName.toUpperCase(Locale.ROOT);
        GroupScan result = new GroupScan();
        boolean hasTextElements = false;
        Map<String, Integer> unreadable = new LinkedHashMap<>();
        Element root = doc.getDocumentElement();
        // The root's xml:base takes part in resolving each relative source href.
        String base = root.getAttributeNS(XMLConstants.XML_NS_URI, "base");
        NodeList children = root.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            if (!(child instanceof Element)
                    || !"objectStructureElement".equals(child.getLocalName())) {
                continue;
            }
            Element element = (Element) child;
            // A missing attribute gives "", so an element without a type is counted under "(no
            // type)" below.
            String type = element.getAttributeNS(CORE_NAMESPACE, "type").trim()
                    .toUpperCase(Locale.ROOT);
            String name = element.getAttributeNS(CORE_NAMESPACE, "name").trim()
                    .toUpperCase(Locale.ROOT);
            // Text elements produce one note, no matter how many entries there are.
            if (TEXT_ELEMENTS_TYPE.equals(type)) {
                hasTextElements = true;
                continue;
            }
            if (!INCLUDE_TYPE.equals(type) && !FUNCTION_MODULE_TYPE.equals(type)) {
                String href = sourceLinkHref(element);
                // Other parts are noted only when they have a source link with no '#' fragment.
                // Parts without such a link are skipped silently.
                if (href != null && !href.isEmpty() && href.indexOf('#') < 0) {
                    unreadable.merge(type.isEmpty() ? "(no type)" : type, 1, Integer::sum);
                }
                continue;
            }
            String href = sourceLinkHref(element);
            // An include or function module with no link ending in /source/main stays in the parts
            // list as a failure row.
            if (href == null || !href.endsWith(MAIN_SOURCE_SUFFIX)) {
                result.objects.add(ResolvedObject.failure(
                    INCLUDE_TYPE.equals(type) ? "FUGR include" : "FUNC", name,
                    "The object structure of " + groupUpper
                        + " gives no source link for " + name + "."));
                continue;
            }
            String absolutePath = UrlBuilder.build(
                AdtUris.objectUri("FUGR", groupUpper, null), base, href);
            // "/sap/bc/adt/x/source/main" becomes "/sap/bc/adt/x", the object URL without its
            // source suffix.
            String adtUrl = absolutePath.substring(0, absolutePath.length() - MAIN_SOURCE_SUFFIX.length());
            if (INCLUDE_TYPE.equals(type)) {
                // Includes carry their own name in the fourth argument, while function modules
                // pass null there.
                result.objects.add(new ResolvedObject("FUGR include", name, groupUpper,
                    name, adtUrl, null, null));
            } else {
                result.objects.add(new ResolvedObject("FUNC", name, groupUpper, null, adtUrl,
                    null, null));
            }
        }
        if (hasTextElements) {
            result.notes.add(TEXT_ELEMENTS_NOTE);
        }
        for (Map.Entry<String, Integer> entry : unreadable.entrySet()) {
            // The notes follow the order in which each type first appeared, for example "2 parts
            // of type X not compared".
            result.notes.add(entry.getValue() + (entry.getValue() == 1 ? " part" : " parts")
                    + " of type " + entry.getKey() + " not compared");
        }
        return result;
    }

    /**
     * Whether the include name is L&lt;name&gt;UXX for the given function
     * group name; a namespaced name '/&lt;ns&gt;/&lt;name&gt;' gives
     * '/&lt;ns&gt;/L&lt;name&gt;UXX'. The case does not matter.
     */
    static boolean isMainIncludeOf(String functionModulePath, String includeName) {
        if (functionModulePath == null || includeName == null || functionModulePath.isEmpty()) {
            return false;
        }
        // "/NS/GRP" splits into "", "NS", "GRP" and gives "/NS/LGRPUXX", while "ZGRP" gives
        // "LZGRPUXX". Any name with a slash is read as namespace plus name.
        String[] parts = functionModulePath.split("/");
        String namespace = "";
        String objectName = functionModulePath;
        if (parts.length >= 2) {
            namespace = "/" + parts[parts.length - 2] + "/";
            objectName = parts[parts.length - 1];
        }
        return (namespace + "L" + objectName + "UXX").equalsIgnoreCase(includeName);
    }

    /**
     * Href of the definitionIdentifier link of an objectStructureElement,
     * null if the element has none.
     */
    private static String sourceLinkHref(Element element) {
        NodeList children = element.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            // The first link with the definitionIdentifier relation wins. The rel attribute is
            // read without a namespace.
            if (child instanceof Element && "link".equals(child.getLocalName())
                    && DEFINITION_IDENTIFIER_REL.equals(((Element) child).getAttribute("rel"))) {
                return ((Element) child).getAttribute("href");
            }
        }
        return null;
    }

    /**
     * Note on the rows dropped because they duplicate a part of a function
     * group; null if none were dropped.
     */
    static String duplicateNote(int droppedCount, boolean functionModuleHits) {
        // A count of zero gives no note at all.
        if (droppedCount == 0) {
            return null;
        }
        // The wording follows the source of the rows: function module search hits or list entries,
        // each in singular or plural.
        String kind = functionModuleHits
            ? (droppedCount == 1 ? "function module hit of the search" : "function module hits of the search")
            : (droppedCount == 1 ? "entry of the list" : "entries of the list");
        return droppedCount + " " + kind
            + (droppedCount == 1 ? " is also a row of its function group" : " are also rows of their function groups")
            + ". The tool dropped the " + (droppedCount == 1 ? "duplicate" : "duplicates") + ".";
    }

}
