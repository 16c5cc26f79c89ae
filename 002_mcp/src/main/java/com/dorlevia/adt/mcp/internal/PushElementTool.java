package com.dorlevia.adt.mcp.internal;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * sap_push_element pushes one member of a class or an interface: a method definition, a method
 * implementation, or a declaration (attribute, constant, type).
 * The tool reads the current line range inside its own lock.
 */
public class PushElementTool extends AbstractTool {

    private static final String TOOL_NAME = "sap_push_element";
    private static final String STALE_RANGE_MESSAGE =
        "The object structure line range is stale. It points past the source. Re-read and retry. "
        + "The tool wrote nothing.";

    private static final String DESCRIPTION_TEXT =
        "Write one member block of a class or an interface: a method implementation, a method "
        + "definition, or one declaration (attribute, constant, type). This is the cheapest "
        + "write for a change to one member. The member must exist. To add a new member, use "
        + "sap_push_source. You do not need to read the object first. The tool reads the current "
        + "line range inside its own lock. The tool locks, writes, unlocks, and activates the "
        + "object (activate=true is the default). You do not need sap_lock. If the object is "
        + "locked, the tool stops at once and returns the server message, which names the lock "
        + "owner. Set 'part' to select the block. Set 'signature' to also replace the definition "
        + "when you change an implementation. The tool refuses a member in a chained declaration "
        + "(DATA:, TYPES:, CONSTANTS:), a member in a BEGIN OF structure, and a member outside the "
        + "main include. For these cases and for other object types, use sap_push_source.";

    public PushElementTool(AdtSessionRegistry sessions) {
        super(sessions);
    }

    @Override
    public String getName() {
        return TOOL_NAME;
    }

    @Override
    public String getDescription() {
        return DESCRIPTION_TEXT;
    }

    @Override
    protected JsonObject getInputSchema() {
        JsonObject schema = new JsonObject();
        schema.addProperty("type", "object");

        JsonObject props = new JsonObject();

        JsonObject otProp = new JsonObject();
        otProp.addProperty("type", "string");
        otProp.addProperty("description", "ABAP object type: CLAS or INTF.");
        JsonArray otEnum = new JsonArray();
        otEnum.add("CLAS");
        otEnum.add("INTF");
        otProp.add("enum", otEnum);
        props.add("objectType", otProp);

        JsonObject oNameProp = new JsonObject();
        oNameProp.addProperty("type", "string");
        oNameProp.addProperty("description", "ABAP object name (e.g. ZCL_EXAMPLE). Case-insensitive.");
        props.add("objectName", oNameProp);

        JsonObject elementProp = new JsonObject();
        elementProp.addProperty("type", "string");
        elementProp.addProperty("description",
                "Member name to write (e.g. a method name). The tool writes the main include only. "
                + "A member in another include returns an error that names the include.");
        props.add("element", elementProp);

        JsonObject sourceProp = new JsonObject();
        sourceProp.addProperty("type", "string");
        sourceProp.addProperty("description",
                "The complete block of the element. For a method implementation, the block runs from "
                + "METHOD <name>. to ENDMETHOD. The tool replaces the whole block that 'part' selects "
                + "with this source.");
        props.add("source", sourceProp);

        JsonObject partProp = new JsonObject();
        partProp.addProperty("type", "string");
        partProp.addProperty("description",
                "Which block 'source' replaces: 'implementation' or 'definition'. The default is "
                        + "'implementation' for a method and 'definition' for a declaration.");
        JsonArray partEnum = new JsonArray();
        partEnum.add("implementation");
        partEnum.add("definition");
        partProp.add("enum", partEnum);
        props.add("part", partProp);

        JsonObject signatureProp = new JsonObject();
        signatureProp.addProperty("type", "string");
        signatureProp.addProperty("description",
                "Optional new definition block. Provide it with an implementation edit to also update "
                + "the member declaration.");
        props.add("signature", signatureProp);

        JsonObject transportProp = new JsonObject();
        transportProp.addProperty("type", "string");
        transportProp.addProperty("description", "Transport request number (e.g. NPLK900001).");
        props.add("transport", transportProp);

        props.add("activate", booleanSchema());

        schema.add("properties", props);
        JsonArray required = new JsonArray();
        required.add("objectType");
        required.add("objectName");
        required.add("element");
        required.add("source");
        schema.add("required", required);
        return schema;
    }

