/*
 * Runs the ABAP Unit tests of one object over ADT HTTP endpoints and returns the result as JSON,
 * or as JSON followed by a plain-text report of uncovered lines. execute reads 'uncoveredLines'
 * first. An empty list takes the plain path: resolveRunTypes, then buildRunConfigXml with coverage
 * off, one POST, and the result converted to JSON. A non-empty list takes
 * buildUncoveredLinesReport, which runs with coverage, fetches the coverage tree, expands it,
 * requests statement data, reads sources and formats each method. resolveRunTypes must run before
 * buildRunConfigXml, because the negotiated config type decides which XML elements the
 * configuration holds.
 */
package com.dorlevia.adt.mcp.core.internal;

import com.dorlevia.adt.mcp.tools.BridgeRegistry;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Runs the ABAP Unit tests of an object. With 'uncoveredLines' the run
 * measures the coverage and adds the uncovered lines of the named methods.
 */
public class RunUnitTestTool extends BaseTool {

    /** The media type of the coverage data. */
    static final String COVERAGE_MEDIA_TYPE =
        "application/vnd.sap.adt.coverage.measurements.v1+xml";

    /**
     * Config types are listed newest first, and resolveRunTypes tries them in this same order.
     */
    static final String CONFIG_V4_TYPE =
        "application/vnd.sap.adt.abapunit.testruns.config.v4+xml";
    static final String CONFIG_V3_TYPE =
        "application/vnd.sap.adt.abapunit.testruns.config.v3+xml";
    static final String CONFIG_V2_TYPE =
        "application/vnd.sap.adt.abapunit.testruns.config.v2+xml";
    static final String CONFIG_V1_TYPE =
        "application/vnd.sap.adt.abapunit.testruns.config.v1+xml";
    /**
     * The v2 result is used only together with config v4; every older config type is paired with
     * result v1.
     */
    static final String RESULT_V2_TYPE =
        "application/vnd.sap.adt.abapunit.testruns.result.v2+xml";
    static final String RESULT_V1_TYPE =
        "application/vnd.sap.adt.abapunit.testruns.result.v1+xml";

    public RunUnitTestTool(BridgeRegistry bridgeRegistry) {
        super(bridgeRegistry);
    }

    @Override
    public String getName() {
        return "sap_run_unit_test";
    }

    @Override
    public String getDescription() {
        return "Run ABAP Unit tests for an object and return the results "
            + "with the pass or fail status. With 'uncoveredLines' the run "
            + "measures the coverage and adds the uncovered lines of the "
            + "named methods. sap_check_object with runUnitTest=true and "
            + "coverage=true gives the coverage figures.";
    }

    @Override
    protected JsonObject buildInputSchema() {
        // Only objectType and objectName are required; functionGroup and uncoveredLines are
        // optional.
        JsonObject schema = new JsonObject();
        schema.addProperty("type", "object");
        JsonObject properties = new JsonObject();
        properties.add("objectType", AdtUris.objectTypeSchema());
        properties.add("objectName", AdtUris.objectNameSchema());
        properties.add("functionGroup", AdtUris.functionGroupProperty());
        // 'uncoveredLines' is part of the schema. A request with this
        // property runs the tests and adds the uncovered lines of the
        // named methods.
        JsonObject uncoveredLines = new JsonObject();
        // The schema declares an array of strings, but parseUncoveredLines also accepts a single
        // comma-separated string.
        uncoveredLines.addProperty("type", "array");
        JsonObject token = new JsonObject();
        token.addProperty("type", "string");
        uncoveredLines.add("items", token);
        uncoveredLines.addProperty("description",
            "Method names. A plain name or INTF~METH is a method of the "
            + "global class. LCL=>METH names a method of a local class. The "
            + "tool runs the tests with coverage and adds, for these "
            + "methods only, the statements that no test ran: the line "
            + "ranges and the lines, and each branch path that no test ran.");
        properties.add("uncoveredLines", uncoveredLines);
        schema.add("properties", properties);
        JsonArray required = new JsonArray();
        required.add("objectType");
        required.add("objectName");
        schema.add("required", required);
        return schema;
    }

