package com.dorlevia.adt.mcp.core.internal;

import java.util.Locale;
import java.util.Map;

/**
 * The object types whose content is an XML document rather than a source text: the DDIC types,
 * the parts of tables and structures, and the message class. Each kind knows its collection,
 * its media type and how it is named in answers.
 */
final class ObjectTypes {

    /** What a kind holds. */
    enum Category {
        FORM, TABLE_PART, MESSAGE_CLASS
    }

    /** One kind of XML object. */
    static final class ObjectKind {
        final String code;
        final Category category;
        final String collectionPath;
        /** Path below the object for a part (e.g. technical settings live elsewhere); "" for none. */
        final String suffix;
        final String label;
        private final String mediaType;
        private final String qualifier;

        ObjectKind(String code, Category category, String collectionPath, String suffix, String label,
                String mediaType, String qualifier) {
            this.code = code;
            this.category = category;
            this.collectionPath = collectionPath;
            this.suffix = suffix;
            this.label = label;
            this.mediaType = mediaType;
            this.qualifier = qualifier;
        }

        /** The URL of the named object of this kind. */
        String pathFor(String name) {
            return collectionPath + "/" + AdtUris.encodeName(name.trim()) + suffix;
        }

        String objectUrl(String name) {
            return pathFor(name);
        }

        String mediaType() {
            return mediaType;
        }

        /** What distinguishes a part of an object ("properties"), "" for a whole object. */
        String qualifier() {
            return qualifier;
        }
    }

    private static final ObjectKind MESSAGE_CLASS = new ObjectKind("MSAG", Category.MESSAGE_CLASS,
            "/sap/bc/adt/messageclass", "", "message class", "application/vnd.sap.adt.mc.messageclass+xml", "");
    private static final ObjectKind TECHNICAL_SETTINGS = new ObjectKind("TABL", Category.TABLE_PART,
            "/sap/bc/adt/ddic/db/settings", "", "table", "application/vnd.sap.adt.table.settings.v2+xml",
            "technical settings");
    private static final Map<String, ObjectKind> DDIC_TYPES = Map.of(
            "DTEL", new ObjectKind("DTEL", Category.FORM, "/sap/bc/adt/ddic/dataelements", "", "data element",
                    "application/vnd.sap.adt.dataelements.v2+xml", ""),
            "DOMA", new ObjectKind("DOMA", Category.FORM, "/sap/bc/adt/ddic/domains", "", "domain",
                    "application/vnd.sap.adt.domains.v2+xml", ""),
            "TTYP", new ObjectKind("TTYP", Category.FORM, "/sap/bc/adt/ddic/tabletypes", "", "table type",
                    "application/vnd.sap.adt.tabletype.v1+xml", ""));
    private static final Map<String, ObjectKind> PROPERTIES = Map.of(
            "TABL", new ObjectKind("TABL", Category.TABLE_PART, "/sap/bc/adt/ddic/tables", "/properties", "table",
                    "application/vnd.sap.adt.tables.properties.v1+xml", "properties"),
            "STRU", new ObjectKind("STRU", Category.TABLE_PART, "/sap/bc/adt/ddic/structures", "/properties",
                    "structure", "application/vnd.sap.adt.structures.properties.v1+xml", "properties"),
            "TYPE", new ObjectKind("TYPE", Category.TABLE_PART, "/sap/bc/adt/ddic/typegroups", "/properties",
                    "type group", "application/vnd.sap.adt.typegroups.properties.v1+xml", "properties"));

    private ObjectTypes() {
    }

    private static String code(String type) {
        String normalized = AdtUris.normalizeType(type);
        return normalized == null ? "" : normalized.toUpperCase(Locale.ROOT);
    }

    static boolean isMessageClass(String type) {
        return "MSAG".equals(code(type));
    }

    static ObjectKind messageClassKind() {
        return MESSAGE_CLASS;
    }

    /** DTEL, DOMA and TTYP: objects that are one XML document. */
    static boolean isDdicObject(String type) {
        return DDIC_TYPES.containsKey(code(type));
    }

    static ObjectKind kindOf(String type) {
        return DDIC_TYPES.get(code(type));
    }

    /** TABL, STRU and TYPE: objects with a source and XML parts. */
    static boolean isTableLike(String type) {
        return PROPERTIES.containsKey(code(type));
    }

    static ObjectKind propertiesKind(String type) {
        return PROPERTIES.get(code(type));
    }

    static ObjectKind technicalSettingsKind() {
        return TECHNICAL_SETTINGS;
    }

    /** Whether text for the URL is ABAP source (a /source/main URL), whose line breaks are made uniform. */
    static boolean needsSourcePreparation(String url) {
        return url != null && url.endsWith("/source/main");
    }
}
