/*
 * Reads the XML of an ABAP Unit coverage result into a flat pre-order list of nodes that are also
 * linked as a tree, then builds the uncovered-lines report from the statements answer. A caller
 * parses the tree with parseTree and can load a node's missing children through parseChildren
 * while isExpandable holds. It then turns the wanted names into entries with collectEntries,
 * groups the block entries by source with groupByUri and sends a joinUris body per group. The
 * answer is read by parseEntries, cut per method by findBlock and printed by formatEntry, while
 * describeBlocks, describeNodes and unmappedNote explain names that found nothing. All methods are
 * static and share no state beyond the lists passed in.
 */
package com.dorlevia.adt.mcp.core.internal;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The node tree of an ABAP Unit coverage result and the statement coverage of its processing
 * blocks: which lines of a method ran, for the uncovered-lines report of sap_run_unit_test.
 */
final class CoverageTree {

    private CoverageTree() {
    }

    /** A node of the tree: an object or a method, with its statement counts and links. */
    static final class Node {
        /**
         * uri, name and type come from the node's objectReference; each is "" when the node has
         * none.
         */
        final String uri;
        final String name;
        final String type;
        /**
         * Href of the node's own link whose rel ends with "statements"; "" makes collectEntries
         * build a TEXT entry for it.
         */
        final String statementsUri;
        /** The link that reads the node's children; "" when the result already holds them. */
        final String childrenUri;
        /**
         * Statement counts from the coverage element; 0 when the element or attribute is missing.
         */
        final int total;
        final int executed;
        /**
         * Filled by collect for nested nodes and by parseChildren for nodes loaded later.
         */
        final List<Node> children = new ArrayList<>();

        Node(String uri, String name, String type, String statementsUri, String childrenUri, int total, int executed) {
            this.uri = uri;
            this.name = name;
            this.type = type;
            this.statementsUri = statementsUri;
            this.childrenUri = childrenUri;
            this.total = total;
            this.executed = executed;
        }

        /** Covered, total and percent of the node's statements. */
        JsonObject statement() {
            JsonObject statement = new JsonObject();
            statement.addProperty("covered", executed);
            statement.addProperty("total", total);
            // Integer percent in long arithmetic, so executed * 100 cannot overflow int: 7 of 9
            // gives 700 / 9 = 77; a total of 0 reports 0 instead of dividing by zero.
            statement.addProperty("percent", total == 0 ? 0 : executed * 100L / total);
            statement.addProperty("missed", total - executed);
            return statement;
        }

        boolean isMethod() {
            // True when the type, upper-cased with the root locale, ends in OM or OO; only such
            // nodes are matched by name in method.
            return type.toUpperCase(Locale.ROOT).endsWith("OM") || type.toUpperCase(Locale.ROOT).endsWith("OO");
        }
    }

    /** The nodes of a result (all levels) and its statements link. */
    static final class Parsed {
        /**
         * Every node of every level in pre-order, parents before their children.
         */
        final List<Node> nodes;
        final String statementsLink;

        Parsed(List<Node> nodes, String statementsLink) {
            this.nodes = nodes;
            this.statementsLink = statementsLink;
        }
    }

    /** One method the report covers. */
    static final class Entry {
        enum Kind {
            BLOCK, TEXT
        }

        /**
         * The requested name upper-cased; findBlock compares block names of the answer with it.
         */
        final String label;
        final Node node;
        /**
         * BLOCK when a node with a statements link was found; TEXT when text holds the explanation
         * instead.
         */
        final Kind kind;
        final String text;

        Entry(String label, Node node, Kind kind, String text) {
            this.label = label;
            this.node = node;
            this.kind = kind;
            this.text = text;
        }

        /** Whether the block's branch coverage is reported too; the result measures statements only. */
        boolean hasBranches() {
            return false;
        }
    }

    /** One statement of the statements answer: its block, source URI, line and whether it ran. */
    static final class LineEntry {
        final String block;
        final String uri;
        /**
         * First number of the start range in the statement's URI, 0 when none could be read.
         */
        final int line;
        final boolean executed;

        LineEntry(String block, String uri, int line, boolean executed) {
            this.block = block;
            this.uri = uri;
            this.line = line;
            this.executed = executed;
        }
    }

    /** The statements of one processing block. */
    static final class Block {
        final String name;
        final List<LineEntry> lines;

        Block(String name, List<LineEntry> lines) {
            this.name = name;
            this.lines = lines;
        }

        String uri() {
            // The source URI of the first statement; "" for a block with no lines.
            return lines.isEmpty() ? "" : lines.get(0).uri;
        }
    }

    static Parsed parseTree(String xml) {
        List<Node> nodes = new ArrayList<>();
        // Null or blank XML gives an empty result without parsing.
        if (xml == null || xml.isBlank()) {
            return new Parsed(nodes, "");
        }
        Element root = XmlParser.parse(xml).getDocumentElement();
        // Top-level nodes get no owner, so they appear only in the flat list.
        collect(root, null, nodes);
        return new Parsed(nodes, link(root, "statements"));
    }

