package com.dorlevia.adt.mcp.core.internal;

/**
 * Media types of ADT requests.
 */
final class ContentTypes {

    private ContentTypes() {
    }

    /** The Accept header for the metadata of the object at the URL: any of its application types. */
    static String acceptFor(String url) {
        return "application/*";
    }
}
