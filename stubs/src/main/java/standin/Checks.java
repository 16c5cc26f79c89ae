package standin;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Part of the SAP system stand-in: the checks. A check run reports the lines that break its own
 * plain rules (a block without its END statement, an END without its block, a last statement
 * without a period); ATC reports text literals in WRITE and MESSAGE statements; ABAP Unit runs
 * each test method of the class's test include (a method calling cl_abap_unit_assert=>fail fails)
 * and measures the statements of the methods the tests call; the quick fix "declare local
 * variable" is offered for a name that its method does not declare.
 */
final class Checks {

    private static final String ADT = SapSystemStandIn.ADT;
    private static final Map<String, String> BLOCKS = Map.ofEntries(Map.entry("METHOD", "ENDMETHOD"),
            Map.entry("FORM", "ENDFORM"), Map.entry("MODULE", "ENDMODULE"), Map.entry("FUNCTION", "ENDFUNCTION"),
            Map.entry("IF", "ENDIF"), Map.entry("LOOP", "ENDLOOP"), Map.entry("DO", "ENDDO"),
            Map.entry("WHILE", "ENDWHILE"), Map.entry("CASE", "ENDCASE"), Map.entry("TRY", "ENDTRY"),
            Map.entry("CLASS", "ENDCLASS"), Map.entry("INTERFACE", "ENDINTERFACE"));
    private static final Pattern ARTIFACT = Pattern.compile(
            "<chkrun:artifact[^>]*chkrun:uri=\"([^\"]+)\"[^>]*><chkrun:content>([^<]*)</chkrun:content>");
    private static final Pattern METHOD = Pattern.compile("^\\s*METHOD\\s+(\\w+)\\s*\\.(.*?)ENDMETHOD\\.",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL | Pattern.MULTILINE);
    private static final Pattern TEXT_LITERAL = Pattern.compile("'[^']*'(?!\\()");

    private final Function<String, SapSystemStandIn.SapObject> objects;
    private final Map<String, List<String>> worklists = new LinkedHashMap<>();
    private final Map<String, String> measurements = new LinkedHashMap<>();

    Checks(Function<String, SapSystemStandIn.SapObject> objects) {
        this.objects = objects;
    }

