package com.dorlevia.adt.mcp.internal;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Reads the version history of an ADT object. The object collection lists the object's links; the
 * versions relation among them points at the version feed, and the feed lists the versions. A
 * class is read per include, through the versions link of the requested include.
 */
public final class ObjectVersions {

    static final String VERSIONS_REL = "http://www.sap.com/adt/relations/versions"; //$NON-NLS-1$
    static final String FEED_MEDIA_TYPE = "application/atom+xml;type=feed"; //$NON-NLS-1$
    /**
     * Compared against the upper-cased type key, so both the short and the long class type name
     * take the per-include path.
     */
    static final Set<String> CLASS_TYPES = Set.of("CLAS", "CLASS"); //$NON-NLS-1$ //$NON-NLS-2$
    /**
     * The first entry is the include used when none is given. The list only feeds the error text;
     * a requested include is not checked against it.
     */
    static final String[] INCLUDES = {
            "main", "definitions", "implementations", "macros", "testclasses" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
    /** The version id looked up as the active version. */
    static final String DEFAULT_VERSION = "00000"; //$NON-NLS-1$

    private ObjectVersions() {
    }

    /**
     * The entries of a version feed, the class include they belong to (null for other object
     * types), and whether the feed is the object's single version feed.
     */
    static final class VersionFeed {
        final JsonArray entries;
        final String include;
        /** true: the feed is the object's single version feed, not a class include feed. */
        final boolean singleFeed;

        VersionFeed(JsonArray entries, String include, boolean singleFeed) {
            this.entries = entries;
            this.include = include;
            this.singleFeed = singleFeed;
        }
    }

    /**
     * Fetches the version feed of the object. A class is read per include (default main) through
     * the matching versions link of its collection; any other object type must publish a versions
     * relation. Throws {@link IllegalArgumentException} on missing parameters, an unsupported
     * object type, a function module without functionGroup, or a missing version feed.
     */
    static VersionFeed fetchVersions(AdtClient client, String objectType, String objectName,
            String functionGroup, String include) {
        if (objectType == null || objectType.isEmpty() || objectName == null || objectName.isEmpty()) {
            throw new IllegalArgumentException("Parameters 'objectType' and 'objectName' are required."); //$NON-NLS-1$
        }
        // Upper-cased once so CLASS_TYPES and mediaTypeFor match whatever case the caller used;
        // objectUrl still gets the type as given.
        String typeKey = objectType.toUpperCase();
        String objectUrl = ObjectSchemas.objectUrl(objectType, objectName, functionGroup);
        if (objectUrl == null) {
            throw new IllegalArgumentException("Unsupported object type: " + objectType); //$NON-NLS-1$
        }
        // A placeholder left in the URL means no function group was filled in, and the request
        // would hit an unusable path.
        if (objectUrl.contains("{group}")) { //$NON-NLS-1$
            throw new IllegalArgumentException(
                    "Function module objects require a 'functionGroup' argument."); //$NON-NLS-1$
        }
        // The collection must be read first, because the versions link is only known from its
        // links.
        String collection = client.get(objectUrl, mediaTypeFor(typeKey));
        JsonArray links = AdtResponseParser.parseObjectCollection(collection, objectUrl)
                .getAsJsonArray("links"); //$NON-NLS-1$
        if (CLASS_TYPES.contains(typeKey)) {
            // Lower-cased because it is matched against href text. An unknown include is not
            // rejected here; it finds no link and fails below.
            String selected = include == null || include.isEmpty()
                    ? INCLUDES[0] : include.toLowerCase();
            String feedHref = findIncludeFeedHref(links, selected);
            if (feedHref == null) {
                throw new IllegalArgumentException("Class '" + objectName.toUpperCase() //$NON-NLS-1$
                        + "' has no version feed for include '" + selected //$NON-NLS-1$
                        + "'. Available includes: " + String.join(", ", INCLUDES) + "."); //$NON-NLS-1$ //$NON-NLS-2$
            }
            JsonArray entries = fetchFeed(client, objectUrl, feedHref);
            return new VersionFeed(entries, selected, false);
        }
        // For other types the first versions link found decides.
        String versionHref = findVersionHref(links);
        if (versionHref == null) {
            throw new IllegalArgumentException("Object '" + objectName.toUpperCase() //$NON-NLS-1$
                    + "' (" + typeKey //$NON-NLS-1$
                    + ") carries no version history. The server published no versions relation" //$NON-NLS-1$
                    + " for this object."); //$NON-NLS-1$
        }
        JsonArray entries = fetchFeed(client, objectUrl, versionHref);
        return new VersionFeed(entries, null, true);
    }

    /** Reads one version feed link and unwraps the 'entries' array of the feed document. */
    private static JsonArray fetchFeed(AdtClient client, String objectUrl, String feedHref) {
        // Feed hrefs may be relative, so they are resolved against the object URL before the
        // request.
        String feedUri = AdtUris.resolve(objectUrl, feedHref);
        String feedBody = client.get(feedUri, FEED_MEDIA_TYPE);
        return AdtResponseParser.parseFeed(feedBody).getAsJsonArray("entries"); //$NON-NLS-1$
    }

    /**
     * Fetches the text behind a version contentLink as plain text; a markup answer is reduced to
     * its text, a missing body yields an empty string.
     */
    static String fetchText(AdtClient client, String contentUrl) {
        String text = client.get(contentUrl, "text/plain"); //$NON-NLS-1$
        // A body whose first non-blank character is '<' is taken as markup.
        if (text != null && text.trim().startsWith("<")) { //$NON-NLS-1$
            text = AbstractTool.stripTags(text);
        }
        return text == null ? "" : text; //$NON-NLS-1$
    }

    private static String findIncludeFeedHref(JsonArray links, String include) {
        if (links == null) {
            return null;
        }
        // Accepts either an ".../includes/<include>/versions" href or one ending in
        // "/<include>/versions".
        String includeMarker = "includes/" + include + "/versions"; //$NON-NLS-1$ //$NON-NLS-2$
        for (int i = 0; i < links.size(); i++) {
            JsonObject link = links.get(i).getAsJsonObject();
            if (isVersionsRelation(link)) {
                // A link without href yields "", which never matches either test.
                String href = link.has("href") ? link.get("href").getAsString() : ""; //$NON-NLS-1$ //$NON-NLS-2$
                // Example for include "main": both ".../includes/main/versions" and
                // ".../source/main/versions" match.
                if (href.contains(includeMarker) || href.endsWith("/" + include + "/versions")) { //$NON-NLS-1$ //$NON-NLS-2$
                    return href;
                }
            }
        }
        return null;
    }

    private static String findVersionHref(JsonArray links) {
        if (links == null) {
            return null;
        }
        for (int i = 0; i < links.size(); i++) {
            JsonObject link = links.get(i).getAsJsonObject();
            if (isVersionsRelation(link)) {
                // The first versions link is returned even when it has no href; later links are
                // not searched.
                return link.has("href") ? link.get("href").getAsString() : null; //$NON-NLS-1$ //$NON-NLS-2$
            }
        }
        return null;
    }

    /** True for a link whose rel is the versions relation. */
    private static boolean isVersionsRelation(JsonObject link) {
        String rel = link.has("rel") ? link.get("rel").getAsString() : ""; //$NON-NLS-1$ //$NON-NLS-2$
        // Accepts the exact relation URI or any relation URI ending in "/relations/versions".
        return VERSIONS_REL.equals(rel) || rel.endsWith("/relations/versions"); //$NON-NLS-1$
    }

    /**
     * The Accept type for reading an object's collection; other object types accept any
     * application type.
     */
    static String mediaTypeFor(String typeKey) {
        // The long and short names of a type map to the same Accept type. The key must already be
        // upper case.
        switch (typeKey) {
        case "FUNC": //$NON-NLS-1$
            return "application/vnd.sap.adt.functions.fmodules.v3+xml"; //$NON-NLS-1$
        case "FUNCTION": //$NON-NLS-1$
            return "application/vnd.sap.adt.functions.fmodules.v3+xml"; //$NON-NLS-1$
        case "CLAS": //$NON-NLS-1$
            return "application/vnd.sap.adt.oo.classes.v4+xml"; //$NON-NLS-1$
        case "CLASS": //$NON-NLS-1$
            return "application/vnd.sap.adt.oo.classes.v4+xml"; //$NON-NLS-1$
        case "TABL": //$NON-NLS-1$
            return "application/vnd.sap.adt.tables.v2+xml"; //$NON-NLS-1$
        case "TABLE": //$NON-NLS-1$
            return "application/vnd.sap.adt.tables.v2+xml"; //$NON-NLS-1$
        case "DDLS": //$NON-NLS-1$
            return "application/vnd.sap.adt.ddlSource+xml"; //$NON-NLS-1$
        case "CDS": //$NON-NLS-1$
            return "application/vnd.sap.adt.ddlSource+xml"; //$NON-NLS-1$
        default:
            return "application/*"; //$NON-NLS-1$
        }
    }

    // ---- selection and listing of a version feed ----

    /** The version with the id {@link #DEFAULT_VERSION}, or null when the feed has none. */
    static JsonObject findActiveVersion(JsonArray entries) {
        return findVersion(entries, DEFAULT_VERSION);
    }

    /** The newest version: the highest positive numeric id, or null when there is none. */
    static JsonObject findNewestVersion(JsonArray entries) {
        // Starting at 0 means ids that parse to 0 or -1, including the active version "00000", are
        // never the newest. With equal numbers the earlier entry is kept.
        int best = 0;
        JsonObject newest = null;
        if (entries != null) {
            for (int i = 0; i < entries.size(); i++) {
                JsonObject entry = entries.get(i).getAsJsonObject();
                int number = parseVersionNumber(getId(entry));
                if (number > best) {
                    best = number;
                    newest = entry;
                }
            }
        }
        return newest;
    }

    /**
     * The newest version strictly below the newest one, or null for fewer than two positive
     * numeric versions.
     */
    static JsonObject findPreviousVersion(JsonArray entries) {
        // Example: for ids 00000, 00003, 00007, 00005 the newest is 7 and the previous is 5.
        JsonObject newest = findNewestVersion(entries);
        if (newest == null) {
            return null;
        }
        int newestNumber = parseVersionNumber(getId(newest));
        int best = 0;
        JsonObject previous = null;
        // entries is non-null here, because a non-null newest implies a non-null feed.
        for (int i = 0; i < entries.size(); i++) {
            JsonObject entry = entries.get(i).getAsJsonObject();
            int number = parseVersionNumber(getId(entry));
            if (number > 0 && number < newestNumber && number > best) {
                best = number;
                previous = entry;
            }
        }
        return previous;
    }

    /**
     * The version addressed by a user given id: an exact id match wins, otherwise a numeric id
     * matches by value, so {@code 00010} and {@code 10} address the same version.
     */
    static JsonObject findVersion(JsonArray entries, String versionId) {
        if (entries == null || versionId == null) {
            return null;
        }
        String wanted = versionId.trim();
        // -1 for a non-numeric id, which turns the numeric match off.
        int wantedNumber = parseVersionNumber(wanted);
        for (int i = 0; i < entries.size(); i++) {
            JsonObject entry = entries.get(i).getAsJsonObject();
            String id = getId(entry);
            // Both tests run on each entry in turn, so the first entry in feed order that matches
            // either way is returned.
            if (id.equalsIgnoreCase(wanted)) {
                return entry;
            }
            // Example: "10" parses to 10 and so matches the id "00010".
            if (wantedNumber >= 0 && parseVersionNumber(id) == wantedNumber) {
                return entry;
            }
        }
        return null;
    }

    /** The distinct version ids of the feed, in feed order, comma separated. */
    static String listVersionIds(JsonArray entries) {
        // Keeps first-seen order and drops duplicate ids. Entries without an id add a single empty
        // string.
        Set<String> ids = new LinkedHashSet<>();
        if (entries != null) {
            for (int i = 0; i < entries.size(); i++) {
                ids.add(getId(entries.get(i).getAsJsonObject()));
            }
        }
        return String.join(", ", ids); //$NON-NLS-1$
    }

    /** The id attribute of a version entry, empty when the backend sent none. */
    static String getId(JsonObject entry) {
        return entry.has("id") ? entry.get("id").getAsString() : ""; //$NON-NLS-1$ //$NON-NLS-2$
    }

    /** The contentLink attribute of a version entry, empty when the backend sent none. */
    static String getContentLink(JsonObject entry) {
        return entry.has("contentLink") ? entry.get("contentLink").getAsString() : ""; //$NON-NLS-1$ //$NON-NLS-2$
    }

    /** The number of a version id, -1 for missing or non numeric ids. */
    static int parseVersionNumber(String id) {
        if (id == null || id.isEmpty()) {
            return -1;
        }
        try {
            // Ids are trimmed. A signed id such as "-3" yields -3, and an id too large for int
            // yields -1.
            return Integer.parseInt(id.trim());
        } catch (NumberFormatException ex) {
            return -1;
        }
    }
}
