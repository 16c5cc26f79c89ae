package com.dorlevia.adt.mcp.core.internal;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

///
/// Class include handling.
///
/// ABAP classes split between includes: main, the definitions,
/// the implementations, macros, and test classes. The tools read and write
/// them.
///
final class ClassIncludes {

    static final String MAIN = "main";

    static final String ALL = "all";

    static final String TEST_CLASSES = "testclasses";

    static final List<String> INCLUDE_TYPES = List.of(MAIN, "definitions", "implementations", "macros", TEST_CLASSES);

    ///
    /// The media type of the include creation request.
    ///
    private static final String CLASS_INCLUDES_MIME = "application/vnd.sap.adt.oo.classincludes+xml";

    private ClassIncludes() {
    }

    ///
    /// The include names and their URLs from a class metadata json. The
    /// keys lowercase; the first include wins for a name. The URLs come
    /// from [#includeUrl] with `baseUrl`.
    ///
    static LinkedHashMap<String, String> readIncludes(String baseUrl, JsonObject md) {
        LinkedHashMap<String, String> result = new LinkedHashMap<>();
        // A null metadata object, or one without an includes member, gives an empty map.
        JsonArray includes = md == null ? null : md.getAsJsonArray("includes");
        if (includes == null) {
            return result;
        }
        for (int i = 0; i < includes.size(); i++) {
            JsonObject inc = includes.get(i).getAsJsonObject();
            // Names are trimmed and lowercased with Locale.ROOT so they match the lowercase
            // INCLUDE_TYPES. Entries lacking a name or a URI are skipped.
            String name = inc.has("name") ? inc.get("name").getAsString().trim().toLowerCase(Locale.ROOT) : "";
            String uri = inc.has("uri") ? inc.get("uri").getAsString() : "";
            if (name.isEmpty() || uri.isEmpty()) {
                continue;
            }
            // First include of a name wins -- a doubled name must not
            // overwrite the already resolved URL.
            if (!result.containsKey(name)) {
                result.put(name, includeUrl(baseUrl, uri));
            }
        }
        return result;
    }

    ///
    /// The response text for a class that lacks an include. Lists the
    /// includes the class actually has.
    ///
    static String noIncludeMessage(String className, String includeName, Collection<String> availableIncludes) {
        // The class name is uppercased in the text; the include name stays as given.
        return "The class " + className.toUpperCase(Locale.ROOT) + " has no include "
                + includeName + ". " + includesSummary(availableIncludes);
    }

    ///
    /// A one-line summary of the includes a class metadata listed.
    ///
    static String includesSummary(Collection<String> availableIncludes) {
        // The names appear in the collection's iteration order; readIncludes keeps the metadata
        // order.
        return availableIncludes.isEmpty()
                ? "The metadata of the class lists no include."
                : "The class has these includes: "
                        + String.join(", ", availableIncludes) + ".";
    }

    ///
    /// The source to edit for a class. A class has includes; only the
    /// pieces with code add up to the editable class.
    ///
    static final class SourceResult {
        final String source;

        final String note;

        final String warning;

        SourceResult(String source, String note, String warning) {
            this.source = source;
            this.note = note;
            this.warning = warning;
        }
    }

    ///
    /// A source read as plain text. A body that looks like XML is reduced
    /// to its text content.
    ///
    static String fetchPlainSource(AdtClient client, String url) {
        String body = client.get(url, "text/plain");
        // Leading whitespace is ignored when detecting XML. A null body is returned as null.
        if (body != null && body.trim().startsWith("<")) {
            return BaseTool.xmlText(body);
        }
        return body;
    }

