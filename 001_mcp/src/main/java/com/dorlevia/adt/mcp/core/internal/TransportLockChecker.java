package com.dorlevia.adt.mcp.core.internal;

import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Read-only check whether the request an object is locked in matches the
 * request a call names.
 *
 * <p>When the two differ, the document of the named request is fetched from the
 * transport management ({@link #fetchRequest}) and searched for the locked
 * request ({@link #containsTaskInRequest}).
 */
public final class TransportLockChecker {

    /** Media type of the transport organizer document. */
    public static final String TRANSPORT_CONTENT_TYPE =
            "application/vnd.sap.adt.transportorganizer.v1+xml";
    /** Path of the transport requests collection. */
    public static final String TRANSPORT_REQUESTS_PATH = "/sap/bc/adt/cts/transportrequests/";
    /** Namespace of the CTS objects within the transport management XML. */
    static final String TM_NAMESPACE = "http://www.sap.com/cts/adt/tm";

    private TransportLockChecker() {
    }

    /** Verdict of the check, message ready for display. */
    public static final class Verdict {
        /** {@code true} when the lock and the named request agree. */
        public final boolean ok;
        /** Explanatory text on a contradiction, otherwise {@code null}. */
        public final String message;
        /** Diagnostic text (HTTP status and exception message) when the fetch failed, otherwise {@code null}. */
        public final String error;

        Verdict(boolean ok, String message, String error) {
            this.ok = ok;
            this.message = message;
            this.error = error;
        }
    }

    /**
     * Verifies that the request stored in the lock agrees with the request the
     * call names.
     *
     * @param client       client for the transport management
     * @param objectName   object name, for the display
     * @param lockedRequest request stored in the lock ("" if nothing is stored)
     * @param callRequest  request the call names
     * @param released     whether the tool released its lock (for the message)
     */
    public static Verdict checkObjectLock(AdtClient client, String objectName,
            String lockedRequest, String callRequest, boolean released) {
        // Both sides are trimmed and upper-cased, so " k900001 " and "K900001" compare as equal.
        String locked = normalize(lockedRequest);
        String called = normalize(callRequest);
        // An empty side means there is nothing to compare. No stored lock, or no named request,
        // counts as agreement, and nothing is fetched.
        if (called.isEmpty() || locked.isEmpty() || locked.equals(called)) {
            return new Verdict(true, null, null);
        }
        String xml;
        try {
            // Reached only when both numbers are non-empty and differ. The named request may still
            // own the locked number as one of its tasks, so its document is read.
            xml = fetchRequest(client, called);
        } catch (RuntimeException e) {
            // A status above zero is put in front of the exception text. Otherwise the diagnostic
            // is the message alone.
            int status = AdtClient.statusOf(e);
            String diag = (status > 0 ? "HTTP " + status + " " : "") + e.getMessage();
            // If the fetch fails, the verdict is a contradiction. It carries the same message as a
            // confirmed mismatch, plus the diagnostic.
            return new Verdict(false, lockMessage(objectName, locked, called, released), diag);
        }
        // The locked number is passed as the task and the called number as the request.
        if (containsTaskInRequest(xml, locked, called)) {
            return new Verdict(true, null, null);
        }
        return new Verdict(false, lockMessage(objectName, locked, called, released), null);
    }

    /**
     * Whether {@code taskNumber} and {@code requestNumber} are related in the
     * given transport XML.
     *
     * <p>Two forms are accepted: a {@code request} element numbered
     * {@code requestNumber} that nests a {@code task} numbered {@code taskNumber},
     * or a {@code task} element numbered {@code taskNumber} whose
     * {@code parent} attribute is {@code requestNumber}. Unparsable XML yields
     * {@code false}.
     */
    static boolean containsTaskInRequest(String xml, String taskNumber, String requestNumber) {
        Document doc;
        try {
            // A null document is parsed as an empty string. Any parse failure yields false instead
            // of an exception.
            doc = XmlParser.parse(xml == null ? "" : xml);
        } catch (RuntimeException e) {
            return false;
        }
        Element root = doc.getDocumentElement();
        // Only direct children of the root are scanned, and the nested form looks one level
        // deeper. Elements nested further down are never matched.
        for (Node child = root.getFirstChild(); child != null; child = child.getNextSibling()) {
            // Elements outside the TM namespace are skipped, even if their local name matches.
            if (!(child instanceof Element) || !TM_NAMESPACE.equals(child.getNamespaceURI())) {
                continue;
            }
            Element el = (Element) child;
            // Nested form: request/task.
            if ("request".equals(el.getLocalName())
                    && requestNumber.equals(normalize(attributeValue(el, "number")))) {
                for (Node inner = el.getFirstChild(); inner != null; inner = inner.getNextSibling()) {
                    if (inner instanceof Element && TM_NAMESPACE.equals(inner.getNamespaceURI())
                            && "task".equals(inner.getLocalName())
                            && taskNumber.equals(normalize(attributeValue((Element) inner, "number")))) {
                        return true;
                    }
                }
            }
            // Flat form: a task carries its parent request itself.
            if ("task".equals(el.getLocalName())
                    && taskNumber.equals(normalize(attributeValue(el, "number")))
                    && requestNumber.equals(normalize(attributeValue(el, "parent")))) {
                return true;
            }
        }
        return false;
    }

    /** Reads a transport document with the transport organizer media type. */
    public static String fetchRequest(AdtClient client, String requestNumber) {
        // A null system is passed on as an empty string.
        String url = buildTransportUrl(client, client.systemId() == null ? "" : client.systemId(),
                requestNumber);
        return client.get(url, TRANSPORT_CONTENT_TYPE);
    }

    /** Builds the absolute URL of the transport document. */
    public static String buildTransportUrl(AdtClient client, String systemId, String requestNumber) {
        String href = AdtLinkResolver
                .requireCollection(client, systemId, "http://www.sap.com/adt/categories/cts",
                        "transportmanagement",
                        "/sap/bc/adt/cts/transportrequests", "transport requests")
                .href;
        // Ensures exactly one slash before the number, with or without a trailing slash in the
        // located href.
        String base = href.endsWith("/") ? href : href + "/";
        // Upper-casing runs after encoding, so letters produced by the encoder are upper-cased
        // too.
        return base + AdtUris.encode(normalize(requestNumber)).toUpperCase(Locale.ROOT);
    }

    /** Reads the {@code parent} attribute of a task - the request that contains it. */
    public static String findParentTask(String xml, String taskNumber) {
        Element root = parseRoot(xml);
        if (root == null) {
            return null;
        }
        String wanted = normalize(taskNumber);
        // Unlike containsTaskInRequest, this searches all descendants in document order. The first
        // task with a matching number decides the result.
        NodeList tasks = root.getElementsByTagNameNS(TM_NAMESPACE, "task");
        for (int i = 0; i < tasks.getLength(); i++) {
            Element task = (Element) tasks.item(i);
            if (wanted.equals(normalize(attributeValue(task, "number")))) {
                String parent = normalize(attributeValue(task, "parent"));
                // A missing or blank parent gives null, not an empty string.
                return parent.isEmpty() ? null : parent;
            }
        }
        return null;
    }

    /** Whether the transport document lists an ABAP object with the given name. */
    public static boolean hasAbapObject(String xml, String objectName) {
        Element root = parseRoot(xml);
        if (root == null) {
            return false;
        }
        String wanted = normalize(objectName);
        // Names are compared trimmed and case-insensitively. An empty name matches an object that
        // has no name attribute.
        NodeList objects = root.getElementsByTagNameNS(TM_NAMESPACE, "abap_object");
        for (int i = 0; i < objects.getLength(); i++) {
            if (wanted.equals(normalize(attributeValue((Element) objects.item(i), "name")))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns null when parsing fails. Callers treat that as "not found".
     */
    private static Element parseRoot(String xml) {
        try {
            return XmlParser.parse(xml == null ? "" : xml).getDocumentElement();
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static String attributeValue(Element el, String local) {
        // The namespaced lookup comes first. The literal "tm:" name covers documents whose
        // attributes were not resolved to the namespace.
        String v = el.getAttributeNS(TM_NAMESPACE, local);
        return v.isEmpty() ? el.getAttribute("tm:" + local) : v;
    }

    private static String normalize(String value) {
        // Null becomes an empty string, so callers compare without null checks.
        return value == null ? "" : value.trim().toUpperCase(Locale.ROOT);
    }

    private static String lockMessage(String objectName, String lockedRequest,
            String calledRequest, boolean released) {
        // The request numbers in the message are the normalized ones.
        String obj = objectName == null ? "" : objectName.toUpperCase(Locale.ROOT);
        return "The object " + obj + " is locked in request " + lockedRequest
                + ". The call names request " + calledRequest + ". "
                + (released ? "The tool released the lock. No lock is open."
                        : "The tool wrote nothing and released its lock.");
    }
}
