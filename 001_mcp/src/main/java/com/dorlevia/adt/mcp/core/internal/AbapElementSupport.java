/*
 * Finds a FORM or MODULE block of an ABAP program, program include or function group through ADT
 * services, and checks source written for such a block. The checkPartValue and
 * checkIncludeArguments methods screen tool arguments and return a refusal message or null.
 * findBlock works out the context (group, include with its main program, or program), reads the
 * object structure and picks one member by name, type and kind. locateBlock reads the defining
 * source, and navigateToBlock asks the navigation service for the block's position. blockRangeAt
 * then turns that position into whole lines from the opening statement to its closing keyword.
 */
package com.dorlevia.adt.mcp.core.internal;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Holds only static helpers and shared constants; the private constructor at the end prevents
 * instances.
 */
final class AbapElementSupport {

    /**
     * The navigation collection is named by this path together with the category namespace and
     * element name below, and navigateToBlock checks for it before posting.
     */
    static final String NAVIGATION_TARGET_PATH = "/sap/bc/adt/navigation/target";
    static final String CATEGORY_NAVIGATION_NS = "http://www.sap.com/adt/categories/navigation";
    static final String TARGET_ELEMENT_NAME = "target";
    /**
     * Accept header of the navigation POST, whose answer carries the target as a uri attribute.
     */
    static final String OBJECT_REFERENCE_ACCEPT =
            "application/vnd.sap.adt.objectreference.v1+xml, application/xml";
    /**
     * Accept headers for the include metadata and main program list requests in
     * resolveIncludeMainProgram.
     */
    static final String INCLUDES_ACCEPT =
            "application/vnd.sap.adt.programs.includes.v2+xml";
    static final String INCLUDE_MAIN_PROGRAMS_ACCEPT =
            "application/vnd.sap.adt.programs.includes.mainprograms+xml";
    /**
     * Shared cap for the block names in a not-found message and for the main programs that
     * describeMainPrograms lists; anything above it is only counted.
     */
    static final int MAX_LISTED_BLOCKS = 50;
    /**
     * Namespace that readAttribute tries first before it falls back to matching any attribute by
     * local name.
     */
    private static final String CORE_NAMESPACE = "http://www.sap.com/adt/core";

    /**
     * Reused by checkPartValue, which appends the tool name to it.
     */
    static final String PART_NOT_APPLICABLE_MESSAGE =
            "'part' applies to members of CLAS and INTF. A FORM or a MODULE has one block. " +
            "A call with 'part' is refused.";
    static final String FUNCTION_INCLUDES_ACCEPT =
            "application/vnd.sap.adt.functions.fincludes.v2+xml";

    /**
     * Returns null when the call may go on, otherwise a refusal message. A null or empty part
     * always passes, and the two valid values are compared ignoring case. For example, part
     * "Definition" with objectType "prog" is refused, while the same part with "CLAS" or a null
     * objectType passes.
     */
    static String checkPartValue(String objectType, String part, String toolName) {
        if (part == null || part.isEmpty()) {
            return null;
        }
        if (!"implementation".equalsIgnoreCase(part) && !"definition".equalsIgnoreCase(part)) {
            return "Unknown 'part' value '" + part + "'. Valid values: implementation, definition. "
                    + "The tool " + toolName + " nothing.";
        }
        if (isProgramType(objectType)) {
            return PART_NOT_APPLICABLE_MESSAGE + " The tool " + toolName + " nothing.";
        }
        return null;
    }

    /**
     * Returns null or a refusal message. For example, objectType CLAS with include "ZINC" is
     * refused, and so is PROG with a mainProgram but no include. Empty strings count as absent.
     */
    static String checkIncludeArguments(String objectType, String include,
            String mainProgram, String toolName) {
        boolean hasInclude = include != null && !include.isEmpty();
        boolean hasMainProgram = mainProgram != null && !mainProgram.isEmpty();
        if ((hasInclude || hasMainProgram) && !isProgramType(objectType)) {
            return "'include' and 'mainProgram' apply to objectType PROG and FUGR. "
                    + "For a class include use includeType. The tool " + toolName + " nothing.";
        }
        if (hasMainProgram && !hasInclude) {
            return "'mainProgram' applies with 'include'. The tool " + toolName + " nothing.";
        }
        return null;
    }