    static SourceResult readClassSource(AdtClient client, String objectType, String objectName) {
        String base = AdtUris.objectUri(objectType, objectName);
        if (base == null) {
            throw new IllegalArgumentException("Unsupported object type: " + objectType);
        }
        JsonArray includes = JsonResponses.parse(client.get(base, ContentTypes.acceptFor(base)), base)
                .getAsJsonArray("includes");
        // When the includes array is missing or empty, the whole class source at sourcePath is
        // returned with an explanatory note and no warning.
        if (includes == null || includes.isEmpty()) {
            String fallback = AdtUris.sourceUri(objectType, objectName, null);
            return new SourceResult(fetchPlainSource(client, fallback),
                    "No class includes found in the object metadata. Returned "
                            + "the full class from " + fallback + ".", null);
        }
        StringBuilder out = new StringBuilder();
        int contentIncludes = 0;
        for (int i = 0; i < includes.size(); i++) {
            JsonObject inc = includes.get(i).getAsJsonObject();
            String name = inc.has("name") ? inc.get("name").getAsString() : "";
            String uri = inc.has("uri") ? inc.get("uri").getAsString() : "";
            if (uri.isEmpty()) {
                continue;
            }
            String source = fetchPlainSource(client, includeUrl(base, uri));
            // The main include always shows; others only with actual code
            // in them.
            if (!name.toLowerCase().contains("main") && !hasCode(source)) {
                continue;
            }
            if (out.length() > 0) {
                out.append("\n");
            }
            // Each block opens with two `*"*` header lines. hasCode discounts exactly that prefix,
            // so header lines alone never count as code.
            out.append("*\"* ABAP source -- ").append(name.toUpperCase()).append("\n");
            out.append("*\"* -----------------------------------------------\n");
            if (source != null && !source.isEmpty()) {
                out.append(source);
                // Forces a line end so the next block's separator and header start on their own
                // lines.
                if (!source.endsWith("\n")) {
                    out.append("\n");
                }
            }
            // Counts every written block, including a main block with an empty body.
            contentIncludes++;
        }
        String result = out.toString();
        // This is empty only when no include passed the filter: every URI was empty, or no name
        // contained main and no other include had code. The whole class source is then fetched, as
        // in the no-includes case.
        if (result.isEmpty()) {
            String fallback = AdtUris.sourceUri(objectType, objectName, null);
            return new SourceResult(fetchPlainSource(client, fallback),
                    "The class includes produced no source. Returned the full "
                            + "class from " + fallback + ".", null);
        }
        String parts = null;
        // The warning is set only for two or more written blocks, since the combined text then
        // spans several include URLs. A single block leaves both note and warning null.
        if (contentIncludes > 1) {
            parts = "This file holds " + contentIncludes + " class includes. "
                    + "sap_push_source_from_file cannot write it back, because the includes "
                    + "belong to different ADT URLs. sap_push_source_from_file writes one "
                    + "include with includeType=main. sap_push_element writes one member.";
        }
        return new SourceResult(result, null, parts);
    }

    ///
    /// Whether a source carries real code. Stand-alone comment lines
    /// (`*"*`) do not count -- an include of nothing but comments reads
    /// as empty.
    ///
    private static boolean hasCode(String source) {
        if (source == null || source.isEmpty()) {
            return false;
        }
        for (String line : source.split("\n", -1)) {
            String trimmed = line.trim();
            // Only lines starting with `*"*` are discounted. A plain `*` comment line or a `"`
            // comment line counts as code here, so such an include is kept.
            if (!trimmed.isEmpty() && !trimmed.startsWith("*\"*")) {
                return true;
            }
        }
        return false;
    }

    ///
    /// Fetch one include (`main`, `definitions`, `implementations`,
    /// `macros`, `testclasses`) of a class.
    ///
    static String fetchInclude(AdtClient client, String objectType, String objectName, String includeName) {
        String objectUrl = AdtUris.objectUri(objectType, objectName);
        if (objectUrl == null) {
            throw new IllegalArgumentException("Unsupported object type: " + objectType);
        }
        JsonObject metadata = JsonResponses.parse(client.get(objectUrl, ContentTypes.acceptFor(objectUrl)), objectUrl);
        JsonArray includes = metadata.getAsJsonArray("includes");
        // Unlike readClassSource, an empty includes array is refused here instead of falling back
        // to the full source.
        if (includes == null || includes.isEmpty()) {
            throw new IllegalArgumentException(
                    "No includes found for " + objectName + ". Cannot fetch include: " + includeName);
        }
        String url = includeSource(objectUrl, includes, includeName);
        return fetchPlainSource(client, url);
    }

    ///
    /// The URL of a named include from a loaded includes array.
    ///
    static String includeSource(String objectUrl, JsonArray includes, String includeName) {
        // Names match case-insensitively. A matching entry with an empty URI is skipped and the
        // search goes on, so the first match that has a URI wins. No match throws, and the message
        // prints the raw includes JSON.
        for (int i = 0; i < includes.size(); i++) {
            JsonObject inc = includes.get(i).getAsJsonObject();
            String name = inc.has("name") ? inc.get("name").getAsString() : "";
            if (!name.equalsIgnoreCase(includeName)) {
                continue;
            }
            String uri = inc.has("uri") ? inc.get("uri").getAsString() : "";
            if (!uri.isEmpty()) {
                return includeUrl(objectUrl, uri);
            }
        }
        throw new IllegalArgumentException(
                "Include not found: " + includeName + ". Available includes: " + includes);
    }

