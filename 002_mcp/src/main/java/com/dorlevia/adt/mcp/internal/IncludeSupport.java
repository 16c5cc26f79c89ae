package com.dorlevia.adt.mcp.internal;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.List;

/**
 * Include-aware access to ABAP source, shared by the read and write tools. A class keeps several
 * sources behind one object URL; the include type selects one of them.
 */
final class IncludeSupport {

  /**
   * In readIncludes this is matched case-insensitively as a substring of the include name.
   */
  static final String MAIN = "main";
  static final String ALL = "all";
  static final String TEST_CLASSES = "testclasses";

  /**
   * The include types, matching the Eclipse class tabs.
   */
  static final List<String> INCLUDE_TYPES = List.of(
      MAIN, "definitions", "implementations", "macros", TEST_CLASSES);

  /**
   * The content type of the POST that creates the testclasses include.
   */
  private static final String CLASS_INCLUDES_CONTENT_TYPE =
      "application/vnd.sap.adt.oo.classincludes+xml";

  private IncludeSupport() {
  }

  /**
   * A resolved source plus the read-only notices that explain how it was resolved.
   */
  static final class IncludeSource {
    /**
     * The resolved content.
     */
    final String content;
    /**
     * Set when the tool fell back to the full class.
     */
    final String info;
    /**
     * Set when the content combines more than one include, which sap_push_source_from_file cannot
     * write back.
     */
    final String note;

    IncludeSource(String content, String info, String note) {
      this.content = content;
      this.info = info;
      this.note = note;
    }
  }

  /**
   * Reads the source of a source URL and unwraps an XML wrapper.
   *
   * @param client    the ADT client
   * @param sourceUrl the source URL
   * @return the plain source
   */
  static String readSource(AdtClient client, String sourceUrl) {
    // Requests plain text. A body that starts with "<" after trimming is treated as an XML wrapper
    // and unwrapped, and a null body is returned as null.
    String content = client.get(sourceUrl, "text/plain");
    if (content != null && content.trim().startsWith("<")) {
      content = AbstractTool.unwrapXml(content);
    }
    return content;
  }

  /**
   * Reads main plus every other include of a class that holds real code. A class without includes,
   * or whose includes produce no source, returns the full class plus an info notice, never an error.
   *
   * @param client     the ADT client to the target system
   * @param objectType the ABAP object type; only class sources have includes
   * @param objectName the object name
   * @return the resolved content with its notices
   */
  static IncludeSource readIncludes(AdtClient client, String objectType, String objectName) {
    String objectUrl = ObjectSchemas.objectUrl(objectType, objectName);
    if (objectUrl == null) {
      throw new IllegalArgumentException("Unsupported object type: " + objectType);
    }

    String metadata = client.get(objectUrl, "application/*");
    JsonObject metadataJson = AdtResponseParser.parseMetadata(metadata, objectUrl);
    JsonArray includes = metadataJson.getAsJsonArray("includes");
    // Metadata without includes is not an error here. The full source comes back with an info
    // notice and no note.
    if (includes == null || includes.isEmpty()) {
      String fullClassUrl = ObjectSchemas.sourceUrl(objectType, objectName);
      return new IncludeSource(readSource(client, fullClassUrl),
          "No class includes found in the object metadata. Returned the full class from "
              + fullClassUrl + ".", null);
    }

    StringBuilder combined = new StringBuilder();
    int codeBearing = 0;
    for (int i = 0; i < includes.size(); i++) {
      JsonObject include = includes.get(i).getAsJsonObject();
      String name = include.has("name") ? include.get("name").getAsString() : "";
      String href = include.has("uri") ? include.get("uri").getAsString() : "";
      // Includes without a uri are skipped and are not counted.
      if (href.isEmpty()) {
        continue;
      }
      String content = readSource(client, resolveUrl(objectUrl, href));
      // The main include always counts; any other include counts only when it holds code.
      if (!name.toLowerCase().contains(MAIN) && !hasCode(content)) {
        continue;
      }
      if (combined.length() > 0) {
        combined.append("\n");
      }
      // Each kept include gets a two-line *"* header. hasCode ignores such lines, so a header
      // alone never counts as code.
      combined.append("*\"* ABAP source -- ").append(name.toUpperCase()).append("\n");
      combined.append("*\"* -----------------------------------------------\n");
      if (content != null && !content.isEmpty()) {
        combined.append(content);
        // This keeps the next header on a line of its own.
        if (!content.endsWith("\n")) {
          combined.append("\n");
        }
      }
      codeBearing++;
    }

    String result = combined.toString();
    // The result is empty only when no include passed the filter, because each kept include adds
    // its header.
    if (result.isEmpty()) {
      // No include produced source. Fall back to the full class.
      String fullClassUrl = ObjectSchemas.sourceUrl(objectType, objectName);
      return new IncludeSource(readSource(client, fullClassUrl),
          "The class includes produced no source. Returned the full class from " + fullClassUrl + ".", null);
    }
    String note = null;
    // Two or more kept includes, for example main plus testclasses, get the note that the combined
    // text cannot be pushed back as one file.
    if (codeBearing > 1) {
      note = "This file holds " + codeBearing + " class includes. sap_push_source_from_file "
          + "cannot write it back, because the includes belong to different ADT URLs. Push one "
          + "include with includeType=main, or write one member with sap_push_element.";
    }
    return new IncludeSource(result, null, note);
  }

