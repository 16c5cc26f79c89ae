/*
 * The formatted text holds only three chapters: the short text, an extract of at most five source
 * lines and the call rows. A short dump on the SAP system carries many more chapters, such as what
 * happened, the error analysis and how to correct the error.
 */
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Part of the SAP system stand-in: the short dumps of its data file as the runtime dumps feed
 * (newest first, filtered by the query's terms, in pages of $top with a next link), each dump's reference
 * document and its formatted text with the short text (kap0), the source extract around the
 * termination line (kap8, from the program's active source) and the call stack (kap11).
 */
final class Dumps {

    private static final String RULE = "-".repeat(60);

    private Dumps() {
    }

    static void call(Iterable<JsonElement> dumps, Function<String, String> sources, Function<String, String> packages,
            SapSystemStandIn.Call call) {
        String path = call.path;
        if (path.equals(SapSystemStandIn.ADT + "/runtime/dumps")) {
            call.reply(200, "application/atom+xml;type=feed", feed(dumps, packages, call.query));
            return;
        }
        String rest = path.substring((SapSystemStandIn.ADT + "/runtime/dump/").length());
        boolean formatted = rest.endsWith("/formatted");
        String id = formatted ? rest.substring(0, rest.length() - "/formatted".length()) : rest;
        for (JsonElement element : dumps) {
            JsonObject dump = element.getAsJsonObject();
            if (dump.get("id").getAsString().equals(id)) {
                if (formatted) {
                    String[] text = text(dump, sources);
                    call.reply(200, "text/plain", text[0]);
                } else {
                    call.reply(200, "application/vnd.sap.adt.runtime.dump.v1+xml", reference(dump, sources));
                }
                return;
            }
        }
        call.fail(404, "ExceptionResourceNotFound", "Short dump " + id + " does not exist.");
    }

    private static String feed(Iterable<JsonElement> dumps, Function<String, String> packages, Map<String, String> query) {
        int top = Integer.parseInt(query.getOrDefault("$top", "50"));
        int skip = Integer.parseInt(query.getOrDefault("$skip", "0"));
        String filter = query.getOrDefault("$query", "");
        List<JsonObject> matching = new ArrayList<>();
        for (JsonElement element : dumps) {
            if (matches(element.getAsJsonObject(), filter, packages)) {
                matching.add(element.getAsJsonObject());
            }
        }
        matching.sort(Comparator.comparing((JsonObject dump) -> dump.get("time").getAsString()).reversed());
        StringBuilder out = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><atom:feed"
                + " xmlns:atom=\"http://www.w3.org/2005/Atom\">");
        if (skip + top < matching.size()) {
            out.append("<atom:link rel=\"next\" href=\"").append(SapSystemStandIn.xml(SapSystemStandIn.ADT
                    + "/runtime/dumps?$top=" + top + "&$skip=" + (skip + top)
                    + (filter.isEmpty() ? "" : "&$query=" + URLEncoder.encode(filter, StandardCharsets.UTF_8)))).append("\"/>");
        }
        for (JsonObject dump : matching.subList(Math.min(skip, matching.size()), Math.min(skip + top, matching.size()))) {
            JsonObject top0 = dump.getAsJsonArray("frames").get(0).getAsJsonObject();
            out.append("<atom:entry><atom:id>").append(SapSystemStandIn.ADT).append("/runtime/dump/")
                    .append(SapSystemStandIn.xml(dump.get("id").getAsString().replace(" ", "%20")))
                    .append("</atom:id><atom:title>").append(SapSystemStandIn.xml(dump.get("error").getAsString()))
                    .append("</atom:title><atom:updated>").append(dump.get("time").getAsString())
                    .append("</atom:updated><atom:author><atom:name>").append(dump.get("user").getAsString())
                    .append("</atom:name></atom:author><atom:category term=\"").append(dump.get("error").getAsString())
                    .append("\" label=\"error\"/><atom:category term=\"").append(dump.get("program").getAsString())
                    .append("\" label=\"program\"/><atom:summary>").append(SapSystemStandIn.xml(frameRows(top0, 1)))
                    .append("</atom:summary></atom:entry>");
        }
        return out.append("</atom:feed>").toString();
    }

    /**
     * Whether the dump meets each term of the query: equals() on user, runtimeError, objectName (the
     * program, or the class of a class pool, the group of a function pool) and package (that
     * object's package), and the greaterOrEquals()/lessOrEquals() bounds on datetime.
     */
    private static boolean matches(JsonObject dump, String filter, Function<String, String> packages) {
        String program = dump.get("program").getAsString();
        String object = program.matches(".{30}CP") ? program.substring(0, 30).replaceAll("=+$", "")
                : program.startsWith("SAPL") ? program.substring(4) : program;
        String time = dump.get("time").getAsString().substring(0, 19);
        Matcher term = Pattern.compile("(\\w+)\\((\\w+),([^)]*)\\)").matcher(filter);
        while (term.find()) {
            String value = SapSystemStandIn.decode(term.group(3));
            boolean met = switch (term.group(2)) {
                case "user" -> dump.get("user").getAsString().equalsIgnoreCase(value);
                case "runtimeError" -> dump.get("error").getAsString().equalsIgnoreCase(value);
                case "objectName" -> object.equalsIgnoreCase(value) || program.equalsIgnoreCase(value);
                case "package" -> packages.apply(object).equalsIgnoreCase(value);
                case "datetime" -> term.group(1).equals("greaterOrEquals") ? time.compareTo(value.substring(0, 19)) >= 0
                        : time.compareTo(value.substring(0, 19)) <= 0;
                default -> true;
            };
            if (!met) {
                return false;
            }
        }
        return true;
    }

    private static String reference(JsonObject dump, Function<String, String> sources) {
        String id = dump.get("id").getAsString().replace(" ", "%20");
        JsonObject top = dump.getAsJsonArray("frames").get(0).getAsJsonObject();
        int[] chapters = text(dump, sources)[1].chars().toArray();
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><dump:dump xmlns:dump=\"http://www.sap.com/adt/runtime/dump\""
                + " xmlns:atom=\"http://www.w3.org/2005/Atom\" error=\"" + dump.get("error").getAsString()
                + "\" exception=\"" + dump.get("exception").getAsString() + "\" author=\"" + dump.get("user").getAsString()
                + "\" datetime=\"" + dump.get("time").getAsString() + "\" language=\"EN\">"
                + "<atom:link rel=\"contents\" type=\"text/plain\" href=\"" + SapSystemStandIn.ADT + "/runtime/dump/" + id
                + "/formatted\"/><atom:link rel=\"http://www.sap.com/adt/relations/runtime/dump/termination\" href=\""
                + SapSystemStandIn.ADT + "/programs/programs/" + top.get("program").getAsString().toLowerCase() + "/source/main#start="
                + top.get("line").getAsInt() + "\"/><dump:chapters><dump:chapter name=\"kap0\" line=\"" + chapters[0]
                + "\"/><dump:chapter name=\"kap8\" line=\"" + chapters[1] + "\"/><dump:chapter name=\"kap11\" line=\""
                + chapters[2] + "\"/></dump:chapters></dump:dump>";
    }

    /** The formatted text, and the start lines of kap0, kap8 and kap11 as characters. */
    private static String[] text(JsonObject dump, Function<String, String> sources) {
        List<String> lines = new ArrayList<>();
        StringBuilder starts = new StringBuilder();
        starts.append((char) (lines.size() + 1));
        lines.add("Short Text");
        lines.add(RULE);
        lines.add("|" + dump.get("text").getAsString() + "|");
        lines.add(RULE);
        JsonObject top = dump.getAsJsonArray("frames").get(0).getAsJsonObject();
        starts.append((char) (lines.size() + 1));
        lines.add("Source Code Extract");
        lines.add(RULE);
        lines.add("|Line |" + String.format("%-72s", "SourceCde") + "|");
        lines.add(RULE);
        // The extract is cut from the program's active source as it stands when the request comes
        // in, so it follows any later activation. The SAP system instead keeps the source extract
        // it wrote into the dump when the program terminated.
        String[] source = sources.apply(top.get("program").getAsString()).split("\n", -1);
        int line = top.get("line").getAsInt();
        for (int i = Math.max(1, line - 2); i <= Math.min(source.length, line + 2); i++) {
            lines.add("|" + (i == line ? ">>>>>" : String.format("%5d", i)) + "|" + String.format("%-72s", source[i - 1]) + "|");
        }
        lines.add(RULE);
        starts.append((char) (lines.size() + 1));
        lines.add("Active Calls/Events");
        lines.add(RULE);
        lines.add("|No. Ty.          Program                      Include                      Line |");
        lines.add(RULE);
        int number = 1;
        for (JsonElement frame : dump.getAsJsonArray("frames")) {
            for (String row : frameRows(frame.getAsJsonObject(), number++).split("\n")) {
                lines.add(row);
            }
        }
        lines.add(RULE);
        return new String[] {String.join("\n", lines) + "\n", starts.toString()};
    }

    /** One kap11 row and the indented row with the call below it. */
    private static String frameRows(JsonObject frame, int number) {
        return String.format("|%3d %-12s %s %s %d |", number, frame.get("type").getAsString(),
                frame.get("program").getAsString(), frame.get("include").getAsString(), frame.get("line").getAsInt())
                + "\n|      " + frame.get("call").getAsString() + "|";
    }
}
