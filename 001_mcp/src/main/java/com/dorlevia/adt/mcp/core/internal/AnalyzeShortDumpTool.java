/*
 * Reads one ABAP short dump through an ADT client and turns it into a text report with a fixed
 * label column. execute normalizes the dump ID and fetches the dump reference as XML turned into
 * JSON. Only when that reference has language EN and a 'contents' link with a URI and a content
 * type does it fetch the dump text and hand it, with the reference's chapters, to SapDumpParser.
 * The header lines come from the reference. The termination point, source, stack and variables
 * come from the parser, and a class method's source is read again from the system. Each part that
 * cannot be built adds an entry to a gaps list, and these entries end the report.
 */
package com.dorlevia.adt.mcp.core.internal;

import com.dorlevia.adt.mcp.tools.BridgeRegistry;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * The tool {@code sap_analyze_short_dump}. It reads one ABAP short dump by its
 * dump ID and writes a compact text.
 */
public class AnalyzeShortDumpTool extends BaseTool {

    /**
     * Accept type of the request for the dump reference; it is package-private, not private.
     */
    static final String MIME_DUMP_XML = "application/vnd.sap.adt.runtime.dump.v1+xml";

    private static final String CONTENTS_LINK = "contents";
    /**
     * Key in the reference's links; its presence is one of the two conditions for a termination
     * point in appendTerminationSection.
     */
    private static final String TERMINATION_RELATION
            = "http://www.sap.com/adt/relations/runtime/dump/termination";

    /**
     * Left-aligned label column of 12 characters; a longer label gets no padding, so its value
     * follows it directly.
     */
    private static final String LABEL_FORMAT = "%-12s";
    /**
     * Matches exactly one escape of two hex digits; decodePercents tests three-character windows
     * against it.
     */
    private static final Pattern PERCENT_ESCAPE = Pattern.compile("%[0-9A-Fa-f]{2}");

    public AnalyzeShortDumpTool(BridgeRegistry bridgeRegistry) {
        super(bridgeRegistry);
    }

    @Override
    public String getName() {
        return "sap_analyze_short_dump";
    }

    @Override
    public String getDescription() {
        return "Read one ABAP short dump by its dumpId (from sap_short_dumps) and return a compact text, "
                + "usually under 5 000 chars: a header (dump ID, runtime error, exception, short text, time "
                + "in UTC, user, client), the termination point in the frame form of sap_short_dumps, the "
                + "source at the termination point with the failing line marked '>>', the call stack (one "
                + "line per frame, top first), and the variables of the termination frame as display values, "
                + "each cut to 200 chars. For a class method the source is the current method source, and the "
                + "line is the line inside the method. For the other kinds the source is the source extract "
                + "of the dump with include lines. A 'gaps' line names each part that the tool could not "
                + "build and the reason. The tool reads dump texts in the logon language EN only. The tool "
                + "draws no conclusion.";
    }

    @Override
    protected JsonObject buildInputSchema() {
        JsonObject schema = new JsonObject();
        schema.addProperty("type", "object");

        JsonObject properties = new JsonObject();
        properties.add("dumpId", stringProperty(
                "Dump ID as sap_short_dumps returns it: the URL-encoded path segment after "
                + "/sap/bc/adt/runtime/dump/, with %20 for each blank. Blanks in place of %20 give "
                + "the same dump."));
        schema.add("properties", properties);

        JsonArray required = new JsonArray();
        required.add("dumpId");
        schema.add("required", required);
        return schema;
    }

