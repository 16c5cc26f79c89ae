/*
 * Runs an ABAP class through the class run endpoint and returns its console output as JSON.
 * execute validates className and looks up the class run template link in the system's class run
 * collection. Only when no link is found and the connection does not use discovery does it fall
 * back to a fixed template. It then expands the template with the upper-cased class name and POSTs
 * with an Accept of text/plain. The reply text becomes "output", and the upper-cased name is
 * echoed back. describeEndpoints names the two ADT collections the tool relies on.
 */
package com.dorlevia.adt.mcp.core.internal;

import com.dorlevia.adt.mcp.tools.BridgeRegistry;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Runs an ABAP class through the class run (F9) and returns its console output.
 */
public class RunClassTool extends BaseTool {

    public RunClassTool(BridgeRegistry registry) {
        super(registry);
    }

    @Override
    public String getName() {
        return "sap_run_class";
    }

    @Override
    public String getDescription() {
        return "Run an ABAP class that implements IF_OO_ADT_CLASSRUN (the ABAP console run, F9) "
                + "and return the console output.";
    }

    @Override
    protected JsonObject buildInputSchema() {
        JsonObject schema = new JsonObject();
        schema.addProperty("type", "object");

        JsonObject props = new JsonObject();

        JsonObject className = new JsonObject();
        className.addProperty("type", "string");
        className.addProperty("description", "Name of the class to run, for example ZCL_MY_DEMO.");
        props.add("className", className);

        schema.add("properties", props);

        JsonArray required = new JsonArray();
        required.add("className");
        schema.add("required", required);

        return schema;
    }

    /**
     * The params are not read; the list is the same for every call and names the classes
     * collection and the class run collection.
     */
    @Override
    protected List<EndpointSpec> describeEndpoints(JsonObject params) {
        List<EndpointSpec> candidates = new ArrayList<>();
        candidates.add(new EndpointSpec("/sap/bc/adt/oo/classes", "CLAS objects"));
        candidates.add(new EndpointSpec("/sap/bc/adt/oo/classrun", "the class run"));
        return candidates;
    }

    @Override
    public String execute(JsonObject params) {
        AdtClient client = connectionResolver.resolve(params);

        String className = stringArg(params, "className");
        if (className == null || className.isEmpty()) {
            throw new IllegalArgumentException("Parameter 'className' is required.");
        }

        // classRunLink is null when the collection carries no link with the classrun relation, and
        // that decides which branch below is taken.
        AdtLinkResolver.AdtLink classRunLink = AdtLinkResolver
                .requireCollection(client, connectionResolver.resolveName(params),
                        "http://www.sap.com/adt/categories/oo", "classrun",
                        "/sap/bc/adt/oo/classrun",
                        "the class run")
                .link("http://www.sap.com/adt/relations/oo/classrun");
        // The default template is used only when the system has no class run collection at all.
        String template = classRunLink != null ? classRunLink.href : null;
        // The fixed template applies only without a discovered link and without discovery; a
        // system that uses discovery but lacks the link gets no guessed path.
        if (template == null && !AdtLinkResolver.usesDiscovery(client, connectionResolver.resolveName(params))) {
            template = "/sap/bc/adt/oo/classrun/{classname}";
        }
        // Reaching this point means discovery is in use but no template link exists, so the call
        // fails before any POST.
        if (template == null) {
            throw new IllegalStateException("The class run collection of the system has no template link "
                    + "http://www.sap.com/adt/relations/oo/classrun. ACME sent no request.");
        }

        // ABAP class names are upper case.
        String path = AdtLinkResolver.expand(template, Map.of("classname", className.toUpperCase(Locale.ENGLISH)));

        // The POST has no body and no content type, and the reply is read as plain text; a null
        // reply is reported below as an empty output.
        String output = client.post(path, null, null, "text/plain");

        JsonObject result = new JsonObject();
        result.addProperty("success", true);
        // The echoed name matches the expanded path: an input of "zcl_my_demo" yields ZCL_MY_DEMO
        // in both.
        result.addProperty("className", className.toUpperCase(Locale.ENGLISH));
        result.addProperty("output", output == null ? "" : output);
        return result.toString();
    }

}
