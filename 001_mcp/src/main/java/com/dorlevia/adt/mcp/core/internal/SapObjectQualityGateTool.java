/*
 * Runs an ABAP object through up to three checks in a fixed order (syntax, then ATC, then unit
 * tests) and folds the results into one compact JSON report. execute builds a single
 * AdtMemberLocator, which the syntax and ATC steps share. It runs each enabled step, appends that
 * step's object to "steps", and returns as soon as a step's "ok" is false, naming that step under
 * "stoppedAt". Each step hands the real work to a SyntaxCheckTool, AtcRunTool or RunUnitTestTool
 * built from the same registry. The step then reduces that tool's result to counts and at most 20
 * one-line findings. The unit-test step can also attach a statement-coverage report with the class
 * figure, the methods ordered by coverage, and the local classes.
 */
package com.dorlevia.adt.mcp.core.internal;

import com.dorlevia.adt.mcp.tools.BridgeRegistry;
import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

public class SapObjectQualityGateTool extends BaseTool {
    /**
     * Caps the finding lines kept per step. The step's totalFindings still carries the full count,
     * so a reader can see how many lines were left out.
     */
    private static final int MAX_SHOWN_FINDINGS = 20;
    /**
     * Caps the methods written on the coverage text line. Any further methods are summarized as "…
     * and N more methods".
     */
    private static final int MAX_SHOWN_COVERAGE_METHODS = 15;

    /**
     * The three step tools are created once in the constructor and reused for every execute call,
     * all over the same registry.
     */
    private final SyntaxCheckTool syntaxStep;
    private final AtcRunTool atcStep;
    private final RunUnitTestTool unitTestStep;

    public SapObjectQualityGateTool(BridgeRegistry registry) {
        super(registry);
        this.syntaxStep = new SyntaxCheckTool(registry);
        this.atcStep = new AtcRunTool(registry);
        this.unitTestStep = new RunUnitTestTool(registry);
    }

    @Override
    public String getName() {
        return "sap_check_object";
    }

    @Override
    public String getDescription() {
        return "Run a quality gate on an ABAP object: a syntax check, then ATC (when 'runAtc' is true, the default), "
             + "then unit tests (when 'runUnitTest' is true). The tool stops after the first step that reports an "
             + "error. The result is a compact report with one line per step and up to 20 findings per step. The "
             + "ATC step is the same run as sap_atc_run with the same check variant. It names the finding count and "
             + "the variant. An ATC finding with priority 1 or 2 fails the ATC step. With 'coverage' the unit-test "
             + "step adds the ABAP Unit statement coverage of the global class only. sap_atc_run returns the full "
             + "text of each finding. sap_run_unit_test returns the full unit-test detail.";
    }

    @Override
    protected JsonObject buildInputSchema() {
        JsonObject schema = new JsonObject();
        schema.addProperty("type", "object");
        JsonObject properties = new JsonObject();
        properties.add("objectType", AdtUris.objectTypeSchema());
        properties.add("objectName", AdtUris.objectNameSchema());
        properties.add("functionGroup", AdtUris.functionGroupProperty());

        JsonObject runAtc = new JsonObject();
        runAtc.addProperty("type", "boolean");
        runAtc.addProperty("description", "Run the ATC step. The default is true.");
        properties.add("runAtc", runAtc);

        JsonObject atcVariant = new JsonObject();
        atcVariant.addProperty("type", "string");
        atcVariant.addProperty("description",
                "ATC check variant name. Without this parameter the ATC step uses the system default variant of the ATC customizing.");
        properties.add("atcVariant", atcVariant);

        JsonObject runUnitTest = new JsonObject();
        runUnitTest.addProperty("type", "boolean");
        runUnitTest.addProperty("description", "Run the unit-test step. The default is false.");
        properties.add("runUnitTest", runUnitTest);

        JsonObject coverage = new JsonObject();
        coverage.addProperty("type", "boolean");
        coverage.addProperty("description",
                "Measure ABAP Unit statement coverage. The flag needs runUnitTest=true. Without it the tool returns an error. The default is false.");
        properties.add("coverage", coverage);

        JsonObject version = new JsonObject();
        version.addProperty("type", "string");
        JsonArray values = new JsonArray();
        values.add("active");
        values.add("inactive");
        version.add("enum", values);
        version.addProperty("description",
                "The version of the syntax step. Default: the inactive version when one exists, else the active version. The result names the checked version.");
        properties.add("version", version);

        schema.add("properties", properties);
        JsonArray required = new JsonArray();
        required.add("objectType");
        required.add("objectName");
        schema.add("required", required);
        return schema;
    }

