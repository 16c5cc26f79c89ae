package com.dorlevia.adt.mcp.core.internal;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.IntSupplier;

/**
 * Resolves one class or interface member element to its source block
 * through the ADT object structure.
 */
public final class ObjectStructureReader {

    private ObjectStructureReader() {}

    /** The resolved member element and the object structure it came from. */
    static final class StructureResult {
        /** The matching member element of the object structure. */
        final JsonObject object;
        /** ADT URI of the enclosing object, sub-resources are relative to it. */
        final String type;
        final JsonArray members;

        StructureResult(JsonObject object, String type, JsonArray members) {
            this.object = object;
            this.type = type;
            this.members = members;
        }
    }

    /** Thrown when no member of the requested name exists. */
    static final class ElementNotFoundException extends IllegalArgumentException {
        private static final long serialVersionUID = 1L;

        ElementNotFoundException(String message) {
            super(message);
        }
    }

    /** A member element resolved to one line range and its source text. */
    static final class SourceBlock {
        final String text;
        /** First line of the block, 1-based. */
        final int startLine;
        /** Last line of the block, 1-based and inclusive. */
        final int endLine;
        /** The returned block kind: definition or implementation. */
        final String kind;
        /** Set when the other block than the requested one was returned, else null. */
        final String notice;

        SourceBlock(String text, int startLine, int endLine, String kind, String notice) {
            this.text = text;
            this.startLine = startLine;
            this.endLine = endLine;
            this.kind = kind;
            this.notice = notice;
        }
    }

    /**
     * Type codes are compared after upper-casing, so "clas" and "intf" are accepted, and both the
     * short and the long spelling count.
     */
    static final Set<String> classTypes =
        Set.of("CLAS", "CLASS", "INTF", "INTERFACE");

    /** Property key for the full-source threshold. */
    public static final String THRESHOLD_PROPERTY = "mcp.source.full.threshold";

    /** Full-source cutoff. Sources under this line count return whole. */
    static final int DEFAULT_THRESHOLD = 200;

    /**
     * Supplies the threshold. Defaults to {@link #DEFAULT_THRESHOLD} and can be
     * replaced through {@link #setThresholdSupplier(IntSupplier)}.
     */
    private static volatile IntSupplier thresholdSupplier = () -> DEFAULT_THRESHOLD;

    /**
     * Installs the threshold source. A null supplier is ignored.
     */
    public static void setThresholdSupplier(IntSupplier supplier) {
        if (supplier != null) {
            thresholdSupplier = supplier;
        }
    }

    /**
     * Returns the full-source threshold from the installed supplier, or
     * {@link #DEFAULT_THRESHOLD} when the supplier fails or returns a value
     * that is not positive.
     */
    static int fullSourceThreshold() {
        try {
            int value = thresholdSupplier.getAsInt();
            if (value <= 0) {
                return DEFAULT_THRESHOLD;
            }
            return value;
        } catch (Throwable ignored) {
            return DEFAULT_THRESHOLD;
        }
    }

    // Most member names a not-found message lists.
    static final int maxListedNames = 50;

    /**
     * Reads the member block for a class or interface member. Without a
     * blockKind the implementation block is read when the member has one.
     */
    static SourceBlock readMemberBlock(AdtClient client, String objectType,
                                       String objectName, String functionGroup,
                                       String memberName, String blockKind) {
        StructureResult structure =
            resolveElement(client, objectType, objectName, functionGroup, memberName);
        // An explicit blockKind wins and is lower-cased. Without one, a member with an implStart
        // reads its implementation and any other member reads its definition.
        String kind = blockKind != null && !blockKind.isEmpty()
            ? blockKind.toLowerCase()
            : structure.object.has("implStart")
                ? "implementation" : "definition";
        return extractBlock(client, structure.type, structure.object, memberName, kind);
    }