    /**
     * Validation runs in a set order: argument checks first, then a block check before the lock,
     * then the locked body that re-reads the member. Every refusal before the write call returns
     * without locking the object.
     */
    @Override
    public String execute(JsonObject rawArgs) {
        String sessionError = checkSession(rawArgs);
        if (sessionError != null) {
            return sessionError;
        }

        AdtClient client = ClientFactory.create(rawArgs);
        String objectType = getString(rawArgs, "objectType");
        String objectName = getString(rawArgs, "objectName");
        // functionGroup is not in the schema. It only fills the URL template and the member
        // lookup, and a URL that still holds {group} is refused below.
        String fg = getString(rawArgs, "functionGroup");
        String element = getString(rawArgs, "element");
        String source = getString(rawArgs, "source");
        String signatureArg = getString(rawArgs, "signature");
        String transport = getString(rawArgs, "transport");
        boolean activate = getBoolean(rawArgs, "activate", true);

        if (objectType == null || objectType.isEmpty()) {
            return errorResponse("'objectType' is required. Supported types: CLAS and INTF.");
        }
        if (objectName == null || objectName.isEmpty()) {
            return errorResponse("'objectName' is required.");
        }
        if (element == null || element.isEmpty()) {
            return errorResponse("'element' is required. Give the member name.");
        }
        if (source == null || source.isEmpty()) {
            return errorResponse("'source' is required and must not be empty.");
        }
        // PROG is tested before the supported-type check, so a program gets a message that points
        // to the read tools instead of the generic refusal.
        if ("PROG".equalsIgnoreCase(objectType) || "PROGRAM".equalsIgnoreCase(objectType)) {
            return errorResponse(
                    "The 'element' parameter does not support PROG. A program member has no line range "
                    + "in the object structure. Read the full source with sap_pull_source without "
                    + "'element', or list the members with sap_object_members.");
        }
        // The type is upper-cased for this test, so "clas" passes like "CLAS".
        if (!MemberReader.SUPPORTED_TYPES.contains(objectType.toUpperCase())) {
            return errorResponse("The element write supports CLAS and INTF. Type '" + objectType
                    + "' is not supported. Use sap_push_source for this type.");
        }

        String partArg = getPart(rawArgs);
        boolean partGiven = !partArg.isEmpty();
        boolean signatureGiven = signatureArg != null && !signatureArg.isEmpty();
        // Only an explicit part=definition can be refused here. With part omitted, the body picks
        // the part from the member and repeats this check.
        if (signatureGiven && partGiven && "definition".equalsIgnoreCase(partArg)) {
            return errorResponse("Provide 'signature' only with an implementation edit. The 'part' "
                    + "is 'definition'.");
        }

        String objectUrl = ObjectSchemas.objectUrl(objectType, objectName, fg);
        if (objectUrl == null) {
            return errorResponse("Unsupported object type: " + objectType);
        }
        // A leftover {group} placeholder means the template needed a function group that the
        // caller did not give.
        if (objectUrl.contains("{group}")) {
            return errorResponse("Function group objects require a 'functionGroup' argument.");
        }
        // The body compares the resolved member include against this exact string. A member counts
        // as main only when its resolved URI equals it character for character.
        String mainUrl = objectUrl + "/source/main";

        // Check the requested block against the member kind before the write starts.
        String blockError = validateBlock(client, objectType, objectName, fg, element, source,
                partArg, partGiven);
        // This check reads the structure outside the lock, and the body reads it again inside. A
        // lookup failure or a missing implementation returns null here, so the body reports it
        // with its own message.
        if (blockError != null) {
            return errorResponse(blockError);
        }

        // The body runs inside the lock. It re-reads the member range and the main include,
        // splices the new block in, and reports an unchanged source as a no-op.
        final String[] chosenPart = new String[1];
        // A lambda cannot assign a captured local, so the chosen part leaves the body through this
        // one-slot array. It is set only when the body gets past the lookup, and it is read only
        // on success.
        ClassIncludeWriter.Source body = () -> {
            MemberReader.Lookup lookup;
            try {
                lookup = MemberReader.find(client, objectType, objectName, fg, element);
            } catch (IllegalArgumentException e) {
                // The lookup error becomes a WriteFailure so that its message reaches the caller
                // through the writer's failure path.
                throw new ClassIncludeWriter.WriteFailure(e.getMessage());
            }
            JsonObject member = lookup.structure;
            String kind = MemberKinds.mapKind(
                    member.has("type") ? member.get("type").getAsString() : "");
            boolean hasImplementation = member.has("implStart");
            boolean hasDefinition = member.has("defStart");

            // An explicit part other than "definition" means the implementation. Without part, a
            // member with implStart writes its implementation, and one without writes its
            // definition. An attribute with no implStart therefore defaults to the definition.
            boolean writeImplementation = partGiven
                    ? !"definition".equalsIgnoreCase(partArg)
                    : hasImplementation;
            chosenPart[0] = writeImplementation ? "implementation" : "definition";

            // The check is repeated here because an omitted part can resolve to definition, which
            // the check before the lock could not see.
            if (signatureGiven && !writeImplementation) {
                throw new ClassIncludeWriter.WriteFailure(
                        "Provide 'signature' only with an implementation edit. The 'part' is "
                        + "'definition'.");
            }
            if (writeImplementation && !hasImplementation) {
                throw new ClassIncludeWriter.WriteFailure("Member '" + element + "' (kind: " + kind
                        + ") has a declaration only. It has no implementation block. Omit 'part' "
                        + "or set part=definition to write the declaration. The tool wrote nothing.");
            }
            if (!writeImplementation && !hasDefinition) {
                throw new ClassIncludeWriter.WriteFailure("Member '" + element
                        + "' has no definition block in the object structure. The tool wrote nothing.");
            }
            if (signatureGiven && !hasDefinition) {
                throw new ClassIncludeWriter.WriteFailure("The 'signature' needs a definition block. "
                        + "Member '" + element + "' has none. The tool wrote nothing.");
            }

            // Refuse a member inside a declaration chain or inside a BEGIN OF structure. The
            // object structure range of such a member covers the chain head and the sibling
            // members, so a one-member write on these ranges rewrites lines outside its own
            // block. The refusal routes to the whole-include path.
            String blockPrefix = writeImplementation ? "impl" : "def";
            String chainError = checkChainedDeclaration(member, lookup.siblings, blockPrefix,
                    element, kind);
            if (chainError != null) {
                throw new ClassIncludeWriter.WriteFailure(chainError);
            }
            // The signature replaces the definition block, so that range must pass the chain check
            // as well, even when blockPrefix is "impl".
            if (signatureGiven) {
                String definitionError = checkChainedDeclaration(member, lookup.siblings, "def",
                        element, kind);
                if (definitionError != null) {
                    throw new ClassIncludeWriter.WriteFailure(definitionError);
                }
            }

            // The write targets the main include only. A member that lives in another include is
            // refused, and the refusal names that include. The optional signature must lie in the
            // same include, and the pair is written as one source.
            String rangeInclude = getIncludePath(member, blockPrefix);
            // The range path is resolved against the member URI. An empty path comes from a member
            // without the matching "Path" key.
            String rangeIncludeUri = MemberReader.includePath(lookup.uri, rangeInclude);
            if (!rangeIncludeUri.equals(mainUrl)) {
                throw new ClassIncludeWriter.WriteFailure(
                        "The member block lives in the '" + rangeIncludeUri
                        + "' include, not in the main source. Use sap_push_source for this object. "
                        + "The tool wrote nothing.");
            }
            if (signatureGiven) {
                String defInclude = getIncludePath(member, "def");
                String defIncludeUri = MemberReader.includePath(lookup.uri, defInclude);
                if (!defIncludeUri.equals(rangeIncludeUri)) {
                    throw new ClassIncludeWriter.WriteFailure(
                            "The definition block and the implementation block live in different "
                            + "includes. Use sap_push_source for this object.");
                }
            }

            // Read the current main include.
            String current = MemberReader.readSource(client, rangeIncludeUri);
            // A null read counts as an empty source. That gives one empty line, so any range past
            // line 1 is stale.
            if (current == null) {
                current = "";
            }
            // The limit -1 keeps trailing empty strings, so a final newline survives the join.
            // "a\nb\n" splits into "a", "b", "" and joins back to "a\nb\n".
            List<String> lines = new ArrayList<>(
                    Arrays.asList(current.split("\n", -1)));
            int lineCount = lines.size();

            // Collect the replacement edits. Bottom-up application keeps the earlier line
            // numbers stable. A stale range points past the source and stops the write.
            List<LineRange> edits = new ArrayList<>();
            // Despite the name, this holds the definition range when blockPrefix is "def".
            // lineCount comes from this locked read, so a range from an older structure that runs
            // past the end is caught here.
            LineRange implementationRange = buildLineRange(member, blockPrefix, source, lineCount);
            if (implementationRange == null) {
                throw new ClassIncludeWriter.WriteFailure(STALE_RANGE_MESSAGE);
            }
            edits.add(implementationRange);
            if (signatureGiven) {
                LineRange definitionRange = buildLineRange(member, "def", signatureArg, lineCount);
                if (definitionRange == null) {
                    throw new ClassIncludeWriter.WriteFailure(STALE_RANGE_MESSAGE);
                }
                edits.add(definitionRange);
            }
            // With two overlapping ranges, the second edit would remove lines that the first edit
            // inserted.
            if (edits.size() == 2 && rangesOverlap(edits.get(0), edits.get(1))) {
                throw new ClassIncludeWriter.WriteFailure(
                        "The definition block and the implementation block overlap in the object "
                        + "structure. The tool wrote nothing.");
            }

            // Apply the edits bottom-up: REPLACE the 1-based line range [start,end] with the block.
            edits.sort((a, b) -> Integer.compare(b.start, a.start));
            for (LineRange edit : edits) {
                // Removing from the end keeps index i-1 on the intended line. Removing from the
                // start would shift the later lines down.
                for (int i = edit.end; i >= edit.start; i--) {
                    lines.remove(i - 1);
                }
                // The block is split without -1, so a trailing newline in the source inserts no
                // extra empty line. "METHOD m.\nENDMETHOD.\n" inserts two lines.
                lines.addAll(edit.start - 1, Arrays.asList(edit.source.split("\n")));
            }

            // The lines still carry any "\r" from CRLF input, because the split was on "\n" only.
            // The comparison below normalizes both sides.
            String pushContent = String.join("\n", lines);
            // An unchanged source is a no-op, unless the object still waits for activation.
            if (normalizeNewlines(pushContent).equals(normalizeNewlines(current))
                    && !ObjectVersions.isPendingActivation(client, lookup.uri)) {
                throw new ClassIncludeWriter.WriteFailure(
                        "Source unchanged. Nothing to write.", true);
            }
            return pushContent;
        };

        // The writer owns the lock. The body runs inside it, and a WriteFailure from the body
        // decides the response.
        String responseJson = new ClassIncludeWriter(client).write(
                mainUrl, objectName.toUpperCase(), transport, activate, body);

        JsonObject response = JsonParser.parseString(responseJson).getAsJsonObject();
        // The extra fields are added only on success. A failure response passes through unchanged.
        if (response.has("success") && response.get("success").getAsBoolean()) {
            response.addProperty("object", objectName.toUpperCase());
            response.addProperty("element", element);
            response.addProperty("part", chosenPart[0]);
            response.addProperty("signatureUpdated", signatureGiven);
        }
        return response.toString();
    }