    @Override
    public String execute(JsonObject arguments) {
        // Normalizing before the request keeps the request path to one segment; empty or
        // multi-segment input fails here with IllegalArgumentException.
        String dumpId = normalizeDumpId(stringArg(arguments, "dumpId"));
        AdtClient client = connectionResolver.resolve(arguments);
        String connectionName = connectionResolver.resolveName(arguments);

        JsonObject header = AdtXml.toJson(
                client.get("/sap/bc/adt/runtime/dump/" + dumpId, MIME_DUMP_XML));
        // A null conversion fails the whole call, because no header field could be read.
        if (header == null) {
            throw new IllegalStateException(
                    "The dump reference of " + dumpId + " is not XML.");
        }

        List<String> gaps = new ArrayList<String>();
        // getString gives "" for an absent language, so a dump without one also counts as not EN,
        // and the gap shows ''.
        String language = getString(header, "language");
        // The parser stays null when the dump text cannot be read; every later text-based part
        // tests it.
        SapDumpParser parser = null;
        if (!"EN".equalsIgnoreCase(language)) {
            gaps.add("text: the dump language is '" + language + "'. The tool reads dump texts "
                    + "in EN only. The short text, the termination point, the source, the stack, "
                    + "and the variables are missing.");
        } else {
            JsonObject contents = link(header, CONTENTS_LINK);
            String contentType = contents == null ? "" : getString(contents, "contentType");
            if (contents == null || getString(contents, "uri").isEmpty() || contentType.isEmpty()) {
                gaps.add("text: the dump reference has no link 'contents' with a content type. "
                        + "The short text, the termination point, the source, the stack, "
                        + "and the variables are missing.");
            } else {
                // The contents link supplies both the URI and the accept type of the text request.
                String dumpText = client.get(getString(contents, "uri"), contentType);
                parser = new SapDumpParser(dumpText, header.getAsJsonObject("chapters"));
            }
        }

        StringBuilder out = new StringBuilder();
        appendField(out, "dump", connectionName + " " + dumpId);
        appendField(out, "error", orDash(getString(header, "error")));
        appendField(out, "exception", orDash(getString(header, "exception")));
        // A null text means the chapter is missing and adds a gap; an empty text only prints '-'.
        String shortText = parser == null ? null : parser.readKap0Text();
        if (parser != null && shortText == null) {
            gaps.add("short text: the dump has no chapter kap0.");
        }
        appendField(out, "short text",
                shortText == null || shortText.isEmpty() ? "-" : shortText);
        // The header's author is passed so that the ID's user part can be checked; a null result
        // prints '-' as the client.
        String statusCode = extractStatusCode(dumpId, getString(header, "author"));
        if (statusCode == null) {
            gaps.add("client: the dump ID has an unknown layout.");
        }
        appendField(out, "time",
                orDash(getString(header, "datetime"))
                        + "  user " + orDash(getString(header, "author"))
                        + "  client " + (statusCode == null ? "-" : statusCode));

        if (parser != null) {
            appendTerminationSection(out, client, header, parser, gaps);
            // The parser's own problems come after the gaps found while building the sections.
            gaps.addAll(parser.getProblems());
        }

        if (!gaps.isEmpty()) {
            appendBlankLine(out);
            for (String gap : gaps) {
                appendField(out, "gaps", gap);
            }
        }
        // stripTrailing drops the line feed after the last line, and any blank line before it.
        return out.toString().stripTrailing();
    }

    private void appendTerminationSection(StringBuilder out, AdtClient client, JsonObject header,
            SapDumpParser parser, List<String> gaps) {
        // A null list means chapter kap11 is missing; an empty list means the chapter has no rows.
        // The first frame is the top of the stack and serves as the termination frame.
        List<DumpFrame> frames = parser.readKap11Rows();
        boolean hasTermination = link(header, TERMINATION_RELATION) != null;
        boolean hasSourceChapter = parser.hasSection("kap8");
        DumpFrame term = frames == null || frames.isEmpty() ? null : frames.get(0);

        // A termination point needs both the termination link and chapter kap8; the gap names
        // which of the two are missing.
        if (!hasTermination || !hasSourceChapter) {
            StringBuilder missing = new StringBuilder();
            if (!hasTermination) {
                missing.append(hasSourceChapter ? "no termination link" : "no termination link and no chapter kap8");
            } else {
                missing.append("no chapter kap8");
            }
            gaps.add("terminated, source, variables: the dump has no ABAP termination point ("
                    + missing + ").");
        } else if (term == null) {
            gaps.add("terminated, source, variables: the dump has no stack frame in chapter kap11.");
        } else {
            appendField(out, "terminated", term.format());
            appendBlankLine(out);
            appendSource(out, client, parser, term, gaps);
        }

        // The stack is written even when there is no termination point.
        appendBlankLine(out);
        if (frames == null) {
            gaps.add("stack: the dump has no chapter kap11.");
        } else {
            appendStack(out, frames);
        }

        // Same condition under which the terminated line was written, so variables only follow a
        // written termination frame.
        if (hasTermination && hasSourceChapter && term != null) {
            appendBlankLine(out);
            appendVariables(out, parser, term, gaps);
        }
    }

    private void appendSource(StringBuilder out, AdtClient client, SapDumpParser parser,
            DumpFrame term, List<String> gaps) {
        // For a method frame the current method source is read. Any RuntimeException from that
        // read adds a gap and falls through to the dump's own extract below.
        if (term.isMethod()) {
            try {
                List<String> source = readMethodSource(client, term.className(), term.methodName());
                appendField(out, "source", term.source());
                if (term.line > source.size()) {
                    gaps.add("source: line " + term.line + " of the dump is outside the method source ("
                            + source.size() + " lines). The tool marked no line.");
                }
                for (int i = 0; i < source.size(); i++) {
                    appendSourceLine(out, i + 1, source.get(i), (i + 1) == term.line);
                }
                return;
            } catch (RuntimeException ex) {
                gaps.add("source: the method source read failed (" + ex.getMessage()
                        + "). The source below is the source extract of the dump.");
            }
        }

        List<SapDumpParser.Line> lines = parser.readLineTable();
        String label = term.source();
        // A frame whose program and include map to no source name gets a label built from the raw
        // program and include.
        if (label == null) {
            label = "unmapped program " + term.program + " include " + term.include;
        }
        if (lines == null || lines.isEmpty()) {
            appendField(out, "source", label);
            gaps.add("source: the chapter kap8 holds no source line.");
            return;
        }
        appendField(out, "source", label + " (source extract of the dump, lines "
                + lines.get(0).lineNumber + "-" + lines.get(lines.size() - 1).lineNumber + ")");
        boolean marked = false;
        for (SapDumpParser.Line line : lines) {
            appendSourceLine(out, line.lineNumber, line.text, line.flagged);
            // Becomes true once any extract line is flagged; a flagged line prints with '>>'.
            marked |= line.flagged;
        }
        if (!marked) {
            gaps.add("source: the source extract has no marked line.");
        }
    }