    ///
    /// The URL of one include, from the object URL and the include URI.
    ///
    static String includeUrl(String objectUrl, String includeUri) {
        return UrlBuilder.resolve(objectUrl, includeUri);
    }

    ///
    /// The `includeType` schema of a symbol element: the tabs of
    /// [#INCLUDE_TYPES] plus a description for the symbol addressing.
    ///
    static JsonObject symbolIncludeSchema() {
        // Starts from the write schema, so the enum has no all value, and then replaces its
        // description.
        JsonObject prop = includeTypeSchema(false);
        prop.addProperty("description",
                "CLAS only: the include that holds the symbol. Default main "
                        + "(the global class). Values as in sap_pull_source. With 'element' a "
                        + "value other than main is refused.");
        return prop;
    }

    ///
    /// The `includeType` schema. The values match the Eclipse class tabs.
    /// `allowAll` also offers `all` for the read tools.
    ///
    static JsonObject includeTypeSchema(boolean allowAll) {
        JsonObject prop = new JsonObject();
        prop.addProperty("type", "string");
        prop.addProperty("description", allowAll
                ? "CLAS only: the include to read. Default main (the global "
                        + "class). The values match the Eclipse class tabs: definitions = "
                        + "Class-relevant Local Types, implementations = Local Types, macros "
                        + "= Macros, testclasses = Test Classes. all = main plus every other "
                        + "include with real code. Refused with objectSourceUrl."
                : "CLAS only: the include to write. Default main (the global "
                        + "class). Values as in sap_pull_source. A write to testclasses "
                        + "creates the include when the class has none. Another missing "
                        + "include, or a value with objectSourceUrl, is refused.");
        JsonArray values = new JsonArray();
        for (String type : INCLUDE_TYPES) {
            values.add(type);
        }
        // all comes after the five tab values and is offered only to the read tools.
        if (allowAll) {
            values.add(ALL);
        }
        prop.add("enum", values);
        return prop;
    }

    ///
    /// The refusal text for a wrong `includeType` combination, or null
    /// when the combination is valid.
    ///
    /// @param objectType the objectType argument as given; may be null
    /// @param allowAll whether the tool reads (`all` valid) or writes
    /// @param verb what the refusing tool did not do - "read" or "write"
    ///
    static String validateIncludeType(String objectType, String objectName, String includeType,
            boolean hasObjectSourceUrl, boolean allowAll, String verb) {
        // Null, empty, or main in any case is valid with no further checks, even for a non-class
        // object type or together with objectSourceUrl.
        if (includeType == null || includeType.isEmpty() || MAIN.equalsIgnoreCase(includeType)) {
            return null;
        }
        // Compared in lowercase because INCLUDE_TYPES is lowercase, while the unknown-value
        // message echoes the original spelling. The checks run in this order: value, object type,
        // objectSourceUrl, objectName. For example, "MACROS" on a PROG gives "includeType macros
        // applies to objects of type CLAS only."
        String type = includeType.toLowerCase();
        String refused = " The tool " + verb + " nothing.";
        // all passes here only when allowAll is set, and it still goes through the class checks
        // below.
        if (ALL.equals(type)) {
            if (!allowAll) {
                return "includeType all is valid for the read tools only. A write "
                        + "needs one include." + refused;
            }
        } else if (!INCLUDE_TYPES.contains(type)) {
            return "Unknown includeType '" + includeType + "'. Valid values: "
                    + String.join(", ", INCLUDE_TYPES)
                    + (allowAll ? ", " + ALL : "") + "." + refused;
        }
        if (objectType == null || !("CLAS".equalsIgnoreCase(objectType)
                || "CLASS".equalsIgnoreCase(objectType))) {
            return "includeType " + type + " applies to objects of type CLAS only." + refused;
        }
        if (hasObjectSourceUrl) {
            return "A call with objectSourceUrl and includeType is refused." + refused;
        }
        if (objectName == null || objectName.isEmpty()) {
            return "includeType " + type + " needs objectName." + refused;
        }
        return null;
    }