    /**
     * The include name is lower-cased before encoding. A function group include sits under the
     * group's object URI, while every other include uses the global program include path; both end
     * in /source/main. objectType must not be null, because isFunctionGroupType upper-cases it
     * without a check.
     */
    static String includeSourcePath(String objectType, String objectName, String include) {
        String encodedInclude = AdtUris.encodeName(include.toLowerCase(Locale.ROOT));
        if (isFunctionGroupType(objectType)) {
            return AdtUris.objectUri("FUGR", objectName) + "/includes/" + encodedInclude + "/source/main";
        }
        return "/sap/bc/adt/programs/includes/" + encodedInclude + "/source/main";
    }

    /**
     * Calls run in a fixed order: findBlock resolves the defining source path and name link, that
     * source is read, and navigateToBlock maps the service position onto it. A null source is
     * passed on as an empty string.
     */
    static BlockRange locateBlock(AdtClient client, String objectUri, String objectType,
            String objectName, String include, String mainProgram, String element) {
        BlockInfo block = findBlock(client, objectType, objectName, include, mainProgram, element);
        String source = ObjectStructureReader.readSource(client, block.defIdPath);
        return navigateToBlock(client, objectUri, block, source == null ? "" : source);
    }

    /**
     * Accepts the short and long type names in any case; null is not a program type.
     */
    static boolean isProgramType(String objectType) {
        if (objectType == null) {
            return false;
        }
        String ot = objectType.toUpperCase(Locale.ROOT);
        return "PROG".equals(ot) || "PROGRAM".equals(ot)
                || "FUGR".equals(ot) || "FUNCTION_GROUP".equals(ot);
    }

    /**
     * Unlike isProgramType this has no null check, so callers must pass a non-null type.
     */
    static boolean isFunctionGroupType(String objectType) {
        String ot = objectType.toUpperCase(Locale.ROOT);
        return "FUGR".equals(ot) || "FUNCTION_GROUP".equals(ot);
    }

    /**
     * Parsed form of the element argument; a null type means the name may be a FORM or a MODULE,
     * and kind is set only for modules.
     */
    static final class ElementSpec {
        final String type;
        final String name;
        final String kind;

        ElementSpec(String type, String name, String kind) {
            this.type = type;
            this.name = name;
            this.kind = kind;
        }
    }

    /**
     * Trims, drops one trailing period and splits on whitespace. "form calc." gives FORM CALC,
     * "MODULE status_0100 OUTPUT" drops MODULE and gives MODULE STATUS_0100 OUTPUT, and "calc"
     * gives a bare name with no type. "MODULE x" has two words but no OUTPUT or INPUT, so it falls
     * through and is refused.
     */
    static ElementSpec parseElementSpec(String element) {
        String normalized = element.trim().replaceAll("\\.$", "").trim();
        String[] words = normalized.split("\\s+");
        if (words.length == 2 && "FORM".equalsIgnoreCase(words[0])) {
            return new ElementSpec("FORM", words[1].toUpperCase(Locale.ROOT), null);
        }
        if (words.length == 3 && "MODULE".equalsIgnoreCase(words[0])) {
            words = new String[]{words[1], words[2]};
        }
        if (words.length == 2
                && ("OUTPUT".equalsIgnoreCase(words[1]) || "INPUT".equalsIgnoreCase(words[1]))) {
            return new ElementSpec("MODULE",
                    words[0].toUpperCase(Locale.ROOT), words[1].toUpperCase(Locale.ROOT));
        }
        if (words.length == 1) {
            return new ElementSpec(null, words[0].toUpperCase(Locale.ROOT), null);
        }
        throw new IllegalArgumentException("The element '" + element + "' has no valid form. "
                + "The forms are NAME, NAME OUTPUT, or NAME INPUT for a MODULE, "
                + "and NAME or FORM NAME for a FORM.");
    }

    /**
     * Mutable result of findBlock. blockType, blockName and blockKind come from the chosen member,
     * and includePath and includeName are set only when the definition lies outside the main
     * source.
     */
    static final class BlockInfo {
        String blockType;
        String blockName;
        String blockKind;
        String objectType;
        String defId;
        String defIdPath;
        String includePath;
        String includeName;
        String sourceBase;
        String mainProgram;
        String functionGroup;

        /**
         * Any type other than FORM is described as a module with its kind appended.
         */
        String describe() {
            return "FORM".equals(blockType)
                    ? "FORM " + blockName
                    : "MODULE " + blockName + " " + blockKind;
        }

        /**
         * Names the source that holds the block in messages: the include when there is one,
         * otherwise the main program.
         */
        String ownerName() {
            return includeName != null ? includeName : mainProgram;
        }
    }