    /**
     * Resolves one member element through the ADT object structure. Every error
     * names the rejected argument or the failed lookup.
     */
    static StructureResult resolveElement(AdtClient client, String objectType,
                                          String objectName, String functionGroup,
                                          String memberName) {
        // The PROG and FUGR check comes before the class-type check so those types get their own
        // message instead of the generic one.
        if (objectType == null || objectType.isEmpty()
                || objectName == null || objectName.isEmpty())
            throw new IllegalArgumentException(
                "The 'element' parameter needs 'objectType' and 'objectName'.");
        if (AbapElementSupport.isProgramType(objectType))
            throw new IllegalArgumentException("The element of PROG and FUGR is a FORM or a "
                + "MODULE. The class member read does not read it.");
        if (!classTypes.contains(objectType.toUpperCase()))
            throw new IllegalArgumentException("The 'element' parameter supports CLAS, INTF, "
                + "PROG, and FUGR. Type '" + objectType + "' has no member block. A call without "
                + "'element' reads the full source.");
        String type = AdtUris.objectUri(objectType, objectName, functionGroup);
        if (type == null)
            throw new IllegalArgumentException("Unsupported object type: " + objectType);
        // A "{group}" left in the URI means the object type needs a function group that was not
        // supplied.
        if (type.contains("{group}"))
            throw new IllegalArgumentException("Function group objects require a 'functionGroup' argument.");

        JsonObject object = fetchObjectStructure(client, type, objectName, objectType);
        // Member names match case-insensitively. The upper-cased object name is used only in the
        // not-found message.
        JsonObject match = findMember(object, memberName, objectName.toUpperCase());
        return new StructureResult(match, type, object.getAsJsonArray("members"));
    }

    /**
     * Fetches and parses the object structure document of an object. Fails
     * when the object metadata has no object structure link.
     */
    static JsonObject fetchObjectStructure(AdtClient client, String typePath,
                                           String objectName, String objectType) {
        String metadata = client.get(typePath, ContentTypes.acceptFor(typePath));
        String[] link = findStructureLink(JsonResponses.parse(metadata, typePath));
        if (link == null)
            throw new IllegalArgumentException("Object '" + objectName.toUpperCase()
                + "' exposes no object structure. A call without 'element' reads the full source.");
        String structureUrl = UrlBuilder.resolve(typePath, link[0]);
        String structureXml = client.get(structureUrl, objectStructureAcceptFor(link[1], objectType));
        return JsonResponses.parseObjectStructure(structureXml, structureUrl);
    }

    /**
     * Extracts the line range of one member element. The blockKind selects
     * which range is read; when that range is missing the other block is
     * returned and a notice tells the caller which block that is.
     */
    private static SourceBlock extractBlock(AdtClient client, String type,
                                            JsonObject member, String memberName,
                                            String blockKind) {
        // Any kind other than exactly "definition" selects the implementation side.
        boolean wantImpl = !"definition".equals(blockKind);
        String returnedKind = wantImpl ? "implementation" : "definition";
        String fallback = null;
        String prefix = wantImpl ? "impl" : "def";
        // When the requested side has no Start, the other side is returned with a notice. The call
        // fails only when neither side has a line range.
        if (!member.has(prefix + "Start")) {
            String other = wantImpl ? "def" : "impl";
            if (!member.has(other + "Start")) {
                String include = findIncludePath(member);
                String hint = include != null && !include.isEmpty()
                    ? " The include path is '" + include + "'." : "";
                throw new IllegalArgumentException("Member '" + memberName
                    + "' has no line range in the object structure." + hint
                    + " The tool returned no source.");
            }
            prefix = other;
            returnedKind = wantImpl ? "definition" : "implementation";
            fallback = "Member '" + memberName + "' has no " + (wantImpl ? "implementation" : "definition")
                + " block. The tool returned the " + returnedKind + " block.";
        }

        int asked = member.get(prefix + "Start").getAsInt();
        int end = member.has(prefix + "End")
            ? member.get(prefix + "End").getAsInt() : asked;
        // An empty path makes sourcePath fall back to the object's main source.
        String path = member.has(prefix + "Path")
            ? member.get(prefix + "Path").getAsString() : "";
        String content = readSource(client, sourcePath(type, path));
        if (content == null) content = "";
        // The limit -1 keeps trailing empty strings, so "a\nb\n" gives 3 lines and the line count
        // stays true.
        String[] lines = content.split("\n", -1);
        int total = lines.length;
        int threshold = fullSourceThreshold();
        // The comparison is strict. With the default 200, a 199-line source returns whole and a
        // 200-line source is sliced.
        if (total < threshold) {
            String fullNote = "The source has " + total + " lines. The count is under the "
                    + "full-source threshold " + threshold + ". The tool returned the full source.";
            // A fallback note from above is kept ahead of the full-source note.
            return new SourceBlock(content, 1, total, returnedKind,
                    fallback != null ? fallback + " " + fullNote : fullNote);
        }
        int start = Math.max(1, Math.min(asked, total));
        int stop = Math.min(total, end);
        if (stop < start) stop = start;
        StringBuilder text = new StringBuilder();
        for (int i = start - 1; i < stop; i++) {
            if (i > start - 1) text.append("\n");
            text.append(lines[i]);
        }
        // Only the last line loses its trailing '\r'. Earlier lines keep theirs because the text
        // is rejoined with '\n'.
        if (text.length() > 0 && text.charAt(text.length() - 1) == '\r') {
            text.setLength(text.length() - 1); // CRLF line ending
        }
        return new SourceBlock(text.toString(), start, stop, returnedKind, fallback);
    }

