package com.dorlevia.adt.mcp.core.internal;

/**
 * What the object types need beyond their URLs.
 */
final class ObjectTypes {

    private ObjectTypes() {
    }

    /** Whether text for the URL is ABAP source (a /source/main URL), whose line breaks are made uniform. */
    static boolean needsSourcePreparation(String url) {
        return url != null && url.endsWith("/source/main");
    }
}
