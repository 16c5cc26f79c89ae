/*
 * Reads ADT version histories and picks entries from them. getVersionsForObject fetches the
 * object's XML, parses its links and follows the versions relation. For classes it follows the
 * relation for the requested include. It returns the feed entries in a VersionResult, and
 * getObjectVersions does the same for an object already addressed by URL. The selection helpers
 * then compare entries by numeric version id: 00000 is the initial entry, 99999 is the id
 * withoutDrafts drops, and unreadable ids count as -1. fetchContent and parseSourceMap read the
 * content behind one chosen entry.
 */
package com.dorlevia.adt.mcp.core.internal;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public final class VersionHistory
{
    private VersionHistory()
    {
    }

    static final String versionsRelation = "http://www.sap.com/adt/relations/versions";
    static final String feedMediaType = "application/atom+xml;type=feed";
    static final Set<String> classTypes = Set.of("CLAS", "CLASS");
    static final String defaultVersion = "00000";
    static final String draftVersion = "99999";
    static final String missingHistoryMessage = "MSAG has no version history in ADT. The tool sent no request.";

    /**
     * entries is the feed's entry array. include is the lower-cased class include that was read,
     * or null for other objects. objectLevel is false only for class includes.
     */
    static final class VersionResult
    {
        final JsonArray entries;
        final String include;
        final boolean objectLevel;

        VersionResult(JsonArray entries, String include, boolean objectLevel)
        {
            this.entries = entries;
            this.include = include;
            this.objectLevel = objectLevel;
        }
    }

    /**
     * Passes no object URL, so DDIC kinds get an empty string as the URL.
     */
    static VersionResult getVersions(AdtClient client, String objectType, String objectName, String functionGroup, String include)
    {
        return getVersionsForObject(client, null, objectType, objectName, functionGroup, include);
    }

    /**
     * All checks run before any request. A missing type or name, a type AdtUris cannot map, and a
     * URI still holding the {group} placeholder each throw IllegalArgumentException. The type is
     * upper-cased for the kind and class checks, so "clas" and "CLAS" behave alike.
     */
    static VersionResult getVersionsForObject(AdtClient client, String objectUrl, String objectType, String objectName, String functionGroup,
            String include)
    {
        if(objectType == null || objectType.isEmpty() || objectName == null || objectName.isEmpty())
        {
            throw new IllegalArgumentException("Parameters 'objectType' and 'objectName' are required.");
        }
        String normalizedType = objectType.toUpperCase();
        String objectUri = AdtUris.objectUri(objectType, objectName, functionGroup);
        if(objectUri == null)
        {
            throw new IllegalArgumentException("Unsupported object type: " + objectType);
        }
        if(objectUri.contains("{group}"))
        {
            throw new IllegalArgumentException("Function module objects require a 'functionGroup' argument.");
        }

        ObjectTypes.ObjectKind kind = ObjectTypes.kindOf(normalizedType);
        String baseAccept;
        // DDIC kinds take their media type from DdicReader, and other types get an Accept that
        // ContentTypes picks from the URI.
        if(kind != null)
        {
            DdicReader.contentTypeFor(client, objectUrl == null ? "" : objectUrl, kind);
            baseAccept = DdicReader.mediaTypeOf(kind);
        }
        else
        {
            baseAccept = ContentTypes.acceptFor(objectUri);
        }
        String baseXml = client.get(objectUri, baseAccept);
        JsonObject baseObject = JsonResponses.parse(baseXml, objectUri);
        JsonArray links = baseObject.getAsJsonArray("links");

        // The version link must match the requested include, not just be the first versions
        // relation.
        if(classTypes.contains(normalizedType))
        {
            // A null or empty include means main, and the value is lower-cased, so "TESTCLASSES"
            // is looked up as testclasses. main skips the availability check, so only the link
            // search can reject it.
            String resolvedInclude = include != null && !include.isEmpty() ? include.toLowerCase() : "main";
            Set<String> availableIncludes = ClassIncludes.readIncludes(objectUri, baseObject).keySet();
            if(!"main".equals(resolvedInclude) && !availableIncludes.contains(resolvedInclude))
            {
                throw new IllegalArgumentException(
                        ClassIncludes.noIncludeMessage(objectName, resolvedInclude, availableIncludes) + " The tool read no version feed.");
            }
            String versionsUrl = findIncludeVersionLink(links, resolvedInclude);
            if(versionsUrl == null)
            {
                throw new IllegalArgumentException(
                        "Class '" + objectName.toUpperCase() + "' has no version feed for include '" + resolvedInclude + "'. "
                                + ClassIncludes.includesSummary(availableIncludes));
            }
            JsonArray entries = fetchVersionFeed(client, objectUri, versionsUrl);
            return new VersionResult(entries, resolvedInclude, false);
        }

        String versionsUrl = findVersionsLink(links);
        if(versionsUrl == null)
        {
            throw new IllegalArgumentException("Object '" + objectName.toUpperCase() + "' (" + normalizedType
                    + ") carries no version history. The server published no versions relation for this object.");
        }
        JsonArray entries = fetchVersionFeed(client, objectUri, versionsUrl);
        return new VersionResult(entries, null, true);
    }

    // Reads the version history of an object addressed by its ADT URL
    static VersionResult getObjectVersions(AdtClient client, String objectUrl, String objectXmlAccept, String objectDescription)
    {
        // The caller supplies URL and Accept, and there is no type validation or include handling.
        // objectDescription starts the error text.
        String baseXml = client.get(objectUrl, objectXmlAccept);
        JsonArray links = JsonResponses.parse(baseXml, objectUrl).getAsJsonArray("links");
        String versionsUrl = findVersionsLink(links);
        if(versionsUrl == null)
        {
            throw new IllegalArgumentException(objectDescription + " carries no version history. The server published no versions relation for this object.");
        }
        JsonArray entries = fetchVersionFeed(client, objectUrl, versionsUrl);
        return new VersionResult(entries, null, true);
    }

    private static JsonArray fetchVersionFeed(AdtClient client, String objectUrl, String versionsPath)
    {
        // The versions href is resolved against the object URL before the feed is requested with
        // the Atom feed media type.
        String feedXml = client.get(UrlBuilder.resolve(objectUrl, versionsPath), feedMediaType);
        return JsonResponses.parseFeed(feedXml).getAsJsonArray("entries");
    }

    // Reads content as text/plain
    static String fetchText(AdtClient client, String sourceUrl)
    {
        return fetchContent(client, sourceUrl, "text/plain");
    }

    // Reads content with the given Accept (text/plain when none); XML answers are reduced to their text
    static String fetchContent(AdtClient client, String resourceUrl, String acceptHeader)
    {
        String source = client.get(resourceUrl, acceptHeader == null || acceptHeader.isEmpty() ? "text/plain" : acceptHeader);
        // Detection rests only on a leading "<" after trimming. A null answer skips it and is
        // returned as an empty string.
        if(source != null && source.trim().startsWith("<"))
        {
            source = BaseTool.xmlText(source);
        }
        return source == null ? "" : source;
    }

    // Reads a version entry's content and parses it into a field map
    static Map<String, String> parseSourceMap(AdtClient client, String functionGroup, ObjectTypes.ObjectKind kind, JsonObject metadata)
    {
        // The entry's own contentType wins. The DDIC media type of the kind is used only when
        // contentType is absent or empty.
        String contentType = metadata.has("contentType") ? metadata.get("contentType").getAsString() : "";
        if(contentType.isEmpty())
        {
            DdicReader.contentTypeFor(client, functionGroup == null ? "" : functionGroup, kind);
            contentType = DdicReader.mediaTypeOf(kind);
        }
        String sourceXml = client.get(getContentLink(metadata), contentType);
        // A null answer is parsed as an empty string, and a missing contentLink sends an empty URL
        // to the client.
        return XmlParser.parseVersion(sourceXml == null ? "" : sourceXml, kind).fields();
    }

    private static String findIncludeVersionLink(JsonArray links, String include)
    {
        if(links == null)
        {
            return null;
        }
        // For testclasses, an href containing includes/testclasses/versions matches. An href
        // ending in /testclasses/versions also qualifies. An href missing from the link is read as
        // an empty string and never matches.
        String marker = "includes/" + include + "/versions";
        for(int i = 0; i < links.size(); i++)
        {
            JsonObject link = links.get(i).getAsJsonObject();
            if(!isVersionsRelation(link))
            {
                continue;
            }
            String href = link.has("href") ? link.get("href").getAsString() : "";
            if(href.contains(marker) || href.endsWith("/" + include + "/versions"))
            {
                return href;
            }
        }
        return null;
    }

    private static String findVersionsLink(JsonArray links)
    {
        if(links == null)
        {
            return null;
        }
        for(int i = 0; i < links.size(); i++)
        {
            JsonObject link = links.get(i).getAsJsonObject();
            if(isVersionsRelation(link))
            {
                // The first versions link decides. If it lacks an href, the result is null even
                // when a later link has one.
                return link.has("href") ? link.get("href").getAsString() : null;
            }
        }
        return null;
    }

    private static boolean isVersionsRelation(JsonObject link)
    {
        String rel = link.has("rel") ? link.get("rel").getAsString() : "";
        // Accepts the exact relation URI or any rel ending in /relations/versions.
        return versionsRelation.equals(rel) || rel.endsWith("/relations/versions");
    }

    // The entry with version id 00000
    static JsonObject getInitialVersion(JsonArray entries)
    {
        return findVersion(entries, defaultVersion);
    }

    // The highest-numbered entry, ignoring version 99999
    static JsonObject getLatestVersion(JsonArray entries)
    {
        // Drafts are removed first, so when only 00000 and 99999 exist the result is null, because
        // getHighestVersion never picks 0.
        return getHighestVersion(withoutDrafts(entries));
    }

    static JsonArray withoutDrafts(JsonArray entries)
    {
        JsonArray result = new JsonArray();
        if(entries == null)
        {
            return result;
        }
        for(int i = 0; i < entries.size(); i++)
        {
            JsonObject entry = entries.get(i).getAsJsonObject();
            // Compared numerically after trimming, so " 99999" is dropped too. Unreadable ids (-1)
            // are kept.
            if(parseVersionNumber(getVersionId(entry)) == parseVersionNumber(draftVersion))
            {
                continue;
            }
            result.add(entry);
        }
        return result;
    }

    static JsonObject getHighestVersion(JsonArray entries)
    {
        JsonObject best = null;
        // Starting at 0 means only positive ids can win. 00000 and unreadable ids are never
        // returned, and on a tie the earlier entry stays. For 00001, 00004, 00002 the result is
        // 00004.
        int bestNumber = 0;
        if(entries == null)
        {
            return best;
        }
        for(int i = 0; i < entries.size(); i++)
        {
            JsonObject entry = entries.get(i).getAsJsonObject();
            int number = parseVersionNumber(getVersionId(entry));
            if(number > bestNumber)
            {
                bestNumber = number;
                best = entry;
            }
        }
        return best;
    }

    // Highest positive version below the highest one
    static JsonObject getPreviousVersion(JsonArray entries)
    {
        // Drafts are not removed here, so with 00003, 00005 and 99999 the current entry is 99999
        // and the result is 00005.
        JsonObject current = getHighestVersion(entries);
        if(current == null)
        {
            return null;
        }
        int currentNumber = parseVersionNumber(getVersionId(current));
        JsonObject best = null;
        int bestNumber = 0;
        for(int i = 0; i < entries.size(); i++)
        {
            JsonObject entry = entries.get(i).getAsJsonObject();
            int number = parseVersionNumber(getVersionId(entry));
            if(number <= 0 || number >= currentNumber)
            {
                continue;
            }
            if(number > bestNumber)
            {
                bestNumber = number;
                best = entry;
            }
        }
        return best;
    }

    // Exact version id match; zero-padded numeric ids match numerically ("118" == "00118")
    static JsonObject findVersion(JsonArray entries, String versionId)
    {
        if(entries == null || versionId == null)
        {
            return null;
        }
        String requested = versionId.trim();
        // The requestedNumber >= 0 guard keeps a non-numeric request, parsed as -1, from matching
        // every unreadable candidate. Such a request, "abc", matches only an id equal to it
        // ignoring case, such as "ABC".
        int requestedNumber = parseVersionNumber(requested);
        for(int i = 0; i < entries.size(); i++)
        {
            JsonObject entry = entries.get(i).getAsJsonObject();
            String candidate = getVersionId(entry);
            if(candidate.equalsIgnoreCase(requested)
                    || (parseVersionNumber(candidate) == requestedNumber && requestedNumber >= 0))
            {
                return entry;
            }
        }
        return null;
    }

    static String listVersionIds(JsonArray entries)
    {
        // LinkedHashSet drops duplicate ids while keeping feed order, so ids 3, 2, 3 list as "3,
        // 2". A null or empty array gives an empty string.
        Set<String> ids = new LinkedHashSet<>();
        if(entries != null)
        {
            for(int i = 0; i < entries.size(); i++)
            {
                ids.add(getVersionId(entries.get(i).getAsJsonObject()));
            }
        }
        return String.join(", ", ids);
    }

    static String getVersionId(JsonObject entry)
    {
        // A missing id becomes an empty string, which parseVersionNumber turns into -1.
        return entry.has("id") ? entry.get("id").getAsString() : "";
    }

    static String getContentLink(JsonObject entry)
    {
        return entry.has("contentLink") ? entry.get("contentLink").getAsString() : "";
    }

    /**
     * Returns -1 for null, empty, non-numeric or out-of-int-range ids such as "99999999999".
     * Spaces are trimmed and a sign is accepted, so "-3" gives -3.
     */
    static int parseVersionNumber(String versionId)
    {
        if(versionId == null || versionId.isEmpty())
        {
            return -1;
        }
        try
        {
            return Integer.parseInt(versionId.trim());
        }
        catch(NumberFormatException e)
        {
            return -1;
        }
    }
}
