package com.dorlevia.adt.mcp.core.internal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Pure helpers for the ADT quick-fix wire format: request XML, response parsing and the text deltas.
 */
final class QuickFixXml {

    /**
     * Only static helpers; the class is never instantiated.
     */
    private QuickFixXml() {}

    static final String NS_QUICKFIXES = "http://www.sap.com/adt/quickfixes";
    static final String NS_CORE = "http://www.sap.com/adt/core";
    static final String NS_QUICKFIX_CATEGORIES = "http://www.sap.com/adt/categories/quickfixes";

    static final String EVALUATION_TYPE = "evaluation";
    static final String EVALUATION_PATH = "/sap/bc/adt/quickfixes/evaluation";
    static final String EVALUATION_CONTENT_TYPE = "application/vnd.sap.adt.quickfixes.evaluation+xml;version=1.0.0";

    static final String XML_CONTENT_TYPE = "application/xml";
    static final String XML_CONTENT_TYPE_ALT = "application/xml";

    static final String CLASS_SYSTEM_TYPE = "COM.SAP.ADT.QUICKFIXES";

    static final String QUICKFIXES_TAG = "quickfixes";

    static final String REFACTORINGS_TYPE = "COM.SAP.ADT.REFACTORINGS";

    /** Name of the feature that makes the columns of delta fragments zero-based. */
    static final String ZERO_BASED_COLUMN_FEATURE = "zeroBasedColumnPositionHarmonization";

    static final Set<String> CREATE_METHOD_COMMANDS =
            Set.of("qf_create_method", "qf_create_method_from_call", "qf_create_method_def");

    static final Set<String> PROPOSAL_COMMANDS = Set.of(
            "qf_command_rename", "qf_command_create_object", "globalize_local_class",
            "globalize_local_interface", "qf_extract_method", "generate_constructor",
            "generate_factory_method", "create_text_symbol", "create_text_symbol_literal",
            "edit_text_symbol", "adjust_text_symbol", "extract_local_interface",
            "extract_local_superclass", "generate_stub_4_intf_meth",
            "generate_saboteur_4_intf_meth", "generate_stub_4_fm_call",
            "gen_saboteur_4_fm_call", "generate_double_4_ds_call", "isolate_db_table",
            "isolate_cds_view", "run_ide_action");

    // ==================================================================================
    // Request building
    // ==================================================================================

    /** A unit of content plus its object reference. */
    static final class ContentUnit {

        final String content;
        final AttributeMap reference;

        ContentUnit(String content, AttributeMap reference) {
            this.content = content;
            this.reference = reference;
        }
    }

    /** The fragment of a start position in the form {@code start=line,column}. */
    static String startFragment(int line, int column) {
        // No range check here; startFragment(12, 4) gives "start=12,4".
        return "start=" + line + "," + column;
    }

    /** Builds the body of a POST to {@value #EVALUATION_PATH}. */
    static String buildEvaluationRequest(ContentUnit affectedObject) {
        StringBuilder xml = new StringBuilder();
        xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
           .append("<qf:evaluationRequest xmlns:qf=\"").append(NS_QUICKFIXES).append("\">\n")
           .append("  <affectedObjects>\n");
        appendUnit(xml, "unit", affectedObject, "    ");
        xml.append("  </affectedObjects>\n")
           .append("</qf:evaluationRequest>");
        return xml.toString();
    }

    /**
     * Builds the body of a POST to a proposal link of an evaluation result.
     *
     * @param input the unit whose fragment carries the position of the selection
     * @param affectedObjects the units whose source may change
     * @param userContent additional text; an empty text becomes an empty element
     */
    static String buildProposalRequest(ContentUnit input, List<ContentUnit> affectedObjects,
                                       String userContent) {
        StringBuilder xml = new StringBuilder();
        xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
           .append("<qf:proposalRequest xmlns:qf=\"").append(NS_QUICKFIXES).append("\">\n");
        appendUnit(xml, "input", input, "  ");
        // An empty list is written as a self-closing element, not left out.
        if (affectedObjects.isEmpty()) {
            xml.append("  <affectedObjects/>\n");
        } else {
            xml.append("  <affectedObjects>\n");
            for (ContentUnit unit : affectedObjects) {
                appendUnit(xml, "unit", unit, "    ");
            }
            xml.append("  </affectedObjects>\n");
        }
        // Both null and the empty text give an empty userContent element.
        if (userContent == null || userContent.isEmpty()) {
            xml.append("  <userContent/>\n");
        } else {
            xml.append("  <userContent>").append(escapeXml(userContent)).append("</userContent>\n");
        }
        xml.append("</qf:proposalRequest>");
        return xml.toString();
    }