    /**
     * startLine and endLine are one-based and inclusive, running from the opening statement to the
     * closing one; text is those lines taken from the unstripped source.
     */
    static final class BlockRange {
        final BlockInfo block;
        final String source;
        final int startLine;
        final int endLine;
        final String text;

        BlockRange(BlockInfo block, String source, int startLine, int endLine, String text) {
            this.block = block;
            this.source = source;
            this.startLine = startLine;
            this.endLine = endLine;
            this.text = text;
        }
    }

    /**
     * Resolves the context, reads the object structure of the main program or group, and keeps the
     * single FORM or MODULE member that fits the element spec. Any inconsistency is raised as
     * IllegalArgumentException, so callers can report it as a refused call.
     */
    static BlockInfo findBlock(AdtClient client, String objectType, String objectName,
            String include, String mainProgram, String element) {
        if (objectName == null || objectName.isEmpty()) {
            throw new IllegalArgumentException("'objectName' is required with 'element'.");
        }
        ElementSpec spec = parseElementSpec(element);
        BlockInfo block = new BlockInfo();
        boolean functionGroup = isFunctionGroupType(objectType);
        boolean hasInclude = include != null && !include.isEmpty();
        // In a function group the group URI is the source base and the group name is the main
        // program, so a separate mainProgram is refused.
        if (functionGroup) {
            block.sourceBase = AdtUris.objectUri("FUGR", objectName);
            block.mainProgram = objectName.toUpperCase(Locale.ROOT);
            if (mainProgram != null && !mainProgram.isEmpty()) {
                throw new IllegalArgumentException("'mainProgram' applies to a program include. "
                        + "The context of a function group include is its group.");
            }
        } else if (hasInclude) {
            // An explicit mainProgram wins. Otherwise objectName serves as the main program,
            // unless it equals the include name; then null lets resolveIncludeMainProgram pick the
            // include's only main program.
            String explicitMainProgram = mainProgram != null && !mainProgram.isEmpty()
                    ? mainProgram
                    : (objectName.equalsIgnoreCase(include) ? null : objectName);
            String[] context = resolveIncludeMainProgram(client, include, explicitMainProgram);
            block.sourceBase = context[0];
            block.mainProgram = context[1];
            block.functionGroup = context[2];
        } else {
            // Without an include, objectName itself is the program, and its main source is the
            // source base.
            block.sourceBase = AdtUris.objectUri("PROG", objectName);
            block.mainProgram = objectName.toUpperCase(Locale.ROOT);
            if (mainProgram != null && !mainProgram.isEmpty()) {
                throw new IllegalArgumentException("'mainProgram' applies with 'include'. "
                        + "Without 'include', 'objectName' is the main program.");
            }
        }
        JsonArray members;
        try {
            // A 404 becomes an argument error naming the missing object; every other failure is
            // rethrown unchanged.
            JsonObject structure = ObjectStructureReader.fetchObjectStructure(client,
                    block.sourceBase, block.mainProgram, functionGroup ? "FUGR" : "PROG");
            members = structure.getAsJsonArray("members");
        } catch (RuntimeException e) {
            if (AdtClient.statusOf(e) == 404) {
                throw new IllegalArgumentException((functionGroup
                        ? "The function group " : "The program ") + block.mainProgram
                        + " does not exist (HTTP 404)."
                        + (functionGroup ? "" : " For a program include set 'include'.")
                        + " The tool read nothing.");
            }
            throw e;
        }

        // matches holds FORM or MODULE members that pass the type and kind filters.
        // nonBlockMembers holds same-named members that are neither, and they only shape the
        // not-found message. A block of the wrong type or kind lands in neither list.
        List<JsonObject> matches = new ArrayList<>();
        List<JsonObject> nonBlockMembers = new ArrayList<>();
        for (JsonElement memberElement : members) {
            JsonObject member = memberElement.getAsJsonObject();
            // Names are compared ignoring case; members without a name are skipped.
            if (!member.has("name") || !member.get("name").getAsString().equalsIgnoreCase(spec.name)) {
                continue;
            }
            String memberType = formOrModuleType(member);
            if (memberType == null) {
                nonBlockMembers.add(member);
                continue;
            }
            if (spec.type != null && !spec.type.equals(memberType)) {
                continue;
            }
            if (spec.kind != null && !spec.kind.equals(moduleKindOf(member))) {
                continue;
            }
            matches.add(member);
        }
        if (matches.isEmpty()) {
            throw new IllegalArgumentException(
                    notFoundMessage(members, spec, element, block.mainProgram, nonBlockMembers));
        }
        // A bare name can hit several blocks. For example, element "STATUS" with both an OUTPUT
        // and an INPUT module gives "matches 2 blocks ...: STATUS OUTPUT, STATUS INPUT".
        if (matches.size() > 1) {
            StringBuilder described = new StringBuilder();
            for (JsonObject match : matches) {
                described.append(described.length() == 0 ? "" : ", ").append(describeBlock(match));
            }
            throw new IllegalArgumentException("The element '" + element + "' matches "
                    + matches.size() + " blocks of " + block.mainProgram + ": " + described
                    + ". One of these forms in 'element' selects one block.");
        }
        JsonObject match = matches.get(0);
        block.blockType = formOrModuleType(match);
        block.blockName = match.get("name").getAsString().toUpperCase(Locale.ROOT);
        block.blockKind = moduleKindOf(match);
        // Keeps the raw structure type string, unlike blockType, which is reduced to FORM or
        // MODULE.
        block.objectType = match.get("type").getAsString();
        String defIdPath = match.has("defIdPath") ? match.get("defIdPath").getAsString() : "";
        String defIdFragment = match.has("defIdFragment") ? match.get("defIdFragment").getAsString() : "";
        // Both parts are needed, because defId is sent to the navigation service as path#fragment
        // and defIdPath is later compared with the returned target.
        if (defIdPath.isEmpty() || defIdFragment.isEmpty()) {
            throw new IllegalArgumentException("The object structure gives no name link for "
                    + block.describe() + " of " + block.mainProgram + ". The tool read nothing.");
        }
        block.defId = defIdPath + "#" + defIdFragment;
        block.defIdPath = defIdPath;
        // A definition outside the main source lives in an include; its name is the last path segment.
        if (!defIdPath.equalsIgnoreCase(block.sourceBase + "/source/main")) {
            block.includePath = AdtUris.normalizePath(defIdPath);
            int slash = block.includePath.lastIndexOf('/');
            block.includeName = block.includePath.substring(slash + 1).toUpperCase(Locale.ROOT);
        }
        // When the caller named an include, the block must be defined in that include; a block in
        // the main source or in another include is refused.
        if (hasInclude && (block.includeName == null
                || !block.includeName.equalsIgnoreCase(include))) {
            throw new IllegalArgumentException(block.describe() + " of " + block.mainProgram
                    + " lives in "
                    + (block.includeName == null
                            ? "the main program " + block.mainProgram
                            : "the include " + block.includeName)
                    + ", not in the include " + include.toUpperCase(Locale.ROOT)
                    + ". The tool read nothing.");
        }
        return block;
    }

