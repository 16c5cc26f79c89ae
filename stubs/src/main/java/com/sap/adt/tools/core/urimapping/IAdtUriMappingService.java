package com.sap.adt.tools.core.urimapping;

import java.net.URI;

import org.eclipse.core.resources.IResource;

/**
 * Stand-in for the URI mapping service of SAP's ADT tools (not served by any registry): maps a
 * workspace resource to the ADT URI of the object it holds.
 */
public interface IAdtUriMappingService {

    /** The ADT URI of the resource, or null when it holds no ABAP object. */
    URI getAdtUri(IResource resource);
}
