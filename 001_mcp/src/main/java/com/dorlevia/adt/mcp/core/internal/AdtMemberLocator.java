package com.dorlevia.adt.mcp.core.internal;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Attributes a finding's include and line to the member or form that contains
 * it, with the line's offset inside that block. Classes and interfaces are
 * mapped through their object structure; programs, includes and function
 * groups through their FORM and MODULE blocks in the source. Object
 * structures and sources are loaded once per path and cached, and load
 * failures other than 404 are gathered as notes.
 */
final class AdtMemberLocator {

    private final AdtClient client;
    private final String systemName;
    private final Map<String, JsonArray> objectCache = new HashMap<>();
    private final Map<String, List<String>> sourceCache = new HashMap<>();
    private final List<String> notes = new ArrayList<>();

    AdtMemberLocator(AdtClient client, String systemName) {
        this.client = client;
        // A null system name is kept as "" so that notes can be built without a null check.
        this.systemName = systemName == null ? "" : systemName;
    }

    /** The member and the offset inside it of one finding's line, or null
     *  where the URI is empty, the line is below 1, the object is a function
     *  module or of another unsupported type, or no block covers the line. */
    MemberLocation findLocation(String objectUri, int line) {
        if (objectUri == null || objectUri.isEmpty() || line < 1) {
            return null;
        }
        // The fragment and query are removed before the include type and the prefix tests run on
        // the URI.
        String uri = stripFragment(objectUri);
        String include = CheckRuns.includeTypeFromUri(uri);
        String lower = uri.toLowerCase(Locale.ROOT);
        // Function modules also sit under the function group prefix, so they are turned away here,
        // before the group branch below can read their source.
        if (lower.contains("/fmodules/")) {
            return null;
        }
        String source = containerPath(uri);
        if (lower.startsWith("/sap/bc/adt/oo/classes/") || lower.startsWith("/sap/bc/adt/oo/interfaces/")) {
            if (include == null) {
                return null;
            }
            JsonArray members = loadObjectMembers(source);
            return members == null ? null : findEnclosingMember(members, include, line);
        }
        if (lower.startsWith("/sap/bc/adt/programs/programs/")
                || lower.startsWith("/sap/bc/adt/programs/includes/")
                || lower.startsWith("/sap/bc/adt/functions/groups/")) {
            // The source is read from the object's "/source/main", appended unless the URI already
            // ends with it.
            List<String> lines = loadSourceLines(lower.endsWith("/source/main") ? uri : uri + "/source/main");
            return lines == null ? null : findFormLocation(lines, line);
        }
        return null;
    }

    /** The notes gathered, joined into one sentence. */
    String joinNotes() {
        return notesFrom(0);
    }

    /** How many notes have been gathered so far. */
    int noteCount() {
        return notes.size();
    }

    /** The notes gathered from this position on, joined into one sentence. */
    String notesFrom(int from) {
        // Returns null, not an empty string, where nothing was gathered from this position on.
        if (notes.size() <= from) {
            return null;
        }
        return String.join(" ", notes.subList(from, notes.size()));
    }

    /** Writes the attribution into a position object; a null changes nothing. */
    static void writeLocation(JsonObject position, MemberLocation location) {
        if (location == null) {
            return;
        }
        position.addProperty("member", location.member);
        position.addProperty("memberKind", location.memberKind);
        if (location.memberOf != null) {
            position.addProperty("memberOf", location.memberOf);
        }
        position.addProperty("blockLine", String.valueOf(location.blockLine));
    }

    /** The include and the position as one phrase, the member and the offset
     *  inside it added where the locator attributed one. */
    static String describeLocation(JsonObject position) {
        String include = stringProperty(position, "include");
        String row = stringProperty(position, "line");
        StringBuilder out = new StringBuilder();
        if (!include.isEmpty()) {
            out.append(include).append(' ');
        }
        out.append("line ").append(row);
        if (position.has("member") && position.has("blockLine")) {
            out.append(" (").append(stringProperty(position, "memberKind"))
                    .append(' ').append(stringProperty(position, "member"));
            if (position.has("memberOf")) {
                out.append(" of ").append(stringProperty(position, "memberOf"));
            }
            out.append(", line ").append(stringProperty(position, "blockLine"))
                    .append(" of the block)");
        }
        return out.toString();
    }