    /** Answers a checks request; false when the path is none of the checks. */
    boolean call(SapSystemStandIn.Call call) {
        String path = call.path;
        if (path.equals(ADT + "/checkruns") && "POST".equals(call.method)) {
            call.reply(200, "application/vnd.sap.adt.checkmessages+xml", checkRun(call.body));
        } else if (path.equals(ADT + "/checkruns/reporters")) {
            call.reply(200, "application/vnd.sap.adt.reporters+xml", "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                    + "<chkrun:checkReporters xmlns:chkrun=\"http://www.sap.com/adt/checkrun\">"
                    + "<chkrun:reporter chkrun:name=\"abapCheckRun\"><chkrun:supportedType>PROG*</chkrun:supportedType>"
                    + "<chkrun:supportedType>CLAS*</chkrun:supportedType><chkrun:supportedType>INTF*</chkrun:supportedType>"
                    + "<chkrun:supportedType>FUGR*</chkrun:supportedType></chkrun:reporter></chkrun:checkReporters>");
        } else if (path.equals(ADT + "/atc/customizing")) {
            call.reply(200, "application/xml", "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                    + "<atc:customizing xmlns:atc=\"http://www.sap.com/adt/atc\"><properties>"
                    + "<property name=\"systemCheckVariant\" value=\"DEFAULT\"/></properties></atc:customizing>");
        } else if (path.equals(ADT + "/atc/worklists") && "POST".equals(call.method)) {
            if (!"DEFAULT".equalsIgnoreCase(call.query.getOrDefault("checkVariant", ""))) {
                call.fail(400, "ExceptionAtcCheckVariant", "Check variant " + call.query.get("checkVariant")
                        + " does not exist.");
                return true;
            }
            String id = String.format("%032X", worklists.size() + 1);
            worklists.put(id, new ArrayList<>());
            call.reply(200, "text/plain", id);
        } else if (path.equals(ADT + "/atc/runs") && "POST".equals(call.method)) {
            atcRun(call);
        } else if (path.startsWith(ADT + "/atc/worklists/")) {
            List<String> findings = worklists.get(path.substring((ADT + "/atc/worklists/").length()));
            if (findings == null) {
                call.fail(404, "ExceptionResourceNotFound", "Worklist " + path + " does not exist.");
            } else {
                call.reply(200, "application/atc.worklist.v1+xml", "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                        + "<atcworklist:worklist xmlns:atcworklist=\"http://www.sap.com/adt/atc/worklist\""
                        + " xmlns:atcobject=\"http://www.sap.com/adt/atc/object\" xmlns:atcfinding="
                        + "\"http://www.sap.com/adt/atc/finding\" xmlns:adtcore=\"http://www.sap.com/adt/core\">"
                        + "<atcworklist:objects>" + String.join("", findings) + "</atcworklist:objects></atcworklist:worklist>");
            }
        } else if (path.equals(ADT + "/abapunit/testruns") && "POST".equals(call.method)) {
            unitRun(call);
        } else if (path.startsWith(ADT + "/runtime/traces/coverage/measurements/") && "POST".equals(call.method)) {
            String id = path.substring((ADT + "/runtime/traces/coverage/measurements/").length()).replace("/statements", "");
            String object = measurements.get(id);
            if (object == null) {
                call.fail(404, "ExceptionResourceNotFound", "Measurement " + path + " does not exist.");
            } else if (path.endsWith("/statements")) {
                call.reply(200, "application/xml", statements(objects.apply(object), call.body));
            } else {
                call.reply(200, "application/vnd.sap.adt.coverage.measurements.v1+xml", coverage(objects.apply(object), path));
            }
        } else if (path.equals(ADT + "/quickfixes/evaluation") && "POST".equals(call.method)) {
            call.reply(200, "application/xml", evaluate(call));
        } else if (path.equals(ADT + "/quickfixes/declare_local_variable") && "POST".equals(call.method)) {
            call.reply(200, "application/xml", declare(call));
        } else {
            return false;
        }
        return true;
    }

