/*
 * Runs a quality gate on one ABAP object by sending the same argument object to three helper
 * tools: a syntax check, then ATC, then ABAP Unit. The helpers are built once from the shared
 * session registry. Each step helper turns the helper's result into a compact step object that
 * always carries an "ok" flag. execute appends each step to the report's "steps" array and stops
 * at the first step whose flag is false, naming it in "stoppedAt". Coverage is an add-on to the
 * unit-test step and is refused up front unless unit tests are requested.
 */
package com.dorlevia.adt.mcp.internal;

import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Runs a quality gate on one ABAP object: a syntax check, then ATC, then ABAP Unit when asked, and
 * stops at the first step that reports an error.
 */
public class SapCheckObjectTool extends AbstractTool {

  /**
   * Caps the findings list of each step. Totals still count every finding; for example, 35 ATC
   * findings give shownFindings 20 and totalFindings 35.
   */
  private static final int MAX_FINDINGS = 20;
  /**
   * Caps only the methods on the readable coverage line. The structured coverage block keeps every
   * method.
   */
  private static final int MAX_METHODS = 15;

  /**
   * The three step delegates share the registry passed to the constructor. Each receives the
   * caller's full argument object unchanged, so properties such as version or atcVariant reach the
   * delegate that reads them.
   */
  private final SyntaxChecker syntaxChecker;
  private final AtcRunTool atcRunner;
  private final UnitTestRunner unitTestRunner;

  public SapCheckObjectTool(AdtSessionRegistry registry) {
    super(registry);
    this.syntaxChecker = new SyntaxChecker(registry);
    this.atcRunner = new AtcRunTool(registry);
    this.unitTestRunner = new UnitTestRunner(registry);
  }

  @Override
  public String getName() {
    return "sap_check_object";
  }

  @Override
  public String getDescription() {
    return "Run a quality gate on an ABAP object. The tool runs a syntax check, then ATC (when 'runAtc' is true, the "
        + "default), then unit tests (when 'runUnitTest' is true). The tool stops after the first step that "
        + "reports an error. The tool returns a compact report with one line per step and up to 20 findings per "
        + "step. Set 'coverage' to true to add ABAP Unit statement coverage to the unit-test step. The coverage "
        + "figure reports the global class only. For the full ATC text or the full unit-test detail, call "
        + "sap_atc_run or sap_run_unit_test. An ATC finding with priority 1 or 2 fails the ATC step.";
  }

  /**
   * The schema requires only objectType and objectName. The boolean flags fall back to the
   * defaults that execute applies, and version is passed through to the syntax delegate.
   */
  @Override
  protected JsonObject buildSchema() {
    JsonObject schema = new JsonObject();
    schema.addProperty("type", "object");

    JsonObject properties = new JsonObject();
    properties.add("objectType", ObjectSchemas.objectTypeProperty());
    properties.add("objectName", ObjectSchemas.objectNameProperty());
    properties.add("functionGroup", ObjectSchemas.functionGroupProperty());

    JsonObject runAtc = new JsonObject();
    runAtc.addProperty("type", "boolean");
    runAtc.addProperty("description", "Run the ATC step. The default is true.");
    properties.add("runAtc", runAtc);

    JsonObject atcVariant = new JsonObject();
    atcVariant.addProperty("type", "string");
    atcVariant.addProperty("description",
        "ATC check variant name. The tool uses DEFAULT when the parameter is absent.");
    properties.add("atcVariant", atcVariant);

    JsonObject runUnitTest = new JsonObject();
    runUnitTest.addProperty("type", "boolean");
    runUnitTest.addProperty("description", "Run the unit-test step. The default is false.");
    properties.add("runUnitTest", runUnitTest);

    JsonObject coverage = new JsonObject();
    coverage.addProperty("type", "boolean");
    coverage.addProperty("description",
        "Measure ABAP Unit statement coverage. Set runUnitTest to true to use this flag. coverage=true "
            + "with runUnitTest=false returns an error. The default is false. The coverage figure reports the "
            + "global class only. Local test classes are excluded from the class figure.");
    properties.add("coverage", coverage);

    JsonObject version = new JsonObject();
    version.addProperty("type", "string");
    JsonArray versionEnum = new JsonArray();
    versionEnum.add("active");
    versionEnum.add("inactive");
    version.add("enum", versionEnum);
    version.addProperty("description",
        "The source version for the syntax step. Leave it empty for the automatic default: the step asks "
            + "the server if an inactive version exists, and checks it. Else the step checks the active source. "
            + "The step names the checked version and adds a note on a fallback. \"inactive\" checks the "
            + "not-yet-active source. \"active\" checks the activated source. An explicit value is never "
            + "overridden.");
    properties.add("version", version);

    schema.add("properties", properties);

    JsonArray required = new JsonArray();
    required.add("objectType");
    required.add("objectName");
    schema.add("required", required);

    return schema;
  }