    /**
     * Validation of the requested block against the member metadata before the lock.
     * Returns an error message when the block rules refuse the combination of element kind,
     * part, and source, or null when the write may proceed.
     */
    private static String validateBlock(AdtClient client, String objectType, String objectName,
                                        String fg, String element, String source, String part,
                                        boolean partGiven) {
        MemberReader.Lookup lookup;
        try {
            lookup = MemberReader.find(client, objectType, objectName, fg, element);
        } catch (IllegalArgumentException e) {
            // The body reports the lookup failure inside the lock.
            return null;
        }
        JsonObject member = lookup.structure;
        String kind = MemberKinds.mapKind(
                member.has("type") ? member.get("type").getAsString() : "");
        boolean hasImplementation = member.has("implStart");
        boolean writeImplementation = partGiven
                ? !"definition".equalsIgnoreCase(part)
                : hasImplementation;
        if (writeImplementation && !hasImplementation) {
            return null; // the body reports the missing implementation block
        }
        // BlockRules sees the same kind and part that the body would pick, so a wrong source shape
        // is refused before any lock is taken.
        return BlockRules.check(kind, writeImplementation, element, source);
    }

    /**
     * Returns the part argument as the caller passed it, or an empty string when it is missing.
     */
    private static String getPart(JsonObject rawArgs) {
        String part = getString(rawArgs, "part");
        // An empty string stands for "part not given" in the callers.
        return part == null ? "" : part;
    }