    static Parsed parseChildren(String xml, Node parent) {
        Parsed children = parseTree(xml);
        // Every node of the answer, nested ones included, is appended to the parent's children, so
        // isExpandable turns false for the parent.
        parent.children.addAll(children.nodes);
        return children;
    }

    private static void collect(Element parent, Node owner, List<Node> nodes) {
        for (org.w3c.dom.Node element = parent.getFirstChild(); element != null; element = element.getNextSibling()) {
            if (!(element instanceof Element)) {
                continue;
            }
            // A nodes wrapper is walked with the same owner, so its node elements become children
            // of the enclosing node.
            if ("nodes".equals(element.getLocalName())) {
                collect((Element) element, owner, nodes);
            } else if ("node".equals(element.getLocalName())) {
                Element node = (Element) element;
                // first takes the first matching descendant at any depth in document order, not
                // only a direct child.
                Element reference = first(node, "objectReference");
                Element coverage = first(node, "coverage");
                Node read = new Node(reference == null ? "" : JsonResponses.attribute(reference, "uri"),
                        reference == null ? "" : JsonResponses.attribute(reference, "name"),
                        reference == null ? "" : JsonResponses.attribute(reference, "type"), link(node, "statements"),
                        link(node, "children"), number(coverage, "total"), number(coverage, "executed"));
                nodes.add(read);
                // The node goes into the flat list and its owner before its own children are read,
                // which gives the pre-order.
                if (owner != null) {
                    owner.children.add(read);
                }
                collect(node, read, nodes);
            }
        }
    }

    private static Element first(Element parent, String localName) {
        return parent.getElementsByTagNameNS("*", localName).getLength() == 0 ? null
                : (Element) parent.getElementsByTagNameNS("*", localName).item(0);
    }

    private static int number(Element element, String name) {
        String value = element == null ? "" : JsonResponses.attribute(element, name);
        // A missing attribute counts as 0; a non-numeric one throws NumberFormatException.
        return value.isEmpty() ? 0 : Integer.parseInt(value);
    }

