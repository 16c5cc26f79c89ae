package com.dorlevia.adt.mcp.core.internal;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * One object of a comparison or analysis (a request's, a package's or a list's), with what was
 * found out about it: its type and name, the group or class it belongs to, its URL, and a status
 * with a message when it cannot be compared (null status: comparable).
 */
final class ResolvedObject {

    final String objectType;
    final String objectName;
    final String parentName;
    final String subName;
    final String uri;
    final String status;
    final String message;
    /** Set when the object is listed but its parts are not compared. */
    boolean unsupported;
    /** Notes on the parts that are not compared. */
    final List<String> includes = new ArrayList<>();

    ResolvedObject(String objectType, String objectName, String parentName, String subName, String uri, String status,
            String message) {
        this.objectType = objectType;
        this.objectName = objectName;
        this.parentName = parentName;
        this.subName = subName;
        this.uri = uri;
        this.status = status;
        this.message = message;
    }

    static ResolvedObject of(String objectType, String objectName, String parentName) {
        return new ResolvedObject(objectType, objectName, parentName, null, null, null, null);
    }

    /** An object whose look-up failed. */
    static ResolvedObject failure(String objectType, String objectName, String message) {
        return new ResolvedObject(objectType, objectName, null, null, null, "error", message);
    }

    /** An object of a type the comparison does not handle, with the reason. */
    static ResolvedObject notSupported(String objectType, String objectName, String message) {
        ResolvedObject object = new ResolvedObject(objectType, objectName, null, null, null, "not supported", message);
        object.unsupported = true;
        return object;
    }

    static ResolvedObject unsupported(String objectType, String objectName) {
        return notSupported(objectType, objectName, "The tool does not compare objects of type " + objectType + ".");
    }

    /** Type, group and name, upper case: one key per object. */
    String key() {
        return (objectType + "|" + (parentName == null ? "" : parentName) + "|" + objectName).toUpperCase(Locale.ROOT);
    }
}