    ///
    /// The includes array of a class, empty when the metadata has none.
    ///
    static JsonArray readIncludeArray(AdtClient client, String classSourceUrl) {
        JsonObject md = JsonResponses.parse(
                client.get(classSourceUrl, ContentTypes.acceptFor(classSourceUrl)),
                classSourceUrl);
        JsonArray includes = md.getAsJsonArray("includes");
        // Never returns null, so callers can iterate without a check.
        return includes == null ? new JsonArray() : includes;
    }

    ///
    /// The include URL of an already read include list, or null when the
    /// list has no such include.
    ///
    static String findIncludeUrl(String classSourceUrl, JsonArray includes, String includeType) {
        // Matches the same way as includeSource, but an absent include yields null instead of an
        // exception, so writeInclude can decide to create testclasses.
        for (int i = 0; i < includes.size(); i++) {
            JsonObject inc = includes.get(i).getAsJsonObject();
            String name = inc.has("name") ? inc.get("name").getAsString() : "";
            if (!name.equalsIgnoreCase(includeType)) {
                continue;
            }
            String uri = inc.has("uri") ? inc.get("uri").getAsString() : "";
            if (!uri.isEmpty()) {
                return includeUrl(classSourceUrl, uri);
            }
        }
        return null;
    }

    ///
    /// Write one class include -- the shared worker of the
    /// write tools.
    ///
    /// A missing `testclasses` include is created first, then written;
    /// every other missing include refuses without writing.
    ///
    /// @return the write result as a json string
    ///
    static String writeInclude(AdtClient client, String className, String includeType, String source,
            String transport, boolean lenient) {
        // Lowercased so the lookup and the testclasses comparison do not depend on the caller's
        // spelling.
        String type = includeType.toLowerCase();
        String classSourceUrl = AdtUris.objectUri("CLAS", className);
        if (classSourceUrl == null) {
            throw new IllegalArgumentException("Unsupported object type: CLAS");
        }
        // The metadata read outside the resolver -- the resolver's
        // testclasses branch posts the include creation.
        JsonArray includes = readIncludeArray(client, classSourceUrl);
        String existingUrl = findIncludeUrl(classSourceUrl, includes, type);
        // A missing include other than testclasses returns a JSON error string instead of
        // throwing. The writer is never called, so no creation is posted and no source is written.
        if (existingUrl == null && !TEST_CLASSES.equals(type)) {
            JsonObject err = new JsonObject();
            err.addProperty("success", false);
            err.addProperty("error", "Include not found: " + type + ". Available includes: "
                    + includes + ". The tool wrote nothing.");
            return err.toString();
        }
        // Receives the lock handle and transport number as parameters. An existing include returns
        // its URL at once. Only a missing testclasses include is created here, because the
        // creation request needs the lock handle.
        SourceWriter.IncludeResolver resolveInclude = (lockHandle, corrNr) -> {
            if (existingUrl != null) {
                return new SourceWriter.WriteResult(existingUrl, null);
            }
            createTestIncludes(client, classSourceUrl, lockHandle, corrNr);
            // Read the include list again to find the created include.
            String fresh = findIncludeUrl(classSourceUrl, readIncludeArray(client, classSourceUrl), type);
            // If the include is still not listed after the creation, the write stops with a
            // conflict and no source goes out.
            if (fresh == null) {
                throw new SourceWriter.SourceChangedException("The include create request succeeded, but the "
                        + "class metadata does not list a testclasses include. "
                        + "The tool wrote no source.");
            }
            return new SourceWriter.WriteResult(fresh,
                    "The tool created the test classes include.");
        };
        // The class name is passed uppercased, and the source is handed over as a supplier.
        return new SourceWriter(client).write(classSourceUrl, resolveInclude,
                className.toUpperCase(), transport, lenient, () -> source);
    }

    ///
    /// POST a testclasses include creation for a class.
    ///
    private static void createTestIncludes(AdtClient client, String classSourceUrl, String lockHandle,
            String transport) {
        String body = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<class:abapClassInclude "
                + "xmlns:class=\"http://www.sap.com/adt/oo/classes\" "
                + "xmlns:adtcore=\"http://www.sap.com/adt/core\" "
                + "class:includeType=\"testclasses\" "
                + "adtcore:name=\"dummy\"/>";
        // The lock handle and transport are URL-encoded. corrNr is appended only for a non-empty
        // transport.
        String url = classSourceUrl + "/includes?lockHandle=" + BaseTool.urlEncode(lockHandle);
        if (transport != null && !transport.isEmpty()) {
            url += "&corrNr=" + BaseTool.urlEncode(transport);
        }
        client.post(url, body, CLASS_INCLUDES_MIME, null, null);
    }
}
