/*
 * Works out which DDIC object kind to read for a type and a requested part, and reads that object
 * from the ADT back end. resolveDdicObject picks the kind, or null for a plain source read.
 * fetchDdicObject then gets the content type, builds the path with an optional version query,
 * fetches the response and parses its version info, and returns all of it as a DdicFetch.
 * contentTypeFor and mediaTypeOf both give the fixed message class media type; for other kinds the
 * first asks AdtLinkResolver and the second uses the kind's own media type.
 */
package com.dorlevia.adt.mcp.core.internal;

final class DdicReader {

    /**
     * One read of a DDIC object: the kind read, the raw response, the version info parsed from the
     * response name, the content type, and the path it was read from without any version query.
     */
    static final class DdicFetch {
        final ObjectTypes.ObjectKind objectRef;

        final NamedValue response;

        final XmlParser.DdicVersion versionInfo;

        final String contentType;

        final String sourceUri;

        DdicFetch(final ObjectTypes.ObjectKind objectRef, final NamedValue response,
                final XmlParser.DdicVersion versionInfo, final String contentType,
                final String sourceUri) {
            this.objectRef = objectRef;
            this.response = response;
            this.versionInfo = versionInfo;
            this.contentType = contentType;
            this.sourceUri = sourceUri;
        }
    }

    private DdicReader() {
    }

    static final String SOURCE_PART = "source";

    static final String PROPERTIES_PART = "properties";

    static final String TECHNICAL_SETTINGS_PART = "technicalSettings";

    // Returns the DDIC kind to read for the object type and the requested part, or null to read the source.

    static ObjectTypes.ObjectKind resolveDdicObject(final String type, final String part) {
        if (type == null) {
            return null;
        }
        // Any non-empty part other than "source" counts as a part request; the part names are
        // compared case-sensitively, so "Properties" ends in the last exception.
        final boolean partRequested = part != null && !part.isEmpty()
                && !SOURCE_PART.equals(part);
        // A type that is itself a DDIC object returns its own kind before the part is checked, so
        // any part value is ignored for it.
        if (ObjectTypes.isDdicObject(type)) {
            return ObjectTypes.kindOf(type);
        }
        if (!partRequested) {
            // "source" given explicitly is only allowed for TABL, STRU and TYPE.
            if (part != null && !part.isEmpty() && !ObjectTypes.isTableLike(type)) {
                throw new IllegalArgumentException("'ddicPart' applies to TABL, STRU, and TYPE only. "
                        + "The tool read nothing.");
            }
            return null;
        }
        if (!ObjectTypes.isTableLike(type)) {
            throw new IllegalArgumentException("'ddicPart' applies to TABL, STRU, and TYPE only. "
                    + "The tool read nothing.");
        }
        if (PROPERTIES_PART.equals(part)) {
            return ObjectTypes.propertiesKind(type);
        }
        if (TECHNICAL_SETTINGS_PART.equals(part)) {
            // Example: type "STRU" with part "technicalSettings" passes the table-like check above
            // but fails here; this type test ignores case.
            if (!"TABL".equalsIgnoreCase(type)) {
                throw new IllegalArgumentException("Only a TABL has technical settings. "
                        + "The tool read nothing.");
            }
            return ObjectTypes.technicalSettingsKind();
        }
        throw new IllegalArgumentException("'ddicPart' is source, properties, or technicalSettings. "
                + "The value '" + part + "' is none of them. The tool read nothing.");
    }

    static String contentTypeFor(final AdtClient client, final String type, final ObjectTypes.ObjectKind kind) {
        if (kind.category == ObjectTypes.Category.MESSAGE_CLASS) {
            return "application/vnd.sap.adt.mc.messageclass+xml";
        }
        return AdtLinkResolver.locateCollection(client, type, displayName(kind),
                kind.collectionPath, kind.mediaType());
    }

    static DdicFetch fetchDdicObject(final AdtClient client, final String type, final ObjectTypes.ObjectKind kind,
            final String part, final String versionOverride) {
        final String contentType = contentTypeFor(client, type, kind);
        final String path = kind.pathFor(part);
        // sourceUri in the result keeps the bare path; only the fetched URI carries the encoded
        // version, for example path?version=active.
        String uri = path;
        if (versionOverride != null && !versionOverride.isEmpty()) {
            uri = path + "?version=" + AdtUris.encode(versionOverride);
        }
        final NamedValue response = client.fetchValue(uri, mediaTypeOf(kind));
        final XmlParser.DdicVersion versionInfo = XmlParser.parseVersion(response.getName(), kind);
        return new DdicFetch(kind, response, versionInfo, contentType, path);
    }

    static String mediaTypeOf(final ObjectTypes.ObjectKind kind) {
        if (kind.category == ObjectTypes.Category.MESSAGE_CLASS) {
            return "application/vnd.sap.adt.mc.messageclass+xml";
        }
        return kind.mediaType();
    }

    static String displayName(final ObjectTypes.ObjectKind kind) {
        // The label alone when the qualifier is empty, otherwise the label, a space and the
        // qualifier.
        final String qualifier = kind.qualifier();
        return qualifier.isEmpty() ? kind.label : kind.label + " " + qualifier;
    }
}