    /** The href of the element's own link whose relation ends with the suffix, or "". */
    private static String link(Element element, String suffix) {
        // Only direct children are checked and the first matching rel wins; a matching link
        // without href gives "".
        for (org.w3c.dom.Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element && "link".equals(child.getLocalName())
                    && ((Element) child).getAttribute("rel").endsWith(suffix)) {
                return ((Element) child).getAttribute("href");
            }
        }
        return "";
    }

    static boolean isExpandable(Node node) {
        // True only for a node that names a children link and has none loaded yet.
        return !node.childrenUri.isEmpty() && node.children.isEmpty();
    }

    /** How many of the names have a method node. */
    static int countMatched(List<Node> nodes, List<String> names) {
        int matched = 0;
        for (String name : names) {
            // Each name counts once when found, so a repeated name counts again.
            matched += method(nodes, name) != null ? 1 : 0;
        }
        return matched;
    }

    private static Node method(List<Node> nodes, String name) {
        // The first node in list order that is a method and whose name equals the name ignoring
        // case.
        return nodes.stream().filter(node -> node.isMethod() && node.name.equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    static List<Entry> collectEntries(List<Node> nodes, List<String> names) {
        List<Entry> entries = new ArrayList<>();
        for (String name : names) {
            Node node = method(nodes, name);
            String label = name.toUpperCase(Locale.ROOT);
            // One entry per name in order; a missing node or one without statements link becomes a
            // TEXT entry listing every node, so the reader sees what the result holds.
            entries.add(node == null || node.statementsUri.isEmpty()
                    ? new Entry(label, node, Entry.Kind.TEXT, "The coverage result has no method " + label
                            + " with a statements link. Its nodes: " + describeNodes(nodes) + ".")
                    : new Entry(label, node, Entry.Kind.BLOCK, ""));
        }
        return entries;
    }

    /** The statements URI without its fragment: entries of one source go into one request. */
    static String keyOf(String statementsUri) {
        // "/src/main#start=12,3" gives "/src/main"; a URI without # and null are returned
        // unchanged.
        int hash = statementsUri == null ? -1 : statementsUri.indexOf('#');
        return hash < 0 ? statementsUri : statementsUri.substring(0, hash);
    }

    static Map<String, List<String>> groupByUri(List<Entry> entries, List<Node> nodes) {
        // LinkedHashMap keeps the groups in the order of their first entry.
        Map<String, List<String>> groups = new LinkedHashMap<>();
        for (Entry entry : entries) {
            if (entry.kind == Entry.Kind.BLOCK) {
                // The key drops the fragment while the list keeps the full URI, which is what each
                // statementsRequest asks for.
                groups.computeIfAbsent(keyOf(entry.node.statementsUri), key -> new ArrayList<>())
                        .add(entry.node.statementsUri);
            }
        }
        return groups;
    }

    /** The statements request for the URIs. */
    static String joinUris(List<String> uris) {
        StringBuilder body = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<cov:statementsBulkRequest xmlns:cov=\"http://www.sap.com/adt/cov\">");
        for (String uri : uris) {
            // Each URI is escaped because it goes into an attribute; an empty list gives a request
            // with no statementsRequest.
            body.append("<statementsRequest get=\"").append(BaseTool.escapeXml(uri)).append("\"/>");
        }
        return body.append("</cov:statementsBulkRequest>").toString();
    }

    static List<LineEntry> parseEntries(String xml) {
        List<LineEntry> lines = new ArrayList<>();
        if (xml == null || xml.isBlank()) {
            return lines;
        }
        // Statements are gathered from all statementsResponse elements in document order, each
        // taking the response's name as its block.
        org.w3c.dom.NodeList responses = XmlParser.parse(xml).getElementsByTagNameNS("*", "statementsResponse");
        for (int r = 0; r < responses.getLength(); r++) {
            Element response = (Element) responses.item(r);
            org.w3c.dom.NodeList statements = response.getElementsByTagNameNS("*", "statement");
            for (int s = 0; s < statements.getLength(); s++) {
                Element statement = (Element) statements.item(s);
                Element reference = first(statement, "objectReference");
                String uri = reference == null ? "" : JsonResponses.attribute(reference, "uri");
                // The stored URI drops its fragment through keyOf, so it matches the group keys;
                // the line is 0 when no start range is found.
                int[] start = CheckRuns.parseStartRange(uri);
                lines.add(new LineEntry(JsonResponses.attribute(response, "name"), keyOf(uri), start == null ? 0 : start[0],
                        "true".equals(JsonResponses.attribute(statement, "executed"))));
            }
        }
        return lines;
    }

    static Block findBlock(Entry entry, List<LineEntry> covered, List<Node> nodes) {
        List<LineEntry> lines = new ArrayList<>();
        for (LineEntry line : covered) {
            // Lines keep the order of the answer; names are compared ignoring case.
            if (line.block.equalsIgnoreCase(entry.label)) {
                lines.add(line);
            }
        }
        // null when the answer has no statement for the label.
        return lines.isEmpty() ? null : new Block(entry.label, lines);
    }

    static String describeBlocks(List<LineEntry> covered, List<Node> nodes) {
        Set<String> names = new LinkedHashSet<>();
        // A LinkedHashSet keeps each block name once, in first-seen order; "none" for no lines.
        covered.forEach(line -> names.add(line.block));
        return names.isEmpty() ? "none" : String.join(", ", names);
    }

    static String describeNodes(List<Node> nodes) {
        List<String> described = new ArrayList<>();
        for (Node node : nodes) {
            // Each node as name and type, marked when it has no statements link; "none" for an
            // empty list.
            described.add(node.name + " " + node.type + (node.statementsUri.isEmpty() ? " (no statements link)" : ""));
        }
        return described.isEmpty() ? "none" : String.join(", ", described);
    }

    /** The block's statements that did not run, each with its line and source text. */
    static String formatEntry(String objectName, String label, Block block, String source, String suffix) {
        StringBuilder out = new StringBuilder("== " + objectName + " " + label + " (uncovered lines)" + suffix + " ==");
        // The limit -1 keeps trailing empty lines so indices follow line numbers; trim later drops
        // a \r left by CRLF sources.
        String[] lines = source == null ? new String[0] : source.split("\n", -1);
        int uncovered = 0;
        for (LineEntry line : block.lines) {
            if (!line.executed) {
                uncovered++;
                out.append("\nline ").append(line.line)
                        .append(line.line >= 1 && line.line <= lines.length ? ": " + lines[line.line - 1].trim() : "");
            }
        }
        // A block whose statements all ran still gets its header plus a one-line confirmation.
        if (uncovered == 0) {
            out.append("\nEvery statement of ").append(label).append(" ran.");
        }
        return out.toString();
    }

    static String blockSuffix(Block block) {
        return " (statements)";
    }

    /**
     * A qualified member name split into owner and member: LCL=>METH gives LCL and METH; a name
     * without => gives "" and the name (intf~meth stays whole).
     */
    static String[] splitQualifiedName(String element) {
        int arrow = element.indexOf("=>");
        // Splits at the first =>: A=>B=>C gives A and B=>C.
        return arrow < 0 ? new String[] {"", element} : new String[] {element.substring(0, arrow), element.substring(arrow + 2)};
    }

    /** A note on the entries whose method has no node; "" when every entry has one. */
    static String unmappedNote(List<Node> nodes, List<Entry> entries) {
        List<String> unmapped = new ArrayList<>();
        for (Entry entry : entries) {
            // Only entries without a node are listed; entries whose node lacks a statements link
            // are not.
            if (entry.node == null) {
                unmapped.add(entry.label);
            }
        }
        return unmapped.isEmpty() ? "" : "note: No coverage node for " + String.join(", ", unmapped) + ".";
    }
}