    /**
     * Treats CRLF and LF as equal so the no-op check does not depend on the wire line-ending
     * convention of a method block.
     */
    private static String normalizeNewlines(String s) {
        // CRLF is replaced before a lone CR. The other order would turn each CRLF into two line
        // breaks. "a\r\nb" becomes "a\nb".
        return s.replace("\r\n", "\n").replace("\r", "\n");
    }

    /**
     * Refuses a member that the object structure covers as a chained declaration, or as a
     * BEGIN OF structure section: either the identifier starts after the range start, or the
     * range overlaps the range of a sibling member in the same include.
     *
     * @return the refusal message, or null when the range holds the member block alone
     */
    private static String checkChainedDeclaration(JsonObject member, JsonArray siblings,
            String part, String element, String kind) {
        // A member without this part's range cannot share it, so there is nothing to refuse.
        if (!member.has(part + "Start")) {
            return null;
        }
        int start = member.get(part + "Start").getAsInt();
        // A missing end makes a one-line range. A missing include counts as "main" for both the
        // member and its siblings.
        int end = member.has(part + "End") ? member.get(part + "End").getAsInt() : start;
        String include = member.has("include") ? member.get("include").getAsString() : "main";

        boolean shared = false;
        // An identifier that starts after the range start means a ":" or "," chain.
        String idKey = part + "IdStart";
        // Both values are line numbers. A chain head "DATA:" on line 10 with the member name on
        // line 11 gives 11 > 10.
        if (member.has(idKey) && member.get(idKey).getAsInt() > start) {
            shared = true;
        }
        // A sibling member whose entry overlaps this range shares lines.
        if (!shared && siblings != null) {
            for (int i = 0; i < siblings.size(); i++) {
                JsonObject other = siblings.get(i).getAsJsonObject();
                // The member is skipped by reference, so it must be the same JsonObject that
                // siblings holds. An equal copy would overlap itself and be refused.
                if (other == member || !other.has(part + "Start")) {
                    continue;
                }
                String otherInclude = other.has("include") ? other.get("include").getAsString() : "main";
                // Ranges in different includes can share numbers without sharing lines, so only
                // the same include counts. The include names are compared ignoring case.
                if (!include.equalsIgnoreCase(otherInclude)) {
                    continue;
                }
                int otherStart = other.get(part + "Start").getAsInt();
                int otherEnd = other.has(part + "End") ? other.get(part + "End").getAsInt() : otherStart;
                // The ranges are closed intervals. Ranges 5-8 and 8-10 share line 8 and count as
                // overlapping.
                if (start <= otherEnd && otherStart <= end) {
                    shared = true;
                    break;
                }
            }
        }
        if (!shared) {
            return null;
        }
        return "Member '" + element + "' (kind: " + kind
                + ") sits inside a chained or a structured declaration. The object structure range "
                + "(lines " + start + "-" + end + ") covers the chain head and the sibling members, "
                + "not the single member. sap_push_element does not do a partial replace inside a "
                + "chain. Use sap_push_source or sap_push_source_from_file to rewrite the whole "
                + "include. The tool wrote nothing.";
    }

    private static LineRange buildLineRange(JsonObject member, String part, String source, int lineCount) {
        int start = member.get(part + "Start").getAsInt();
        int end = member.has(part + "End") ? member.get(part + "End").getAsInt() : start;
        // Every rejected range is reported as stale. In a 12-line source, 10-14 fails on its end
        // and 13-13 fails on its start. An end below the start also fails.
        if (start < 1 || start > lineCount || end < start || end > lineCount) {
            return null;
        }
        return new LineRange(start, end, source);
    }

    private static String getIncludePath(JsonObject member, String part) {
        return member.has(part + "Path") ? member.get(part + "Path").getAsString() : "";
    }

    private static boolean rangesOverlap(LineRange a, LineRange b) {
        // The bounds are inclusive, matching the closed ranges used for removal.
        return a.start <= b.end && b.start <= a.end;
    }

    private static String errorResponse(String message) {
        JsonObject response = new JsonObject();
        response.addProperty("success", false);
        response.addProperty("error", message);
        return response.toString();
    }

    /** A 1-based line range of one member block and the text that replaces it. */
    static final class LineRange {
        final int start;
        final int end;
        final String source;

        LineRange(int start, int end, String source) {
            this.start = start;
            this.end = end;
            this.source = source;
        }
    }
}