    @Override
    protected List<EndpointSpec> describeEndpoints(JsonObject args) {
        // Keeps the endpoints the base class reports and adds the test-run collection to them.
        List<EndpointSpec> collections = super.describeEndpoints(args);
        collections.add(new EndpointSpec(
            "/sap/bc/adt/abapunit/testruns", "ABAP Unit runs"));
        return collections;
    }

    @Override
    public String execute(JsonObject args) {
        // Any non-blank method name switches to the report path, whose answer is the test-result
        // JSON followed by text lines instead of bare JSON.
        List<String> uncoveredLines = parseUncoveredLines(args);
        if (!uncoveredLines.isEmpty()) {
            return buildUncoveredLinesReport(args, uncoveredLines);
        }
        AdtClient client = registry.resolve(args);
        String systemId = connectionResolver.resolveName(args);

        // Without coverage: the plain test result.
        RunTypes run = resolveRunTypes(client, registry.resolveName(args));
        // Coverage is off here, so the response carries only the test result.
        String grantXml = buildRunConfigXml(objectUri(args), false, run.configType);
        String result = client.post(run.collectionUri, grantXml, run.configType,
            run.resultType);
        JsonObject json = JsonResponses.toJson(result);
        return json.toString();
    }

    /**
     * Runs the unit tests with coverage and returns the test result together
     * with the coverage of the named object. Adds 'coverageNote' when the run
     * returned no coverage link, when the coverage response held no class
     * node or when the coverage fetch failed. The test result stays in all
     * cases.
     */
    public JsonObject executeWithCoverage(JsonObject args) {
        AdtClient client = registry.resolve(args);
        String systemId = connectionResolver.resolveName(args);

        RunTypes run = resolveRunTypes(client, registry.resolveName(args));
        String requestXml = buildRunConfigXml(objectUri(args), true, run.configType);
        String responseXml = client.post(run.collectionUri, requestXml,
            run.configType, run.resultType);

        // The test result is converted first, so that every later note is added to an object that
        // already holds it.
        JsonObject script = JsonResponses.toJson(responseXml);
        String coverageUri = JsonResponses.findCoverageLink(responseXml);
        if (coverageUri.isEmpty()) {
            script.addProperty("coverageNote",
                "The run returned no coverage measurement link.");
            return script;
        }

        try {
            // Adds the query parameter with '&' when the URI already has a query and with '?'
            // otherwise. For example, 'm/1' becomes 'm/1?withAdditionalTypeInfo=true' and
            // 'm/1?a=b' becomes 'm/1?a=b&withAdditionalTypeInfo=true'.
            String fetchUri = coverageUri
                + (coverageUri.contains("?") ? "&" : "?")
                + "withAdditionalTypeInfo=true";
            // The query names the same object URI as the run, so the measurement is limited to
            // that object.
            String coverageXml = client.post(fetchUri, buildCoverageQueryXml(objectUri(args)),
                "application/xml", COVERAGE_MEDIA_TYPE);
            // Counts UTF-8 bytes, not characters, so 'ä' adds 2. A null body gives 0.
            script.addProperty("coverageBytes", Long.valueOf(coverageXml == null
                ? 0
                : coverageXml.getBytes(StandardCharsets.UTF_8).length));
            // The parsed coverage is filtered by the raw objectName argument, not by the
            // upper-cased form used in the report.
            JsonObject coverage = JsonResponses.parseCoverage(coverageXml,
                stringArg(args, "objectName"));
            // Only a coverage result with a class node is added.
            if (coverage.has("class")) {
                script.add("coverage", coverage);
            } else {
                script.addProperty("coverageNote",
                    "The coverage response held no class node.");
            }
        } catch (RuntimeException rte) {
            // The exception message goes into the note and the method still returns the test
            // result.
            script.addProperty("coverageNote",
                "The coverage fetch failed: " + rte.getMessage());
        }
        return script;
    }