    @Override
    protected List<EndpointSpec> describeEndpoints(JsonObject arguments) {
        List<EndpointSpec> endpoints = super.describeEndpoints(arguments);
        endpoints.add(new EndpointSpec("/sap/bc/adt/checkruns", "the check run"));
        // The ATC endpoints are listed unless runAtc is explicitly false. An absent or JSON-null
        // flag counts as true, which matches the default of true that execute uses. For example,
        // {} yields the check run plus both ATC endpoints.
        if (!arguments.has("runAtc") || arguments.get("runAtc").isJsonNull() || arguments.get("runAtc").getAsBoolean()) {
            endpoints.add(new EndpointSpec("/sap/bc/adt/atc/worklists", "ATC worklists"));
            endpoints.add(new EndpointSpec("/sap/bc/adt/atc/runs", "ATC runs"));
        }
        // The ABAP Unit endpoint is listed only when runUnitTest is present, not null and true,
        // which matches the default of false in execute.
        if (arguments.has("runUnitTest") && !arguments.get("runUnitTest").isJsonNull()
                && arguments.get("runUnitTest").getAsBoolean()) {
            endpoints.add(new EndpointSpec("/sap/bc/adt/abapunit/testruns", "ABAP Unit runs"));
        }
        return endpoints;
    }

    @Override
    public String execute(JsonObject arguments) {
        String objectName = stringArg(arguments, "objectName");
        boolean runAtc = booleanArg(arguments, "runAtc", true);
        boolean runUnitTest = booleanArg(arguments, "runUnitTest", false);
        boolean coverage = booleanArg(arguments, "coverage", false);

        JsonObject report = new JsonObject();
        // The name is upper-cased for the report, and a missing name becomes the empty string.
        report.addProperty("object", objectName == null ? "" : objectName.toUpperCase());

        // This check runs before any server call. An invalid flag combination therefore returns a
        // report with only "object" and "error", and no "steps" array.
        if (coverage && !runUnitTest) {
            report.addProperty("error", "Coverage needs unit tests. The coverage run needs runUnitTest=true.");
            return report.toString();
        }

        JsonArray steps = new JsonArray();
        report.add("steps", steps);

        /*
         * One locator for the syntax and the ATC step. When the connection or the
         * name cannot be resolved, both steps get null.
         */
        AdtMemberLocator locator;
        // The catch turns a connection or name resolution failure into a null locator, so the
        // failure does not abort the whole report before any step runs.
        try {
            locator = new AdtMemberLocator(connectionResolver.resolve(arguments),
                    connectionResolver.resolveName(arguments));
        } catch (RuntimeException unresolvable) {
            locator = null;
        }

        // The syntax step has no flag and always runs. A failure here stops the gate before ATC
        // and unit tests.
        JsonObject syntax = runSyntaxStep(arguments, locator);
        steps.add(syntax);
        if (!syntax.get("ok").getAsBoolean()) {
            report.addProperty("stoppedAt", "syntax");
            return report.toString();
        }

        // With runAtc false, the ATC step is skipped and the gate goes straight on to the unit
        // tests.
        if (runAtc) {
            JsonObject atc = runAtcStep(arguments, locator);
            steps.add(atc);
            if (!atc.get("ok").getAsBoolean()) {
                report.addProperty("stoppedAt", "atc");
                return report.toString();
            }
        }

        if (runUnitTest) {
            JsonObject unit = runUnitTestStep(arguments, coverage);
            steps.add(unit);
            if (!unit.get("ok").getAsBoolean()) {
                report.addProperty("stoppedAt", "unittest");
                return report.toString();
            }
        }
        // When every enabled step passes, the report carries no "stoppedAt" property.
        return report.toString();
    }

