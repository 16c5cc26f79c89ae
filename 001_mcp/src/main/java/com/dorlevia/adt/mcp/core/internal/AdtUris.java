package com.dorlevia.adt.mcp.core.internal;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The ADT URLs of repository objects, built from type, name and function group, and the schema
 * pieces that name an object in the tools' input.
 */
public final class AdtUris {

    /** Object type code to the collection its objects live in; {group} stands for the function group. */
    private static final Map<String, String> COLLECTIONS = new LinkedHashMap<>();

    static {
        COLLECTIONS.put("CLAS", "/sap/bc/adt/oo/classes");
        COLLECTIONS.put("INTF", "/sap/bc/adt/oo/interfaces");
        COLLECTIONS.put("PROG", "/sap/bc/adt/programs/programs");
        COLLECTIONS.put("INCL", "/sap/bc/adt/programs/includes");
        COLLECTIONS.put("FUGR", "/sap/bc/adt/functions/groups");
        COLLECTIONS.put("FUNC", "/sap/bc/adt/functions/groups/{group}/fmodules");
        COLLECTIONS.put("DDLS", "/sap/bc/adt/ddic/ddl/sources");
        COLLECTIONS.put("DDLX", "/sap/bc/adt/ddic/ddlx/sources");
        COLLECTIONS.put("DCLS", "/sap/bc/adt/acm/dcl/sources");
        COLLECTIONS.put("SRVD", "/sap/bc/adt/ddic/srvd/sources");
        COLLECTIONS.put("DDLA", "/sap/bc/adt/ddic/ddla/sources");
        COLLECTIONS.put("BDEF", "/sap/bc/adt/bo/behaviordefinitions");
        COLLECTIONS.put("TABL", "/sap/bc/adt/ddic/tables");
        COLLECTIONS.put("STRU", "/sap/bc/adt/ddic/structures");
        COLLECTIONS.put("DTEL", "/sap/bc/adt/ddic/dataelements");
        COLLECTIONS.put("DOMA", "/sap/bc/adt/ddic/domains");
        COLLECTIONS.put("TTYP", "/sap/bc/adt/ddic/tabletypes");
        COLLECTIONS.put("MSAG", "/sap/bc/adt/messageclass");
        COLLECTIONS.put("TYPE", "/sap/bc/adt/ddic/typegroups");
    }

    private AdtUris() {
    }

    /** The type code without its ADT subtype, upper-cased: CLAS/OC gives CLAS, FUGR/FF gives FUNC, PROG/I gives INCL. */
    public static String normalizeType(String type) {
        if (type == null) {
            return null;
        }
        String upper = type.trim().toUpperCase(Locale.ROOT);
        if (upper.equals("FUGR/FF")) {
            return "FUNC";
        }
        if (upper.equals("PROG/I")) {
            return "INCL";
        }
        int slash = upper.indexOf('/');
        return slash > 0 ? upper.substring(0, slash) : upper;
    }

    /** The collection of the type, or null for an unknown type; FUNC keeps {group}. */
    public static String collectionPath(String type) {
        return COLLECTIONS.get(normalizeType(type));
    }

    /** The object's URL; null for an unknown type. A FUNC without group keeps {group}. */
    public static String objectUri(String type, String name, String functionGroup) {
        String collection = collectionPath(type);
        if (collection == null || name == null) {
            return null;
        }
        if (functionGroup != null && !functionGroup.isBlank()) {
            collection = collection.replace("{group}", encodeName(functionGroup.trim()));
        }
        return collection + "/" + encodeName(name.trim());
    }

    public static String objectUri(String type, String name) {
        return objectUri(type, name, null);
    }

    /** The URL of the object's main source. */
    public static String sourceUri(String type, String name, String functionGroup) {
        String object = objectUri(type, name, functionGroup);
        return object == null ? null : object + "/source/main";
    }

    /** The path (and query) of an absolute URI such as adt://A4H/sap/bc/adt/...; a path stays as it is. */
    public static String toPath(String uri) {
        int scheme = uri.indexOf("://");
        if (scheme < 0) {
            return uri;
        }
        int path = uri.indexOf('/', scheme + 3);
        return path < 0 ? "" : uri.substring(path);
    }

    /** The path of an ADT URI without query, fragment and a trailing /source/main. */
    public static String normalizePath(String uri) {
        String path = AdtObjectRef.stripTrailingSlashes(uri);
        return path.endsWith("/source/main") ? path.substring(0, path.length() - "/source/main".length()) : path;
    }

    /** A name as one URL path segment: lower case, percent-encoded (a namespace /ABC/X gives %2fabc%2fx). */
    public static String encodeName(String name) {
        return encode(name.toLowerCase(Locale.ROOT));
    }

    /** Percent-encoding of a query value or path segment; a space gives %20. */
    public static String encode(String text) {
        return URLEncoder.encode(text, StandardCharsets.UTF_8).replace("+", "%20");
    }

    /** The reverse of {@link #encode}; malformed input fails with IllegalArgumentException. */
    public static String decode(String text) {
        return URLDecoder.decode(text.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    /** The object types the tools accept. */
    public static JsonArray objectTypes() {
        JsonArray types = new JsonArray();
        COLLECTIONS.keySet().forEach(types::add);
        return types;
    }

    public static JsonObject objectTypeSchema() {
        JsonObject schema = BaseTool.stringProperty("ABAP object type, e.g. CLAS, INTF, PROG, FUGR, FUNC, DDLS, TABL.");
        schema.add("enum", objectTypes());
        return schema;
    }

    public static JsonObject objectNameSchema() {
        return BaseTool.stringProperty("ABAP object name, e.g. ZCL_EXAMPLE. The case does not matter.");
    }

    public static JsonObject functionGroupProperty() {
        return BaseTool.stringProperty("Function group of a function module (objectType FUNC).");
    }
}