    private JsonArray loadObjectMembers(String classPath) {
        // A failed load caches null, so containsKey (not a null check) decides, and a failed path
        // is never fetched again.
        if (objectCache.containsKey(classPath)) {
            return objectCache.get(classPath);
        }
        JsonArray members = null;
        String name = AdtUris.decode(classPath.substring(classPath.lastIndexOf('/') + 1))
                .toUpperCase(Locale.ROOT);
        try {
            String type = classPath.toLowerCase(Locale.ROOT).contains("/oo/interfaces/")
                    ? "INTF" : "CLAS";
            JsonObject structure = ObjectStructureReader.fetchObjectStructure(client, classPath, name, type);
            members = structure.getAsJsonArray("members");
        } catch (IllegalArgumentException ex) {
            members = null;
        } catch (RuntimeException ex) {
            int status = AdtClient.statusOf(ex);
            // A missing object (404) is silent; the finding then carries no member.
            if (status != 404) {
                // Failures other than a missing object are reported in the notes.
                notes.add("The object structure of " + name + " on " + systemName
                        + " did not load (" + errorDetail(status, ex) + "). "
                        + "The findings name the include and the line only.");
            }
        }
        // Null is cached as well, so later findings in the same object skip the request.
        objectCache.put(classPath, members);
        return members;
    }

    private List<String> loadSourceLines(String sourcePath) {
        if (sourceCache.containsKey(sourcePath)) {
            return sourceCache.get(sourcePath);
        }
        List<String> lines = null;
        try {
            String source = ObjectStructureReader.readSource(client, sourcePath);
            // Literals and comments are blanked so that FORM or ENDFORM written inside them do not
            // open or close a block; a null source counts as empty.
            lines = AbapSource.stripLiteralsAndComments(AbapSource.splitLines(source == null ? "" : source));
        } catch (RuntimeException ex) {
            int status = AdtClient.statusOf(ex);
            if (status != 404) {
                notes.add("The source " + sourcePath + " on " + systemName
                        + " did not load (" + errorDetail(status, ex) + "). "
                        + "The findings name the include and the line only.");
            }
        }
        sourceCache.put(sourcePath, lines);
        return lines;
    }

    private static String errorDetail(int status, RuntimeException ex) {
        // A known status gives "HTTP 500"; without one, the trimmed message or else the
        // exception's class name.
        return status > 0 ? "HTTP " + status
                : (ex.getMessage() == null ? ex.getClass().getSimpleName() : ex.getMessage().trim());
    }

    /**
     * Finds the smallest own member block in the given include that covers the
     * line, looking at implementation blocks first and definition blocks
     * second. For a member that is not itself a local class, the enclosing
     * local class is named as well.
     */
    static MemberLocation findEnclosingMember(JsonArray members, String include, int line) {
        // A hit in an implementation block returns at once, so definition blocks are only searched
        // where no implementation covers the line.
        for (String scope : new String[]{"impl", "def"}) {
            JsonObject best = null;
            int bestStart = 0;
            int bestSpan = Integer.MAX_VALUE;
            for (int i = 0; i < members.size(); i++) {
                JsonObject member = members.get(i).getAsJsonObject();
                int[] block = findBlockRange(member, scope, include);
                if (block == null || line < block[0] || line > block[1] || !isOwnMember(member)) {
                    continue;
                }
                int span = block[1] - block[0];
                // With <=, among blocks of equal span the later entry in the array wins.
                if (span <= bestSpan) {
                    best = member;
                    bestStart = block[0];
                    bestSpan = span;
                }
            }
            if (best == null) {
                continue;
            }
            String kind = memberKindOf(stringProperty(best, "type"));
            String memberOf = "local class".equals(kind) ? null
                    : findLocalClassName(members, include, bestStart, bestStart + bestSpan);
            return new MemberLocation(stringProperty(best, "name").toUpperCase(Locale.ROOT),
                    kind, memberOf, line - bestStart + 1);
        }
        return null;
    }

    /** The name of the smallest local class whose implementation or definition
     *  block covers the whole given block, or null where none does. */
    private static String findLocalClassName(JsonArray members, String include, int blockStart, int blockEnd) {
        String name = null;
        int bestSpan = Integer.MAX_VALUE;
        for (int i = 0; i < members.size(); i++) {
            JsonObject member = members.get(i).getAsJsonObject();
            if (!"local class".equals(memberKindOf(stringProperty(member, "type")))) {
                continue;
            }
            for (String scope : new String[]{"impl", "def"}) {
                int[] block = findBlockRange(member, scope, include);
                if (block != null && block[0] <= blockStart && blockEnd <= block[1]
                        && block[1] - block[0] < bestSpan) {
                    name = stringProperty(member, "name").toUpperCase(Locale.ROOT);
                    bestSpan = block[1] - block[0];
                }
            }
        }
        return name;
    }

    private static int[] findBlockRange(JsonObject member, String scope, String include) {
        if (!member.has(scope + "Start")) {
            return null;
        }
        String included = stringProperty(member, scope + "Path");
        // A block without a path lies in the main include; blocks in another
        // include than the finding's are skipped.
        String blockInclude = included.isEmpty() ? "main" : CheckRuns.includeTypeFromUri(included);
        if (blockInclude == null || !blockInclude.equalsIgnoreCase(include)) {
            return null;
        }
        int start = member.get(scope + "Start").getAsInt();
        // A missing end makes a one-line block, and Math.max keeps end from falling below start.
        int end = member.has(scope + "End") ? member.get(scope + "End").getAsInt() : start;
        return new int[]{start, Math.max(start, end)};
    }