    /** The syntax step. The check itself is SyntaxCheckTool.checkRequest. */
    private JsonObject runSyntaxStep(JsonObject arguments, AdtMemberLocator locator) {
        JsonObject step = new JsonObject();
        step.addProperty("step", "syntax");

        JsonObject check;
        try {
            // checkRequest returns JSON text that is parsed here. Any RuntimeException, including
            // a parse failure, becomes a failed step with the exception's message instead of
            // escaping execute.
            check = JsonParser.parseString(syntaxStep.checkRequest(arguments, locator)).getAsJsonObject();
        } catch (RuntimeException unresolved) {
            return failStep(step, unresolved.getMessage());
        }

        int errors = readInt(check, "errorCount");
        int warnings = readInt(check, "warningCount");
        // Only errors decide the step. Warnings are counted and reported, but they never fail the
        // gate.
        step.addProperty("ok", errors == 0);
        step.addProperty("errors", errors);
        step.addProperty("warnings", warnings);
        if (check.has("version")) {
            step.addProperty("version", readString(check, "version"));
        }
        if (check.has("note")) {
            step.addProperty("note", readString(check, "note"));
        }

        JsonArray shown = new JsonArray();
        JsonArray messages = check.getAsJsonArray("findings");
        int totalFindings = messages == null ? 0 : messages.size();
        if (messages != null) {
            // The loop stops once 20 lines are collected, while totalFindings still counts every
            // message. For example, 35 messages give 20 shown lines and totalFindings 35.
            for (int i = 0; i < messages.size() && shown.size() < MAX_SHOWN_FINDINGS; i++) {
                JsonObject message = messages.get(i).getAsJsonObject();
                // Each line reads "severity location: message". Missing fields come out as empty
                // text through readString.
                String line = readString(message, "severity")
                        + " " + AdtMemberLocator.describeLocation(message)
                        + ": " + readString(message, "message");
                shown.add(line);
            }
        }
        addFindings(step, shown, totalFindings);
        if (check.has("lineNote")) {
            step.addProperty("lineNote", readString(check, "lineNote"));
        }
        return step;
    }

    /** The ATC step. The worklist run is AtcRunTool.runAtc. */
    private JsonObject runAtcStep(JsonObject arguments, AdtMemberLocator locator) {
        JsonObject step = new JsonObject();
        step.addProperty("step", "atc");

        JsonArray findings;
        String lineNote;
        try {
            // The ATC tool returns a JsonObject directly. Reading checkVariant inside the try
            // means that a result without that field also ends as a failed step rather than an
            // exception.
            JsonObject atc = atcStep.runAtc(arguments, locator);
            step.addProperty("checkVariant", atc.get("checkVariant").getAsString());
            findings = atc.getAsJsonArray("findings");
            lineNote = atc.has("lineNote") ? atc.get("lineNote").getAsString() : null;
        } catch (RuntimeException unresolved) {
            return failStep(step, unresolved.getMessage());
        }

        int totalFindings = findings == null ? 0 : findings.size();
        boolean hasErrorPriority = false;
        JsonArray shown = new JsonArray();
        if (findings != null) {
            // Unlike the syntax loop, this loop walks every finding, not just the first 20. A
            // priority 1 or 2 finding beyond the display cap must still fail the step.
            for (int i = 0; i < findings.size(); i++) {
                JsonObject finding = findings.get(i).getAsJsonObject();
                String priority = readString(finding, "priority");
                if (isErrorPriority(priority)) {
                    hasErrorPriority = true;
                }
                if (shown.size() < MAX_SHOWN_FINDINGS) {
                    String checkTitle = readString(finding, "checkTitle");
                    // The check title is appended in parentheses only when it is non-empty, and
                    // the location prefix only when the finding has a "line". For example,
                    // priority "1" with a line gives "P1 <location>: message (title)".
                    String suffix = checkTitle.isEmpty() ? "" : " (" + checkTitle + ")";
                    String location = finding.has("line")
                            ? AdtMemberLocator.describeLocation(finding) + ": " : "";
                    shown.add("P" + priority + " " + location + readString(finding, "message") + suffix);
                }
            }
        }
        // The result depends only on priority and not on the count. Fifty priority-3 findings
        // still leave the step ok.
        step.addProperty("ok", !hasErrorPriority);
        addFindings(step, shown, totalFindings);
        if (lineNote != null) {
            step.addProperty("lineNote", lineNote);
        }
        AtcRunTool.addTotalFindings(step, totalFindings);
        return step;
    }