    /**
     * Classifies a member by the suffix of its upper-cased type: /PU is a FORM and /PO or /PM is a
     * MODULE. Anything else, including a missing type, gives null.
     */
    private static String formOrModuleType(JsonObject member) {
        String type = member.has("type") ? member.get("type").getAsString().toUpperCase(Locale.ROOT) : "";
        if (type.endsWith("/PU")) {
            return "FORM";
        }
        if (type.endsWith("/PO") || type.endsWith("/PM")) {
            return "MODULE";
        }
        return null;
    }

    /**
     * The /PO suffix gives OUTPUT and /PM gives INPUT; every other type has no kind.
     */
    private static String moduleKindOf(JsonObject member) {
        String type = member.has("type") ? member.get("type").getAsString().toUpperCase(Locale.ROOT) : "";
        return type.endsWith("/PO") ? "OUTPUT" : (type.endsWith("/PM") ? "INPUT" : null);
    }

    /**
     * Gives "FORM NAME" for a form and "NAME KIND" for a module, with no MODULE prefix, which is
     * the form that parseElementSpec accepts back as an element.
     */
    private static String describeBlock(JsonObject member) {
        String name = member.get("name").getAsString().toUpperCase(Locale.ROOT);
        return "FORM".equals(formOrModuleType(member))
                ? "FORM " + name
                : name + " " + moduleKindOf(member);
    }