    /**
     * Attributes are written in the insertion order of the AttributeMap. Their values are escaped
     * but their names are not.
     */
    private static void appendUnit(StringBuilder xml, String elementName, ContentUnit unit, String indent) {
        xml.append(indent).append('<').append(elementName).append(">\n")
           .append(indent).append("  <content>").append(escapeXml(unit.content)).append("</content>\n")
           .append(indent).append("  <adtcore:objectReference xmlns:adtcore=\"").append(NS_CORE).append('"');
        for (Map.Entry<String, String> attribute : unit.reference.attributes.entrySet()) {
            xml.append(" adtcore:").append(attribute.getKey()).append("=\"")
               .append(escapeXml(attribute.getValue())).append('"');
        }
        xml.append("/>\n")
           .append(indent).append("</").append(elementName).append(">\n");
    }

    // ==================================================================================
    // Response parsing
    // ==================================================================================

    /** One {@code evaluationResult} of an evaluation response. */
    static final class EvaluationResult {

        final AttributeMap reference;
        final String content;
        final List<AttributeMap> affectedObjects;

        EvaluationResult(AttributeMap reference, String content, List<AttributeMap> affectedObjects) {
            this.reference = reference;
            this.content = content;
            this.affectedObjects = affectedObjects;
        }

        String getType() {
            return reference.getAttribute("type");
        }

        /** The last segment of the URI. */
        String getUriTail() {
            String uri = reference.getAttribute("uri");
            int lastSlash = uri.lastIndexOf('/');
            return lastSlash < 0 ? uri : uri.substring(lastSlash + 1);
        }
    }

    /**
     * Empty values are never stored, and a missing name reads as the empty text, so getAttribute
     * never returns null.
     */
    static final class AttributeMap {

        final Map<String, String> attributes = new LinkedHashMap<>();

        String getAttribute(String name) {
            String value = attributes.get(name);
            return value == null ? "" : value;
        }

        /**
         * A null or empty value leaves the map unchanged, so that attribute is not written into a
         * request at all.
         */
        AttributeMap putAttribute(String name, String value) {
            if (value != null && !value.isEmpty()) {
                attributes.put(name, value);
            }
            return this;
        }
    }

    /** Reads the {@code evaluationResult} elements of an evaluation response. */
    static List<EvaluationResult> parseEvaluationResults(String xml) {
        List<EvaluationResult> results = new ArrayList<>();
        Element root = parseXml(xml);
        if (root == null) {
            return results;
        }
        // Results without an objectReference child are skipped, not reported.
        for (Element result : childElements(root, "evaluationResult")) {
            Element reference = firstChildElement(result, "objectReference");
            if (reference == null) {
                continue;
            }
            Element userContent = firstChildElement(result, "userContent");
            List<AttributeMap> affectedObjects = new ArrayList<>();
            Element affected = firstChildElement(result, "affectedObjects");
            if (affected != null) {
                for (Element unit : childElements(affected, "objectReference")) {
                    affectedObjects.add(parseObjectReference(unit));
                }
            }
            // A result without userContent gets the empty text as content.
            results.add(new EvaluationResult(
                    parseObjectReference(reference),
                    userContent == null ? "" : userContent.getTextContent(),
                    affectedObjects));
        }
        return results;
    }

    /** The deltas and the status messages of a proposal response. */
    static final class DeltaResponse {

        final List<TextDelta> deltas;
        final List<StatusMessage> messages;

        DeltaResponse(List<TextDelta> deltas, List<StatusMessage> messages) {
            this.deltas = deltas;
            this.messages = messages;
        }
    }

    static final class TextDelta {

        final String uri;
        final String fragment;
        final String newContent;
        final String name;

        TextDelta(String uri, String fragment, String newContent, String name) {
            this.uri = uri;
            this.fragment = fragment;
            this.newContent = newContent;
            this.name = name;
        }
    }

    static final class StatusMessage {

        final String severity;
        final String message;

        StatusMessage(String severity, String message) {
            this.severity = severity;
            this.message = message;
        }
    }