    /** The unit-test step. Without coverage the run is RunUnitTestTool.execute. */
    private JsonObject runUnitTestStep(JsonObject arguments, boolean coverage) {
        JsonObject step = new JsonObject();
        step.addProperty("step", "unittest");

        JsonObject run;
        try {
            // With coverage, executeWithCoverage returns a JsonObject. Without it, the text from
            // execute is parsed. Either way, the code below reads "programs" from the resulting
            // object in the same manner.
            run = coverage ? unitTestStep.executeWithCoverage(arguments)
                    : JsonParser.parseString(unitTestStep.execute(arguments)).getAsJsonObject();
        } catch (RuntimeException unresolved) {
            return failStep(step, unresolved.getMessage());
        }

        // The loops walk programs, then testClasses, then testMethods, and skip any level whose
        // array is missing. A method counts as failed when it has at least one alert, and only the
        // first alert's title is shown.
        int methodCount = 0;
        int failedCount = 0;
        JsonArray shown = new JsonArray();
        JsonArray programs = run.getAsJsonArray("programs");
        if (programs != null) {
            for (int p = 0; p < programs.size(); p++) {
                JsonArray testClasses = programs.get(p).getAsJsonObject().getAsJsonArray("testClasses");
                if (testClasses == null) {
                    continue;
                }
                for (int c = 0; c < testClasses.size(); c++) {
                    JsonObject testClass = testClasses.get(c).getAsJsonObject();
                    String className = readString(testClass, "name");
                    JsonArray methods = testClass.getAsJsonArray("testMethods");
                    if (methods == null) {
                        continue;
                    }
                    for (int m = 0; m < methods.size(); m++) {
                        JsonObject method = methods.get(m).getAsJsonObject();
                        methodCount++;
                        JsonArray alerts = method.getAsJsonArray("alerts");
                        if (alerts != null && alerts.size() > 0) {
                            failedCount++;
                            if (shown.size() < MAX_SHOWN_FINDINGS) {
                                String title = readString(alerts.get(0).getAsJsonObject(), "title");
                                shown.add(className + "." + readString(method, "name") + ": " + title);
                            }
                        }
                    }
                }
            }
        }
        // failedCount is also passed as the findings total, so the findings properties appear only
        // when some test method failed.
        step.addProperty("ok", failedCount == 0);
        step.addProperty("tests", methodCount);
        step.addProperty("failures", failedCount);
        addFindings(step, shown, failedCount);
        if (coverage) {
            // The object name is read again from the arguments, only to label the coverage header
            // line.
            addCoverageReport(step, run, stringArg(arguments, "objectName"), methodCount, failedCount);
        }
        return step;
    }

    /**
     * The coverage part of the unit-test step: the class figure first, then the
     * methods ordered from the lowest statement coverage, then the local classes.
     */
    private void addCoverageReport(JsonObject step, JsonObject run, String objectName,
                                   int methodCount, int failedCount) {
        String name = objectName == null ? "" : objectName.toUpperCase();
        JsonArray coverageReport = new JsonArray();
        // This header line comes first in every coverage report. For example: "UNIT  ZCL_X — 12
        // tests, 1 failures".
        coverageReport.add("UNIT  " + name + " — " + methodCount + " tests, " + failedCount + " failures");

        JsonObject coverage = run.getAsJsonObject("coverage");
        // Without a coverage object or its class entry, the report holds the header and one note
        // line, and the step gets no "coverage" property. The run's own coverageNote is used when
        // it is non-empty.
        if (coverage == null || !coverage.has("class")) {
            String note = readString(run, "coverageNote");
            if (note.isEmpty()) {
                note = "The run returned no coverage.";
            }
            step.addProperty("coverageNote", note);
            coverageReport.add("COV   " + note);
            step.add("coverageReport", coverageReport);
            return;
        }

        JsonObject clazz = coverage.getAsJsonObject("class");
        String className = readString(clazz, "name");
        // When the server gives no class name, the line falls back to the upper-cased object name.
        if (className.isEmpty()) {
            className = name;
        }
        JsonObject classStatement = clazz.getAsJsonObject("statement");
        // readInt yields 0 for a missing statement object or field. A class without statement data
        // therefore prints "0% (0/0), 0 missed".
        coverageReport.add("COV   " + className + " — statement " + percentText(classStatement)
                + " (" + coverageRatio(classStatement) + "), " + missedText(classStatement) + " missed");

        // Methods are sorted by ascending statement percent. List.sort is stable, so methods with
        // equal percentages keep the server's order.
        List<JsonObject> methods = sortByCoverage(coverage.getAsJsonArray("methods"));
        if (!methods.isEmpty()) {
            // For example, 18 methods give 15 entries joined with " · " on one line, followed by
            // "… and 3 more methods".
            int shownMethods = Math.min(MAX_SHOWN_COVERAGE_METHODS, methods.size());
            StringBuilder line = new StringBuilder("COV   ");
            for (int i = 0; i < shownMethods; i++) {
                JsonObject method = methods.get(i);
                JsonObject statement = method.getAsJsonObject("statement");
                if (i > 0) {
                    line.append(" · ");
                }
                line.append(readString(method, "name")).append(" ").append(percentText(statement))
                        .append(" (").append(coverageRatio(statement)).append(")");
            }
            coverageReport.add(line.toString());
            int omitted = methods.size() - shownMethods;
            if (omitted > 0) {
                coverageReport.add("COV   … and " + omitted + " more methods");
            }
        }

        // Local classes are listed in full, in server order, with no cap like the one on methods.
        List<JsonObject> locals = toObjectList(coverage.getAsJsonArray("locals"));
        if (!locals.isEmpty()) {
            StringBuilder line = new StringBuilder("COV   local: ");
            for (int i = 0; i < locals.size(); i++) {
                JsonObject local = locals.get(i);
                JsonObject statement = local.getAsJsonObject("statement");
                if (i > 0) {
                    line.append(" · ");
                }
                line.append(readString(local, "name")).append(" ").append(percentText(statement))
                        .append(" (").append(coverageRatio(statement)).append(")");
            }
            line.append(" — excluded from the class figure");
            coverageReport.add(line.toString());
        }

        // The structured copy holds every sorted method, not only the 15 in the text, plus the
        // methodsShown and methodsOmitted counts. The class and locals entries are the objects
        // taken from the run.
        JsonObject shownCoverage = new JsonObject();
        shownCoverage.add("class", clazz);
        JsonArray shownMethods = new JsonArray();
        for (JsonObject method : methods) {
            shownMethods.add(method);
        }
        shownCoverage.add("methods", shownMethods);
        shownCoverage.addProperty("methodsShown", Math.min(MAX_SHOWN_COVERAGE_METHODS, methods.size()));
        // Math.max keeps the omitted count at 0 when there are fewer than 15 methods.
        shownCoverage.addProperty("methodsOmitted", Math.max(0, methods.size() - MAX_SHOWN_COVERAGE_METHODS));
        shownCoverage.add("locals", coverage.getAsJsonArray("locals"));
        step.add("coverage", shownCoverage);
        step.add("coverageReport", coverageReport);
    }

