package com.dorlevia.adt.mcp.core.internal;

import java.net.URI;

/**
 * Resolution of link targets that the ADT server hands out in its documents. Absolute and dot
 * relative hrefs are resolved against the base URI; bare names are appended to the base path.
 */
public final class UrlBuilder {

    private UrlBuilder() {
    }

    /**
     * Resolves an ADT href against the URI it occurs in; the returned value is path and fragment
     * only.
     *
     * @param collectionUri the ADT URI the href is relative to
     * @param href          absolute path, dot relative path, or bare name
     * @return the resolved path, with a non-empty fragment preserved; the base itself for an
     *         empty href
     */
    public static String resolve(String collectionUri, String href) {
        // An empty or null href addresses the base itself.
        if (href == null || href.isEmpty()) {
            return collectionUri;
        }
        // Only dot and slash hrefs go through URI resolution, and the result drops scheme, host
        // and query. Example: base "/sap/bc/adt/oo/classes/zcl" with "./zcl/versions" gives
        // "/sap/bc/adt/oo/classes/zcl/versions", because the last base segment is replaced.
        if (href.startsWith(".") || href.startsWith("/")) { //$NON-NLS-1$ //$NON-NLS-2$
            try {
                URI resolved = URI.create(collectionUri).resolve(href);
                String path = resolved.getRawPath();
                String fragment = resolved.getRawFragment();
                return fragment == null || fragment.isEmpty() ? path : path + "#" + fragment; //$NON-NLS-1$
            } catch (RuntimeException e) {
                // Rewraps parse failures so the message names both the href and the base.
                throw new IllegalArgumentException(
                        "Cannot resolve href '" + href + "' against base '" + collectionUri + "'.", //$NON-NLS-1$ //$NON-NLS-2$
                        e);
            }
        }
        // Bare name, appended to the base path
        return collectionUri + "/" + href; //$NON-NLS-1$
    }

    /** An href of a document with an xml:base: resolved against the base, which is resolved against the object URL. */
    public static String build(String objectUrl, String xmlBase, String href) {
        return resolve(xmlBase == null || xmlBase.isEmpty() ? objectUrl : resolve(objectUrl, xmlBase), href);
    }

    /**
     * Resolves a version content link: the anchor href (if any) is resolved against the
     * collection first, and the content link against that result.
     *
     * @param collectionUri the ADT URI of the object collection
     * @param anchorHref    the anchor href, or null/empty to use the collection itself
     * @param contentLink   the content link href of the version entry
     * @return the resolved path
     */
    public static String resolveVersionUri(String collectionUri, String anchorHref, String contentLink) {
        // The content link is relative to the anchor when one is given, otherwise to the
        // collection.
        String base = anchorHref == null || anchorHref.isEmpty()
                ? collectionUri
                : resolve(collectionUri, anchorHref);
        return resolve(base, contentLink);
    }
}