  @Override
  public String execute(JsonObject args) {
    String objectName = getStringArg(args, "objectName");
    // Defaults are runAtc true and runUnitTest and coverage false, matching the schema
    // descriptions.
    boolean runAtc = getBooleanArg(args, "runAtc", true);
    boolean runUnitTest = getBooleanArg(args, "runUnitTest", false);
    boolean coverage = getBooleanArg(args, "coverage", false);

    JsonObject report = new JsonObject();
    // A null objectName becomes an empty string, so the report always has an "object" field.
    report.addProperty("object", objectName == null ? "" : objectName.toUpperCase());

    // This check runs before any step, so an invalid combination returns only "object" and
    // "error", with no "steps" array.
    if (coverage && !runUnitTest) {
      report.addProperty("error",
          "Coverage needs unit tests. Set runUnitTest to true to measure coverage.");
      return report.toString();
    }

    JsonArray steps = new JsonArray();
    report.add("steps", steps);

    // The syntax step always runs, because no flag disables it. Its failure ends the gate before
    // ATC.
    JsonObject syntax = checkSyntax(args);
    steps.add(syntax);
    // Reading "ok" is safe here, because every path through the step helpers, failStep included,
    // sets it.
    if (!syntax.get("ok").getAsBoolean()) {
      report.addProperty("stoppedAt", "syntax");
      return report.toString();
    }

    if (runAtc) {
      JsonObject atc = runAtcStep(args);
      steps.add(atc);
      if (!atc.get("ok").getAsBoolean()) {
        report.addProperty("stoppedAt", "atc");
        return report.toString();
      }
    }

    if (runUnitTest) {
      JsonObject unitTest = runUnitTestStep(args, coverage);
      steps.add(unitTest);
      if (!unitTest.get("ok").getAsBoolean()) {
        report.addProperty("stoppedAt", "unittest");
        return report.toString();
      }
    }

    // When every requested step passes, the report carries no "stoppedAt" field.
    return report.toString();
  }

  // The syntax step parses the checker's JSON result.
  private JsonObject checkSyntax(JsonObject args) {
    JsonObject step = new JsonObject();
    step.addProperty("step", "syntax");
    JsonObject result;
    try {
      // An exception from the checker, or from a response that is not a JSON object, becomes a
      // failed step carrying the exception message instead of propagating.
      result = JsonParser.parseString(syntaxChecker.execute(args)).getAsJsonObject();
    } catch (RuntimeException e) {
      return failStep(step, e.getMessage());
    }

    int errorCount = getInt(result, "errorCount");
    int warningCount = getInt(result, "warningCount");
    // Only errors fail the step; warnings are reported but never fail it. A missing or non-numeric
    // errorCount reads as 0 through getInt, so the step passes.
    step.addProperty("ok", errorCount == 0);
    step.addProperty("errors", errorCount);
    step.addProperty("warnings", warningCount);
    // The step carries the checked version and the checker's note verbatim.
    if (result.has("version")) {
      step.addProperty("version", getString(result, "version"));
    }
    if (result.has("note")) {
      step.addProperty("note", getString(result, "note"));
    }

    JsonArray findings = new JsonArray();
    JsonArray findingArray = result.getAsJsonArray("findings");
    // The total counts every finding, while the loop formats at most MAX_FINDINGS of them as
    // "severity Lline: message".
    int totalFindings = findingArray == null ? 0 : findingArray.size();
    if (findingArray != null) {
      for (int i = 0; i < findingArray.size() && findings.size() < MAX_FINDINGS; i++) {
        JsonObject finding = findingArray.get(i).getAsJsonObject();
        findings.add(getString(finding, "severity") + " L" + getString(finding, "line")
            + ": " + getString(finding, "message"));
      }
    }
    addFindings(step, findings, totalFindings);

    return step;
  }

