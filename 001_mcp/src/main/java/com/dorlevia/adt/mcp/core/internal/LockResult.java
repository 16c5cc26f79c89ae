package com.dorlevia.adt.mcp.core.internal;

import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * The answer of an ADT lock, reduced to the lock handle, the transport request and its flags.
 */
public final class LockResult {

    /**
     * Flags are compared ignoring case, so x counts as set too.
     */
    private static final String FLAG_SET = "X";

    /** The lock handle, null when the answer names none. */
    public final String lockHandle;

    /** The transport request of the lock (CORRNR), null when the answer names none. */
    public final String correctionNumber;

    /** The user of the request (CORRUSER), null when the answer names none. */
    public final String correctionUser;

    /** Whether the answer has the field IS_LOCAL at all. */
    public final boolean hasLocalFlag;

    /** Whether the object is transport-relevant (IS_LOCAL present and not X). */
    public final boolean transportRelevant;

    /** Whether IS_LINK_UP is X. */
    public final boolean linkUp;

    LockResult(String lockHandle, String correctionNumber, String correctionUser,
            boolean hasLocalFlag, boolean transportRelevant, boolean linkUp) {
        this.lockHandle = lockHandle;
        this.correctionNumber = correctionNumber;
        this.correctionUser = correctionUser;
        this.hasLocalFlag = hasLocalFlag;
        this.transportRelevant = transportRelevant;
        this.linkUp = linkUp;
    }

    /**
     * Parse a lock answer. Elements are found by local name in any namespace, the first one counts.
     */
    public static LockResult fromXml(String xml) {
        Document doc;
        try {
            doc = XmlParser.parse(xml == null ? "" : xml);
        } catch (RuntimeException e) {
            // An unreadable answer gives a result without any field or flag.
            return new LockResult(null, null, null, false, false, false);
        }
        // Present IS_LOCAL sets hasLocalFlag. An empty or non-X value makes the object
        // transport-relevant; a missing one does not.
        String isLocal = findElementText(doc, "IS_LOCAL");
        // Empty texts become null, so callers test only for null.
        return new LockResult(
                nullIfEmpty(findElementText(doc, "LOCK_HANDLE")),
                nullIfEmpty(findElementText(doc, "CORRNR")),
                nullIfEmpty(findElementText(doc, "CORRUSER")),
                isLocal != null,
                isLocal != null && !FLAG_SET.equalsIgnoreCase(isLocal),
                FLAG_SET.equalsIgnoreCase(findElementText(doc, "IS_LINK_UP")));
    }

    /**
     * Whether the object is transport-relevant and the answer names no request that this call can
     * use: no request at all, or one with IS_LINK_UP X.
     */
    public boolean hasNoUsableRequest() {
        // A request with IS_LINK_UP X counts the same as no request.
        return transportRelevant
                && (correctionNumber == null || linkUp);
    }

    /**
     * The message for a transport-relevant object when the call names no request.
     */
    public String describeLockedObject(String objectName, boolean released) {
        String name = objectName == null ? "" : objectName.toUpperCase(Locale.ROOT);
        String verdict;
        // The link-up wording needs a request number; IS_LINK_UP X without CORRNR gets the general
        // wording.
        if (linkUp && correctionNumber != null) {
            verdict = "The object " + name + " is locked in request " + correctionNumber
                    + (correctionUser != null ? " of user " + correctionUser : "")
                    + ". The user of this call has no task in this request (IS_LINK_UP is X). A write needs a transport request.";
        } else {
            verdict = "The object " + name + " is transport-relevant (IS_LOCAL is not X),"
                    + " and the lock answer names no request."
                    + " A write needs a transport request.";
        }
        return verdict + " The call names no request. The parameter 'transport' takes the request number. "
                + (released
                        ? "The tool released the lock. No lock is open."
                        : "The tool wrote nothing and released its lock.");
    }

    /**
     * The message for an object that needs no request although the call names one.
     */
    public String describeUnlockedObject(String objectName, String usedTransport,
            boolean isUsedTransportLinkUp) {
        // usedTransport must not be null; it is trimmed and uppercased for the message.
        return "The object " + (objectName == null ? "" : objectName.toUpperCase(Locale.ROOT))
                + " needs no transport request. The lock answer "
                + (hasLocalFlag ? "marks the object as local (IS_LOCAL is X)." : "has no field IS_LOCAL.")
                + (isUsedTransportLinkUp ? " The tool ignored the request " : " The tool sent the write without the request ")
                + usedTransport.trim().toUpperCase(Locale.ROOT) + ".";
    }

    /**
     * The trimmed text of the first element with the local name, in any namespace; null when
     * there is none.
     */
    private static String findElementText(Document doc, String localName) {
        // The wildcard finds the element in any namespace. Only the first in document order is
        // used.
        NodeList nodes = doc.getElementsByTagNameNS("*", localName);
        if (nodes.getLength() == 0) {
            // Fallback for a document parsed without namespaces.
            nodes = doc.getElementsByTagName(localName);
        }
        return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent().trim();
    }

    private static String nullIfEmpty(String text) {
        return text == null || text.isEmpty() ? null : text;
    }
}