    /**
     * If a same-named member exists but is not a block, the message is built from the first such
     * member's type, and a /FF suffix points to reading a function module instead. Otherwise it
     * lists the structure's FORM and MODULE names in structure order, split into two lists.
     * objectName here receives the main program or group name.
     */
    private static String notFoundMessage(JsonArray members, ElementSpec spec, String element,
            String objectName, List<JsonObject> nonBlockMembers) {
        if (!nonBlockMembers.isEmpty()) {
            String objectType = nonBlockMembers.get(0).get("type").getAsString();
            if (objectType.toUpperCase(Locale.ROOT).endsWith("/FF")) {
                return "The element '" + element + "' is a function module (" + objectType
                        + "). objectType FUNC with functionGroup reads a function module.";
            }
            return "The element '" + element + "' of " + objectName + " has the type " + objectType
                    + ". The element tools of a program read FORM and MODULE blocks only. "
                    + "Local classes inside programs are not supported. "
                    + "A call without 'element' reads the full source.";
        }
        StringBuilder forms = new StringBuilder();
        StringBuilder modules = new StringBuilder();
        int listed = 0;
        int skipped = 0;
        for (JsonElement memberElement : members) {
            JsonObject member = memberElement.getAsJsonObject();
            String type = formOrModuleType(member);
            if (type == null) {
                continue;
            }
            // The cap is shared by both lists. For example, 60 forms followed by 5 modules list 50
            // forms and end with "and 15 more".
            if (listed >= MAX_LISTED_BLOCKS) {
                skipped++;
                continue;
            }
            StringBuilder target = "FORM".equals(type) ? forms : modules;
            target.append(target.length() == 0 ? "" : ", ")
                    .append("FORM".equals(type)
                            ? member.get("name").getAsString().toUpperCase(Locale.ROOT)
                            : describeBlock(member));
            listed++;
        }
        StringBuilder message = new StringBuilder(
                "Element " + element + " not found in " + objectName + ".");
        if (forms.length() > 0) {
            message.append("\nFORMs: ").append(forms);
        }
        if (modules.length() > 0) {
            message.append("\nMODULEs: ").append(modules);
        }
        if (skipped > 0) {
            message.append("\nand ").append(skipped).append(" more");
        }
        // Nothing is listed only when the structure has no FORM or MODULE at all, because the cap
        // cannot be reached before the first entry.
        if (listed == 0) {
            message.append(" The object structure lists no FORM and no MODULE.");
        }
        return message.toString();
    }