    /**
     * Reads the units and the status messages of a proposal response. A response can carry deltas and
     * status messages at the same time.
     */
    static DeltaResponse parseProposalResponse(String xml) {
        List<TextDelta> deltas = new ArrayList<>();
        List<StatusMessage> messages = new ArrayList<>();
        Element root = parseXml(xml);
        if (root == null) {
            return new DeltaResponse(deltas, messages);
        }
        Element deltaList = firstChildElement(root, "deltas");
        if (deltaList != null) {
            for (Element unit : childElements(deltaList, "unit")) {
                Element reference = firstChildElement(unit, "objectReference");
                Element content = firstChildElement(unit, "content");
                // The URI is split at its first '#': "/a/b#start=5,3" gives the object URI "/a/b"
                // and the fragment "start=5,3". Without '#' the fragment is empty, which
                // applyDeltas rejects.
                String uri = reference == null ? "" : readAttribute(reference, "uri");
                int hashAt = uri.indexOf('#');
                String objectUri = hashAt < 0 ? uri : uri.substring(0, hashAt);
                String fragment = hashAt < 0 ? "" : uri.substring(hashAt + 1);
                deltas.add(new TextDelta(objectUri, fragment,
                        content == null ? "" : content.getTextContent(),
                        reference == null ? "" : readAttribute(reference, "name")));
            }
        }
        Element messageList = firstChildElement(root, "statusMessages");
        if (messageList != null) {
            // A statusMessage may sit at any depth below statusMessages.
            for (Element message : descendantElements(messageList, "statusMessage")) {
                String severity = readAttribute(message, "severity");
                String text = readAttribute(message, "message");
                // Severity and text may come as attributes or as child elements. The attribute
                // wins when it is present.
                if (severity.isEmpty()) {
                    Element inner = firstChildElement(message, "severity");
                    severity = inner == null ? "" : inner.getTextContent().trim();
                }
                if (text.isEmpty()) {
                    Element inner = firstChildElement(message, "message");
                    // Without a message child, the whole text of the element is used.
                    text = inner == null ? message.getTextContent().trim() : inner.getTextContent().trim();
                }
                // The severity is lower-cased with the root locale, so comparisons do not depend
                // on the default locale.
                messages.add(new StatusMessage(severity.toLowerCase(Locale.ROOT), text));
            }
        }
        return new DeltaResponse(deltas, messages);
    }

    // ==================================================================================
    // Fragment arithmetic and delta application
    // ==================================================================================

    /** The position range of a delta. */
    static final class FragmentRange {

        final int startLine;
        final int startColumn;
        final int endLine;
        final int endColumn;

        FragmentRange(int startLine, int startColumn, int endLine, int endColumn) {
            this.startLine = startLine;
            this.startColumn = startColumn;
            this.endLine = endLine;
            this.endColumn = endColumn;
        }
    }

    /**
     * Reads a delta fragment of the form {@code start=line,column} or
     * {@code start=line,column;end=line,column}.
     */
    static FragmentRange parseFragmentRange(String fragment) {
        // Returns null for a null fragment, a missing start, or a start that is not two integers.
        if (fragment == null) {
            return null;
        }
        int[] start = null;
        int[] end = null;
        // Unknown parts are ignored, and a repeated start or end overwrites the earlier one.
        for (String part : fragment.split(";")) {
            part = part.trim();
            if (part.startsWith("start=")) {
                start = parseLineColumn(part.substring("start=".length()));
            } else if (part.startsWith("end=")) {
                end = parseLineColumn(part.substring("end=".length()));
            }
        }
        if (start == null) {
            return null;
        }
        // Without an end, the range is empty at the start, which makes the delta a pure insertion.
        if (end == null) {
            end = start;
        }
        return new FragmentRange(start[0], start[1], end[0], end[1]);
    }