  private JsonObject runAtcStep(JsonObject args) {
    JsonObject step = new JsonObject();
    step.addProperty("step", "atc");
    JsonArray result;
    try {
      // The ATC delegate's output must parse as a JSON array. An object or other shape throws
      // inside the try block and becomes a failed step.
      result = JsonParser.parseString(atcRunner.execute(args)).getAsJsonArray();
    } catch (RuntimeException e) {
      return failStep(step, e.getMessage());
    }

    int totalFindings = result == null ? 0 : result.size();
    boolean ok = true;
    JsonArray findings = new JsonArray();
    if (result != null) {
      // The loop visits every finding, even after the display cap is reached, so a priority-1 or
      // priority-2 finding beyond the twentieth still fails the step.
      for (int i = 0; i < result.size(); i++) {
        JsonObject finding = result.get(i).getAsJsonObject();
        String priority = getString(finding, "priority");
        // Priority 1 or 2 fails the gate.
        if (isErrorPriority(priority)) {
          ok = false;
        }
        if (findings.size() < MAX_FINDINGS) {
          // The check title, when present, follows the message.
          String checkTitle = getString(finding, "checkTitle");
          String source = checkTitle.isEmpty() ? "" : " (" + checkTitle + ")";
          // For example, priority "1", message "M" and check title "T" give "P1 M (T)". Without a
          // title the line is "P1 M".
          findings.add("P" + priority + " " + getString(finding, "message") + source);
        }
      }
    }

    step.addProperty("ok", ok);
    addFindings(step, findings, totalFindings);
    return step;
  }

  private JsonObject runUnitTestStep(JsonObject args, boolean coverage) {
    JsonObject step = new JsonObject();
    step.addProperty("step", "unittest");
    JsonObject result;
    try {
      // The coverage path takes an already parsed JsonObject from runWithCoverage; the plain path
      // parses the string from execute.
      result = coverage
          ? unitTestRunner.runWithCoverage(args)
          : JsonParser.parseString(unitTestRunner.execute(args)).getAsJsonObject();
    } catch (RuntimeException e) {
      return failStep(step, e.getMessage());
    }

    int tests = 0;
    int failures = 0;
    JsonArray findings = new JsonArray();
    JsonArray programs = result.getAsJsonArray("programs");
    if (programs != null) {
      for (int p = 0; p < programs.size(); p++) {
        JsonArray classes = programs.get(p).getAsJsonObject().getAsJsonArray("testClasses");
        if (classes == null) {
          continue;
        }
        for (int c = 0; c < classes.size(); c++) {
          JsonObject testClass = classes.get(c).getAsJsonObject();
          String className = getString(testClass, "name");
          JsonArray methods = testClass.getAsJsonArray("testMethods");
          if (methods == null) {
            continue;
          }
          for (int m = 0; m < methods.size(); m++) {
            JsonObject method = methods.get(m).getAsJsonObject();
            // Every test method counts as one test. A method with alerts counts as one failure,
            // and only its first alert's title is shown, as "Class.method: title".
            tests++;
            // A test counts as a failure with one or more alerts.
            JsonArray alerts = method.getAsJsonArray("alerts");
            if (alerts != null && alerts.size() > 0) {
              failures++;
              if (findings.size() < MAX_FINDINGS) {
                String title = getString(alerts.get(0).getAsJsonObject(), "title");
                findings.add(className + "." + getString(method, "name") + ": " + title);
              }
            }
          }
        }
      }
    }

    step.addProperty("ok", failures == 0);
    step.addProperty("tests", tests);
    step.addProperty("failures", failures);
    // The failure count is passed as the total, so the findings fields appear only when a test
    // failed.
    addFindings(step, findings, failures);

    // Coverage is added even when tests failed. execute still marks the step with stoppedAt
    // "unittest" afterwards.
    if (coverage) {
      addCoverage(step, result, getStringArg(args, "objectName"), tests, failures);
    }

    return step;
  }

