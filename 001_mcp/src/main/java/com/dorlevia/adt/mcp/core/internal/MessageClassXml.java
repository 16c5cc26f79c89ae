package com.dorlevia.adt.mcp.core.internal;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Adds or updates message entries in an ADT message-class source document.
 *
 * <p>ADT represents a message class as XML in the {@code mc} namespace. The
 * document holds one {@code mc:messages} child per message number, and each
 * element carries {@code mc:msgno}, {@code mc:msgtext},
 * {@code mc:selfexplainatory}, and {@code mc:documented} attributes in that
 * namespace. The helpers here patch the fetched document in place so attributes
 * outside the updated entries are preserved.</p>
 */
public final class MessageClassXml {

    /** Namespace used by ADT message-class documents. */
    public static final String MESSAGE_CLASS_NS = "http://www.sap.com/adt/MessageClass";

    private MessageClassXml() {
    }

    /** A single message-class entry to add or update. */
    public static final class MessageSpec {

        /** Message number, matched against {@code mc:msgno}. */
        public final String messageNumber;

        /** Message text written to {@code mc:msgtext}. */
        public final String text;

        /** Sets {@code mc:selfexplainatory}. */
        public final boolean selfExplanatory;

        /** Sets {@code mc:documented}. */
        public final boolean documented;

        public MessageSpec(String messageNumber, String text,
                            boolean selfExplanatory, boolean documented) {
            this.messageNumber = messageNumber;
            this.text = text;
            this.selfExplanatory = selfExplanatory;
            this.documented = documented;
        }
    }

    /** Result of patching a message-class document. */
    public static final class MergeResult {

        /** The patched message-class XML document. */
        public final String document;

        /** Message numbers that did not exist before and were added. */
        public final List<String> added;

        /** Message numbers whose existing entry was updated in place. */
        public final List<String> updated;

        MergeResult(String document, List<String> added, List<String> updated) {
            this.document = document;
            this.added = added;
            this.updated = updated;
        }
    }

    /**
     * Normalizes a message number to the 3-character zero-padded form
     * (e.g. {@code 7} becomes {@code 007}).
     *
     * @param raw caller-supplied message number.
     * @return the zero-padded 3-character message number.
     * @throws IllegalArgumentException when the value is not a 1-3 digit number.
     */
    public static String normalizeNumber(String raw) {
        if (raw == null) {
            throw new IllegalArgumentException("A message number is required.");
        }
        String trimmed = raw.trim();
        if (trimmed.isEmpty()) {
            throw new IllegalArgumentException("A message number is required.");
        }
        // \d here matches ASCII digits only, so parseInt cannot fail. Four digits or a sign are
        // rejected.
        if (!trimmed.matches("\\d{1,3}")) {
            throw new IllegalArgumentException(
                    "Message number '" + raw + "' is not a 1-3 digit number. "
                            + "A message number is 000 to 999.");
        }
        // For example, "7" becomes "007", " 42 " becomes "042" and "0" becomes "000".
        return String.format("%03d", Integer.parseInt(trimmed));
    }

    /**
     * Adds or updates entries in a message-class document.
     *
     * <p>For each entry, an existing {@code mc:messages} element with the same
     * {@code mc:msgno} is patched in place (its attributes are rewritten and
     * every attribute outside the entry is left untouched). A number that is
     * not present is added as a new {@code mc:messages} element.</p>
     *
     * @param currentXml    the message-class document returned by the read.
     * @param entries       entries to add or update.
     * @return the patched document plus the created and existing number lists.
     */
    public static MergeResult merge(String currentXml, List<MessageSpec> entries)
            throws Exception {
        if (currentXml == null || currentXml.isEmpty()) {
            throw new IllegalArgumentException("The message-class document is empty.");
        }

        Document doc = parseXml(currentXml);
        Element root = doc.getDocumentElement();
        List<String> created = new ArrayList<>();
        List<String> existing = new ArrayList<>();

        // Entries apply in list order. A number repeated in the list is created once and then
        // updated, so it appears in both result lists.
        for (MessageSpec entry : entries) {
            // Numbers compare as exact strings. Pass normalized numbers, because "7" does not
            // match an existing "007".
            Element message = findMessage(root, entry.messageNumber);
            if (message != null) {
                // mc:msgno and every attribute not written here keep their values.
                writeAttribute(message, "msgtext", entry.text);
                writeAttribute(message, "selfexplainatory",
                        Boolean.toString(entry.selfExplanatory));
                writeAttribute(message, "documented", Boolean.toString(entry.documented));
                existing.add(entry.messageNumber);
            } else {
                Element newMessage = doc.createElementNS(MESSAGE_CLASS_NS, "mc:messages");
                writeAttribute(newMessage, "msgno", entry.messageNumber);
                writeAttribute(newMessage, "msgtext", entry.text);
                writeAttribute(newMessage, "selfexplainatory",
                        Boolean.toString(entry.selfExplanatory));
                writeAttribute(newMessage, "documented", Boolean.toString(entry.documented));
                insertMessage(root, newMessage, entry.messageNumber);
                created.add(entry.messageNumber);
            }
        }

        return new MergeResult(serialize(doc), created, existing);
    }

