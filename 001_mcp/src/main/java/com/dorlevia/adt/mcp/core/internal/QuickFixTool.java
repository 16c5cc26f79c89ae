/*
 * Implements the sap_quick_fix tool: it finds one whole-word occurrence of a symbol in a class or
 * interface source and asks the ADT quick fix evaluation endpoint for proposals at that position.
 * It then either lists the proposals or applies the one whose type is given. execute validates the
 * arguments, checks the system capabilities and calls resolveTarget to read the metadata and
 * source and to pick the occurrence. applyProposal posts the apply request and turns the returned
 * text deltas into one SourceChange per changed source, then writes, activates and re-reads each
 * object. Each write re-reads the current source through sourceVerifier and stops when it differs
 * from the evaluated text. The column convention chosen once in execute is passed on to delta
 * application and to the change report.
 */
package com.dorlevia.adt.mcp.core.internal;

import com.dorlevia.adt.mcp.tools.BridgeRegistry;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class QuickFixTool extends BaseTool {
    private static final String TOOL_NAME = "sap_quick_fix";

    /**
     * Tool description shown to the client; getDescription appends the shared suffix from the base
     * class. The sentence on the position matches how execute places the cursor at the first
     * character of the matched symbol.
     */
    private static final String DESCRIPTION_DETAILS =
        "The Eclipse quick fixes (Ctrl+1) at a symbol of a class or an interface. "
        + "Without 'fix' the tool lists the proposals, one line per proposal with its type "
        + "and its description, and writes nothing. "
        + "With 'fix' the tool applies the proposal of this type: the server computes the "
        + "change, the tool writes and activates each changed object (also another class, for "
        + "example a new method in the called class), reads it again, and returns the new blocks. "
        + "create_method_from_call creates a called method that does not exist, as a private "
        + "instance method. The server derives the parameters from the arguments and the target "
        + "of the call and gives them its default names. add_unimplemented_method adds the empty "
        + "implementation of an interface method. "
        + "The position is the first character of 'symbol'.";

    /**
     * Caps the numbered occurrence list in formatOccurrences. For example, 25 hits print 20 lines
     * plus one "and 5 more occurrences" line.
     */
    static final int MAX_LISTED = 20;

    /** The object, the source and the occurrence of 'symbol' that the evaluation is sent for. */
    static final class QuickFixTarget {
        /**
         * Object URI built from type and name; metadata reads, structure reads and the write of
         * the primary change use it.
         */
        String objectPath;
        /**
         * Upper-cased name from the metadata, or from the argument when the metadata has no name.
         */
        String objectName;
        /**
         * URI of the include that was read and evaluated; it is also the key that marks deltas as
         * belonging to the primary change.
         */
        String sourceUri;
        /**
         * ADT type sent as the "type" attribute of the evaluation request; resolveTarget refuses
         * an empty value.
         */
        String adtType;
        /**
         * Human label such as "main include", used only in messages.
         */
        String includeLabel;
        /**
         * The source as read for the evaluation, never null (empty when the read returns null);
         * the write compares against it to detect later edits.
         */
        String sourceText;
        /**
         * The selected whole-word hit; its line and column locate the cursor.
         */
        AbapSource.SourceMatch occurrence;
        /**
         * Column actually sent to the server, filled in by execute after resolveTarget returns.
         */
        int column;
    }

    public QuickFixTool(BridgeRegistry registry) {
        super(registry);
    }

    @Override public String getName() { return TOOL_NAME; }

    @Override public String getDescription() { return DESCRIPTION_DETAILS + descriptionSuffix(); }

    /**
     * Only objectType, objectName and symbol are required; a missing 'fix' switches the tool to
     * listing mode.
     */
    @Override
    protected JsonObject buildInputSchema() {
        JsonObject schema = new JsonObject();
        schema.addProperty("type", "object");

        JsonObject props = new JsonObject();
        JsonObject objectType = new JsonObject();
        objectType.addProperty("type", "string");
        objectType.addProperty("description", "ABAP object type: CLAS or INTF.");
        JsonArray typeValues = new JsonArray();
        typeValues.add("CLAS");
        typeValues.add("INTF");
        objectType.add("enum", typeValues);
        props.add("objectType", objectType);
        props.add("objectName", stringProperty("Class or interface name, for example ZCL_EXAMPLE."));
        // Shared include schema from ClassIncludes, so this tool accepts the same include names as
        // the other source tools.
        props.add("includeType", ClassIncludes.symbolIncludeSchema());
        props.add("element", stringProperty("The member that holds the symbol, for example the method RUN. The tool "
            + "searches this block of the main include only (default part by kind, as the element read). "
            + "Without it the tool searches the whole include."));
        props.add("symbol", stringProperty("The name at the cursor, for example new_one or zmcp_if_example. The tool "
            + "finds it as a whole word, case-insensitive, outside comments and literals."));
        JsonObject occurrence = new JsonObject();
        occurrence.addProperty("type", "integer");
        occurrence.addProperty("description", "1-based number of the occurrence of 'symbol' when it occurs "
            + "more than once. Without it, more than one occurrence gives a numbered list and no evaluation.");
        props.add("occurrence", occurrence);
        props.add("fix", stringProperty("The type of one proposal of the list, for example "
            + "create_method_from_call. Without it the tool only lists."));
        props.add("transport", transportProperty());
        props.add("activate", activateProperty());

        schema.add("properties", props);
        JsonArray required = new JsonArray();
        required.add("objectType");
        required.add("objectName");
        required.add("symbol");
        schema.add("required", required);
        return schema;
    }

    /**
     * Adds the quick fix evaluation collection to the endpoints of the base class, so the endpoint
     * listing names the collection checked in execute.
     */
    @Override
    protected List<EndpointSpec> describeEndpoints(JsonObject arguments) {
        List<EndpointSpec> endpoints = super.describeEndpoints(arguments);
        endpoints.add(new EndpointSpec("/sap/bc/adt/quickfixes/evaluation", "quick fixes",
            "http://www.sap.com/adt/categories/quickfixes", "evaluation"));
        return endpoints;
    }

    @Override
    public String execute(JsonObject arguments) {
        // Missing arguments come back as null from stringArg; each is checked below before use.
        String objectType = stringArg(arguments, "objectType");
        String objectName = stringArg(arguments, "objectName");
        String includeType = stringArg(arguments, "includeType");
        String element = stringArg(arguments, "element");
        String symbol = stringArg(arguments, "symbol");
        String fix = stringArg(arguments, "fix");
        // An empty 'fix' counts as absent, so the call only lists.
        boolean applying = fix != null && !fix.isEmpty();

        // With 'fix' the read-only gate runs first; a list call writes nothing and skips it. The
        // open editors are checked before the first write.
        if (applying) {
            String transportError = checkWriteAllowed(arguments);
            if (transportError != null) return transportError;
            String dirtyError = checkWritePermission(arguments, connectionResolver.resolveName(arguments), objectName);
            if (dirtyError != null) return dirtyError;
        }
        // Every refusal message ends with this wording, so the caller can tell whether a list call
        // or an apply call stopped.
        String noun = applying ? "wrote" : "evaluated";

        // The object type is compared case-insensitively; anything but CLAS or INTF is refused
        // before any request.
        if (objectType == null
                || (!"CLAS".equalsIgnoreCase(objectType) && !"INTF".equalsIgnoreCase(objectType))) {
            return errorJson("'objectType' must be CLAS or INTF. The tool " + noun + " nothing.");
        }
        if (objectName == null || objectName.isEmpty()) {
            return errorJson("'objectName' is required. The tool " + noun + " nothing.");
        }
        if (symbol == null || symbol.trim().isEmpty()) {
            return errorJson("'symbol' is required: the name at the cursor, for example new_one."
                + " The tool " + noun + " nothing.");
        }
        // The trimmed symbol is what the word search and all messages use.
        symbol = symbol.trim();

        // The include check is delegated to ClassIncludes, which receives the same noun for its
        // refusal text.
        String schemaError = ClassIncludes.validateIncludeType(objectType, objectName,
            includeType, false, false, noun);
        if (schemaError != null) return errorJson(schemaError);
        // No includeType and "main" both mean the main source, which is the only place 'element'
        // can narrow the search.
        boolean mainSource = includeType == null || includeType.isEmpty()
            || "main".equalsIgnoreCase(includeType);
        if (element != null && !element.isEmpty() && !mainSource) {
            return errorJson("'element' searches the main include only. A call with includeType and "
                + "element is refused. The tool " + noun + " nothing.");
        }
        Integer occurrence = null;
        if (arguments.has("occurrence") && !arguments.get("occurrence").isJsonNull()) {
            // intArg falls back to 0, which the next check refuses, so a present but unusable
            // value never reaches the occurrence selection.
            occurrence = intArg(arguments, "occurrence", 0);
            if (occurrence < 1) {
                return errorJson("'occurrence' is 1-based. The value " + occurrence
                    + " is not valid. The tool " + noun + " nothing.");
            }
        }

        // Both the client and the system name come from the same arguments; the system name is
        // used for capability checks, editor checks and activation.
        AdtClient client = connectionResolver.resolve(arguments);
        String systemId = connectionResolver.resolveName(arguments);

        // The evaluation endpoint and the quick fix node of the compatibility graph are checked
        // before the first request.
        try {
            // requireCollection signals a missing collection with IllegalStateException, whose
            // message becomes the error result.
            AdtLinkResolver.requireCollection(client, systemId,
                "http://www.sap.com/adt/categories/quickfixes", "evaluation", "/sap/bc/adt/quickfixes/evaluation",
                "quick fixes");
            if (!AdtLinkResolver.hasNode(client, systemId, "COM.SAP.ADT.QUICKFIXES",
                "quickfixes", "quick fixes")) {
                return errorJson("The system " + systemId + " has no compatibility graph node "
                    + "COM.SAP.ADT.QUICKFIXES/quickfixes. Eclipse offers no quick fix "
                    + "on this system. EPOD sent no request for the quick fix.");
            }
        } catch (IllegalStateException e) {
            return errorJson(e.getMessage());
        }
        // Servers with this node count the columns of a position from zero.
        boolean zeroBasedColumn = AdtLinkResolver.hasNode(client, systemId,
            "COM.SAP.ADT.REFACTORINGS", "zeroBasedColumnPositionHarmonization", "quick fixes");

        QuickFixTarget target;
        try {
            // The include key is lower-cased before the lookup in the include map; the main source
            // always uses the key "main".
            target = resolveTarget(client, objectType, objectName,
                mainSource ? "main" : includeType.toLowerCase(Locale.ROOT), element, symbol,
                occurrence, noun);
        } catch (IllegalArgumentException e) {
            return errorJson(e.getMessage());
        }
        // The position is the first character of 'symbol'; without the zero-based node the
        // column counts from one.
        target.column = zeroBasedColumn ? target.occurrence.column : target.occurrence.column + 1;
        String start = QuickFixXml.startFragment(target.occurrence.line, target.column);
        // The position travels as a URI fragment on the source URI, in the form source URI, "#",
        // start fragment.
        String positionUri = target.sourceUri + "#" + start;

        // The evaluation body carries the whole source text with the position URI, the ADT type
        // and the object name; the same unit is reused later in the apply request.
        QuickFixXml.ContentUnit request = new QuickFixXml.ContentUnit(target.sourceText, new QuickFixXml.AttributeMap()
            .putAttribute("uri", positionUri)
            .putAttribute("type", target.adtType)
            .putAttribute("name", target.objectName));

        // The position URI is also sent URL-encoded as the 'uri' query parameter.
        String evaluationPath = "/sap/bc/adt/quickfixes/evaluation?uri=" + urlEncode(positionUri);
        String response = client.post(evaluationPath, QuickFixXml.buildEvaluationRequest(request),
            "application/vnd.sap.adt.quickfixes.evaluation+xml;version=1.0.0", "application/xml");
        List<QuickFixXml.EvaluationResult> proposals = QuickFixXml.parseEvaluationResults(response);

        String where = "'" + symbol + "' in " + target.objectName
            + " (" + target.includeLabel + ", line " + target.occurrence.line
            + ", column " + target.column + (zeroBasedColumn ? " zero-based" : "") + ")";
        // A list call ends here; nothing below this point runs without 'fix'.
        if (!applying) return formatProposals(where, target, proposals);

        // The proposal is selected by its type; more than one proposal of that type is refused.
        QuickFixXml.EvaluationResult proposal = null;
        // Counts every proposal whose type matches 'fix' case-insensitively and keeps the first
        // one; with two matches the call is refused below, so the order of the server list never
        // decides.
        int typeHits = 0;
        for (QuickFixXml.EvaluationResult candidate : proposals) {
            if (candidate.getType().equalsIgnoreCase(fix)) {
                typeHits++;
                if (proposal == null) proposal = candidate;
            }
        }
        if (proposal == null) {
            // With no proposals at all, the line text helps the caller see what was at the cursor;
            // otherwise the distinct returned types are listed so a valid 'fix' can be chosen.
            String offered = proposals.isEmpty()
                ? "It returned no proposal. The line is: " + target.occurrence.text.trim() + "."
                : "Returned types: " + proposalTypes(proposals) + ".";
            return errorJson("The evaluation at " + where + " returned no proposal of type '"
                + fix + "'. " + offered + " The tool wrote nothing.");
        }
        if (typeHits > 1) {
            return errorJson("The evaluation at " + where + " returned " + typeHits
                + " proposals of type '" + fix + "'. The tool cannot pick one. The tool wrote nothing.");
        }
        // Command proposals open an Eclipse dialog; without the dialog Eclipse sends no apply
        // request. The tool stops before the apply request.
        if (QuickFixXml.PROPOSAL_COMMANDS.contains(proposal.getUriTail().toLowerCase(Locale.ROOT))) {
            return errorJson("The proposal " + proposal.getType() + " (" + proposal.getUriTail()
                + ") opens a dialog or a command in Eclipse. Eclipse sends no apply request for it "
                + "without the dialog. The tool applies proposals without a dialog and the create "
                + "method proposals with the server defaults. The tool wrote nothing.");
        }

        // From here on the result is either a write report or an error JSON from applyProposal.
        return applyProposal(client, systemId, arguments, target, request, proposal,
            zeroBasedColumn, where);
    }

    /** Reads the metadata and the source of the include and selects the occurrence of 'symbol'. */
    private QuickFixTarget resolveTarget(AdtClient client, String objectType, String objectName,
                                         String includeKey, String element, String symbol,
                                         Integer occurrence, String noun) {
        // Fills the target in steps: metadata, source URI and ADT type, source text, search range,
        // then the occurrence. Every refusal is thrown as IllegalArgumentException, and execute
        // turns it into an error result.
        QuickFixTarget target = new QuickFixTarget();
        target.objectPath = AdtUris.objectUri(objectType, objectName);
        String metadataXml = client.get(target.objectPath,
            ContentTypes.acceptFor(target.objectPath));
        JsonObject metadata = JsonResponses.parse(metadataXml, target.objectPath);
        // A metadata name, when present, replaces the argument so messages and requests use the
        // server's spelling in upper case.
        String metaName = metadata.has("name") ? metadata.get("name").getAsString() : "";
        target.objectName = metaName.isEmpty() ? objectName.toUpperCase(Locale.ROOT)
            : metaName.toUpperCase(Locale.ROOT);
        target.includeLabel = includeKey + " include";
        // The main source uses the object's own type; other includes take their type from the
        // include list of the metadata.
        if ("main".equals(includeKey)) {
            target.sourceUri = target.objectPath + "/source/main";
            target.adtType = metadata.has("type") ? metadata.get("type").getAsString() : "";
        } else {
            Map<String, String> includes = ClassIncludes.readIncludes(target.objectPath, metadata);
            // A null lookup means the object has no include of that key; the message names the
            // includes it does have.
            target.sourceUri = includes.get(includeKey);
            if (target.sourceUri == null) {
                throw new IllegalArgumentException(
                    ClassIncludes.noIncludeMessage(objectName, includeKey, includes.keySet())
                    + " The tool " + noun + " nothing.");
            }
            target.adtType = findIncludeType(metadata, includeKey);
        }
        if (target.adtType.isEmpty()) {
            throw new IllegalArgumentException("The metadata of " + target.objectName
                + " names no ADT type. The tool " + noun + " nothing.");
        }
        target.sourceText = ObjectStructureReader.readSource(client, target.sourceUri);
        // An empty string stands in for a null read so the line count and the word search always
        // get text.
        if (target.sourceText == null) target.sourceText = "";

        // 'element' names the member that holds 'symbol': search its block only.
        int startLine = 1;
        int endLine = AbapSource.splitLines(target.sourceText).size();
        String scope = "the " + target.includeLabel;
        if (element != null && !element.isEmpty()) {
            ObjectStructureReader.StructureResult resolved = ObjectStructureReader.resolveElement(client,
                objectType, objectName, null, element);
            // The implementation block is preferred when the member has one; otherwise the
            // definition block is searched.
            String blockKey = resolved.object.has("implStart") ? "impl" : "def";
            if (!resolved.object.has(blockKey + "Start")) {
                throw new IllegalArgumentException("Member '" + element + "' has no line range in "
                    + "the object structure. A call without 'element' searches the whole include. "
                    + "The tool " + noun + " nothing.");
            }
            String blockPath = ObjectStructureReader.sourcePath(resolved.type,
                LineEditor.readIncludePath(resolved.object, blockKey));
            // Compared case-insensitively with the evaluated include; a member whose block lies in
            // another include is refused rather than searched in the wrong text.
            if (!blockPath.equalsIgnoreCase(target.sourceUri)) {
                throw new IllegalArgumentException("The block of member '" + element + "' lives in '"
                    + blockPath + "', not in the main source. The tool " + noun + " nothing.");
            }
            startLine = resolved.object.get(blockKey + "Start").getAsInt();
            // A member with a start but no end line is searched on its start line only.
            endLine = resolved.object.has(blockKey + "End")
                ? resolved.object.get(blockKey + "End").getAsInt() : startLine;
            scope = "the " + (("impl".equals(blockKey)) ? "implementation" : "definition")
                + " of " + element + " (lines " + startLine + "-" + endLine + ")";
        }

        List<AbapSource.SourceMatch> hits = AbapSource.findWordMatches(target.sourceText, symbol,
            startLine, endLine);
        if (hits.isEmpty()) {
            throw new IllegalArgumentException("The symbol '" + symbol + "' does not occur in "
                + scope + " of " + target.objectName + " outside comments and literals. The tool "
                + noun + " nothing.");
        }
        // Several hits and no 'occurrence' give the numbered list instead of an evaluation, so the
        // caller picks a number from it.
        if (occurrence == null && hits.size() > 1) {
            throw new IllegalArgumentException("The symbol '" + symbol + "' occurs " + hits.size()
                + " times in " + scope + " of " + target.objectName + ". 'occurrence' with one "
                + "number of the list selects one position. The tool "
                + ("wrote".equals(noun) ? "evaluated nothing and wrote nothing." : "evaluated nothing.")
                + "\n" + formatOccurrences(hits));
        }
        if (occurrence != null && occurrence > hits.size()) {
            throw new IllegalArgumentException("'occurrence' is " + occurrence + ", but the symbol '"
                + symbol + "' occurs " + hits.size() + " times in " + scope + ". The tool " + noun
                + " nothing.\n" + formatOccurrences(hits));
        }
        // 'occurrence' is 1-based, for example 3 selects index 2; without it the single hit at
        // index 0 is used.
        target.occurrence = hits.get(occurrence == null ? 0 : occurrence - 1);
        return target;
    }

    /** The ADT type of an include, read from the metadata include list (empty when absent). */
    private static String findIncludeType(JsonObject metadata, String includeKey) {
        // Walks the "includes" array of the metadata and returns the type of the first entry whose
        // name matches the key case-insensitively and that has a type; a missing array or no match
        // gives "", which resolveTarget refuses.
        JsonArray includes = metadata.getAsJsonArray("includes");
        if (includes != null) {
            for (JsonElement element : includes) {
                JsonObject include = element.getAsJsonObject();
                String name = include.has("name") ? include.get("name").getAsString() : "";
                if (name.equalsIgnoreCase(includeKey) && include.has("type")) {
                    return include.get("type").getAsString();
                }
            }
        }
        return "";
    }

    /** The numbered occurrence list, at most MAX_LISTED lines. */
    static String formatOccurrences(List<AbapSource.SourceMatch> occurrences) {
        StringBuilder sb = new StringBuilder();
        // Lists at most MAX_LISTED hits, numbered from 1, each with its line number and trimmed
        // line text.
        int shown = Math.min(MAX_LISTED, occurrences.size());
        for (int i = 0; i < shown; i++) {
            AbapSource.SourceMatch site = occurrences.get(i);
            if (i > 0) sb.append('\n');
            sb.append(i + 1).append(". line ").append(site.line).append(": ")
                .append(site.text.trim());
        }
        if (occurrences.size() > shown) {
            sb.append("\nand ").append(occurrences.size() - shown).append(" more occurrences");
        }
        return sb.toString();
    }

    /**
     * Lists one line per proposal: the type, a dash and the description converted from HTML.
     * Command proposals are marked, because the apply path refuses them.
     */
    private static String formatProposals(String where, QuickFixTarget target,
                                          List<QuickFixXml.EvaluationResult> proposals) {
        if (proposals.isEmpty()) {
            return "No quick fix proposal at " + where + ". The line is: "
                + target.occurrence.text.trim();
        }
        StringBuilder sb = new StringBuilder("Quick fixes at " + where + ": " + proposals.size()
            + (proposals.size() == 1 ? " proposal." : " proposals."));
        for (QuickFixXml.EvaluationResult proposal : proposals) {
            sb.append('\n').append(proposal.getType())
                .append(" \u2014 ").append(QuickFixXml.htmlToText(proposal.reference.getAttribute("description")));
            if (QuickFixXml.PROPOSAL_COMMANDS.contains(proposal.getUriTail().toLowerCase(Locale.ROOT))) {
                sb.append(" (Eclipse opens a dialog for this proposal. The tool cannot apply it.)");
            }
        }
        return sb.toString();
    }

    /**
     * Distinct proposal types in server order, comma-separated, for the "no proposal of type"
     * message.
     */
    private static String proposalTypes(List<QuickFixXml.EvaluationResult> proposals) {
        Set<String> types = new LinkedHashSet<>();
        for (QuickFixXml.EvaluationResult proposal : proposals) types.add(proposal.getType());
        return String.join(", ", types);
    }

    /** One changed source: the include of the evaluation or the main source of another object. */
    static final class SourceChange {
        String uri;
        String objectPath;
        String objectName;
        String originalSource;
        String newSource;
        /**
         * Set only for the evaluated include; writeSource uses it to pick the write path, and the
         * write order puts it first.
         */
        boolean primary;
        /**
         * Deltas of the apply response for this source, in response order; applyDeltas applies
         * them and describeChanges reports each one.
         */
        final List<QuickFixXml.TextDelta> edits = new ArrayList<>();
        /**
         * Filled on failure from the "written" list of a group write, and for every source of a
         * successful group; failureReport prints it per source.
         */
        boolean written;
        boolean active;
        /**
         * Text read back from the inactive version after the write; null when that read fails.
         */
        String inactiveSource;
    }

    /** Sends the apply request, writes and activates every changed object, and reports the result. */
    private String applyProposal(AdtClient client, String systemId, JsonObject arguments,
                                 QuickFixTarget target, QuickFixXml.ContentUnit request,
                                 QuickFixXml.EvaluationResult proposal, boolean zeroBasedColumn, String where) {
        String transport = stringArg(arguments, "transport");
        // Activation is on unless the caller turns it off.
        boolean activate = booleanArg(arguments, "activate", true);

        // The affected objects of the apply request, each with its current source.
        List<QuickFixXml.ContentUnit> affected = new ArrayList<>();
        // Sources keyed by lower-cased URI. Seeding it with the evaluated text means an affected
        // object that is the evaluated include is not read again, and deltas for affected objects
        // reuse these reads.
        Map<String, String> sourceCache = new LinkedHashMap<>();
        sourceCache.put(target.sourceUri.toLowerCase(Locale.ROOT), target.sourceText);
        for (QuickFixXml.AttributeMap additional : proposal.affectedObjects) {
            String object = additional.getAttribute("uri");
            // Each affected object must map to a main source URI; an include or another kind of
            // object is refused before the apply request is sent.
            String sourceUri = toSourceUri(object);
            if (sourceUri == null) {
                return errorJson("The quick fix names the affected object '" + object
                    + "'. The tool reads the source of an object only at <object uri>/source/main."
                    + " The tool wrote nothing.");
            }
            String text = sourceCache.get(sourceUri.toLowerCase(Locale.ROOT));
            if (text == null) {
                text = ObjectStructureReader.readSource(client, sourceUri);
                // A null read is cached as "" so the same URI is not read twice.
                sourceCache.put(sourceUri.toLowerCase(Locale.ROOT), text == null ? "" : text);
            }
            affected.add(new QuickFixXml.ContentUnit(text == null ? "" : text, additional));
        }

        // The apply request goes to the URI of the chosen proposal. Its body joins the evaluation
        // unit, the affected objects with their current sources, and the proposal's own content.
        String applyResponse = client.post(proposal.reference.getAttribute("uri"),
            QuickFixXml.buildProposalRequest(request, affected, proposal.content),
            "application/xml", "application/xml");
        QuickFixXml.DeltaResponse sourceChanges = QuickFixXml.parseProposalResponse(applyResponse);

        List<String> warnings = new ArrayList<>();
        List<String> server = new ArrayList<>();
        // Status messages of severity "error" refuse the whole fix; all other severities are kept
        // as warnings and appear in the final report.
        for (QuickFixXml.StatusMessage message : sourceChanges.messages) {
            if ("error".equals(message.severity)) server.add(message.message);
            else warnings.add(message.severity + ": " + message.message);
        }
        if (!server.isEmpty()) {
            return errorJson("The server refused the quick fix " + proposal.getType() + ": "
                + String.join(" ", server) + " The tool wrote nothing.");
        }
        if (sourceChanges.deltas.isEmpty()) {
            return errorJson("The quick fix " + proposal.getType()
                + " returned no change. The tool wrote nothing.");
        }

        // Groups deltas by lower-cased target URI in the order they arrive; the evaluated include
        // always maps to primaryChange.
        Map<String, SourceChange> changesByUri = new LinkedHashMap<>();
        SourceChange primaryChange = new SourceChange();
        primaryChange.uri = target.sourceUri;
        primaryChange.objectPath = target.objectPath;
        primaryChange.objectName = target.objectName;
        primaryChange.originalSource = target.sourceText;
        primaryChange.primary = true;

        for (QuickFixXml.TextDelta change : sourceChanges.deltas) {
            // A delta with neither a fragment nor new content does not change a source, so it
            // cannot be applied here and the fix is refused.
            if (change.fragment.isEmpty() && change.newContent.isEmpty()) {
                return errorJson("The quick fix " + proposal.getType() + " returned a change outside "
                    + "the source ('" + change.name + "', " + change.uri + "). Eclipse applies it with "
                    + "another handler. The tool wrote nothing.");
            }
            String changeUri = change.uri.toLowerCase(Locale.ROOT);
            if (changeUri.equals(target.sourceUri.toLowerCase(Locale.ROOT))) {
                // putIfAbsent keeps a single entry for the primary change however many deltas
                // target it.
                changesByUri.putIfAbsent(changeUri, primaryChange);
                primaryChange.edits.add(change);
                continue;
            }
            SourceChange source = changesByUri.get(changeUri);
            if (source == null) {
                // A new object is accepted only through its main source, because its object path
                // is derived from that URI.
                if (!change.uri.endsWith("/source/main")) {
                    return errorJson("The quick fix " + proposal.getType() + " changes '" + change.uri
                        + "'. The tool writes another object only at <object uri>/source/main. "
                        + "The tool wrote nothing.");
                }
                source = new SourceChange();
                source.uri = change.uri;
                source.objectPath = SourceWriter.objectOf(change.uri);
                // Reuses the text sent as an affected object when one exists, so the deltas apply
                // to the same text the server saw.
                String known = sourceCache.get(changeUri);
                source.originalSource = known != null ? known : ObjectStructureReader.readSource(client, change.uri);
                if (source.originalSource == null) source.originalSource = "";
                changesByUri.put(changeUri, source);
            }
            source.edits.add(change);
        }

        // The evaluated include is moved to the front, so it is prepared, grouped and reported
        // first.
        List<SourceChange> writeOrder = new ArrayList<>(changesByUri.values());
        if (writeOrder.contains(primaryChange)) {
            writeOrder.remove(primaryChange);
            writeOrder.add(0, primaryChange);
        }

        boolean anyChanged = false;
        for (SourceChange source : writeOrder) {
            try {
                // A delta that cannot be applied to the original text refuses the whole fix, and
                // since this loop runs before any write, nothing is written.
                source.newSource = QuickFixXml.applyDeltas(source.originalSource, source.edits,
                    zeroBasedColumn);
            } catch (IllegalArgumentException e) {
                return errorJson(e.getMessage() + " The tool wrote nothing.");
            }
            // Line endings are normalized before comparing, so a fix that only changes CR/LF does
            // not count as a change.
            if (!normalizeNewlines(source.newSource).equals(normalizeNewlines(source.originalSource))) {
                anyChanged = true;
            }
            // Only non-primary sources lack a name here; the metadata name is used, or the last
            // path segment upper-cased when it is empty, and any failure stops before the first
            // write.
            if (source.objectName == null) {
                try {
                    String metadataXml = client.get(source.objectPath,
                        ContentTypes.acceptFor(source.objectPath));
                    source.objectName = JsonResponses.parse(metadataXml,
                        source.objectPath).get("name").getAsString();
                    source.objectName = source.objectName.isEmpty()
                        ? toObjectName(source.objectPath) : source.objectName.toUpperCase(Locale.ROOT);
                } catch (RuntimeException e) {
                    return errorJson("The read of " + source.objectPath + " failed: " + e.getMessage()
                        + " The tool wrote nothing.");
                }
            }
        }
        if (!anyChanged) {
            return errorJson("The quick fix " + proposal.getType() + " returned deltas that change "
                + "no source text. The tool wrote nothing.");
        }

        // The changes are grouped by object; the open editors of each object are checked before
        // the first write.
        Map<String, List<SourceChange>> outcomes = new LinkedHashMap<>();
        // Sources of the same object, for example an include and the main source of one class,
        // form one group written in a single call by writeGroup.
        for (SourceChange source : writeOrder) {
            outcomes.computeIfAbsent(source.objectPath.toLowerCase(Locale.ROOT),
                k -> new ArrayList<>()).add(source);
        }
        // All groups are checked for unsaved editors before the first write, so a conflict on a
        // later object stops the fix with nothing written.
        for (List<SourceChange> outcome : outcomes.values()) {
            SourceChange first = outcome.get(0);
            String editorNote = EditorConflicts.withWriteWording(EditorConflicts.dirtyEditorNote(
                connectionResolver.editorAccess(), systemId, first.objectPath, first.objectName, lockNote()));
            if (editorNote != null) return errorJson(editorNote);
        }
        // With a single object the write call also activates it; with several objects activation
        // waits until all are written and then runs once for all of them.
        boolean groupTransport = outcomes.size() == 1;

        List<String> notes = new ArrayList<>();
        JsonObject activation = null;
        for (List<SourceChange> outcome : outcomes.values()) {
            // A group of one source goes through writeSource; larger groups go through writeGroup.
            String resultJson = outcome.size() == 1
                ? writeSource(client, outcome.get(0), transport,
                    groupTransport && activate, target)
                : writeGroup(client, outcome, transport, groupTransport && activate);
            JsonObject result = JsonParser.parseString(resultJson).getAsJsonObject();
            // A write counts as done when the result reports success or its message starts with
            // "Source written".
            boolean written = (result.has("success") && result.get("success").getAsBoolean())
                || (result.has("message") && result.get("message").getAsString()
                    .startsWith("Source written"));
            if (result.has("note")) notes.add(result.get("note").getAsString());
            if (!written) {
                // A group write may have written some sources before it stopped; their URIs in
                // "written" mark them, so the report can tell written from unwritten.
                if (result.has("written")) {
                    for (JsonElement element : result.getAsJsonArray("written")) {
                        for (SourceChange source : outcome) {
                            source.written = source.written || source.uri.equals(element.getAsString());
                        }
                    }
                }
                // Stops at the first failed group; later groups are never written, and the report
                // names every source with its state.
                return failureReport(writeOrder, outcome.get(outcome.size() - 1), result, proposal);
            }
            for (SourceChange source : outcome) source.written = true;
            // With one object the activation result comes from the write result.
            if (groupTransport && result.has("activation")) {
                activation = result.getAsJsonObject("activation");
            }
        }
        if (!groupTransport && activate) {
            try {
                // Activation runs once over every written object, each taken as the first source
                // of its group; a failure becomes a note and does not undo the writes.
                List roots = new ArrayList<>();
                List<String[]> items = new ArrayList<>();
                for (List<SourceChange> outcome : outcomes.values()) {
                    SourceChange source = outcome.get(0);
                    roots.add(ActivateTool.readObject(client, systemId, source.objectPath,
                        source.objectName));
                    items.add(new String[] { source.objectPath, source.objectName });
                }
                activation = ActivationSupport.activateAll(client, systemId, roots, items);
            } catch (RuntimeException e) {
                notes.add("The activation did not run: " + e.getMessage());
            }
        }

        boolean inactiveMisread = false;
        for (SourceChange source : writeOrder) {
            try {
                // Each source's state is read from the server after the writes, and a failed read
                // is reported as inactive.
                source.active = !ObjectStatus.isObjectInactive(client, source.objectPath);
            } catch (RuntimeException e) {
                source.active = false;
                notes.add("The state read of " + source.objectName + " failed: " + e.getMessage());
            }
            try {
                // Reads the inactive version back; a missing read or a text that differs from the
                // written text sets the flag for the report.
                source.inactiveSource = ObjectStructureReader.readSource(client, source.uri + "?version=inactive");
            } catch (RuntimeException e) {
                source.inactiveSource = null;
                notes.add("The read of " + source.objectName + " after the write failed: " + e.getMessage());
            }
            if (source.inactiveSource == null || !normalizeNewlines(source.inactiveSource).equals(
                normalizeNewlines(source.newSource))) inactiveMisread = true;
        }
        return summarizeWrites(client, writeOrder, proposal, where, activate, activation,
            warnings, notes, inactiveMisread, zeroBasedColumn);
    }

    /** The main source URI of an affected object reference, null for includes and other objects. */
    private static String toSourceUri(String object) {
        // Strips any fragment, keeps a path that already ends in /source/main, and gives class and
        // interface paths their main source. For example, "/sap/bc/adt/oo/classes/zcl_x#pos"
        // becomes "/sap/bc/adt/oo/classes/zcl_x/source/main". Include paths and other objects give
        // null.
        if (object == null || object.isEmpty()) return null;
        int hash = object.indexOf('#');
        String path = hash < 0 ? object : object.substring(0, hash);
        if (path.endsWith("/source/main")) return path;
        if (path.startsWith("/sap/bc/adt/oo/classes/") || path.startsWith("/sap/bc/adt/oo/interfaces/")) {
            return path.contains("/includes/") ? null : path + "/source/main";
        }
        return null;
    }

    private static String toObjectName(String objectPath) {
        // Last path segment upper-cased, for example ".../classes/zcl_x" gives "ZCL_X".
        int index = objectPath.lastIndexOf('/');
        String tail = index < 0 ? objectPath : objectPath.substring(index + 1);
        return tail.toUpperCase(Locale.ROOT);
    }

    /** Writes the changed source of one object. */
    private static String writeSource(AdtClient client, SourceChange source, String transport,
                                      boolean activate, QuickFixTarget target) {
        // The supplier re-reads the source at write time and yields the new text only if nothing
        // changed since the evaluation.
        SourceWriter.SourceSupplier prepare = sourceVerifier(client, source);
        SourceWriter writer = new SourceWriter(client);
        // A primary change in an include other than the main source goes through the object path
        // with a resolver that returns the include URI; the main source of the target and every
        // other object are written at their own URI.
        if (source.primary && !source.uri.equals(target.objectPath + "/source/main")) {
            return writer.write(source.objectPath, (current, etag) ->
                new SourceWriter.WriteResult(source.uri, null), source.objectName,
                transport, activate, prepare);
        }
        return writer.write(source.uri, source.objectName, transport, activate, prepare);
    }

    /** The verifying source supplier: a read that differs from the evaluated source stops the write. */
    private static SourceWriter.SourceSupplier sourceVerifier(AdtClient client, SourceChange source) {
        // Returns a supplier rather than a string, so the re-read happens inside the write after
        // the writer has done its own preparation.
        return () -> {
            String current = ObjectStructureReader.readSource(client, source.uri);
            // A null read or any difference beyond line endings throws, and the writer stops
            // before writing this source.
            if (current == null || !normalizeNewlines(current).equals(normalizeNewlines(source.originalSource))) {
                throw new SourceWriter.SourceChangedException("The source of " + source.objectName
                    + " changed after the evaluation. The tool wrote nothing.");
            }
            return source.newSource;
        };
    }

    /** Writes several changed sources of one object in one call. */
    private static String writeGroup(AdtClient client, List<SourceChange> sources,
                                     String transport, boolean activate) {
        // Each entry carries its own verifier, so every source of the object is checked against
        // its own evaluated text.
        List<SourceWriter.WriteEntry> entries = new ArrayList<>();
        for (SourceChange source : sources) {
            entries.add(new SourceWriter.WriteEntry(source.uri, sourceVerifier(client, source)));
        }
        SourceChange first = sources.get(0);
        return new SourceWriter(client).write(first.objectPath, first.objectName,
            transport, activate, entries);
    }

    /** The report of a write that stopped, with the state of every object. */
    private static String failureReport(List<SourceChange> outcomes, SourceChange responsible,
                                        JsonObject result, QuickFixXml.EvaluationResult proposal) {
        // Uses the "error" text of the result, or the whole result JSON when there is none.
        String error = result.has("error") ? result.get("error").getAsString() : result.toString();
        StringBuilder text = new StringBuilder("The write of " + responsible.objectName
            + " for the quick fix " + proposal.getType() + " failed: " + error + ".");
        // Appends one status per source in write order, so the caller sees which objects hold the
        // new source without activation.
        for (SourceChange source : outcomes) {
            text.append(' ').append(source.objectName)
                .append(source.written ? ": written, not activated." : ": not written.");
        }
        JsonObject json = new JsonObject();
        json.addProperty("success", false);
        json.addProperty("error", text.toString());
        return json.toString();
    }

    /** One success line per object, the activation notes, the warnings, and the new blocks. */
    private String summarizeWrites(AdtClient client, List<SourceChange> outcomes,
                                   QuickFixXml.EvaluationResult proposal, String where, boolean activate,
                                   JsonObject activation, List<String> warnings,
                                   List<String> transportNotes, boolean inactiveMisread,
                                   boolean zeroBasedColumn) {
        // Opens the report, for example "Quick fix create_method_from_call applied at ... Written:
        // ZCL_A (active), ZCL_B (inactive)." It follows with the read-back note, activation notes,
        // server warnings and transport notes, then the changed blocks of each object.
        StringBuilder summary = new StringBuilder("Quick fix " + proposal.getType()
            + " applied at " + where + ". Written: ");
        for (int i = 0; i < outcomes.size(); i++) {
            SourceChange source = outcomes.get(i);
            summary.append(i == 0 ? "" : ", ").append(source.objectName)
                .append(source.active ? " (active)" : " (inactive)");
        }
        summary.append('.');
        StringBuilder notes = new StringBuilder(summary);
        if (inactiveMisread) {
            notes.append("\nThe read of an object after the write differs from the written source.");
        }
        if (activate) {
            for (SourceChange source : outcomes) {
                // With activation requested, each object still inactive after the writes gets its
                // own line.
                if (!source.active) {
                    notes.append("\nThe activation failed. ").append(source.objectName)
                        .append(" has the new source as inactive version.");
                }
            }
            // An empty string means no activation result or nothing in it, and then no line is
            // added.
            String activationNotes = activationMessages(activation);
            if (!activationNotes.isEmpty()) notes.append('\n').append(activationNotes);
        } else {
            notes.append("\nActivation skipped. The written objects stay inactive.");
        }
        for (String warning : warnings) notes.append("\nServer message: ").append(warning);
        for (String note : transportNotes) notes.append("\nnote: ").append(note);
        for (SourceChange source : outcomes) {
            notes.append(describeChanges(client, source, zeroBasedColumn));
        }
        return notes.toString();
    }

    /**
     * Turns the activation result into lines in the order messages, note, error; message objects
     * are flattened by joinEntries, other messages are printed as JSON.
     */
    private static String activationMessages(JsonObject activation) {
        if (activation == null) return "";
        StringBuilder text = new StringBuilder();
        JsonArray messages = activation.has("messages") && activation.get("messages").isJsonArray()
            ? activation.getAsJsonArray("messages") : new JsonArray();
        for (JsonElement message : messages) {
            if (text.length() > 0) text.append('\n');
            text.append("Activation message: ");
            text.append(message.isJsonObject() ? joinEntries(message.getAsJsonObject())
                : message.toString());
        }
        if (activation.has("note")) {
            if (text.length() > 0) text.append('\n');
            text.append("Activation note: ").append(activation.get("note").getAsString());
        }
        if (activation.has("error")) {
            if (text.length() > 0) text.append('\n');
            text.append("Activation error: ").append(activation.get("error").getAsString());
        }
        return text.toString();
    }

    /**
     * Flattens one JSON object into "key=value" pairs separated by commas; primitives print as
     * strings, nested values as JSON.
     */
    private static String joinEntries(JsonObject object) {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
            if (text.length() > 0) text.append(", ");
            text.append(entry.getKey()).append('=')
                .append(entry.getValue().isJsonPrimitive()
                    ? entry.getValue().getAsString() : entry.getValue().toString());
        }
        return text.toString();
    }

    /** The declaration blocks touched by the changed lines of one written object. */
    private static String describeChanges(AdtClient client, SourceChange source, boolean zeroBasedColumn) {
        // The text read back is shown when it equals the written text apart from line endings;
        // otherwise the written text is used, so the lines shown always match the computed ranges.
        String source2 = source.inactiveSource != null
            && normalizeNewlines(source.inactiveSource).equals(normalizeNewlines(source.newSource))
            ? source.inactiveSource : source.newSource;
        int total = AbapSource.splitLines(source2).size();
        StringBuilder sb = new StringBuilder();

        JsonArray members = null;
        // The member structure is read only for an active object, since it describes the active
        // version; otherwise each change is shown as a plain line range.
        if (source.active) {
            try {
                // The structure read is asked for INTF when the path is an interface path, and for
                // CLAS otherwise.
                String type = source.objectPath.contains("/oo/interfaces/") ? "INTF" : "CLAS";
                members = ObjectStructureReader.fetchObjectStructure(client, source.objectPath,
                    source.objectName, type).getAsJsonArray("members");
            } catch (RuntimeException e) {
                members = null;
            }
        }
        Set<String> printedKeys = new LinkedHashSet<>();
        for (QuickFixXml.TextDelta change : source.edits) {
            int[] range;
            try {
                // changedRange gives the first and last changed line of this delta in the new
                // text; a failure or a null result skips the delta.
                range = QuickFixXml.changedRange(source.originalSource, source.newSource,
                    source.edits, change, zeroBasedColumn);
            } catch (RuntimeException e) {
                range = null;
            }
            if (range == null) continue;
            boolean printedBlock = false;
            if (members != null) {
                for (JsonElement element : members) {
                    JsonObject member = element.getAsJsonObject();
                    String type = member.has("type") ? member.get("type").getAsString() : "";
                    String kind = ObjectMembersTool.kindFromType(type);
                    // Only methods, attributes, types and events are matched against the changed
                    // lines.
                    if (!Set.of("meth", "attr", "type", "evnt").contains(kind)) continue;
                    for (String part : new String[] { "def", "impl" }) {
                        if (!member.has(part + "Start")) continue;
                        String path = ObjectStructureReader.sourcePath(source.objectPath,
                            LineEditor.readIncludePath(member, part));
                        // A block in another include of the object is skipped, since its line
                        // numbers belong to that include.
                        if (!path.equalsIgnoreCase(source.uri)) continue;
                        int begin = member.get(part + "Start").getAsInt();
                        int end = member.has(part + "End") ? member.get(part + "End").getAsInt() : begin;
                        if (begin > range[1] || end < range[0] || begin < 1 || end > total) continue;
                        printedBlock = true;
                        // The key of member and part prints each block once even when several
                        // deltas touch it.
                        if (printedKeys.add(member.get("name").getAsString() + "|" + part)) {
                            sb.append("\n== ").append(source.objectName).append(' ')
                                .append(member.get("name").getAsString()).append(" (")
                                .append("def".equals(part) ? "definition" : "implementation")
                                .append(") ==\n")
                                .append(AbapSource.extractLines(source2, begin, end));
                        }
                    }
                }
            }
            // With no matching block the changed lines themselves are printed, clipped to the last
            // line of the text; the key prints each range once.
            if (!printedBlock && printedKeys.add("lines|" + range[0] + "-" + range[1])) {
                sb.append("\n== ").append(source.objectName).append(" lines ").append(range[0])
                    .append('-').append(range[1]).append(" (")
                    .append(change.name.isEmpty() ? "changed lines" : change.name)
                    .append(") ==\n")
                    .append(AbapSource.extractLines(source2, range[0],
                        Math.min(range[1], total)));
            }
        }
        return sb.toString();
    }

    private static String normalizeNewlines(String text) {
        // Turns CRLF and lone CR into LF and null into "", so every source comparison ignores line
        // endings.
        return text == null ? "" : text.replace("\r\n", "\n").replace("\r", "\n");
    }

    /**
     * Every refusal of this tool has this shape: success false and the message under "error".
     */
    private static String errorJson(String message) {
        JsonObject json = new JsonObject();
        json.addProperty("success", false);
        json.addProperty("error", message);
        return json.toString();
    }
}