    /**
     * The method names of 'uncoveredLines'. Accepts a JSON array or a comma
     * separated string and skips the blank entries.
     */
    static List<String> parseUncoveredLines(JsonObject args) {
        List<String> result = new ArrayList<String>();
        // Null args, a missing key or a JSON null all give an empty list, which sends execute down
        // the plain path.
        if (args == null || !args.has("uncoveredLines")
            || args.get("uncoveredLines").isJsonNull()) {
            return result;
        }
        JsonElement element = args.get("uncoveredLines");
        if (element.isJsonArray()) {
            for (JsonElement token : element.getAsJsonArray()) {
                // Each array element is read as a string and trimmed, and blank ones are dropped.
                // For example, ["  M1 ", "", "LCL=>M2"] gives [M1, LCL=>M2]. Duplicates are kept.
                if (!token.getAsString().trim().isEmpty()) {
                    result.add(token.getAsString().trim());
                }
            }
        } else {
            // The string is split on commas and each piece is trimmed. For example, "M1, ,M2"
            // gives [M1, M2].
            for (String token : element.getAsString().split(",")) {
                if (!token.trim().isEmpty()) {
                    result.add(token.trim());
                }
            }
        }
        return result;
    }

    /**
     * Runs the tests with coverage and builds the report with the uncovered
     * ranges and lines of the named methods. Without a coverage link or
     * without statement links the report gets a note and no uncovered lines.
     * The test result always leads the report.
     */
    private String buildUncoveredLinesReport(JsonObject args, List<String> methodNames) {
        AdtClient client = registry.resolve(args);
        String systemId = connectionResolver.resolveName(args);
        RunTypes run = resolveRunTypes(client, registry.resolveName(args));
        String requestXml = buildRunConfigXml(objectUri(args), true, run.configType);
        String responseXml = client.post(run.collectionUri, requestXml,
            run.configType, run.resultType);
        JsonObject script = JsonResponses.toJson(responseXml);
        // The report starts with the test-result JSON, so every early return below still carries
        // the test outcome.
        StringBuilder report = new StringBuilder(script.toString());
        // The upper-cased name is used only in report headings. A missing name gives an empty
        // heading name.
        String objectName = stringArg(args, "objectName") == null ? ""
            : stringArg(args, "objectName").toUpperCase();

        String coverageUri = JsonResponses.findCoverageLink(responseXml);
        if (coverageUri.isEmpty()) {
            // Without a coverage link, nothing further can be fetched, so the report ends here.
            return report.append("\nnote: The run returned no coverage "
                + "measurement link. The tool has no uncovered lines.").toString();
        }
        String coverageXml;
        try {
            String fetchUri = coverageUri
                + (coverageUri.contains("?") ? "&" : "?")
                + "withAdditionalTypeInfo=true";
            // Uses the same query-parameter rule and the same coverage query as
            // executeWithCoverage.
            coverageXml = client.post(fetchUri, buildCoverageQueryXml(objectUri(args)),
                "application/xml", COVERAGE_MEDIA_TYPE);
        } catch (RuntimeException rte) {
            return report.append("\nnote: The coverage fetch failed: ")
                .append(rte.getMessage()).toString();
        }
        JsonObject coverage = JsonResponses.parseCoverage(coverageXml,
            stringArg(args, "objectName"));
        // The summary line is written only when both the class and its statement figures exist.
        // For example, covered 12, total 40 and percent 30 gives '12 of 40 statements (30 %).'
        if (coverage.has("class")
            && coverage.getAsJsonObject("class").has("statement")) {
            JsonObject classStatement = coverage.getAsJsonObject("class")
                .getAsJsonObject("statement");
            report.append("\nStatement coverage of ").append(objectName).append(": ")
                .append(classStatement.get("covered").getAsLong()).append(" of ")
                .append(classStatement.get("total").getAsLong())
                .append(" statements (")
                .append(classStatement.get("percent").getAsLong())
                .append(" %).");
        }
        // Walks the node tree of the coverage result: reads the children of
        // expandable nodes, at most 10 reads, until all named methods are
        // found.
        CoverageTree.Parsed top = CoverageTree.parseTree(coverageXml);
        // The top level may lack the bulk statements link. The loop then takes it from the first
        // child read that carries one.
        String statementsUri = top.statementsLink;
        // 'nodes' collects every node seen, for matching and formatting. 'queue' is the
        // breadth-first work list. 'done' holds the URIs already read, so that no URI is read
        // twice.
        List<CoverageTree.Node> nodes = new ArrayList<CoverageTree.Node>(top.nodes);
        List<CoverageTree.Node> queue = new ArrayList<CoverageTree.Node>(top.nodes);
        Set<String> done = new HashSet<String>();
        int reads = 0;
        // The walk stops when the queue is empty, when countMatched reaches the number of
        // requested names, or after 10 reads. Skipped nodes do not count as reads.
        while (!queue.isEmpty() && CoverageTree.countMatched(nodes, methodNames) < methodNames.size()
                && reads < 10) {
            CoverageTree.Node parent = queue.remove(0);
            // done.add returns false for a URI already read. Non-expandable nodes are dropped
            // without any request.
            if (!CoverageTree.isExpandable(parent) || !done.add(parent.uri)) {
                continue;
            }
            // The read is counted before the request, so failed reads also use up the limit of 10.
            reads++;
            try {
                String extendUri = parent.uri
                    + (parent.uri.contains("?") ? "&" : "?")
                    + "withAdditionalTypeInfo=true";
                String childXml = client.get(extendUri,
                    "application/vnd.sap.adt.coverage.measurements.v1+xml");
                CoverageTree.Parsed children = CoverageTree.parseChildren(childXml, parent);
                nodes.addAll(children.nodes);
                // Children go to the end of the queue, which keeps the walk level by level.
                queue.addAll(children.nodes);
                if (statementsUri.isEmpty()) {
                    statementsUri = children.statementsLink;
                }
            } catch (RuntimeException rte) {
                // A failed read is noted and the walk goes on with the remaining queue.
                report.append("\nnote: The read of the children of ")
                    .append(parent.name).append(' ').append(parent.type)
                    .append(" failed: ").append(rte.getMessage());
            }
        }

        // One statements request per group of entries.
        List<CoverageTree.Entry> entries = CoverageTree.collectEntries(nodes, methodNames);
        // Groups the entries so that each key gets one statements request listing all its URIs.
        Map<String, List<String>> requestUris = CoverageTree.groupByUri(entries, nodes);
        boolean needsSource = false;
        // TEXT entries already carry their own text. Only the other kinds need statement data and
        // source, so one such entry is enough to require a request.
        for (CoverageTree.Entry entry : entries) {
            needsSource |= entry.kind != CoverageTree.Entry.Kind.TEXT;
        }
        // When statement data is needed but there is no bulk link or no request group, the report
        // ends with a list of the nodes and their links to show what was found.
        if (needsSource && (statementsUri.isEmpty() || requestUris.isEmpty())) {
            return report.append("\nnote: The coverage result has no ")
                .append(statementsUri.isEmpty() ? "bulkstatements link"
                    : "statements link for the class or the methods")
                .append(". The tool has no uncovered lines. ")
                .append("Nodes and their links: ")
                .append(CoverageTree.describeNodes(nodes)).append('.')
                .toString();
        }
        List<CoverageTree.LineEntry> covered = new ArrayList<CoverageTree.LineEntry>();
        Map<String, String> failedRequests = new HashMap<String, String>();
        // Each group is posted to the bulk link with its joined URIs as the body. A failure is
        // recorded under the group key instead of stopping, so the entries of other groups are
        // still formatted.
        for (Map.Entry<String, List<String>> request : requestUris.entrySet()) {
            try {
                String responseBody = client.post(statementsUri,
                    CoverageTree.joinUris(request.getValue()),
                    "application/xml", "application/xml");
                covered.addAll(CoverageTree.parseEntries(responseBody));
            } catch (RuntimeException rte) {
                failedRequests.put(request.getKey(), rte.getMessage());
            }
        }
        // A single request that failed ends the report.
        if (requestUris.size() == 1 && failedRequests.size() == 1) {
            return report.append("\nnote: The statement coverage request failed: ")
                .append(failedRequests.values().iterator().next()).toString();
        }

        // Formats each entry. The source of a block is read once per URI.
        Map<String, String> sources = new HashMap<String, String>();
        for (CoverageTree.Entry entry : entries) {
            report.append('\n');
            // The group key of the entry's node links the entry to failedRequests. An entry
            // without a node gets null and is never treated as failed.
            String requested = entry.node == null
                ? null : CoverageTree.keyOf(entry.node.statementsUri);
            // Non-TEXT entries whose group succeeded are formatted from their block. TEXT entries
            // and entries of failed groups take the else branch.
            if (entry.kind != CoverageTree.Entry.Kind.TEXT
                    && (requested == null || !failedRequests.containsKey(requested))) {
                CoverageTree.Block block = CoverageTree.findBlock(entry, covered, nodes);
                // When no block matches, the report lists the blocks it does know and moves on to
                // the next entry.
                if (block == null) {
                    report.append("== ").append(objectName).append(' ')
                        .append(entry.label).append(" (uncovered lines) ==\n");
                    report.append("The statement result has no processing block ")
                        .append(entry.label)
                        .append(". Its blocks: ")
                        .append(CoverageTree.describeBlocks(covered, nodes))
                        .append('.');
                    continue;
                }
                String sourceUri = block.uri();
                if (!sources.containsKey(sourceUri)) {
                    String sourceXml;
                    try {
                        // An empty URI gives null without a request, and a read that throws also
                        // gives null. Both are cached like a real source.
                        sourceXml = sourceUri.isEmpty() ? null
                            : ObjectStructureReader.readSource(client, sourceUri);
                    } catch (RuntimeException rte) {
                        sourceXml = null;
                    }
                    sources.put(sourceUri, sourceXml);
                }
                // The branch suffix of the block is added only for entries that ask for branches.
                report.append(CoverageTree.formatEntry(objectName, entry.label, block,
                    sources.get(sourceUri),
                    entry.hasBranches() ? CoverageTree.blockSuffix(block) : ""));
                // A null source makes formatEntry work without the source text, and this note
                // explains why only line numbers are shown.
                if (sources.get(sourceUri) == null) {
                    report.append("\nnote: The read of ").append(sourceUri)
                        .append(" failed. The text holds the line numbers only.");
                }
                // Any extra text of the entry follows its formatted block.
                if (!entry.text.isEmpty()) {
                    report.append('\n').append(entry.text);
                }
            } else {
                report.append("== ").append(objectName).append(' ').append(entry.label)
                    .append(" (uncovered lines) ==\n");
                // A TEXT entry prints its own text. A failed group prints the failure message
                // stored under its key.
                report.append(entry.kind == CoverageTree.Entry.Kind.TEXT
                    ? entry.text
                    : "note: The statement coverage request for " + requested
                        + " failed: " + failedRequests.get(requested));
            }
        }

        // Adds a note only when unmappedNote returns text.
        String unmapped = CoverageTree.unmappedNote(nodes, entries);
        if (!unmapped.isEmpty()) {
            report.append('\n').append(unmapped);
        }
        return report.toString();
    }

