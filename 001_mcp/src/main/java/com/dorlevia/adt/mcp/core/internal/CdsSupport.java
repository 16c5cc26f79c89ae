package com.dorlevia.adt.mcp.core.internal;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

final class CdsSupport {

    private CdsSupport() {
    }

    /** Object type of a CDS entity with subtype. */
    static final String STOB_DO_TYPE = "STOB/DO";

    /** Object type of a DDL source with subtype. */
    static final String DDLS_DF_TYPE = "DDLS/DF";

    /** Object type of a CDS entity. */
    static final String STOB_TYPE = "STOB";

    /** Prefix of all DDIC view types. */
    static final String VIEW_TYPE = "VIEW";

    /** Kind of a list container. */
    static final String LIST_KIND = "list";

    /** Kind of a request container. */
    static final String REQUEST_KIND = "request";

    /**
     * Note on the limit of the ABAP Workbench search.
     */
    static final String LIST_NOTE = "The list holds the object types that the ABAP Workbench search returns. "
        + "Objects of other types in the package (for example switch framework objects or classification values) are not in this list.";

    /** Note for a CDS entity without a known DDL source. */
    static final String CDS_NO_DDL_NOTE = "A CDS entity. EPOD found no DDL source for it.";

    /** Maximum number of hits of the search for a CDS entity. */
    static final int MAX_SEARCH_RESULTS = 50;

    /**
     * The result of the CDS research for a list of resolved objects.
     *
     * @see #resolveCdsRows(List, AdtClient, String, String, int)
     */
    static final class CdsRowsResult {
        final List<ResolvedObject> rows;
        final int coveredCount;

        CdsRowsResult(List<ResolvedObject> rows, int coveredCount) {
            this.rows = rows;
            this.coveredCount = coveredCount;
        }
    }

    /** True for the CDS entity types. */
    static boolean isStobType(String objectType) {
        return STOB_DO_TYPE.equals(objectType) || STOB_TYPE.equals(objectType);
    }

    /** True for the DDIC view types. */
    static boolean isViewType(String objectType) {
        // objectType must not be null here, unlike isStobType.
        return VIEW_TYPE.equals(objectType) || objectType.startsWith("VIEW/");
    }

    /**
     * True for a CDS entity row without a status.
     */
    private static boolean isStobRowWithoutFields(ResolvedObject row) {
        return isStobType(row.objectType) && row.status == null;
    }

    /**
     * Note on the entities that are covered by their DDL source.
     *
     * @return the note, or null if no entity is covered
     */
    static String coveredEntitiesNote(int coveredCount) {
        if (coveredCount <= 0) {
            return null;
        }
        // Singular and plural texts for the count.
        return coveredCount == 1
            ? "1 CDS entity is covered by its DDL source."
            : coveredCount + " CDS entities are covered by their DDL sources.";
    }

    /** Row of a DDIC view, a type that EPOD does not read. */
    static ResolvedObject ddicViewRow(String vobjType, String vobjName,
            String kind) {
        return ResolvedObject.notSupported(vobjType, vobjName,
            "A DDIC view. EPOD does not read this type."
            + " If it is the SQL view of a CDS view in this " + kind + ","
            + " the CDS row covers it.");
    }

    /**
     * Row of a CDS entity whose DDL source is not in this list.
     */
    static ResolvedObject cdsEntityRow(String vobjType, String vobjName,
            String entityUri, String ddlSourcePrefix) {
        String ddlSourceName = extractObjectName(entityUri, ddlSourcePrefix);
        return ResolvedObject.notSupported(vobjType, vobjName,
            ddlSourceName == null
                ? "A CDS entity. EPOD found no DDL source for it in this list."
                : "A CDS entity. Its DDL source " + ddlSourceName + " is not in this list.");
    }

    /**
     * Reads the DDL source collection of the container and returns its URI prefix.
     *
     * @return the URI prefix of the DDL sources, or null if none was found
     */
    static String findDdlSource(AdtClient client, String containerName) {
        AdtLinkResolver.AdtFeed ddlSourceFeed = AdtLinkResolver.findCollection(client, containerName,
            "http://www.sap.com/adt/categories/ddic/ddlsources", "ddlsources");
        // An empty collection URI counts as not found, so callers test only for null.
        return ddlSourceFeed == null || ddlSourceFeed.href == null
            || ddlSourceFeed.href.isEmpty() ? null : ddlSourceFeed.href;
    }