    /** Finds an existing {@code mc:messages} element with the given number. */
    private static Element findMessage(Element root, String messageNumber) {
        // getElementsByTagNameNS finds all descendants with this namespace and local name,
        // whatever prefix the document uses.
        NodeList children = root.getElementsByTagNameNS(MESSAGE_CLASS_NS, "messages");
        for (int i = 0; i < children.getLength(); i++) {
            Element candidate = (Element) children.item(i);
            // readAttribute returns null for an element without a number, and such an element
            // never matches.
            if (messageNumber.equals(readAttribute(candidate, "msgno"))) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * Inserts a new message element keeping {@code mc:msgno} order.
     * The message lands before the first existing entry with a larger number;
     * when none is larger it is placed after the last entry.
     */
    private static void insertMessage(Element root, Element newMessage, String messageNumber) {
        NodeList children = root.getElementsByTagNameNS(MESSAGE_CLASS_NS, "messages");
        Element insertBefore = null;
        Node last = null;
        for (int i = 0; i < children.getLength(); i++) {
            Element candidate = (Element) children.item(i);
            last = candidate;
            String existingNumber = readAttribute(candidate, "msgno");
            // String order equals numeric order only for zero-padded numbers: "010" sorts after
            // "009", but unpadded "10" sorts before "9".
            if (insertBefore == null && existingNumber != null
                    && existingNumber.compareTo(messageNumber) > 0) {
                insertBefore = candidate;
            }
        }
        if (insertBefore != null) {
            root.insertBefore(newMessage, insertBefore);
        } else if (last != null) {
            // When last has no next sibling, insertBefore with null appends at the end.
            root.insertBefore(newMessage, last.getNextSibling());
        } else {
            // A document with no messages gets the new element as the root's last child.
            root.appendChild(newMessage);
        }
    }

    /** Reads an {@code mc} namespace attribute, falling back to a prefixed or plain name. */
    private static String readAttribute(Element element, String localName) {
        // The fallbacks cover a literal "mc:" name without a bound namespace, and a plain name
        // with no prefix.
        if (element.hasAttributeNS(MESSAGE_CLASS_NS, localName)) {
            return element.getAttributeNS(MESSAGE_CLASS_NS, localName);
        }
        if (element.hasAttribute("mc:" + localName)) {
            return element.getAttribute("mc:" + localName);
        }
        if (element.hasAttribute(localName)) {
            return element.getAttribute(localName);
        }
        return null;
    }

    /** Writes an {@code mc}-prefixed namespace attribute in place. */
    private static void writeAttribute(Element element, String localName, String value) {
        // setAttributeNS replaces any attribute with the same namespace and local name, keeping
        // the mc prefix.
        element.setAttributeNS(MESSAGE_CLASS_NS, "mc:" + localName, value);
    }

    private static Document parseXml(String xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Without namespace awareness, elements and attributes have no local name, and every NS
        // lookup here would find nothing.
        factory.setNamespaceAware(true);
        // The parser does not fetch external entities or external DTDs, so parsing reads only the
        // given string.
        factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        DocumentBuilder builder = factory.newDocumentBuilder();
        return builder.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    private static String serialize(Document doc) throws Exception {
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        // The XML declaration stays in the output and states UTF-8.
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
        StringWriter writer = new StringWriter();
        transformer.transform(new DOMSource(doc), new StreamResult(writer));
        return writer.toString();
    }
}
