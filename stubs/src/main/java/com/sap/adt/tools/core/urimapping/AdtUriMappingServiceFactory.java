package com.sap.adt.tools.core.urimapping;

import java.net.URI;

/**
 * Stand-in for the URI mapping factory of SAP's ADT tools (not served by any registry). ADT keeps
 * an ABAP object's files under a path that ends in the object's ADT path; this stand-in maps a
 * resource to the part of its location from {@code /sap/bc/adt/} on, and to null otherwise.
 */
public final class AdtUriMappingServiceFactory {

    private static final String ADT_ROOT = "/sap/bc/adt/";

    private AdtUriMappingServiceFactory() {
    }

    public static IAdtUriMappingService createUriMappingService() {
        return resource -> {
            URI location = resource == null ? null : resource.getLocationURI();
            String path = location == null ? null : location.getPath();
            int start = path == null ? -1 : path.indexOf(ADT_ROOT);
            return start < 0 ? null : URI.create(path.substring(start));
        };
    }
}