    private String checkRun(String body) {
        Matcher reference = Pattern.compile("chkrun:checkObject adtcore:uri=\"([^\"?]+)[^\"]*\" chkrun:version=\"(\\w*)\"")
                .matcher(body);
        reference.find();
        String uri = SapSystemStandIn.unescape(reference.group(1));
        SapSystemStandIn.SapObject object = objects.apply(uri);
        StringBuilder out = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<chkrun:checkRunReports xmlns:chkrun=\"http://www.sap.com/adt/checkrun\">");
        if (object == null) {
            return out.append("<chkrun:checkReport chkrun:reporter=\"abapCheckRun\" chkrun:status=\"notProcessed\""
                    + " chkrun:statusText=\"Object ").append(SapSystemStandIn.xml(uri))
                    .append(" does not exist\"/></chkrun:checkRunReports>").toString();
        }
        Map<String, String> parts = new LinkedHashMap<>(object.active);
        if ("inactive".equals(reference.group(2))) {
            parts.putAll(object.inactive);
        }
        // DDIC documents are XML, no source
        parts.keySet().removeAll(List.of("document", "properties"));
        Matcher artifact = ARTIFACT.matcher(body);
        while (artifact.find()) {
            String part = artifact.group(1).contains("/includes/")
                    ? artifact.group(1).substring(artifact.group(1).lastIndexOf('/') + 1).toLowerCase() : "main";
            parts.put(part, new String(Base64.getDecoder().decode(artifact.group(2)), StandardCharsets.UTF_8)
                    .replace("\r\n", "\n"));
        }
        out.append("<chkrun:checkReport chkrun:reporter=\"abapCheckRun\" chkrun:triggeringUri=\"")
                .append(SapSystemStandIn.xml(object.uri)).append("\" chkrun:status=\"processed\" chkrun:statusText=\"Object ")
                .append(SapSystemStandIn.xml(object.text("name"))).append(" has been checked\"><chkrun:checkMessageList>");
        parts.forEach((part, source) -> {
            for (String[] error : syntaxErrors(source)) {
                out.append("<chkrun:checkMessage chkrun:uri=\"").append(SapSystemStandIn.xml(object.uri))
                        .append("main".equals(part) ? "/source/main" : "/includes/" + part)
                        .append("#start=").append(error[0]).append(",").append(error[1])
                        .append("\" chkrun:type=\"E\" chkrun:shortText=\"").append(SapSystemStandIn.xml(error[2])).append("\"/>");
            }
        });
        return out.append("</chkrun:checkMessageList></chkrun:checkReport></chkrun:checkRunReports>").toString();
    }

    /** Line, column and text of each error the plain rules find. */
    static List<String[]> syntaxErrors(String source) {
        List<String[]> errors = new ArrayList<>();
        Deque<String[]> open = new ArrayDeque<>();
        String[] lines = source.split("\n", -1);
        boolean statementStart = true;
        int lastLine = 0;
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i].replaceAll("\".*$", "").stripTrailing();
            if (line.isBlank() || line.startsWith("*")) {
                continue;
            }
            lastLine = i;
            String column = String.valueOf(line.length() - line.stripLeading().length());
            String word = line.trim().split("[\\s.:,]+")[0].toUpperCase();
            if (statementStart && BLOCKS.containsKey(word) && !line.toUpperCase().matches(".*\\b(DEFERRED|LOAD)\\b.*")) {
                open.push(new String[] {word, String.valueOf(i + 1), column});
            } else if (statementStart && word.startsWith("END") && BLOCKS.containsValue(word)) {
                if (open.isEmpty() || !BLOCKS.get(open.peek()[0]).equals(word)) {
                    errors.add(new String[] {String.valueOf(i + 1), column, open.isEmpty()
                            ? "\"" + word + "\" is not expected: no block is open."
                            : "\"" + word + "\" is not expected: the " + open.peek()[0] + " of line "
                                    + open.peek()[1] + " has no " + BLOCKS.get(open.peek()[0]) + "."});
                } else {
                    open.pop();
                }
            }
            statementStart = line.endsWith(".");
        }
        if (!statementStart) {
            errors.add(new String[] {String.valueOf(lastLine + 1), "0", "The last statement is not concluded by a period."});
        }
        for (String[] block : open) {
            errors.add(new String[] {block[1], block[2], "\"" + block[0] + "\" has no closing " + BLOCKS.get(block[0]) + "."});
        }
        return errors;
    }

    private void atcRun(SapSystemStandIn.Call call) {
        List<String> findings = worklists.get(call.query.getOrDefault("worklistId", ""));
        if (findings == null) {
            call.fail(404, "ExceptionResourceNotFound", "Worklist " + call.query.get("worklistId") + " does not exist.");
            return;
        }
        findings.clear();
        Matcher reference = Pattern.compile("adtcore:uri=\"([^\"]+)\"").matcher(call.body);
        while (reference.find()) {
            SapSystemStandIn.SapObject object = objects.apply(SapSystemStandIn.unescape(reference.group(1)));
            if (object == null) {
                continue;
            }
            StringBuilder found = new StringBuilder();
            object.active.forEach((part, source) -> {
                String[] lines = source.split("\n", -1);
                for (int i = 0; i < lines.length; i++) {
                    Matcher literal = TEXT_LITERAL.matcher(lines[i]);
                    if (lines[i].trim().toUpperCase().matches("(WRITE|MESSAGE)\\b.*") && literal.find()) {
                        found.append("<atcfinding:finding adtcore:uri=\"").append(object.uri).append("/findings/").append(i + 1)
                                .append("\" atcfinding:location=\"").append(object.uri)
                                .append("main".equals(part) ? "/source/main" : "/includes/" + part)
                                .append("#start=").append(i + 1).append(",").append(literal.start())
                                .append("\" atcfinding:priority=\"3\" atcfinding:checkTitle=\"Text literals\""
                                        + " atcfinding:messageTitle=\"Text literal ")
                                .append(SapSystemStandIn.xml(literal.group())).append(" is not translatable: use a text symbol\"/>");
                    }
                }
            });
            findings.add("<atcobject:object adtcore:uri=\"" + object.uri + "\" adtcore:name=\"" + object.text("name")
                    + "\" adtcore:type=\"" + object.text("type") + "\"><atcobject:findings>" + found
                    + "</atcobject:findings></atcobject:object>");
        }
        call.reply(200, "application/xml", "<?xml version=\"1.0\" encoding=\"utf-8\"?><atcworklist:worklistRun"
                + " xmlns:atcworklist=\"http://www.sap.com/adt/atc/worklist\"><atcworklist:worklistId>"
                + call.query.get("worklistId") + "</atcworklist:worklistId></atcworklist:worklistRun>");
    }

    private void unitRun(SapSystemStandIn.Call call) {
        Matcher reference = Pattern.compile("adtcore:objectReference adtcore:uri=\"([^\"]+)\"").matcher(call.body);
        SapSystemStandIn.SapObject object = reference.find() ? objects.apply(SapSystemStandIn.unescape(reference.group(1))) : null;
        if (object == null) {
            call.fail(404, "ExceptionResourceNotFound", "The object to test does not exist.");
            return;
        }
        StringBuilder out = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><aunit:runResult"
                + " xmlns:aunit=\"http://www.sap.com/adt/aunit\" xmlns:adtcore=\"http://www.sap.com/adt/core\""
                + " xmlns:atom=\"http://www.w3.org/2005/Atom\">");
        if (call.body.contains("<coverage active=\"true\"")) {
            String id = String.valueOf(measurements.size() + 1);
            measurements.put(id, object.uri);
            out.append("<atom:link rel=\"http://www.sap.com/adt/relations/runtime/traces/coverage/measurements\" href=\"")
                    .append(ADT).append("/runtime/traces/coverage/measurements/").append(id).append("\"/>");
        }
        out.append("<program adtcore:uri=\"").append(object.uri).append("\" adtcore:name=\"").append(object.text("name"))
                .append("\"><testClasses>");
        String tests = object.active.getOrDefault("testclasses", "");
        for (String[] method : testMethods(tests)) {
            out.append("<testClass adtcore:name=\"").append(method[0].toUpperCase()).append("\"><testMethods>")
                    .append("<testMethod adtcore:name=\"").append(method[1].toUpperCase()).append("\">");
            Matcher fail = Pattern.compile("cl_abap_unit_assert=>fail\\(\\s*(?:msg\\s*=\\s*)?'([^']*)'", Pattern.CASE_INSENSITIVE)
                    .matcher(method[2]);
            if (fail.find()) {
                out.append("<alerts><alert kind=\"failedAssertion\" severity=\"critical\"><title>")
                        .append(SapSystemStandIn.xml(fail.group(1))).append("</title></alert></alerts>");
            }
            out.append("</testMethod></testMethods></testClass>");
        }
        call.reply(200, "application/vnd.sap.adt.abapunit.testruns.result.v2+xml",
                out.append("</testClasses></program></aunit:runResult>").toString());
    }

    /** Class, method and body of each test method: METHODS x FOR TESTING in a FOR TESTING class. */
    private static List<String[]> testMethods(String source) {
        List<String[]> methods = new ArrayList<>();
        Matcher testClass = Pattern.compile("CLASS\\s+(\\w+)\\s+DEFINITION[^.]*FOR\\s+TESTING[^.]*\\.(.*?)ENDCLASS\\.",
                Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(source);
        while (testClass.find()) {
            Matcher method = Pattern.compile("(?:METHODS:?|,)\\s*(\\w+)\\s+FOR\\s+TESTING", Pattern.CASE_INSENSITIVE)
                    .matcher(testClass.group(2));
            while (method.find()) {
                Matcher body = Pattern.compile("METHOD\\s+" + method.group(1) + "\\s*\\.(.*?)ENDMETHOD\\.",
                        Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(source.substring(testClass.end()));
                methods.add(new String[] {testClass.group(1), method.group(1), body.find() ? body.group(1) : ""});
            }
        }
        return methods;
    }

    /** Statement coverage: a method's statements count as run when a test method calls it. */
    private static String coverage(SapSystemStandIn.SapObject object, String measurement) {
        String tests = object.active.getOrDefault("testclasses", "").toLowerCase();
        Matcher method = METHOD.matcher(object.active.getOrDefault("main", ""));
        StringBuilder nodes = new StringBuilder();
        int total = 0;
        int executed = 0;
        while (method.find()) {
            int statements = (int) method.group(2).lines().filter(line -> line.strip().endsWith(".")).count();
            boolean called = tests.matches("(?s).*(->|=>)" + method.group(1).toLowerCase() + "\\(.*");
            total += statements;
            executed += called ? statements : 0;
            nodes.append("<cov:node><adtcore:objectReference adtcore:uri=\"").append(object.uri).append("/source/main#start=")
                    .append(object.active.get("main").substring(0, method.start()).split("\n", -1).length)
                    .append("\" adtcore:name=\"").append(method.group(1).toUpperCase())
                    .append("\" adtcore:type=\"CLAS/OM\"/><cov:coverage type=\"statement\" total=\"").append(statements)
                    .append("\" executed=\"").append(called ? statements : 0).append("\"/><atom:link rel=\"")
                    .append("http://www.sap.com/adt/relations/runtime/traces/coverage/statements\" href=\"").append(measurement)
                    .append("/statements#").append(method.group(1).toLowerCase()).append("\"/></cov:node>");
        }
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><cov:result xmlns:cov=\"http://www.sap.com/adt/cov\""
                + " xmlns:adtcore=\"http://www.sap.com/adt/core\" xmlns:atom=\"http://www.w3.org/2005/Atom\"><atom:link rel="
                + "\"http://www.sap.com/adt/relations/runtime/traces/coverage/bulkstatements\" href=\"" + measurement
                + "/statements\"/><cov:nodes><cov:node><adtcore:objectReference adtcore:uri=\""
                + object.uri + "\" adtcore:name=\"" + object.text("name") + "\" adtcore:type=\"" + object.text("type")
                + "\"/><cov:coverage type=\"statement\" total=\"" + total + "\" executed=\"" + executed + "\"/><cov:nodes>"
                + nodes + "</cov:nodes></cov:node></cov:nodes></cov:result>";
    }

    /** The statements of each method asked for (statements#method), run when a test calls the method. */
    private static String statements(SapSystemStandIn.SapObject object, String body) {
        String tests = object.active.getOrDefault("testclasses", "").toLowerCase();
        String source = object.active.getOrDefault("main", "");
        StringBuilder out = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><cov:statementsBulkResponse"
                + " xmlns:cov=\"http://www.sap.com/adt/cov\" xmlns:adtcore=\"http://www.sap.com/adt/core\">");
        Matcher asked = Pattern.compile("get=\"[^\"#]*#(\\w+)\"").matcher(body);
        while (asked.find()) {
            Matcher method = METHOD.matcher(source);
            while (method.find()) {
                if (method.group(1).equalsIgnoreCase(asked.group(1))) {
                    boolean called = tests.matches("(?s).*(->|=>)" + asked.group(1).toLowerCase() + "\\(.*");
                    out.append("<statementsResponse name=\"").append(method.group(1).toUpperCase()).append("\">");
                    String[] lines = source.substring(0, method.end(2)).split("\n", -1);
                    int first = source.substring(0, method.start(2)).split("\n", -1).length;
                    for (int line = first + 1; line <= lines.length; line++) {
                        if (lines[line - 1].strip().endsWith(".")) {
                            out.append("<statement executed=\"").append(called).append("\"><adtcore:objectReference adtcore:uri=\"")
                                    .append(object.uri).append("/source/main#start=").append(line).append(",")
                                    .append(lines[line - 1].length() - lines[line - 1].stripLeading().length())
                                    .append("\"/></statement>");
                        }
                    }
                    out.append("</statementsResponse>");
                }
            }
        }
        return out.append("</cov:statementsBulkResponse>").toString();
    }

    /** Offers "declare local variable" when the name at the position is not declared in its method. */
    private String evaluate(SapSystemStandIn.Call call) {
        String[] target = target(call);
        String out = "<?xml version=\"1.0\" encoding=\"utf-8\"?><qf:evaluationResults"
                + " xmlns:qf=\"http://www.sap.com/adt/quickfixes\" xmlns:adtcore=\"http://www.sap.com/adt/core\">";
        if (target != null) {
            out += "<evaluationResult><adtcore:objectReference adtcore:uri=\"" + ADT + "/quickfixes/declare_local_variable\""
                    + " adtcore:type=\"declare_local_variable\" adtcore:name=\"Declare local variable\""
                    + " adtcore:description=\"Declare local variable &lt;b&gt;" + target[0] + "&lt;/b&gt;\"/>"
                    + "<userContent>" + target[0] + "</userContent></evaluationResult>";
        }
        return out + "</qf:evaluationResults>";
    }

    private String declare(SapSystemStandIn.Call call) {
        String[] target = target(call);
        if (target == null) {
            call.fail(400, "ExceptionQuickfix", "The quick fix does not apply at this position.");
            return "";
        }
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><qf:proposalResult xmlns:qf=\"http://www.sap.com/adt/quickfixes\""
                + " xmlns:adtcore=\"http://www.sap.com/adt/core\"><deltas><unit><adtcore:objectReference adtcore:uri=\""
                + target[1] + "#start=" + target[2] + ",1;end=" + target[2] + ",1\"/><content>    DATA "
                + target[0] + " TYPE string.\n</content></unit></deltas></qf:proposalResult>";
    }

    /** Name, source URI and insert line of an undeclared name at the request's position, or null. */
    private static String[] target(SapSystemStandIn.Call call) {
        Matcher position = Pattern.compile("adtcore:uri=\"([^\"#]+)#start=(\\d+),(\\d+)\"").matcher(call.body);
        Matcher content = Pattern.compile("<content>(.*?)</content>", Pattern.DOTALL).matcher(call.body);
        if (!position.find() || !content.find()) {
            return null;
        }
        String[] lines = SapSystemStandIn.unescape(content.group(1)).split("\n", -1);
        int line = Integer.parseInt(position.group(2)) - 1;
        int column = Integer.parseInt(position.group(3)) - 1;
        if (line >= lines.length || column >= lines[line].length()) {
            return null;
        }
        Matcher name = Pattern.compile("\\w+").matcher(lines[line]);
        if (!name.find(column) || name.start() != column) {
            return null;
        }
        int start = line;
        while (start >= 0 && !lines[start].trim().toUpperCase().startsWith("METHOD ")) {
            start--;
        }
        for (int i = Math.max(start, 0); i < line; i++) {
            if (lines[i].toLowerCase().matches(".*\\bdata\\s*\\(?\\s*" + name.group().toLowerCase() + "\\b.*")) {
                return null;
            }
        }
        return start < 0 ? null : new String[] {name.group(), position.group(1), String.valueOf(start + 2)};
    }
}