    /**
     * The collection URI and the negotiated config and result types of a run.
     */
    static final class RunTypes {
        /**
         * All three fields are final and are set once by the constructor.
         */
        final String collectionUri;
        final String configType;
        final String resultType;

        RunTypes(String collectionUri, String configType, String resultType) {
            this.collectionUri = collectionUri;
            this.configType = configType;
            this.resultType = resultType;
        }
    }

    /**
     * Resolves the collection URI and the run types. Without the collection
     * check the run takes config v4 and result v2. Otherwise it takes the
     * newest config type that the collection offers and fails when the
     * collection offers none of the known types.
     */
    static RunTypes resolveRunTypes(AdtClient client, String sessionKey) {
        // The feed supplies the collection href and the media types it offers. The fixed path and
        // title are passed in case no link is discovered.
        AdtLinkResolver.AdtFeed feed = AdtLinkResolver.resolveLink(client,
            sessionKey, "/sap/bc/adt/abapunit/testruns", "ABAP Unit runs");
        // Without discovery, the offered types are not checked and the fixed pair config v4 with
        // result v2 is used.
        if (!AdtLinkResolver.usesDiscovery(client, sessionKey)) {
            return new RunTypes(feed.href, CONFIG_V4_TYPE, RESULT_V2_TYPE);
        }
        // Newest config type first. The result v2 pairs with the config v4,
        // all others take the result v1.
        String[] configTypes = {CONFIG_V4_TYPE, CONFIG_V3_TYPE, CONFIG_V2_TYPE,
            CONFIG_V1_TYPE};
        // The first type the feed offers wins. For example, a feed offering v2 and v3 gives config
        // v3 with result v1.
        for (String candidate : configTypes) {
            if (feed.offers(candidate)) {
                String resultType = CONFIG_V4_TYPE.equals(candidate)
                    ? RESULT_V2_TYPE : RESULT_V1_TYPE;
                return new RunTypes(feed.href, candidate, resultType);
            }
        }
        // Thrown before any POST, and the message lists what the collection offers, or 'none' when
        // it offers nothing.
        throw new IllegalStateException("The system " + sessionKey
            + " offers no ABAP Unit run type that Tessel knows. Collection "
            + feed.href + " offers: "
            + (feed.offered.isEmpty() ? "none" : String.join(", ", feed.offered))
            + ". Tessel sent no request.");
    }