  // Adds the coverage lines and the structured coverage block to the unit-test step. The class
  // figure covers the global class only; local classes are listed on their own line.
  private void addCoverage(JsonObject step, JsonObject run, String className, int tests, int failures) {
    // The global class name comes from the objectName argument and heads the summary line. For
    // example, "UNIT  ZCL_X — 4 tests, 1 failures".
    String globalClass = className == null ? "" : className.toUpperCase();
    JsonArray report = new JsonArray();
    // The summary line is always the first line of coverageReport, in both the coverage and the
    // no-coverage case.
    report.add("UNIT  " + globalClass + " — " + tests + " tests, " + failures + " failures");

    JsonObject coverage = run.getAsJsonObject("coverage");
    // Without a coverage object holding a "class" entry, the step gets only a note and the report
    // lines. No structured "coverage" block is added.
    if (coverage == null || !coverage.has("class")) {
      // The run produced no class coverage; report the note instead.
      String note = getString(run, "coverageNote");
      if (note.isEmpty()) {
        note = "The run returned no coverage.";
      }
      step.addProperty("coverageNote", note);
      report.add("COV   " + note);
      step.add("coverageReport", report);
      return;
    }

    JsonObject fileCov = coverage.getAsJsonObject("class");
    String name = getString(fileCov, "name");
    if (name.isEmpty()) {
      name = globalClass;
    }
    JsonObject stmt = fileCov.getAsJsonObject("statement");
    // For example, percent 75, covered 30, total 40 and missed 10 render as "COV   NAME —
    // statement 75% (30/40), 10 missed".
    report.add("COV   " + name + " — statement " + formatPercent(stmt)
        + " (" + formatCovered(stmt) + "), " + formatMissed(stmt) + " missed");

    // Methods sorted from the lowest coverage upward; the compact line shows at most MAX_METHODS
    // of them.
    List<JsonObject> methods = sortedByCoverage(coverage.getAsJsonArray("methods"));
    if (!methods.isEmpty()) {
      // For example, 18 methods show the 15 lowest on the line, followed by "COV   … and 3 more
      // methods".
      int shown = Math.min(MAX_METHODS, methods.size());
      StringBuilder line = new StringBuilder("COV   ");
      for (int m = 0; m < shown; m++) {
        JsonObject method = methods.get(m);
        JsonObject stats = method.getAsJsonObject("statement");
        if (m > 0) {
          line.append(" · ");
        }
        line.append(getString(method, "name")).append(" ")
            .append(formatPercent(stats)).append(" (").append(formatCovered(stats)).append(")");
      }
      report.add(line.toString());
      int omitted = methods.size() - shown;
      if (omitted > 0) {
        report.add("COV   … and " + omitted + " more methods");
      }
    }

    // Local classes are excluded from the class figure and listed on their own line.
    List<JsonObject> locals = toObjectList(coverage.getAsJsonArray("locals"));
    if (!locals.isEmpty()) {
      StringBuilder localLine = new StringBuilder("COV   local: ");
      for (int l = 0; l < locals.size(); l++) {
        JsonObject local = locals.get(l);
        JsonObject stats = local.getAsJsonObject("statement");
        if (l > 0) {
          localLine.append(" · ");
        }
        localLine.append(getString(local, "name")).append(" ")
            .append(formatPercent(stats)).append(" (").append(formatCovered(stats)).append(")");
      }
      localLine.append(" — excluded from the class figure");
      report.add(localLine.toString());
    }

    // The structured block keeps every method line sorted; the methods cap applies to the
    // human-readable line only.
    JsonObject structured = new JsonObject();
    structured.add("class", fileCov);
    JsonArray sortedMethods = new JsonArray();
    for (JsonObject method : methods) {
      sortedMethods.add(method);
    }
    structured.add("methods", sortedMethods);
    // These counts mirror the readable line: 18 methods give 15 shown and 3 omitted, and 4 methods
    // give 4 and 0.
    structured.addProperty("methodsShown", Math.min(MAX_METHODS, methods.size()));
    structured.addProperty("methodsOmitted", Math.max(0, methods.size() - MAX_METHODS));
    structured.add("locals", coverage.getAsJsonArray("locals"));
    step.add("coverage", structured);
    step.add("coverageReport", report);
  }