    private static boolean isOwnMember(JsonObject member) {
        // Entries of kind extl or supr are not counted as own members.
        String kind = ObjectMembersTool.kindFromType(stringProperty(member, "type"));
        return !"extl".equals(kind) && !"supr".equals(kind);
    }

    /**
     * Which kind of member a structure entry is, from the last segment of its
     * type code; unknown codes are a plain "member".
     */
    static String memberKindOf(String type) {
        String code = type == null ? "" : type.toUpperCase(Locale.ROOT);
        // Only the text after the last slash is matched; with no slash, lastIndexOf gives -1 and
        // the whole code is used.
        int dot = code.lastIndexOf('/');
        code = code.substring(dot + 1);
        switch (code) {
            case "OLI": return "method";
            case "OLD": return "method";
            case "OLA": return "attribute";
            case "OCL": return "local class";
            case "OM": return "method";
            case "OA": return "attribute";
            case "OE": return "event";
            case "OT": return "type";
            case "OR": return "interface";
            case "IO": return "method";
            case "IA": return "attribute";
            case "IE": return "event";
            case "IT": return "type";
            case "PU": return "form";
            case "PL": return "local class";
            case "PM": return "module";
            case "PLM": return "method";
            case "PD": return "declaration";
            case "PE": return "event block";
            default: return "member";
        }
    }

    /**
     * The named FORM or MODULE block around a line in a source without an
     * object structure, or null where no such block covers the line.
     */
    static MemberLocation findFormLocation(List<String> codeLines, int line) {
        AbapSource.Statement unit = null;
        for (AbapSource.Statement statement : AbapSource.splitStatements(codeLines, 1)) {
            String keyword = statement.keyword();
            if (unit == null) {
                // Statements come in order, so once one starts past the line with no block open,
                // no later block can cover it.
                if (statement.startLine > line) {
                    return null;
                }
                // A FORM or MODULE without a name is not taken as a block.
                if (("FORM".equals(keyword) || "MODULE".equals(keyword)) && statement.words.size() > 1) {
                    unit = statement;
                }
            } else if (statement.words.size() == 1 && keyword.equals("END" + unit.keyword())) {
                // A block that ends before the line is dropped and the search goes on with the
                // next one.
                if (line >= unit.startLine && line <= statement.endLine) {
                    return new MemberLocation(formLabel(unit), unit.keyword().toLowerCase(Locale.ROOT),
                            null, line - unit.startLine + 1);
                }
                unit = null;
            }
        }
        return null;
    }

    private static String formLabel(AbapSource.Statement unit) {
        String name = unit.words.get(1).toUpperCase(Locale.ROOT);
        // A MODULE with OUTPUT or INPUT after its name is labelled e.g. "NAME OUTPUT".
        if ("MODULE".equals(unit.keyword()) && unit.words.size() > 2) {
            String mode = unit.words.get(2).toUpperCase(Locale.ROOT);
            if ("OUTPUT".equals(mode) || "INPUT".equals(mode)) {
                return name + " " + mode;
            }
        }
        return name;
    }

    /**
     * The fragment is cut first, then the query: "/a?x#y" becomes "/a".
     */
    static String stripFragment(String uri) {
        String out = uri;
        int fragment = out.indexOf('#');
        if (fragment >= 0) {
            out = out.substring(0, fragment);
        }
        int query = out.indexOf('?');
        if (query >= 0) {
            out = out.substring(0, query);
        }
        return out;
    }

    /**
     * The path of the container that an include or source URI belongs to:
     * everything before "/includes/" (except for program includes) or before
     * "/source/", else the URI itself.
     */
    static String containerPath(String uri) {
        String path = uri;
        int include = path.indexOf("/includes/");
        // A program include is its own container, so for it only the "/source/" cut applies.
        if (include >= 0 && !path.startsWith("/sap/bc/adt/programs/includes/")) {
            return path.substring(0, include);
        }
        int source = path.indexOf("/source/");
        return source >= 0 ? path.substring(0, source) : path;
    }

    private static String stringProperty(JsonObject element, String property) {
        // A missing or JSON-null property reads as "", so callers test isEmpty rather than null.
        return element.has(property) && !element.get(property).isJsonNull()
                ? element.get(property).getAsString() : "";
    }

    /** A member and the offset inside its block. MemberOf is filled for an
     *  entry inside a local class. */
    static final class MemberLocation {
        final String member;
        final String memberKind;
        final String memberOf;
        final int blockLine;

        MemberLocation(String member, String memberKind, String memberOf, int blockLine) {
            this.member = member;
            this.memberKind = memberKind;
            this.memberOf = memberOf;
            this.blockLine = blockLine;
        }
    }
}