    /**
     * The run configuration. 'coverage active' switches the coverage
     * measurement. Every config type but v1 carries the test determination
     * strategy, v3 and v4 carry the risk levels and durations, and v4 the
     * 'appendAssignedTestsPreview' flag.
     */
    static String buildRunConfigXml(String objectUri, boolean activateExternalCoverage,
            String configType) {
        // v1 gets none of the optional elements, v2 gets the test determination strategy, v3 adds
        // risk levels and durations, and v4 adds the preview flag. Any type other than v1 gets the
        // strategy element.
        boolean hasFilters = !CONFIG_V1_TYPE.equals(configType);
        boolean hasRiskLevels = CONFIG_V3_TYPE.equals(configType)
            || CONFIG_V4_TYPE.equals(configType);
        boolean hasAppendAssignedTestsPreview = CONFIG_V4_TYPE.equals(configType);
        StringBuilder builder = new StringBuilder();
        builder.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        builder.append("<aunit:runConfiguration xmlns:aunit=\"http://www.sap.com/adt/aunit\">\n");
        builder.append("  <external>\n");
        // True on both coverage paths and false on the plain run.
        builder.append("    <coverage active=\"")
               .append(activateExternalCoverage ? "true" : "false")
               .append("\"/>\n");
        builder.append("  </external>\n");
        builder.append("  <options>\n");
        builder.append("    <uriType value=\"semantic\"/>\n");
        if (hasFilters) {
            builder.append("    <testDeterminationStrategy sameProgram=\"true\" ");
            builder.append("assignedTests=\"false\"");
            if (hasAppendAssignedTestsPreview) {
                builder.append(" appendAssignedTestsPreview=\"false\"");
            }
            builder.append("/>\n");
        }
        if (hasRiskLevels) {
            builder.append("    <testRiskLevels harmless=\"true\" dangerous=\"true\" critical=\"true\"/>\n");
            builder.append("    <testDurations short=\"true\" medium=\"true\" long=\"true\"/>\n");
        }
        builder.append("    <withNavigationUri enabled=\"false\"/>\n");
        builder.append("  </options>\n");
        builder.append("  <adtcore:objectSets xmlns:adtcore=\"http://www.sap.com/adt/core\">\n");
        builder.append("    <objectSet kind=\"inclusive\">\n");
        builder.append("      <adtcore:objectReferences>\n");
        // One inclusive reference, so the run covers only this object's tests.
        builder.append("        <adtcore:objectReference adtcore:uri=\"")
               .append(objectUri)
               .append("\"/>\n");
        builder.append("      </adtcore:objectReferences>\n");
        builder.append("    </objectSet>\n");
        builder.append("  </adtcore:objectSets>\n");
        builder.append("</aunit:runConfiguration>");
        return builder.toString();
    }

    /**
     * The coverage query for the measured object.
     */
    private String buildCoverageQueryXml(String objectUri) {
        // Uses the same inclusive object set as the run configuration, so the coverage data is
        // limited to that one object.
        StringBuilder builder = new StringBuilder();
        builder.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        builder.append("<cov:query xmlns:cov=\"http://www.sap.com/adt/cov\">\n");
        builder.append("  <adtcore:objectSets xmlns:adtcore=\"http://www.sap.com/adt/core\">\n");
        builder.append("    <objectSet kind=\"inclusive\">\n");
        builder.append("      <adtcore:objectReferences>\n");
        builder.append("        <adtcore:objectReference adtcore:uri=\"")
               .append(objectUri)
               .append("\"/>\n");
        builder.append("      </adtcore:objectReferences>\n");
        builder.append("    </objectSet>\n");
        builder.append("  </adtcore:objectSets>\n");
        builder.append("</cov:query>");
        return builder.toString();
    }
}