    /**
     * Reads the implementation lines of a class method from the class structure
     * and the source that holds the implementation.
     */
    private static List<String> readMethodSource(AdtClient client, String className, String methodName) {
        // Resolves the method in the class structure; the result's object carries the
        // implementation line range and path.
        ObjectStructureReader.StructureResult resolved = ObjectStructureReader.resolveElement(
                client, "CLAS", className, null, methodName);
        JsonObject method = resolved.object;
        // Thrown exceptions are caught in appendSource and become a gap.
        if (!method.has("implStart")) {
            throw new IllegalArgumentException(
                    "the method " + methodName + " has no implementation line range");
        }
        int start = method.get("implStart").getAsInt();
        // Without implEnd the range is the single line implStart.
        int end = method.has("implEnd") ? method.get("implEnd").getAsInt() : start;
        String implPath = method.has("implPath") ? method.get("implPath").getAsString() : "";

        String path = ObjectStructureReader.sourcePath(resolved.type, implPath);
        String text = ObjectStructureReader.readSource(client, path);
        // The -1 limit keeps trailing empty strings, so a text ending in a line break counts one
        // extra empty line. A null text counts as one empty line.
        String[] lines = (text == null ? "" : text).split("\r?\n", -1);
        // The range is 1-based and inclusive: start 5 and end 9 copy array indexes 4 to 8, five
        // lines.
        if (start < 1 || end > lines.length || end < start) {
            throw new IllegalArgumentException("the line range " + start + "-" + end
                    + " of the method " + methodName + " is outside the source (" + lines.length + " lines)");
        }
        List<String> extract = new ArrayList<String>();
        for (int i = start - 1; i < end; i++) {
            extract.add(lines[i]);
        }
        return extract;
    }

    private static void appendStack(StringBuilder out, List<DumpFrame> frames) {
        // Singular 'frame' only for exactly one frame.
        appendField(out, "stack", frames.size() + (frames.size() == 1 ? " frame" : " frames")
                + ", top first");
        // The number column is at least 1 wide and the name column at least 8, each growing to the
        // widest entry. Frames numbered 1 to 12 give a width of 2, so frame 1 prints as ' 1'.
        int numWidth = 1;
        int nameWidth = 8;
        for (DumpFrame frame : frames) {
            numWidth = Math.max(numWidth, String.valueOf(frame.number).length());
            nameWidth = Math.max(nameWidth, frame.name.length());
        }
        for (DumpFrame frame : frames) {
            out.append(String.format("%" + numWidth + "d %-" + nameWidth + "s ",
                            frame.number, frame.name))
                    .append(frame.termination()).append('\n');
        }
    }

    private static void appendVariables(StringBuilder out, SapDumpParser parser, DumpFrame term,
            List<String> gaps) {
        // The variables block is looked up by the termination frame's number in chapter kap10.
        SapDumpParser.Structure structure = parser.readComponent(term.number);
        if (structure == null) {
            gaps.add("variables: the chapter kap10 has no block for frame " + term.number + ".");
            return;
        }
        // An empty block name falls back to the frame's default label.
        String name = structure.name.isEmpty() ? term.defaultLabel : structure.name;
        if (structure.fields.isEmpty()) {
            appendField(out, "variables", "frame " + term.number + " (" + name + "): no variables");
            return;
        }
        appendField(out, "variables", "frame " + term.number + " (" + name + ")");
        // Names are padded to the longest name plus two blanks: names LV_A and LS_DATA give a
        // 9-character column.
        int nameWidth = 0;
        for (SapDumpParser.Field field : structure.fields) {
            nameWidth = Math.max(nameWidth, field.name.length());
        }
        for (SapDumpParser.Field field : structure.fields) {
            String line = String.format("%-" + (nameWidth + 2) + "s", field.name) + field.value;
            // A cut value gets a note with the field's length.
            if (field.isTruncated()) {
                line += " [cut: " + field.length + " chars]";
            }
            // stripTrailing removes the padding when a value is empty.
            out.append(line.stripTrailing()).append('\n');
        }
    }