  /**
   * An include holds real code when at least one line is neither blank nor a *"* comment line.
   */
  private static boolean hasCode(String content) {
    if (content == null || content.isEmpty()) {
      return false;
    }
    // The -1 limit keeps trailing empty strings. They are blank, so they never count as code.
    for (String line : content.split("\n", -1)) {
      String trimmed = line.trim();
      if (!trimmed.isEmpty() && !trimmed.startsWith("*\"*")) {
        return true;
      }
    }
    return false;
  }

  /**
   * Fetches a source of an object by its exact include name, from the include list the server
   * delivers. Throws an IllegalArgumentException when the object posts no includes or the name is
   * absent.
   *
   * @param client      the ADT client to the target system
   * @param objectType  the ABAP object type
   * @param objectName  the object name
   * @param includeName the exact include name of the source to fetch
   * @return the plain source
   */
  static String readInclude(AdtClient client, String objectType, String objectName, String includeName) {
    String objectUrl = ObjectSchemas.objectUrl(objectType, objectName);
    if (objectUrl == null) {
      throw new IllegalArgumentException("Unsupported object type: " + objectType);
    }

    String metadata = client.get(objectUrl, "application/*");
    JsonObject metadataJson = AdtResponseParser.parseMetadata(metadata, objectUrl);
    JsonArray includes = metadataJson.getAsJsonArray("includes");
    // Unlike readIncludes, this single-include read has no full-class fallback.
    if (includes == null || includes.isEmpty()) {
      throw new IllegalArgumentException(
          "No includes found for " + objectName + ". Cannot fetch include: " + includeName);
    }

    // Select the include URL by its exact include name.
    String includeUrl = findIncludeUri(objectUrl, includes, includeName);
    return readSource(client, includeUrl);
  }

  /**
   * Selects the include URL of a named include. Match case-insensitively on the exact include name.
   * Throws an IllegalArgumentException when no include has the name.
   *
   * @param baseUrl     the object URL that the relative include URI resolves against
   * @param includes    the include array from the object metadata
   * @param includeName the exact include name
   * @return the absolute include URL
   */
  static String findIncludeUri(String baseUrl, JsonArray includes, String includeName) {
    for (int i = 0; i < includes.size(); i++) {
      JsonObject include = includes.get(i).getAsJsonObject();
      String name = include.has("name") ? include.get("name").getAsString() : "";
      // An entry with the right name but no uri is passed over and the scan goes on, so a later
      // entry with the same name can still match.
      if (name.equalsIgnoreCase(includeName)) {
        String uri = include.has("uri") ? include.get("uri").getAsString() : "";
        if (!uri.isEmpty()) {
          return resolveUrl(baseUrl, uri);
        }
      }
    }
    // The message lists the raw include array so the caller sees which names exist.
    throw new IllegalArgumentException(
        "Include not found: " + includeName + ". Available includes: " + includes);
  }

  /**
   * Resolves a metadata href against the object URL.
   *
   * @param baseUrl     the object URL
   * @param relativeUrl the href from the object metadata
   * @return the resolved URL
   */
  static String resolveUrl(String baseUrl, String relativeUrl) {
    return AdtUris.resolveHref(baseUrl, relativeUrl);
  }

