package com.dorlevia.adt.mcp.core.internal;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads ADT XML answers into the values and JSON the tools work with.
 */
public final class JsonResponses {

    private static final String ADT_CORE_NS = "http://www.sap.com/adt/core";

    private JsonResponses() {
    }

    /**
     * An object's metadata: its {@code uri}, the {@code links} of the root (rel, href, type,
     * title) and the class {@code includes} (name from includeType, uri from sourceUri or the
     * include's first link), hrefs as the server wrote them.
     */
    public static JsonObject parse(String xml, String uri) {
        Element root = XmlParser.parse(xml == null ? "" : xml).getDocumentElement();
        JsonObject metadata = new JsonObject();
        metadata.addProperty("uri", uri);
        metadata.addProperty("type", attribute(root, "type"));
        metadata.addProperty("name", attribute(root, "name"));
        JsonArray links = new JsonArray();
        for (Node child = root.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element && "link".equals(child.getLocalName())) {
                Element link = (Element) child;
                JsonObject entry = new JsonObject();
                for (String name : new String[] {"rel", "href", "type", "title"}) {
                    entry.addProperty(name, link.getAttribute(name));
                }
                links.add(entry);
            }
        }
        metadata.add("links", links);
        JsonArray includes = new JsonArray();
        NodeList found = root.getElementsByTagNameNS("*", "include");
        for (int i = 0; i < found.getLength(); i++) {
            Element include = (Element) found.item(i);
            String source = attribute(include, "sourceUri");
            if (source.isEmpty()) {
                NodeList includeLinks = include.getElementsByTagNameNS("*", "link");
                source = includeLinks.getLength() > 0 ? ((Element) includeLinks.item(0)).getAttribute("href") : "";
            }
            JsonObject entry = new JsonObject();
            entry.addProperty("name", attribute(include, "includeType"));
            entry.addProperty("uri", source);
            includes.add(entry);
        }
        metadata.add("includes", includes);
        return metadata;
    }

    /**
     * The members of an object structure: every element below the root, each with name, type,
     * visibility, include and, per block link, its lines and source path ({@code defStart},
     * {@code defEnd}, {@code defPath}, {@code implStart}, ...) and the identifier's path and
     * fragment ({@code defIdPath}, {@code defIdFragment}, {@code implIdPath}).
     */
    public static JsonObject parseObjectStructure(String xml, String url) {
        Element root = XmlParser.parse(xml == null ? "" : xml).getDocumentElement();
        JsonArray members = new JsonArray();
        NodeList elements = root.getElementsByTagNameNS("*", "objectStructureElement");
        for (int i = 0; i < elements.getLength(); i++) {
            Element element = (Element) elements.item(i);
            if (element == root) {
                continue;
            }
            JsonObject member = new JsonObject();
            member.addProperty("name", attribute(element, "name"));
            member.addProperty("type", attribute(element, "type"));
            member.addProperty("visibility", attribute(element, "visibility"));
            for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
                if (!(child instanceof Element) || !"link".equals(child.getLocalName())) {
                    continue;
                }
                String rel = ((Element) child).getAttribute("rel");
                String href = ((Element) child).getAttribute("href");
                int hash = href.indexOf('#');
                String path = UrlBuilder.resolve(url, hash < 0 ? href : href.substring(0, hash));
                String fragment = hash < 0 ? "" : href.substring(hash + 1);
                String side = rel.contains("implementation") ? "impl" : "def";
                if (rel.endsWith("Identifier")) {
                    member.addProperty(side + "IdPath", path);
                    member.addProperty(side + "IdFragment", fragment);
                } else if (rel.endsWith("Block")) {
                    member.addProperty(side + "Path", path);
                    for (String part : fragment.split(";")) {
                        String[] position = part.split("=");
                        if (position.length == 2 && (position[0].equals("start") || position[0].equals("end"))) {
                            member.addProperty(side + (position[0].equals("start") ? "Start" : "End"),
                                    Integer.parseInt(position[1].split(",")[0]));
                        }
                    }
                }
            }
            String blockPath = member.has("defPath") ? member.get("defPath").getAsString()
                    : member.has("implPath") ? member.get("implPath").getAsString() : "";
            String include = CheckRuns.includeTypeFromUri(blockPath);
            member.addProperty("include", include == null ? "main" : include);
            members.add(member);
        }
        JsonObject structure = new JsonObject();
        structure.addProperty("name", attribute(root, "name"));
        structure.addProperty("type", attribute(root, "type"));
        structure.add("members", members);
        return structure;
    }

    /**
     * Any XML answer as JSON: the root element as an object of its attributes (local names) and
     * children. A child holding only text is a string; a plural wrapper (testClasses, alerts) is
     * the array of its children, empty when the wrapper is; any other child element is listed in an array under its plural
     * name (program: programs), so a list reads the same with one entry or many.
     */
    public static JsonObject toJson(String xml) {
        if (xml == null || xml.isBlank()) {
            return new JsonObject();
        }
        return element(XmlParser.parse(xml).getDocumentElement());
    }

    private static JsonObject element(Element element) {
        JsonObject json = new JsonObject();
        for (int i = 0; i < element.getAttributes().getLength(); i++) {
            Node attribute = element.getAttributes().item(i);
            if (!"xmlns".equals(attribute.getPrefix()) && !"xmlns".equals(attribute.getNodeName())) {
                json.addProperty(attribute.getLocalName(), attribute.getNodeValue());
            }
        }
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element) {
                Element item = (Element) child;
                String name = item.getLocalName();
                List<Element> children = childElements(item);
                if (children.isEmpty() && item.getAttributes().getLength() == 0) {
                    String text = item.getTextContent().trim();
                    if (text.isEmpty() && name.endsWith("s")) {
                        json.add(name, new JsonArray());
                    } else {
                        json.addProperty(name, text);
                    }
                    continue;
                }
                boolean wrapper = name.endsWith("s") && item.getAttributes().getLength() == 0
                        && children.stream().allMatch(c -> name.startsWith(c.getLocalName()));
                String key = wrapper || name.endsWith("s") ? name : name + "s";
                JsonArray list = json.has(key) ? json.getAsJsonArray(key) : new JsonArray();
                if (wrapper) {
                    children.forEach(c -> {
                        String text = c.getTextContent().trim();
                        if (childElements(c).isEmpty() && c.getAttributes().getLength() == 0 && !text.isEmpty()) {
                            list.add(text);
                        } else {
                            list.add(element(c));
                        }
                    });
                } else {
                    list.add(element(item));
                }
                json.add(key, list);
            }
        }
        return json;
    }

    private static List<Element> childElements(Element element) {
        List<Element> children = new ArrayList<>();
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element) {
                children.add((Element) child);
            }
        }
        return children;
    }

    /** The transport requests of a transport organizer answer: each request's attributes (number, desc, ...). */
    public static JsonArray parseArray(String xml) {
        JsonArray requests = new JsonArray();
        if (xml == null || xml.isBlank()) {
            return requests;
        }
        NodeList found = XmlParser.parse(xml).getElementsByTagNameNS("*", "request");
        for (int i = 0; i < found.getLength(); i++) {
            Element request = (Element) found.item(i);
            JsonObject entry = new JsonObject();
            for (int a = 0; a < request.getAttributes().getLength(); a++) {
                Node attribute = request.getAttributes().item(a);
                if (attribute.getLocalName() != null && !"xmlns".equals(attribute.getPrefix())) {
                    entry.addProperty(attribute.getLocalName(), attribute.getNodeValue());
                }
            }
            requests.add(entry);
        }
        return requests;
    }

    /**
     * An Atom feed: its {@code entries} (id, dumpId as the id's last segment, title, time, updated
     * and date, user and author, summary, the categories by label in lower case, e.g.
     * {@code error}, and {@code links} by rel) and the {@code next} page link; null when the text
     * is not XML.
     */
    public static JsonObject parseFeed(String xml) {
        Element root;
        try {
            root = XmlParser.parse(xml == null ? "" : xml).getDocumentElement();
        } catch (IllegalArgumentException e) {
            return null;
        }
        JsonObject feed = new JsonObject();
        JsonArray entries = new JsonArray();
        for (Node child = root.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (!(child instanceof Element)) {
                continue;
            }
            if ("link".equals(child.getLocalName()) && "next".equals(((Element) child).getAttribute("rel"))) {
                feed.addProperty("next", ((Element) child).getAttribute("href"));
            }
            if (!"entry".equals(child.getLocalName())) {
                continue;
            }
            JsonObject entry = new JsonObject();
            JsonObject links = new JsonObject();
            for (Node field = child.getFirstChild(); field != null; field = field.getNextSibling()) {
                if (!(field instanceof Element)) {
                    continue;
                }
                Element element = (Element) field;
                switch (field.getLocalName()) {
                    case "id" -> {
                        String id = element.getTextContent().trim();
                        entry.addProperty("id", id);
                        entry.addProperty("dumpId", id.substring(id.lastIndexOf('/') + 1));
                    }
                    case "title" -> entry.addProperty("title", element.getTextContent().trim());
                    case "updated" -> {
                        entry.addProperty("time", element.getTextContent().trim());
                        entry.addProperty("updated", element.getTextContent().trim());
                        entry.addProperty("date", element.getTextContent().trim());
                    }
                    case "author" -> {
                        entry.addProperty("user", element.getTextContent().trim());
                        entry.addProperty("author", element.getTextContent().trim());
                    }
                    case "summary" -> entry.addProperty("summary", element.getTextContent());
                    case "content" -> entry.addProperty("contentLink", element.getAttribute("src"));
                    case "category" -> entry.addProperty(element.getAttribute("label").toLowerCase(java.util.Locale.ROOT),
                            element.getAttribute("term"));
                    case "link" -> links.addProperty(element.getAttribute("rel"), element.getAttribute("href"));
                    default -> {
                    }
                }
            }
            entry.add("links", links);
            entries.add(entry);
        }
        feed.add("entries", entries);
        return feed;
    }

    /** The function group of a URI below /functions/groups/, or null. */
    public static String functionGroupOf(String uri) {
        AdtObjectRef ref = AdtObjectRef.parse(uri);
        return ref.group != null ? ref.group : "FUGR".equals(ref.type) ? ref.name : null;
    }

    /** The type code the analyses use for a full ADT type: TABL/DS gives STRU, FUGR/FF gives FUNC. */
    public static String resolvedTypeOf(String adtType) {
        return "TABL/DS".equalsIgnoreCase(adtType) ? "STRU" : AdtUris.normalizeType(adtType);
    }

    /** The full ADT type of a type code, as the check reporters list types: CLAS gives CLAS/OC. */
    public static String reporterTypeOf(String type) {
        String code = AdtUris.normalizeType(type);
        return switch (code == null ? "" : code) {
            case "CLAS" -> "CLAS/OC";
            case "INTF" -> "INTF/OI";
            case "PROG" -> "PROG/P";
            case "INCL" -> "PROG/I";
            case "FUGR" -> "FUGR/F";
            case "FUNC" -> "FUGR/FF";
            case "DDLS" -> "DDLS/DF";
            case "TABL" -> "TABL/DT";
            case "STRU" -> "TABL/DS";
            case "DTEL" -> "DTEL/DE";
            case "DOMA" -> "DOMA/DD";
            case "TTYP" -> "TTYP/DA";
            default -> code;
        };
    }

    /** Severity and text of an ADT status message answer, or null when it has none. */
    public static String[] parseStatusMessage(String xml) {
        try {
            Element root = XmlParser.parse(xml == null ? "" : xml).getDocumentElement();
            NodeList severity = root.getElementsByTagNameNS("*", "SEVERITY");
            NodeList text = root.getElementsByTagNameNS("*", "SHORT_TEXT");
            return severity.getLength() == 0 ? null : new String[] {severity.item(0).getTextContent().trim(),
                    text.getLength() == 0 ? "" : text.item(0).getTextContent().trim()};
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** The status and status text of a check run report, or null when it has none. */
    public static String[] statusParts(String xml) {
        try {
            NodeList reports = XmlParser.parse(xml == null ? "" : xml).getElementsByTagNameNS("*", "checkReport");
            if (reports.getLength() == 0) {
                return null;
            }
            Element report = (Element) reports.item(0);
            return new String[] {attribute(report, "status"), attribute(report, "statusText")};
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * The messages of a check run: {@code findings} (severity, line, column, message, include,
     * uri) with {@code errorCount} and {@code warningCount}.
     */
    public static JsonObject parseFindings(String xml) {
        JsonArray findings = new JsonArray();
        int errors = 0;
        int warnings = 0;
        for (Element message : checkMessages(xml)) {
            String uri = attribute(message, "uri");
            int[] start = CheckRuns.parseStartRange(uri);
            String type = attribute(message, "type");
            String severity = "E".equals(type) ? "error" : "W".equals(type) ? "warning" : "info";
            errors += "error".equals(severity) ? 1 : 0;
            warnings += "warning".equals(severity) ? 1 : 0;
            JsonObject finding = new JsonObject();
            finding.addProperty("severity", severity);
            finding.addProperty("line", start == null ? "0" : String.valueOf(start[0]));
            finding.addProperty("column", start == null ? "0" : String.valueOf(start[1]));
            finding.addProperty("message", attribute(message, "shortText"));
            String include = CheckRuns.includeTypeFromUri(uri);
            finding.addProperty("include", include == null ? "main" : include);
            finding.addProperty("uri", uri);
            findings.add(finding);
        }
        JsonObject result = new JsonObject();
        result.addProperty("errorCount", errors);
        result.addProperty("warningCount", warnings);
        result.add("findings", findings);
        return result;
    }

    /** The position URI of each check message, in the order of {@link #parseFindings}. */
    public static List<String> sourceLines(String xml) {
        List<String> uris = new ArrayList<>();
        for (Element message : checkMessages(xml)) {
            uris.add(attribute(message, "uri"));
        }
        return uris;
    }

    private static List<Element> checkMessages(String xml) {
        List<Element> messages = new ArrayList<>();
        if (xml == null || xml.isBlank()) {
            return messages;
        }
        NodeList found = XmlParser.parse(xml).getElementsByTagNameNS("*", "checkMessage");
        for (int i = 0; i < found.getLength(); i++) {
            messages.add((Element) found.item(i));
        }
        return messages;
    }

    /** The href of the coverage measurement link of a unit test run result, or "". */
    public static String findCoverageLink(String xml) {
        if (xml == null || xml.isBlank()) {
            return "";
        }
        NodeList links = XmlParser.parse(xml).getElementsByTagNameNS("*", "link");
        for (int i = 0; i < links.getLength(); i++) {
            Element link = (Element) links.item(i);
            if (link.getAttribute("rel").contains("coverage")) {
                return link.getAttribute("href");
            }
        }
        return "";
    }

    /**
     * The statement coverage of the named object in a coverage result: {@code class} (name and
     * {@code statement} covered, total, percent), its {@code methods} and its other nodes ({@code locals}), each
     * with name and statement; empty when the result
     * has no node of that name.
     */
    public static JsonObject parseCoverage(String xml, String objectName) {
        JsonObject result = new JsonObject();
        for (CoverageTree.Node node : CoverageTree.parseTree(xml).nodes) {
            if (node.name.equalsIgnoreCase(objectName == null ? "" : objectName)) {
                JsonObject clazz = new JsonObject();
                clazz.addProperty("name", node.name);
                clazz.add("statement", node.statement());
                JsonArray methods = new JsonArray();
                JsonArray locals = new JsonArray();
                for (CoverageTree.Node child : node.children) {
                    JsonObject member = new JsonObject();
                    member.addProperty("name", child.name);
                    member.add("statement", child.statement());
                    (child.isMethod() ? methods : locals).add(member);
                }
                result.add("class", clazz);
                result.add("methods", methods);
                result.add("locals", locals);
            }
        }
        return result;
    }

    /** An attribute by local name in any namespace; "" when absent. */
    static String attribute(Element element, String localName) {
        for (int i = 0; i < element.getAttributes().getLength(); i++) {
            Node attribute = element.getAttributes().item(i);
            if (localName.equals(attribute.getLocalName())) {
                return attribute.getNodeValue();
            }
        }
        return "";
    }

    /** The {@code adtcore:version} of an object's metadata; null when the answer is not XML. */
    public static String versionAttribute(String xml) {
        try {
            Element root = XmlParser.parse(xml == null ? "" : xml).getDocumentElement();
            String version = root.getAttributeNS(ADT_CORE_NS, "version");
            return version.isEmpty() ? root.getAttribute("version") : version;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