    /**
     * Path prefix of a container.
     *
     * @return the decoded container name with a trailing slash, or null if the
     *     name is empty or undecodable
     */
    static String toPathPrefix(String containerName) {
        String name = decodeName(containerName);
        // An empty name gives null, not a bare "/" prefix.
        if (name == null || name.isEmpty()) {
            return null;
        }
        return name + "/";
    }

    /**
     * True if the decoded container name starts with one of the given path
     * prefixes.
     *
     * <p>An undecodable name matches nothing.
     */
    static boolean startsWithAnyPrefix(String containerName, List<String> pathPrefixes) {
        String name = decodeName(containerName);
        if (name == null) {
            return false;
        }
        for (String prefix : pathPrefixes) {
            if (name.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Derives the name of an object from a URI under a collection prefix.
     *
     * <p>The name is the segment next to the prefix, encoded for the path.
     *
     * @return the decoded object name, or null if the URI lies not under the
     *     prefix or holds no segment
     */
    static String extractObjectName(String entityUri, String collectionUriPrefix) {
        if (entityUri == null || collectionUriPrefix == null || collectionUriPrefix.isEmpty()) {
            return null;
        }
        String prefix = collectionUriPrefix.endsWith("/")
            ? collectionUriPrefix : collectionUriPrefix + "/";
        // The URI must be strictly longer than the prefix, and the prefix is compared without
        // case. A URI equal to the prefix has no segment.
        if (entityUri.length() <= prefix.length()
            || !entityUri.regionMatches(true, 0, prefix, 0, prefix.length())) {
            return null;
        }
        String tail = entityUri.substring(prefix.length());
        int cut = tail.length();
        // The segment ends at the first '/', '?' or '#'. With prefix ".../ddlsources", the URI
        // ".../ddlsources/zi_x/source/main" gives "zi_x".
        for (char delim : new char[] {'/', '?', '#'}) {
            int pos = tail.indexOf(delim);
            if (pos >= 0 && pos < cut) {
                cut = pos;
            }
        }
        // A delimiter right after the prefix leaves no segment. An undecodable segment also gives
        // null.
        String segment = cut == 0 ? null : decodeName(tail.substring(0, cut));
        return segment == null || segment.isEmpty() ? null : segment;
    }

    /**
     * Decodes a path name leniently.
     *
     * <p>An undecodable name is treated as absent instead of turning the
     * whole lookup into an error.
     */
    private static String decodeName(String containerName) {
        if (containerName == null) {
            return null;
        }
        try {
            return AdtUris.decode(containerName);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Resolves the CDS rows of a list against its DDL sources.
     *
     * <p>An entity whose DDL source is in the list is counted as covered and
     * dropped. The other entities are researched only if the rest of the list
     * stays within the given limit.
     *
     * @param rows resolved rows of one list
     * @param client AdtClient
     * @param containerName name of the container
     * @param failureKind container kind in the row texts
     * @param cdsSearchLimit limit for the rows besides the researched entities
     * @return the resolved rows and the number of covered entities
     */
    static CdsRowsResult resolveCdsRows(List<ResolvedObject> rows,
            AdtClient client, String containerName, String failureKind, int cdsSearchLimit) {
        Set<String> ddlsOfContainer = new HashSet<>();
        for (ResolvedObject row : rows) {
            // Only DDL source rows without a status count as present in the list.
            if ("DDLS".equals(row.objectType) && row.status == null) {
                ddlsOfContainer.add(row.objectName);
            }
        }
        // Pass 1: drop covered entities, count the entities that need the research.
        List<ResolvedObject> afterPass1 = new ArrayList<>();
        int coveredCount = 0;
        int needsResearchCount = 0;
        for (ResolvedObject row : rows) {
            if (isStobRowWithoutFields(row)) {
                // Pass 1 covers an entity only by an exact, case-sensitive match of its name with
                // a DDL source name. Other entities wait for the search.
                if (ddlsOfContainer.contains(row.objectName)) {
                    coveredCount++;
                    continue;
                }
                needsResearchCount++;
            }
            afterPass1.add(row);
        }
        // Research is skipped if no entity needs it, or if the other rows exceed the limit. With
        // limit 20, 25 rows and 3 entities to research, 22 > 20, so the 25 rows stay unresearched.
        if (needsResearchCount == 0 || afterPass1.size() - needsResearchCount > cdsSearchLimit) {
            return new CdsRowsResult(afterPass1, coveredCount);
        }
        // Pass 2: one search per entity that needs the research.
        String ddlSourcePrefix;
        String listFailure;
        // A failed lookup of the collection does not abort the list. Every entity that needs
        // research gets a failure row with the short message.
        try {
            ddlSourcePrefix = findDdlSource(client, containerName);
            listFailure = null;
        } catch (RuntimeException e) {
            ddlSourcePrefix = null;
            listFailure = AdtLinkResolver.cleanMessage(e.getMessage());
        }
        List<ResolvedObject> finalRows = new ArrayList<>();
        for (ResolvedObject row : afterPass1) {
            if (!isStobRowWithoutFields(row)) {
                finalRows.add(row);
                continue;
            }
            ResolvedObject decided = listFailure != null
                ? ResolvedObject.failure(row.objectType, row.objectName, listFailure)
                : resolveCdsRow(row, ddlsOfContainer, ddlSourcePrefix, client, containerName,
                    failureKind);
            // Null means the search found the entity's DDL source in the list, so it counts as
            // covered like the pass 1 entities.
            if (decided == null) {
                coveredCount++;
            } else {
                finalRows.add(decided);
            }
        }
        return new CdsRowsResult(finalRows, coveredCount);
    }

    /**
     * Decides a row of an entity that needs the research.
     *
     * @return null if the entity is covered in the container, otherwise the
     *     row that names the missing DDL source or the failure
     */
    private static ResolvedObject resolveCdsRow(ResolvedObject row,
            Set<String> ddlsOfContainer, String ddlSourcePrefix, AdtClient client,
            String containerName, String failureKind) {
        if (ddlSourcePrefix == null) {
            return ResolvedObject.notSupported(row.objectType, row.objectName,
                CDS_NO_DDL_NOTE);
        }
        JsonArray searchResults;
        try {
            searchResults = ObjectSearch.search(client, containerName, row.objectName,
                MAX_SEARCH_RESULTS);
        } catch (RuntimeException e) {
            // The HTTP status is named only when a positive one is known.
            int status = AdtClient.statusOf(e);
            return ResolvedObject.failure(row.objectType, row.objectName,
                "The search for the CDS entity " + row.objectName
                    + " in " + containerName + " failed: "
                    + (status > 0 ? "HTTP " + status + " " : "")
                    + AdtLinkResolver.cleanMessage(e.getMessage()));
        }
        // Only a single DDL source among the matching hits counts.
        Set<String> matchingDdlSources = new LinkedHashSet<>();
        for (JsonElement element : searchResults) {
            JsonObject hit = element.getAsJsonObject();
            if (!STOB_DO_TYPE.equalsIgnoreCase(getStringProperty(hit, "type"))) {
                continue;
            }
            // Hit names are trimmed and compared without case, so padded or lower-case search
            // results still match the row.
            if (!row.objectName.equalsIgnoreCase(getStringProperty(hit, "name").trim())) {
                continue;
            }
            String ddlSourceOfHit = extractObjectName(getStringProperty(hit, "uri"),
                ddlSourcePrefix);
            matchingDdlSources.add(ddlSourceOfHit == null ? "" : ddlSourceOfHit);
        }
        if (matchingDdlSources.size() != 1 || matchingDdlSources.contains("")) {
            return ResolvedObject.notSupported(row.objectType, row.objectName,
                CDS_NO_DDL_NOTE);
        }
        String ddlSourceName = matchingDdlSources.iterator().next();
        // A DDL source found by the search covers the entity only if it is in the list. The match
        // here is without case.
        if (ddlsOfContainer.stream().anyMatch(ddlSourceName::equalsIgnoreCase)) {
            return null;
        }
        return ResolvedObject.notSupported(row.objectType, row.objectName,
            "A CDS entity of the DDL source " + ddlSourceName + ". The DDL source is not in this "
                + failureKind + ", so its change does not go down with this " + failureKind + ".");
    }

    private static String getStringProperty(JsonObject hit, String key) {
        // A missing or JSON-null property reads as an empty string, so trim and equalsIgnoreCase
        // never get null.
        return hit.has(key) && !hit.get(key).isJsonNull() ? hit.get(key).getAsString() : "";
    }
}