    /** The first non-empty include path of a member element, or null. */
    private static String findIncludePath(JsonObject member) {
        // Impl paths are checked before def paths, and Path keys before IdPath keys.
        for (String key : new String[] { "implPath", "defPath", "implIdPath", "defIdPath" }) {
            if (member.has(key)) {
                String v = member.get(key).getAsString();
                if (!v.isEmpty()) return v;
            }
        }
        return null;
    }

    private static JsonObject findMember(JsonObject root, String memberName,
                                         String objectName) {
        JsonArray members = root.getAsJsonArray("members");
        List<JsonObject> matches = new ArrayList<>();
        // A null memberName or a missing members array leaves no matches, which raises the
        // not-found error.
        if (members != null && memberName != null) {
            for (int i = 0; i < members.size(); i++) {
                JsonObject m = members.get(i).getAsJsonObject();
                String n = m.has("name") ? m.get("name").getAsString() : "";
                if (n.equalsIgnoreCase(memberName)) matches.add(m);
            }
        }
        if (matches.isEmpty())
            throw new ElementNotFoundException(
                buildNotFoundMessage(members, memberName, objectName));

        // Only main-include members are accepted. Several main members of one
        // name resolve to the single '/O' one, if there is exactly one.
        List<JsonObject> main = new ArrayList<>();
        for (JsonObject m : matches) {
            // A member without an include key counts as main.
            if ("main".equalsIgnoreCase(includeOf(m))) main.add(m);
        }
        if (main.isEmpty()) {
            // The message names only the include of the first match.
            String fix = includeOf(matches.get(0));
            throw new IllegalArgumentException("Member '" + memberName + "' lives in the '"
                + fix + "' include, not in main. sap_pull_source element= and "
                + "sap_push_element read the main include only. sap_pull_source_to_file "
                + "includeType=" + fix + " reads that include.");
        }
        if (main.size() == 1) {
            return main.get(0);
        }
        // When several main members share the name, the tie is broken by '/O' types. Zero or
        // several of those leave the name ambiguous.
        List<JsonObject> objects = new ArrayList<>();
        for (JsonObject m : main) {
            if (isObjectReference(m)) objects.add(m);
        }
        if (objects.size() == 1) {
            return objects.get(0);
        }
        StringBuilder types = new StringBuilder();
        for (JsonObject m : main) {
            if (types.length() > 0) types.append("; ");
            types.append(m.has("type") ? m.get("type").getAsString() : "?");
        }
        throw new IllegalArgumentException("Member '" + memberName + "' is ambiguous in main. "
            + main.size() + " members share the name. Candidate types: " + types
            + ". sap_pull_source cannot pick one. sap_pull_source_to_file "
            + "includeType=main reads the whole include.");
    }

    // Member kind to the heading it is listed under in a not-found message.
    private static final String[][] categoryLabels = {
        { "meth", "Methods" },
        { "attr", "Attributes" },
        { "type", "Types" },
        { "evnt", "Events" },
        { "ob",   "Aliases" },
        { "intf", "Interfaces" },
    };