    private static List<JsonObject> sortByCoverage(JsonArray methods) {
        List<JsonObject> sorted = toObjectList(methods);
        // A method without a statement object sorts as 0 percent and so appears among the first.
        sorted.sort((a, b) -> Long.compare(coveragePercent(a), coveragePercent(b)));
        return sorted;
    }

    private static List<JsonObject> toObjectList(JsonArray array) {
        List<JsonObject> objects = new ArrayList<>();
        if (array == null) {
            return objects;
        }
        for (int i = 0; i < array.size(); i++) {
            objects.add(array.get(i).getAsJsonObject());
        }
        return objects;
    }

    private static long coveragePercent(JsonObject method) {
        JsonObject statement = method.getAsJsonObject("statement");
        return statement == null ? 0 : readInt(statement, "percent");
    }

    private static String percentText(JsonObject statement) {
        return readInt(statement, "percent") + "%";
    }

    private static String coverageRatio(JsonObject statement) {
        return readInt(statement, "covered") + "/" + readInt(statement, "total");
    }

    private static String missedText(JsonObject statement) {
        return String.valueOf(readInt(statement, "missed"));
    }

    /** Marks the step as failed with the given message. */
    private static JsonObject failStep(JsonObject step, String message) {
        step.addProperty("ok", false);
        // An exception without a message gets a generic text, so "error" is never JSON null.
        step.addProperty("error", message == null ? "The step failed." : message);
        return step;
    }

    private static void addFindings(JsonObject step, JsonArray shown, int totalFindings) {
        // A total of zero or less adds nothing. A clean step therefore carries only its counts and
        // no findings array.
        if (totalFindings <= 0) {
            return;
        }
        step.add("findings", shown);
        step.addProperty("shownFindings", shown.size());
        step.addProperty("totalFindings", totalFindings);
    }

    /** ATC priorities up to 2 fail the step. */
    private static boolean isErrorPriority(String priority) {
        try {
            // The priority text is trimmed and compared as an integer, so "1" and "2" fail and "3"
            // passes. Text that does not parse, including the empty string that readString returns
            // for a missing priority, counts as not an error.
            return Integer.parseInt(priority.trim()) <= 2;
        } catch (NumberFormatException notANumber) {
            return false;
        }
    }

    private static int readInt(JsonObject object, String key) {
        // A null object, a missing key or a JSON-null value gives 0, and a value that getAsInt
        // rejects is also turned into 0 by the catch.
        if (object == null || !object.has(key) || object.get(key) instanceof JsonNull) {
            return 0;
        }
        try {
            return object.get(key).getAsInt();
        } catch (RuntimeException notANumber) {
            return 0;
        }
    }

    private static String readString(JsonObject object, String key) {
        // Missing or JSON-null values become the empty string, so callers can concatenate and call
        // isEmpty without null checks.
        if (object == null || !object.has(key) || object.get(key) instanceof JsonNull) {
            return "";
        }
        return object.get(key).getAsString();
    }
}