  /**
   * The shared schema block of the includeType property. Read tools add all to the enum; write
   * tools keep the include types only.
   *
   * @param forReading true for the read tools, false for the write tools
   * @return the property schema
   */
  static JsonObject includeTypeSchema(boolean forReading) {
    JsonObject include = new JsonObject();
    include.addProperty("type", "string");
    StringBuilder description = new StringBuilder(
        "For a class: the include to " + (forReading ? "read" : "write") + ". "
            + "The default is main (the global class). "
            + "The values match the Eclipse class tabs: definitions = Class-relevant Local Types, "
            + "implementations = Local Types, macros = Macros, testclasses = Test Classes. ");
    if (forReading) {
      description.append("all = main plus every other include that holds real code. ");
    } else {
      description.append("A write to testclasses creates the include when the class has none. "
          + "The tool refuses any other missing include. ");
    }
    description.append("Only objectType CLAS accepts a value other than main. "
        + "The tool refuses the value when objectSourceUrl is set.");
    include.addProperty("description", description.toString());
    JsonArray enumValues = new JsonArray();
    for (String type : INCLUDE_TYPES) {
      enumValues.add(type);
    }
    if (forReading) {
      enumValues.add(ALL);
    }
    include.add("enum", enumValues);
    return include;
  }

  /**
   * Validates an includeType argument. Returns the rendered error text, or null when the value
   * applies.
   *
   * @param objectType      the ABAP object type of the call
   * @param objectName      the object name; required for a non-main include
   * @param includeType     the raw includeType argument, may be null
   * @param sourceUrlActive true when an objectSourceUrl was set next to the include type
   * @param allowAll        true for the read tools, which also accept "all"
   * @param contextSuffix   the tool phrase for the trailing "The tool ... nothing." clause
   * @return the validation error, or null when the value applies
   */
  static String validateIncludeType(String objectType, String objectName, String includeType,
      boolean sourceUrlActive, boolean allowAll, String contextSuffix) {
    // Null, empty and main are accepted before any other check. Main is therefore valid for every
    // object type and next to objectSourceUrl.
    if (includeType == null || includeType.isEmpty() || MAIN.equalsIgnoreCase(includeType)) {
      return null;
    }
    // The value is lowercased for the list lookup. The unknown-type message quotes the raw value,
    // and the later messages quote the lowercased one.
    String value = includeType.toLowerCase();
    // contextSuffix completes the sentence, so "wrote" gives " The tool wrote nothing."
    String suffix = " The tool " + contextSuffix + " nothing.";
    // "all" is checked before the type list, so a write tool gets its own message instead of
    // "Unknown includeType".
    if (ALL.equals(value)) {
      if (!allowAll) {
        return "includeType " + ALL + " is valid for the read tools only. "
            + "A write needs one include." + suffix;
      }
    } else if (!INCLUDE_TYPES.contains(value)) {
      return "Unknown includeType '" + includeType + "'. Valid values: "
          + String.join(", ", INCLUDE_TYPES) + (allowAll ? ", " + ALL : "") + "." + suffix;
    }
    // Both CLAS and CLASS pass, in any letter case.
    if (objectType == null || (!"CLAS".equalsIgnoreCase(objectType)
        && !"CLASS".equalsIgnoreCase(objectType))) {
      return "includeType " + value + " applies to objects of type CLAS only." + suffix;
    }
    if (sourceUrlActive) {
      return "Set objectSourceUrl or includeType, not both." + suffix;
    }
    if (objectName == null || objectName.isEmpty()) {
      return "includeType " + value + " needs objectName." + suffix;
    }
    return null;
  }

  /**
   * Loads the include array of an object URL. An absent metadata include block is not an error
   * state; the caller decides what a missing include means.
   *
   * @param client    the ADT client to the target system
   * @param objectUrl the object URL
   * @return the include array, empty when the metadata posts none
   */
  static JsonArray loadIncludes(AdtClient client, String objectUrl) {
    String metadata = client.get(objectUrl, "application/*");
    JsonObject metadataJson = AdtResponseParser.parseMetadata(metadata, objectUrl);
    JsonArray includes = metadataJson.getAsJsonArray("includes");
    // Returns a new empty array when the block is absent, so callers can loop without a null
    // check.
    return includes == null ? new JsonArray() : includes;
  }

  /**
   * Selects the include URL of a named include, or null when no include has the name. The null case
   * is a creatable state for testclasses; callers of the read path use {@link #findIncludeUri}.
   *
   * @param baseUrl     the object URL that the relative include URI resolves against
   * @param includes    the include array from the object metadata
   * @param includeName the exact include name
   * @return the absolute include URL, or null when no include has the name
   */
  static String findIncludeUriOrNull(String baseUrl, JsonArray includes, String includeName) {
    for (int i = 0; i < includes.size(); i++) {
      JsonObject include = includes.get(i).getAsJsonObject();
      String name = include.has("name") ? include.get("name").getAsString() : "";
      if (name.equalsIgnoreCase(includeName)) {
        String uri = include.has("uri") ? include.get("uri").getAsString() : "";
        if (!uri.isEmpty()) {
          return resolveUrl(baseUrl, uri);
        }
      }
    }
    return null;
  }