    private static int[] parseLineColumn(String text) {
        // Exactly two comma-separated integers are required: "5, 3" gives {5, 3}, while "5" and
        // "5,3,1" give null. Negative numbers parse here and are rejected by toOffset.
        String[] parts = text.split(",");
        if (parts.length != 2) {
            return null;
        }
        try {
            return new int[] {Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim())};
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    /** Thrown when a delta cannot be applied to the source. */
    static final class DeltaException extends IllegalArgumentException {

        private static final long serialVersionUID = 1L;

        DeltaException(String message) {
            super(message);
        }
    }

    /**
     * Applies the deltas of one object to its source.
     *
     * <p>Each delta replaces the text between its start and end position with its new content. The
     * columns are read as zero-based or one-based according to the flag; a position outside the
     * source is reported as an error, nothing is written in that case.</p>
     *
     * @param source the source; its line separator is preserved
     * @param deltas the deltas of this object
     * @param zeroBasedColumns the state of {@value #ZERO_BASED_COLUMN_FEATURE}
     * @return the changed source
     * @throws DeltaException if a fragment points outside the source or the deltas overlap
     */
    static String applyDeltas(String source, List<TextDelta> deltas, boolean zeroBasedColumns) {
        // One CRLF anywhere makes CRLF the separator for all inserted content; otherwise LF is
        // used.
        String lineSeparator = source.contains("\r\n") ? "\r\n" : "\n";
        List<Integer> lineStarts = lineStartOffsets(source);

        // Resolve all ranges first, only then edit. This way a faulty delta stops the run before
        // one byte has been replaced.
        int[] starts = new int[deltas.size()];
        int[] ends = new int[deltas.size()];
        for (int i = 0; i < deltas.size(); i++) {
            TextDelta delta = deltas.get(i);
            FragmentRange range = parseFragmentRange(delta.fragment);
            if (range == null) {
                throw new DeltaException("The delta '" + delta.name + "' has the fragment '" + delta.fragment
                        + "'. The tool reads start=line,column and start=line,column;end=line,column only.");
            }
            starts[i] = toOffset(source, lineStarts, range.startLine, range.startColumn, zeroBasedColumns, delta);
            ends[i] = toOffset(source, lineStarts, range.endLine, range.endColumn, zeroBasedColumns, delta);
            // An empty range (end equal to start) is allowed and inserts the content.
            if (ends[i] < starts[i]) {
                throw new DeltaException("The delta '" + delta.name + "' ends before it starts (#"
                        + delta.fragment + ").");
            }
        }

        // From the end: later edits must not shift the ranges of the earlier ones.
        Integer[] order = new Integer[deltas.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        // The sort runs by start offset in descending order. At equal starts the later list entry
        // is applied first, so inserts at one offset keep their list order in the result: A then B
        // at offset 5 gives "AB".
        Arrays.sort(order, (a, b) -> starts[a] != starts[b]
                ? Integer.compare(starts[b], starts[a]) : Integer.compare(b, a));

        // After the sort, neighbours are enough to find overlaps. Ranges that only touch (one ends
        // where the next starts) are accepted.
        for (int i = 0; i + 1 < order.length; i++) {
            int later = order[i];
            int earlier = order[i + 1];
            if (ends[earlier] > starts[later]) {
                throw new DeltaException("The deltas '" + deltas.get(earlier).name + "' and '"
                        + deltas.get(later).name + "' overlap.");
            }
        }

        StringBuilder result = new StringBuilder(source);
        for (int index : order) {
            // Every line break form is first made LF and then turned into the source separator, so
            // "a\r\nb" becomes "a\nb" in an LF source.
            String content = deltas.get(index).newContent
                    .replace("\r\n", "\n").replace("\r", "\n");
            if (!"\n".equals(lineSeparator)) {
                content = content.replace("\n", lineSeparator);
            }
            result.replace(starts[index], ends[index], content);
        }
        return result.toString();
    }

    /**
     * Holds one entry per line. LF, CRLF (counted at its LF) and a lone CR each end a line. An
     * empty source has one line, and a trailing separator adds an empty last line: "ab\r\ncd"
     * gives [0, 4].
     */
    private static List<Integer> lineStartOffsets(String source) {
        List<Integer> lineStarts = new ArrayList<>();
        lineStarts.add(0);
        for (int i = 0; i < source.length(); i++) {
            char character = source.charAt(i);
            if (character == '\n') {
                lineStarts.add(i + 1);
            } else if (character == '\r' && (i + 1 >= source.length() || source.charAt(i + 1) != '\n')) {
                lineStarts.add(i + 1);
            }
        }
        return lineStarts;
    }

    /** 0-based offsets without the line separators. */
    private static int toOffset(String source, List<Integer> lineStarts, int line, int column,
                                boolean zeroBasedColumns, TextDelta delta) {
        // Lines are one-based and must lie within 1..number of lines.
        if (line < 1 || line > lineStarts.size()) {
            throw new DeltaException("The delta '" + delta.name + "' points to line " + line
                    + ". The source has " + lineStarts.size() + " lines. The tool wrote nothing.");
        }
        int lineStart = lineStarts.get(line - 1);
        int lineEnd = line < lineStarts.size() ? lineStarts.get(line) : source.length();
        // The line end excludes the separator. A column may point just past the last character,
        // but never into the separator.
        while (lineEnd > lineStart && (source.charAt(lineEnd - 1) == '\n' || source.charAt(lineEnd - 1) == '\r')) {
            lineEnd--;
        }
        // For the line "abc", one-based columns 1..4 and zero-based columns 0..3 are valid; column
        // 4 (one-based) means offset lineStart + 3.
        int offset = lineStart + (zeroBasedColumns ? column : column - 1);
        if (offset < lineStart || offset > lineEnd) {
            throw new DeltaException("The delta '" + delta.name + "' points to line " + line
                    + ", column " + column + ". The line has " + (lineEnd - lineStart)
                    + " characters. The tool wrote nothing.");
        }
        return offset;
    }

    /**
     * The lines in the changed source that one delta produced.
     *
     * <p>The lines are located from the text itself: the parts that the old and the new content share
     * at their ends are left out, and so are blank lines at the ends of the change.</p>
     *
     * @return first and last line, or {@code null} if the change could not be localized
     */
    static int[] changedRange(String source, String updated, List<TextDelta> deltas, TextDelta target,
                              boolean zeroBasedColumns) {
        // Separator choice, offsets and content normalization repeat applyDeltas exactly, so the
        // positions match the text in updated.
        String lineSeparator = source.contains("\r\n") ? "\r\n" : "\n";
        List<Integer> lineStarts = lineStartOffsets(source);
        int shift = 0;
        int targetStart = -1;
        String newContent = null;
        String oldContent = "";
        List<int[]> others = new ArrayList<>();
        for (TextDelta delta : deltas) {
            FragmentRange range = parseFragmentRange(delta.fragment);
            int start = toOffset(source, lineStarts, range.startLine, range.startColumn, zeroBasedColumns, delta);
            int end = toOffset(source, lineStarts, range.endLine, range.endColumn, zeroBasedColumns, delta);
            String content = delta.newContent.replace("\r\n", "\n").replace("\r", "\n");
            if (!"\n".equals(lineSeparator)) {
                content = content.replace("\n", lineSeparator);
            }
            others.add(new int[] {start, end, content.length()});
            // The target is matched by identity, so it must be the very instance from the list; a
            // copy yields null.
            if (delta == target) {
                targetStart = start;
                newContent = content;
                oldContent = source.substring(start, end);
            }
        }
        if (newContent == null) {
            return null;
        }
        // Deltas before the target, and deltas at the same offset that come earlier in the list,
        // shift the target's position in the changed source by their change in length.
        int targetIndex = deltas.indexOf(target);
        for (int i = 0; i < others.size(); i++) {
            int[] range = others.get(i);
            if (range[0] < targetStart || (range[0] == targetStart && i < targetIndex)) {
                // Each such delta shifts the target by its new length minus its old length:
                // replacing offsets 10..15 with 8 characters shifts by +3.
                shift += range[2] - (range[1] - range[0]);
            }
        }
        // The common prefix and suffix of old and new content are not part of the change.
        int leading = 0;
        int limit = Math.min(oldContent.length(), newContent.length());
        while (leading < limit && oldContent.charAt(leading) == newContent.charAt(leading)) {
            leading++;
        }
        int trailing = 0;
        // The suffix search stops at limit - leading so it cannot reuse characters already counted
        // in the prefix. For old "foo(a)" and new "foo(a, b)", leading is 5, trailing is 1, and
        // the change is ", b".
        while (trailing < limit - leading
                && oldContent.charAt(oldContent.length() - 1 - trailing)
                == newContent.charAt(newContent.length() - 1 - trailing)) {
            trailing++;
        }
        String changed = newContent.substring(leading, newContent.length() - trailing);
        int changedStart = targetStart + shift + leading;
        // A start outside the updated text means it does not match these deltas.
        if (changedStart < 0 || changedStart > updated.length()) {
            return null;
        }
        // The line count of the text in front of the change gives the line the change starts on,
        // as AbapSource.splitLines counts lines.
        int firstLine = AbapSource.splitLines(updated.substring(0, changedStart)).size();
        List<String> changedLines = AbapSource.splitLines(changed);
        // Blank lines at the ends of the change are not counted.
        int firstContent = 0;
        while (firstContent < changedLines.size() && changedLines.get(firstContent).trim().isEmpty()) {
            firstContent++;
        }
        int lastContent = changedLines.size() - 1;
        while (lastContent >= firstContent && changedLines.get(lastContent).trim().isEmpty()) {
            lastContent--;
        }
        // A change made only of blank lines cannot be localized.
        if (lastContent < firstContent) {
            return null;
        }
        return new int[] {firstLine + firstContent, firstLine + lastContent};
    }

    // ==================================================================================
    // Small helpers
    // ==================================================================================

    /**
     * Removes the HTML tags from a text and decodes the common entities.
     */
    static String htmlToText(String html) {
        if (html == null) {
            return "";
        }
        // Tags are stripped before the entities are decoded, so "&lt;b&gt;" survives as the text
        // "<b>". All whitespace, line breaks included, collapses into single spaces.
        return html
                .replaceAll("<[^>]*>", "")
                .replace("&lt;", "<")
                .replace("&gt;", ">")
                .replace("&quot;", "\"")
                .replace("&apos;", "'")
                .replace("&nbsp;", " ")
                .replace("&amp;", "&")  // last, so an escaped ampersand is not decoded twice
                .replaceAll("\\s+", " ")
                .trim();
    }

    /**
     * Escapes the XML reserved characters for element content.
     */
    static String escapeXml(String text) {
        if (text == null) {
            return "";
        }
        // Double quotes are escaped so that the result also fits in the double-quoted attributes
        // that appendUnit writes.
        return text
                .replace("&", "&amp;")  // first, otherwise the other escapes are escaped as well
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;");
    }

    /**
     * Blank or unparseable input gives null, and the callers then return empty results instead of
     * failing.
     */
    private static Element parseXml(String xml) {
        if (xml == null || xml.isBlank()) {
            return null;
        }
        try {
            return XmlParser.parse(xml).getDocumentElement();
        } catch (RuntimeException ex) {
            return null;
        }
    }

    private static AttributeMap parseObjectReference(Element element) {
        AttributeMap reference = new AttributeMap();
        for (String attribute : new String[] {"uri", "type", "name", "description", "parentUri", "packageName"}) {
            reference.putAttribute(attribute, readAttribute(element, attribute));
        }
        return reference;
    }

    /**
     * The adtcore-namespaced attribute is read first, then the unprefixed one. A missing attribute
     * gives the empty text.
     */
    private static String readAttribute(Element element, String name) {
        String value = element.getAttributeNS(NS_CORE, name);
        if (value == null || value.isEmpty()) {
            value = element.getAttribute(name);
        }
        return value == null ? "" : value;
    }

    /**
     * Only direct children are returned, matched by local name whatever their prefix or namespace.
     */
    private static List<Element> childElements(Element parent, String localName) {
        List<Element> children = new ArrayList<>();
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (!(node instanceof Element)) {
                continue;
            }
            if (localName.equals(localNameOf(node))) {
                children.add((Element) node);
            }
        }
        return children;
    }

    /**
     * A matching element is not searched further, so matches nested inside a match are not
     * returned separately.
     */
    private static List<Element> descendantElements(Element parent, String localName) {
        List<Element> matches = new ArrayList<>();
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (!(node instanceof Element)) {
                continue;
            }
            if (localName.equals(localNameOf(node))) {
                matches.add((Element) node);
            } else {
                matches.addAll(descendantElements((Element) node, localName));
            }
        }
        return matches;
    }

    private static Element firstChildElement(Element parent, String localName) {
        List<Element> children = childElements(parent, localName);
        return children.isEmpty() ? null : children.get(0);
    }

    /**
     * With namespace awareness the DOM supplies the local name; otherwise it is cut from the
     * qualified name.
     */
    private static String localNameOf(Node node) {
        String localName = node.getLocalName();
        if (localName == null) {
            // Without namespace awareness the prefix still sits in the node name.
            String name = node.getNodeName();
            int colon = name.indexOf(':');
            localName = colon < 0 ? name : name.substring(colon + 1);
        }
        return localName;
    }
}