    /**
     * The not-found message. Lists the main-include member names grouped by
     * category, at most maxListedNames of them.
     */
    static String buildNotFoundMessage(JsonArray members, String memberName, String objectName) {
        // LinkedHashMap keeps the categoryLabels order, with Other listed last.
        Map<String, List<String>> grouped = new LinkedHashMap<>();
        for (String[] cat : categoryLabels) grouped.put(cat[1], new ArrayList<>());
        grouped.put("Other", new ArrayList<>());

        if (members != null) {
            for (int i = 0; i < members.size(); i++) {
                JsonObject m = members.get(i).getAsJsonObject();
                // Only main-include rows are listed, the same rule findMember applies.
                if (!"main".equalsIgnoreCase(includeOf(m))) continue;
                if (!m.has("name")) continue;
                String kind = ObjectMembersTool.kindFromType(
                    m.has("type") ? m.get("type").getAsString() : "");
                // extl and supr rows are not listed.
                if ("extl".equals(kind) || "supr".equals(kind)) continue;
                String bucket = "Other";
                for (String[] cat : categoryLabels) {
                    // Kinds missing from categoryLabels land in Other.
                    if (cat[0].equals(kind)) bucket = cat[1];
                }
                grouped.get(bucket).add(m.get("name").getAsString());
            }
        }

        StringBuilder sb = new StringBuilder(
            "Element " + memberName + " not found in " + objectName + ".");
        // The budget is shared across categories. With 40 methods and 20 attributes, all methods
        // and 10 attributes are listed, followed by "and 10 more".
        int budget = maxListedNames;
        int overflow = 0;
        for (Map.Entry<String, List<String>> e : grouped.entrySet()) {
            List<String> names = e.getValue();
            int take = Math.min(Math.max(0, budget), names.size());
            if (take > 0) {
                sb.append('\n').append(e.getKey()).append(": ")
                    .append(String.join(", ", names.subList(0, take)));
                budget -= take;
            }
            // Overflow counts the names left out of every category, including categories reached
            // after the budget ran out.
            overflow += names.size() - take;
        }
        if (overflow > 0) sb.append("\nand ").append(overflow).append(" more");
        return sb.toString();
    }

    private static String includeOf(JsonObject m) {
        return m.has("include") ? m.get("include").getAsString() : "main";
    }

    /** True when the member's type contains '/O'. */
    private static boolean isObjectReference(JsonObject m) {
        String t = m.has("type") ? m.get("type").getAsString().toUpperCase() : "";
        return t.contains("/O");
    }

    static String readSource(AdtClient client, String path) {
        String source = client.get(path, "text/plain");
        // A response that starts with markup is unwrapped to its source text.
        if (source != null && source.trim().startsWith("<")) {
            source = BaseTool.xmlText(source);
        }
        return source;
    }

    static String sourcePath(String typeUri, String memberPath) {
        // A non-empty member path is used as given and is not combined with typeUri.
        if (memberPath != null && !memberPath.isEmpty()) return memberPath;
        return typeUri + "/source/main";
    }

    static String[] findStructureLink(JsonObject root) {
        JsonArray links = root.getAsJsonArray("links");
        // A null result means the object has no structure link. fetchObjectStructure turns it into
        // an error.
        if (links == null) return null;
        for (int i = 0; i < links.size(); i++) {
            JsonObject link = links.get(i).getAsJsonObject();
            String rel = link.has("rel") ? link.get("rel").getAsString() : "";
            String href = link.has("href") ? link.get("href").getAsString() : "";
            // A link matches on the full relation URI, on any relation ending in
            // "/objectstructure", or on an href of exactly "objectstructure".
            if (objectStructureRelation.equals(rel) || rel.endsWith("/objectstructure")
                    || "objectstructure".equals(href)) {
                String type = link.has("type") ? link.get("type").getAsString() : "";
                // Returns { href, type }. The caller resolves href against the object's type path.
                return new String[] { href, type };
            }
        }
        return null;
    }

    private static final String objectStructureRelation =
        "http://www.sap.com/adt/relations/objectstructure";

    private static final String objectStructureMediaType =
        "application/vnd.sap.adt.objectstructure.v2+xml";

    /**
     * The q-values rank the v2 media type first (implicit q=1), then the unversioned object
     * structure type, then plain XML.
     */
    static final String objectStructureAccept =
        "application/xml;q=0.8, application/vnd.sap.adt.objectstructure+xml;q=0.9, "
            + objectStructureMediaType;

    /** The Accept header of an object structure request; the same for every object. */
    private static String objectStructureAcceptFor(String advertisedType, String objectType) {
        return objectStructureAccept;
    }
}