  /**
   * Writes one class include. Looks up the include in the class metadata first, then hands the
   * write to {@link ClassIncludeWriter}. For testclasses, an absent include is created under the
   * write lock before the source is written.
   *
   * @param client      the ADT client to the target system
   * @param objectName  the class name
   * @param includeName the include name; the caller validated the allowed value
   * @param source      the new include source
   * @param transport   the optional transport request
   * @param unlockAfter passed on to the include writer
   * @return the JSON result of the write
   */
  static String writeInclude(AdtClient client, String objectName, String includeName,
      String source, String transport, boolean unlockAfter) {
    // Lowercased so the testclasses comparison below holds for any input case; the name lookup
    // itself ignores case.
    String include = includeName.toLowerCase();
    String objectUrl = ObjectSchemas.objectUrl("CLAS", objectName);
    if (objectUrl == null) {
      throw new IllegalArgumentException("Unsupported object type: CLAS");
    }

    JsonArray includes = loadIncludes(client, objectUrl);
    String includeUrl = findIncludeUriOrNull(objectUrl, includes, include);
    // A missing include other than testclasses ends here with a JSON error result, not an
    // exception, and ClassIncludeWriter is never called.
    if (includeUrl == null && !TEST_CLASSES.equals(include)) {
      // Only a missing testclasses include is created; any other missing include is refused.
      JsonObject missing = new JsonObject();
      missing.addProperty("success", false);
      missing.addProperty("error", "Include not found: " + include
          + ". Available includes: " + includes
          + ". The tool wrote nothing.");
      return missing.toString();
    }

    // The resolver creates a missing testclasses include under the lock, then looks up its URL.
    ClassIncludeWriter.IncludeUrlResolver resolver = (lockHandle, transportNumber) -> {
      // An include that already exists is returned as it is, without a notice.
      if (includeUrl != null) {
        return new ClassIncludeWriter.ResolvedInclude(includeUrl, null);
      }
      // The create request needs the lock handle that the writer passes in, so it runs inside the
      // resolver and not before the write.
      createTestClassesInclude(client, objectUrl, lockHandle, transportNumber);
      // The metadata is read again because this code takes the new include's URL only from the
      // include list.
      String created = findIncludeUriOrNull(objectUrl, loadIncludes(client, objectUrl), include);
      if (created == null) {
        // The resolver throws here rather than return a null URL.
        throw new ClassIncludeWriter.IncludeWriteException(
            "The include create request succeeded, but the class metadata does not list a "
                + "testclasses include. The tool wrote no source.");
      }
      return new ClassIncludeWriter.ResolvedInclude(created, "The tool created the test classes include.");
    };

    // The class name is upper-cased for the writer, and the source is handed over as a supplier.
    return new ClassIncludeWriter(client).write(objectUrl, resolver, objectName.toUpperCase(),
        transport, unlockAfter, () -> source);
  }

  /**
   * Creates the testclasses include of a class. The request carries the lock handle and, when set,
   * the transport request.
   *
   * @param client      the ADT client to the target system
   * @param objectUrl   the class object URL
   * @param lockHandle  the lock handle of the write
   * @param transportNr the optional transport request, appended only when non-empty
   */
  private static void createTestClassesInclude(AdtClient client, String objectUrl, String lockHandle,
      String transportNr) {
    String payload = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
        + "<class:abapClassInclude xmlns:class=\"http://www.sap.com/adt/oo/classes\" "
        + "xmlns:adtcore=\"http://www.sap.com/adt/core\" class:includeType=\"" + TEST_CLASSES + "\" "
        + "adtcore:name=\"dummy\"/>";
    // The lock handle always goes into the query, URL-encoded. The transport is added as corrNr
    // only when it is non-empty.
    String createUrl = objectUrl + "/includes?lockHandle=" + AbstractTool.urlEncode(lockHandle);
    if (transportNr != null && !transportNr.isEmpty()) {
      createUrl += "&corrNr=" + AbstractTool.urlEncode(transportNr);
    }
    // The response is not read. The caller checks the result by reloading the metadata.
    client.post(createUrl, payload, CLASS_INCLUDES_CONTENT_TYPE, null, null);
  }
}