    /**
     * Returns {uri, upper-case name, null} for the main program whose structure names the
     * include's blocks. It reads the include metadata first, and only a 404 there becomes an
     * argument error. It then reads the main program list, and errors of that second request
     * propagate unchanged.
     */
    static String[] resolveIncludeMainProgram(AdtClient client, String include,
            String mainProgram) {
        String includePath = "/sap/bc/adt/programs/includes/"
                + AdtUris.encodeName(include.toLowerCase(Locale.ROOT));
        String includeUpper = include.toUpperCase(Locale.ROOT);
        String metadata;
        try {
            metadata = client.get(includePath, INCLUDES_ACCEPT);
        } catch (RuntimeException e) {
            if (AdtClient.statusOf(e) == 404) {
                throw new IllegalArgumentException("The program include " + includeUpper
                        + " does not exist (HTTP 404). The tool read nothing.");
            }
            throw e;
        }
        Document document = XmlParser.parse(metadata);
        // Only an explicit "0" refuses here; a missing attribute reads as an empty string and
        // passes, and the empty-list check below then covers it.
        if ("0".equals(readAttribute(document.getDocumentElement(), "contextRefCount"))) {
            throw new IllegalArgumentException("The include " + includeUpper
                    + " has no main program. The object structure of a main program names "
                    + "the FORM and MODULE blocks of an include. The tool read nothing.");
        }
        String mainProgramsXml = client.get(includePath + "/mainprograms",
                INCLUDE_MAIN_PROGRAMS_ACCEPT);
        Element result = XmlParser.parse(mainProgramsXml).getDocumentElement();
        // Each entry holds uri, upper-case name and type of one main program.
        List<String[]> mainPrograms = new ArrayList<>();
        // Only direct children of the root element are scanned.
        for (Node node = result.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && "objectReference".equals(node.getLocalName())) {
                Element reference = (Element) node;
                mainPrograms.add(new String[]{
                        readAttribute(reference, "uri"),
                        readAttribute(reference, "name").toUpperCase(Locale.ROOT),
                        readAttribute(reference, "type")});
            }
        }
        if (mainPrograms.isEmpty()) {
            throw new IllegalArgumentException("The include " + includeUpper
                    + " has no main program. The tool read nothing.");
        }
        // The given name is matched ignoring case, and the upper-case name from the list is
        // returned.
        if (mainProgram != null) {
            for (String[] candidate : mainPrograms) {
                if (candidate[1].equalsIgnoreCase(mainProgram)) {
                    return new String[]{candidate[0], candidate[1], null};
                }
            }
            throw new IllegalArgumentException("'" + mainProgram.toUpperCase(Locale.ROOT)
                    + "' is not a main program of the include " + includeUpper + ". "
                    + describeMainPrograms(includeUpper, mainPrograms));
        }
        // Without a mainProgram the choice must be unique; several main programs are listed so the
        // caller can pick one.
        if (mainPrograms.size() > 1) {
            throw new IllegalArgumentException("The include " + includeUpper + " has "
                    + mainPrograms.size() + " main programs. 'mainProgram' selects one of them. "
                    + "The tool read nothing. "
                    + describeMainPrograms(includeUpper, mainPrograms));
        }
        return new String[]{mainPrograms.get(0)[0], mainPrograms.get(0)[1], null};
    }

    /**
     * Writes one line per main program as NAME (type), up to MAX_LISTED_BLOCKS, and counts the
     * rest.
     */
    private static String describeMainPrograms(String includeUpper, List<String[]> mainPrograms) {
        StringBuilder text = new StringBuilder("Main programs of " + includeUpper + ":");
        int listed = Math.min(MAX_LISTED_BLOCKS, mainPrograms.size());
        for (int i = 0; i < listed; i++) {
            text.append('\n').append(mainPrograms.get(i)[1])
                    .append(" (").append(mainPrograms.get(i)[2]).append(')');
        }
        if (mainPrograms.size() > listed) {
            text.append("\nand ").append(mainPrograms.size() - listed).append(" more");
        }
        return text.toString();
    }

    /**
     * Tries the core-namespace attribute first. Then it accepts any attribute whose local name, or
     * qualified name after a colon, equals localName, so a prefixed attribute parsed without
     * namespace awareness is still found. With no match it returns the empty string from
     * getAttributeNS.
     */
    private static String readAttribute(Element element, String localName) {
        String found = element.getAttributeNS(CORE_NAMESPACE, localName);
        if (!found.isEmpty()) {
            return found;
        }
        for (int i = 0; i < element.getAttributes().getLength(); i++) {
            Node attribute = element.getAttributes().item(i);
            String name = attribute.getLocalName() != null ? attribute.getLocalName()
                    : attribute.getNodeName();
            if (localName.equals(name) || name.endsWith(":" + localName)) {
                return attribute.getNodeValue();
            }
        }
        return found;
    }

    /**
     * The collection check runs before the request, and its IllegalStateException is rethrown as
     * IllegalArgumentException so callers report it like any other refused call. A response that
     * does not parse becomes an empty target, which the check below refuses.
     */
    static BlockRange navigateToBlock(AdtClient client, String objectUri, BlockInfo block,
            String source) {
        try {
            AdtLinkResolver.requireCollection(client, client.systemId(), CATEGORY_NAVIGATION_NS, TARGET_ELEMENT_NAME,
                    NAVIGATION_TARGET_PATH, "the position of a FORM or a MODULE");
        } catch (IllegalStateException e) {
            throw new IllegalArgumentException(e.getMessage());
        }
        // The whole defId, including its '#', is URL-encoded into one uri query parameter; the
        // POST has no body.
        String uri = BaseTool.urlEncode(block.defId);
        String response = client.post(NAVIGATION_TARGET_PATH + "?uri=" + uri,
                null, null, OBJECT_REFERENCE_ACCEPT);
        String target;
        try {
            target = readAttribute(XmlParser.parse(response).getDocumentElement(), "uri");
        } catch (RuntimeException e) {
            target = "";
        }
        QuickFixXml.FragmentRange range;
        // The target must be path#fragment with a fragment range that parses. If there is no '#',
        // range stays null and the short-circuit check avoids substring(0, -1). The path must
        // equal defIdPath, ignoring case, so the position belongs to the source that was read.
        int hash = target.indexOf('#');
        range = hash < 0 ? null : QuickFixXml.parseFragmentRange(target.substring(hash + 1));
        if (range == null || !target.substring(0, hash).equalsIgnoreCase(block.defIdPath)) {
            throw new IllegalArgumentException("The navigation service gave no position in "
                    + block.ownerName() + " for " + block.describe() + " (answer: '"
                    + target + "'). The tool read nothing.");
        }
        // Without the harmonization feature the service reports one-based columns.
        boolean zeroBasedColumns = AdtLinkResolver.hasNode(client, objectUri, "COM.SAP.ADT.REFACTORINGS",
                "zeroBasedColumnPositionHarmonization", "the position of a FORM or a MODULE");
        // Columns passed on are zero-based; a one-based start column of 6 becomes 5.
        int column = zeroBasedColumns ? range.startColumn : range.startColumn - 1;
        return blockRangeAt(block, source, range.startLine, column);
    }

    /**
     * line is one-based and column zero-based. Literals and comments are stripped first, so
     * keywords or names inside them are never taken as statements. The checks then confirm the
     * name at the position, find its opening statement, require whole lines at both ends and find
     * the matching close.
     */
    static BlockRange blockRangeAt(BlockInfo block, String source, int line, int column) {
        List<String> stripped = AbapSource.stripLiteralsAndComments(AbapSource.splitLines(source));
        // For example, line "FORM calc." at column 5 holds CALC; a line number outside the source
        // or another word there refuses the call.
        if (line < 1 || line > stripped.size() || !matchesWordAt(stripped.get(line - 1), column, block.blockName)) {
            throw new IllegalArgumentException("The navigation service points to line " + line
                    + ", column " + column + " of " + block.ownerName() + ". The name "
                    + block.blockName + " is not there in the source that the tool read. "
                    + "The tool read nothing.");
        }
        // The statement that covers the name must begin with FORM or MODULE, so a position inside
        // a PERFORM or other statement is refused.
        AbapSource.Statement open = AbapSource.statementAt(stripped, line, column);
        String openWord = "FORM".equals(block.blockType) ? "FORM" : "MODULE";
        if (open == null || !open.keyword().equals(openWord)) {
            throw new IllegalArgumentException("The name " + block.blockName + " at line " + line
                    + " of " + block.ownerName() + " is not in a " + openWord
                    + " statement. The tool read nothing.");
        }
        // Text before the opening statement on its first line would be lost or duplicated by
        // line-based reads and writes, so it is refused.
        if (AbapSource.hasTextBefore(stripped, open.startLine, open.startColumn)) {
            throw new IllegalArgumentException("The " + openWord + " statement of " + block.blockName
                    + " shares line " + open.startLine + " with another statement. "
                    + "The tool reads and writes whole lines. The tool read nothing.");
        }
        String closeWord = "FORM".equals(block.blockType) ? "ENDFORM" : "ENDMODULE";
        // Skip closing keywords that lie inside the opening statement itself.
        AbapSource.Statement close = AbapSource.findStatementByKeyword(stripped, open.startLine, closeWord);
        while (close != null && (close.startLine < open.endLine
                || (close.startLine == open.endLine && close.startColumn <= open.endColumn))) {
            close = AbapSource.findStatementByKeyword(stripped, close.endLine + 1, closeWord);
        }
        if (close == null) {
            throw new IllegalArgumentException("No " + closeWord + " statement follows "
                    + block.describe() + " (line " + open.startLine + " of " + block.ownerName()
                    + "). The tool read nothing and wrote nothing.");
        }
        // The same whole-line rule applies after the closing statement.
        if (AbapSource.hasTextAfter(stripped, close.endLine, close.endColumn)) {
            throw new IllegalArgumentException("The " + closeWord + " statement of " + block.blockName
                    + " shares line " + close.endLine + " with another statement. "
                    + "The tool reads and writes whole lines. The tool read nothing.");
        }
        // Lines come from the original source, so the returned text keeps the literals and
        // comments that the stripped copy removed.
        String text = AbapSource.extractLines(source, open.startLine, close.endLine);
        return new BlockRange(block, source, open.startLine, close.endLine, text);
    }

    /**
     * Compares word ignoring case at the zero-based column and requires that the characters just
     * before and after it are not identifier characters. This keeps CALC from matching inside a
     * longer name that contains it.
     */
    private static boolean matchesWordAt(String line, int column, String word) {
        if (column < 0 || column + word.length() > line.length()) {
            return false;
        }
        if (!line.substring(column, column + word.length()).equalsIgnoreCase(word)) {
            return false;
        }
        int end = column + word.length();
        boolean leftBoundary = column == 0 || !AbapSource.isIdentifierChar(line.charAt(column - 1));
        boolean rightBoundary = end >= line.length() || !AbapSource.isIdentifierChar(line.charAt(end));
        return leftBoundary && rightBoundary;
    }

    /**
     * Returns null when text is a valid replacement for the block, otherwise a message. The first
     * statement must open the same block, and the last must be a lone close keyword with nothing
     * after it. No earlier statement may be a lone close keyword. Empty text has no statements and
     * is refused.
     */
    static String checkBlockSource(BlockInfo block, String text) {
        List<String> stripped = AbapSource.stripLiteralsAndComments(AbapSource.splitLines(text));
        List<AbapSource.Statement> statements = AbapSource.splitStatements(stripped, 1);
        String openWord = "FORM".equals(block.blockType) ? "FORM" : "MODULE";
        String closeWord = "FORM".equals(block.blockType) ? "ENDFORM" : "ENDMODULE";
        String expectedOpen = "FORM".equals(block.blockType)
                ? "FORM " + block.blockName.toLowerCase(Locale.ROOT)
                : "MODULE " + block.blockName.toLowerCase(Locale.ROOT) + " "
                        + block.blockKind.toLowerCase(Locale.ROOT) + ".";
        boolean opensCorrectly = false;
        if (!statements.isEmpty()) {
            AbapSource.Statement open = statements.get(0);
            List<String> openWords = open.words;
            if ("FORM".equals(block.blockType)) {
                // A FORM may carry parameters after its name, so only the keyword and the name are
                // checked.
                opensCorrectly = open.keyword().equals(openWord) && openWords.size() >= 2
                        && openWords.get(1).equalsIgnoreCase(block.blockName);
            } else {
                boolean nameMatches = open.keyword().equals(openWord) && openWords.size() >= 2
                        && openWords.get(1).equalsIgnoreCase(block.blockName);
                // A MODULE without OUTPUT or INPUT is an input module.
                String openKind = openWords.size() >= 3
                        ? openWords.get(2).toUpperCase(Locale.ROOT) : "INPUT";
                // A MODULE statement may hold at most keyword, name and kind, so "MODULE x OUTPUT
                // extra" is refused even though the name and kind fit.
                opensCorrectly = nameMatches && openWords.size() <= 3
                        && openKind.equals(block.blockKind);
            }
        }
        boolean closesCorrectly = false;
        if (!statements.isEmpty()) {
            AbapSource.Statement close = statements.get(statements.size() - 1);
            // The close must be a one-word statement, such as "ENDFORM.", with no further
            // statement after it on its line.
            closesCorrectly = close.words.size() == 1 && close.keyword().equals(closeWord)
                    && !AbapSource.hasTextAfter(stripped, close.endLine, close.endColumn);
        }
        boolean strayEnd = hasStrayEnd(statements, closeWord);
        if (!opensCorrectly || !closesCorrectly || statements.size() < 1 || strayEnd) {
            return "The source for " + block.describe() + " must start with the statement '"
                    + expectedOpen + ("FORM".equals(block.blockType) ? " ...'" : "'")
                    + " and end with '" + closeWord + ".', with no other " + closeWord
                    + " statement inside. The tool wrote nothing.";
        }
        return null;
    }

    /**
     * Checks every statement but the last. For example, text with ENDFORM in the middle and
     * another at the end reports a stray end.
     */
    private static boolean hasStrayEnd(List<AbapSource.Statement> statements, String closeWord) {
        for (int i = 0; i < statements.size() - 1; i++) {
            if (statements.get(i).words.size() == 1 && statements.get(i).keyword().equals(closeWord)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Finds a block by scanning the source itself instead of asking the navigation service. It
     * returns the lines from the first opening statement that fits the type, name and kind up to
     * the next close keyword. It returns null when no opening fits or no close follows. blockType
     * must be "FORM" or "MODULE", because it is compared with the statement keyword.
     */
    static String extractBlockText(String source, String blockType, String blockName,
            String blockKind) {
        List<String> stripped = AbapSource.stripLiteralsAndComments(AbapSource.splitLines(source));
        String closeWord = "FORM".equals(blockType) ? "ENDFORM" : "ENDMODULE";
        for (AbapSource.Statement open : AbapSource.splitStatements(stripped, 1)) {
            if (!open.keyword().equals(blockType) || open.words.size() < 2
                    || !open.words.get(1).equalsIgnoreCase(blockName)) {
                continue;
            }
            if ("MODULE".equals(blockType)) {
                // As in checkBlockSource, a MODULE without a third word counts as an input module.
                String kind = open.words.size() >= 3 ? open.words.get(2).toUpperCase(Locale.ROOT) : "INPUT";
                if (!kind.equals(blockKind)) {
                    continue;
                }
            }
            AbapSource.Statement close = AbapSource.findStatementByKeyword(stripped, open.startLine, closeWord);
            // Skips a close keyword that starts on the opening statement's last line at or before
            // its end column, then searches again after it.
            while (close != null && close.startLine == open.endLine && close.startColumn <= open.endColumn) {
                close = AbapSource.findStatementByKeyword(stripped, close.endLine + 1, closeWord);
            }
            if (close == null) {
                return null;
            }
            return AbapSource.extractLines(source, open.startLine, close.endLine);
        }
        return null;
    }

    private AbapElementSupport() {
    }
}