  private static List<JsonObject> sortedByCoverage(JsonArray methods) {
    List<JsonObject> sorted = toObjectList(methods);
    // The sort is ascending by statement percent, and List.sort is stable, so methods with equal
    // percentages keep their input order. A method without statement data sorts as 0% and comes
    // first.
    sorted.sort(Comparator.comparingLong(m -> statementPercent(m)));
    return sorted;
  }

  private static List<JsonObject> toObjectList(JsonArray array) {
    List<JsonObject> list = new ArrayList<>();
    if (array != null) {
      for (int i = 0; i < array.size(); i++) {
        list.add(array.get(i).getAsJsonObject());
      }
    }
    return list;
  }

  private static long statementPercent(JsonObject objectMetric) {
    JsonObject statement = objectMetric.getAsJsonObject("statement");
    // A missing statement object or percent field counts as 0. The int result widens to long for
    // the comparator.
    return statement == null ? 0 : getInt(statement, "percent");
  }

  private static String formatPercent(JsonObject coverage) {
    // These formatters read missing or null fields as 0 through getInt, so an absent statement
    // block renders as "0%" and "0/0".
    return getInt(coverage, "percent") + "%";
  }

  private static String formatCovered(JsonObject coverage) {
    return getInt(coverage, "covered") + "/" + getInt(coverage, "total");
  }

  private static String formatMissed(JsonObject coverage) {
    return String.valueOf(getInt(coverage, "missed"));
  }

  /**
   * An exception without a message still yields a readable error text.
   */
  private static JsonObject failStep(JsonObject step, String message) {
    step.addProperty("ok", false);
    step.addProperty("error", message == null ? "The step failed." : message);
    return step;
  }

  /**
   * A total of zero or less adds no findings fields at all. Otherwise shownFindings can be smaller
   * than totalFindings when the cap cut the list.
   */
  private static void addFindings(JsonObject step, JsonArray findings, int total) {
    if (total <= 0) {
      return;
    }
    step.add("findings", findings);
    step.addProperty("shownFindings", findings.size());
    step.addProperty("totalFindings", total);
  }

  /**
   * Any numeric priority at or below 2 counts as an error. An empty or non-numeric priority, such
   * as the empty string getString returns for a missing field, never fails the gate.
   */
  private static boolean isErrorPriority(String priority) {
    try {
      return Integer.parseInt(priority.trim()) <= 2;
    } catch (NumberFormatException e) {
      return false;
    }
  }

  /**
   * A missing field, a JSON null or a value that cannot be read as an int all yield 0, so callers
   * never need a null check.
   */
  private static int getInt(JsonObject obj, String field) {
    if (obj == null || !obj.has(field) || obj.get(field) instanceof JsonNull) {
      return 0;
    }
    try {
      return obj.get(field).getAsInt();
    } catch (RuntimeException e) {
      return 0;
    }
  }

  /**
   * A missing field or a JSON null yields an empty string, which the ATC title check and the
   * coverage name fallback rely on.
   */
  private static String getString(JsonObject obj, String field) {
    if (obj == null || !obj.has(field) || obj.get(field) instanceof JsonNull) {
      return "";
    }
    return obj.get(field).getAsString();
  }
}