    private static void appendSourceLine(StringBuilder out, int lineNumber, String text, boolean marked) {
        // Two blanks in place of '>>' keep unmarked lines aligned with the marked one, for example
        // '>>   7  text' against '     8  text'.
        String prefix = marked ? ">>" : "  ";
        String line = prefix + String.format("%4d", lineNumber) + "  " + text;
        out.append(line.stripTrailing()).append('\n');
    }

    /** One field line: the label in a 12 character column, then the value. */
    private static void appendField(StringBuilder out, String label, String value) {
        out.append(String.format(LABEL_FORMAT, label)).append(value).append('\n');
    }

    /** Adds one empty line, but never two empty lines in a row. */
    private static void appendBlankLine(StringBuilder out) {
        int length = out.length();
        // An empty builder gets no line, so the report never starts with a blank line.
        if (length > 0 && (length < 2
                || out.charAt(length - 1) != '\n' || out.charAt(length - 2) != '\n')) {
            out.append('\n');
        }
    }

    /**
     * Reduces an input to the dump ID path segment, with %20 for each blank, and
     * refuses an input that is more than one path segment. Both the raw form
     * (blanks) and the encoded form (%20) give the same dump.
     */
    static String normalizeDumpId(String dumpId) {
        // Null, empty and blank input all fail with one message.
        if (dumpId == null || dumpId.trim().isEmpty()) {
            throw new IllegalArgumentException(
                    "Parameter 'dumpId' is required. sap_short_dumps lists the dump IDs.");
        }
        String id = dumpId.strip();
        // Everything up to and including a known prefix is cut, so a full dump URL works as input
        // too.
        for (String prefix : new String[] {
                "/sap/bc/adt/runtime/dump/", "/sap/bc/adt/vit/runtime/dumps/" }) {
            int at = id.indexOf(prefix);
            if (at >= 0) {
                id = id.substring(at + prefix.length());
            }
        }
        // Blanks are encoded first, so the returned form always uses %20.
        String blanksEscaped = id.replace(" ", "%20");
        // Checks run on the decoded form so that an escape cannot hide a separator: '%2F' decodes
        // to '/' and is refused.
        String decoded = decodePercents(blanksEscaped);
        for (char c : decoded.toCharArray()) {
            // After decoding, a '%' remains only from a percent that starts no valid escape, or
            // from a double escape such as '%252F', so both are refused.
            if (c == '/' || c == '\\' || c == '?' || c == '#' || c == '%' || c == '&' || c < 0x20) {
                throw new IllegalArgumentException("Parameter 'dumpId' holds the character '" + c
                        + "'. A dump ID is one path segment. Value: " + dumpId);
            }
        }
        if (decoded.indexOf("..") >= 0) {
            throw new IllegalArgumentException(
                    "Parameter 'dumpId' holds '..'. A dump ID is one path segment.");
        }
        // The encoded form is returned, with any other escapes kept as given.
        return blanksEscaped;
    }

    private static String decodePercents(String value) {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '%' && i + 3 <= value.length()
                    && PERCENT_ESCAPE.matcher(value.substring(i, i + 3)).matches()) {
                // Each escape becomes one char of that code, for example '%41' becomes 'A'. A '%'
                // without two hex digits is copied as is.
                result.append((char) Integer.parseInt(value.substring(i + 1, i + 3), 16));
                i += 2;
            } else {
                result.append(c);
            }
        }
        return result.toString();
    }

    /**
     * Takes the client out of the dump ID: of four blank-separated parts, the
     * part after the user is the client.
     */
    static String extractStatusCode(String dumpId, String user) {
        // Splits on runs of blanks: 'A%20USER1%20100%20B' with user USER1 gives the parts A,
        // USER1, 100 and B and returns 100. Three or five parts, another user, or a client that is
        // not three digits give null.
        String decoded = dumpId.replace("%20", " ").trim();
        String[] parts = decoded.split(" +");
        if (parts.length == 4 && parts[1].equalsIgnoreCase(user) && parts[2].matches("\\d{3}")) {
            return parts[2];
        }
        return null;
    }

    private static JsonObject link(JsonObject feed, String name) {
        JsonObject links = feed.getAsJsonObject("links");
        // A missing links object or a missing name both give null.
        return links == null || !links.has(name) ? null : links.getAsJsonObject(name);
    }

    private static String orDash(String value) {
        return value == null || value.isEmpty() ? "-" : value;
    }

    private static String getString(JsonObject object, String name) {
        // Absent and JSON null both give "", so callers test isEmpty and never null.
        return object.has(name) && !object.get(name).isJsonNull()
                ? object.get(name).getAsString() : "";
    }
}
