/*
 * Runs ATC checks on one ABAP object and returns the findings as JSON. execute goes through run to
 * runAtc, which resolves the client and object name and has AtcRunService create a worklist for
 * the chosen or default check variant. It then parses the findings and rewrites each finding's
 * location through an AdtMemberLocator. Any notes the locator gathers during the run are added as
 * lineNote.
 */
package com.dorlevia.adt.mcp.core.internal;

import com.dorlevia.adt.mcp.tools.BridgeRegistry;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.List;

/**
 * MCP tool that runs the ABAP Test Cockpit (ATC) on an object.
 *
 * <p>The result carries up to 100 findings with their full text. For a compact
 * pass or fail result, see the object check.
 */
public class AtcRunTool extends BaseTool {

    /**
     * Creates the tool.
     *
     * @param registry bridge registry
     */
    public AtcRunTool(BridgeRegistry registry) {
        super(registry);
    }

    @Override
    public String getName() {
        return "sap_atc_run";
    }

    @Override
    public String getDescription() {
        return "Run ATC (ABAP Test Cockpit) checks on an object. The result holds up to 100 findings with the full text. sap_check_object gives a compact pass or fail result.";
    }

    @Override
    protected JsonObject buildInputSchema() {
        JsonObject schema = new JsonObject();
        schema.addProperty("type", "object");

        JsonObject props = new JsonObject();
        props.add("objectType", AdtUris.objectTypeSchema());
        props.add("objectName", AdtUris.objectNameSchema());
        props.add("functionGroup", AdtUris.functionGroupProperty());

        JsonObject variant = new JsonObject();
        variant.addProperty("type", "string");
        variant.addProperty("description",
            "ATC check variant name. Without this parameter the tool uses the "
            + "system default variant of the ATC customizing. The result names the variant.");
        props.add("atcVariant", variant);
        schema.add("properties", props);

        JsonArray required = new JsonArray();
        required.add("objectType");
        required.add("objectName");
        schema.add("required", required);
        return schema;
    }

    @Override
    protected List<EndpointSpec> describeEndpoints(JsonObject args) {
        // Keeps the endpoints the base tool lists and adds the two ATC endpoints after them.
        List<EndpointSpec> links = super.describeEndpoints(args);
        links.add(new EndpointSpec("/sap/bc/adt/atc/worklists", "ATC worklists"));
        links.add(new EndpointSpec("/sap/bc/adt/atc/runs", "ATC runs"));
        return links;
    }

    @Override
    public String execute(JsonObject args) {
        return run(args).toString();
    }

    JsonObject run(JsonObject args) {
        return runAtc(args, null);
    }

    /**
     * A caller that already built a member locator passes it as prefetched so it is reused; with
     * null, the method builds one from the resolved client and name.
     */
    JsonObject runAtc(JsonObject args, AdtMemberLocator prefetched) {
        AdtClient client = connectionResolver.resolve(args);
        String objectName = connectionResolver.resolveName(args);
        // Both the resolved name and the raw objectName argument go to the service, together with
        // the object URI and the optional variant argument.
        AtcRunService.Worklist wlResult = AtcRunService.createWorklist(
            client, objectName,
            objectUri(args), stringArg(args, "objectName"),
            stringArg(args, "atcVariant"));
        JsonArray findingsArr = AtcResultParser.parseFindings(wlResult.worklist);
        JsonObject result = new JsonObject();
        result.addProperty("checkVariant", wlResult.checkVariant);
        if (wlResult.defaulted) {
            result.addProperty("systemDefault", Boolean.TRUE);
            // A defaulted run with an empty variant name means the customizing gave no default, so
            // the note explains the empty checkVariant in the result.
            if (wlResult.checkVariant.isEmpty()) {
                result.addProperty("note", "The ATC customizing of " + objectName
                    + " names no system default variant."
                    + " The worklist create sent an empty checkVariant, as Eclipse does.");
            }
        }
        // statusReads appears only when the service counted at least one status read; zero leaves
        // the key out.
        if (wlResult.statusReads > 0) {
            result.addProperty("statusReads", Integer.valueOf(wlResult.statusReads));
        }
        AdtMemberLocator members = prefetched != null
            ? prefetched : new AdtMemberLocator(client, objectName);
        // Takes a snapshot of the note count so that notesFrom later returns only notes added by
        // this run, even when a prefetched locator already holds earlier notes.
        int seenNotes = members.noteCount();
        for (int i = 0; i < findingsArr.size(); i++) {
            JsonObject finding = findingsArr.get(i).getAsJsonObject();
            // A finding without a location is parsed as an empty string, and its location is
            // rewritten only when parseStartRange yields a range.
            String location = finding.has("location")
                ? finding.get("location").getAsString() : "";
            int[] range = CheckRuns.parseStartRange(location);
            if (range != null) {
                AdtMemberLocator.MemberLocation mapped = members.findLocation(location, range[0]);
                AdtMemberLocator.writeLocation(finding, mapped);
            }
        }
        result.add("findings", findingsArr);
        String lineNotes = members.notesFrom(seenNotes);
        if (lineNotes != null) {
            result.addProperty("lineNote", lineNotes);
        }
        // Only an empty result gets an explicit count: zero findings add totalFindings 0, and
        // three findings add no key.
        addTotalFindings(result, findingsArr.size());
        return result;
    }

    /**
     * Adds totalFindings to an empty result only.
     */
    static void addTotalFindings(JsonObject result, int count) {
        if (count <= 0) {
            result.addProperty("totalFindings", Integer.valueOf(0));
        }
    }
}
