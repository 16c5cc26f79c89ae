package com.dorlevia.adt.mcp.core.internal;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One frame of the ABAP call stack of a short dump (a row of chapter kap11): its number, event
 * type, program, include, line and the call path of the indented row below it
 * ({@code ZCL_X=>METHOD}, {@code FORM X}).
 */
final class DumpFrame {

    /** A kap11 row, as in {@link SapDumpParser}. */
    private static final Pattern ROW = Pattern.compile("\\|\\s*(\\d+) (\\S.{11}) (\\S+)\\s+(\\S+)\\s+(\\d+)\\s*\\|");
    private static final Pattern TEXT_ROW = Pattern.compile("\\| {6}(\\S.*?)\\s*\\|?\\s*$");
    private static final Pattern METHOD_CALL = Pattern.compile("(\\S+?)(=>|->)(\\S+)");

    /** How the stack in a dump's summary was read. */
    enum ParseStatus {
        FOUND, UNKNOWN_FORMAT, NONE
    }

    /** The top frame a dump's summary names, if it could be read. */
    static final class ParsedSummary {
        final ParseStatus status;
        final DumpFrame frame;

        ParsedSummary(ParseStatus status, DumpFrame frame) {
            this.status = status;
            this.frame = frame;
        }
    }

    final int number;
    final String name;
    final String program;
    final String include;
    final int line;
    final String callPath;
    /** The frame's name where a block has none: its call path, or its event and program. */
    final String defaultLabel;

    DumpFrame(int number, String name, String program, String include, int line, String callPath) {
        this.number = number;
        this.name = name;
        this.program = program;
        this.include = include;
        this.line = line;
        this.callPath = callPath == null ? "" : callPath;
        this.defaultLabel = this.callPath.isEmpty() ? name + " " + program : this.callPath;
    }

    /** The top frame of the stack table in a dump's summary text. */
    static ParsedSummary parse(String summary) {
        if (summary == null || summary.isBlank()) {
            return new ParsedSummary(ParseStatus.NONE, null);
        }
        String[] lines = summary.split("\r?\n");
        for (int i = 0; i < lines.length; i++) {
            Matcher row = ROW.matcher(lines[i].trim());
            if (row.matches()) {
                Matcher text = i + 1 < lines.length ? TEXT_ROW.matcher(lines[i + 1]) : null;
                return new ParsedSummary(ParseStatus.FOUND, new DumpFrame(Integer.parseInt(row.group(1)),
                        row.group(2).trim(), row.group(3), row.group(4), Integer.parseInt(row.group(5)),
                        text != null && text.matches() ? text.group(1) : ""));
            }
        }
        return new ParsedSummary(ParseStatus.UNKNOWN_FORMAT, null);
    }

    boolean isMethod() {
        return "METHOD".equalsIgnoreCase(name) && METHOD_CALL.matcher(callPath).find();
    }

    String className() {
        Matcher call = METHOD_CALL.matcher(callPath);
        return call.find() ? call.group(1) : "";
    }

    String methodName() {
        Matcher call = METHOD_CALL.matcher(callPath);
        return call.find() ? call.group(3) : "";
    }

    /** Where the frame stopped: program, include and line. */
    String termination() {
        return program + " include " + include + " line " + line + (callPath.isEmpty() ? "" : " (" + callPath + ")");
    }

    /** The source the frame's line is in, or null when program and include name no known source. */
    String source() {
        if (isMethod()) {
            return "CLAS " + className() + " method " + methodName();
        }
        return program.equals(include) ? "PROG " + program : null;
    }

    /**
     * The frame as one line, in the form of the source tools: CLAS with element or includeType,
     * FUNC with functionGroup, or PROG; any other frame is 'unmapped' with program, include and line.
     */
    String format() {
        boolean classPool = program.length() == 32 && program.endsWith("CP");
        String suffix = classPool && include.startsWith(program.substring(0, 30)) ? include.substring(30) : "";
        String className = program.substring(0, Math.min(30, program.length())).replaceAll("=+$", "");
        if (suffix.matches("CM\\w{3}") && isMethod()) {
            return "CLAS " + className + " element=" + methodName() + " line " + line;
        }
        String includeType = Map.of("CCDEF", "definitions", "CCIMP", "implementations", "CCMAC", "macros",
                "CCAU", "testclasses").get(suffix);
        if (includeType != null) {
            return "CLAS " + className + " includeType=" + includeType + " line " + line;
        }
        if (program.startsWith("SAPL") && "FUNCTION".equalsIgnoreCase(name) && !callPath.isEmpty()) {
            return "FUNC " + callPath + " functionGroup=" + program.substring(4) + " line " + line;
        }
        if (program.equals(include)) {
            return "PROG " + program + " line " + line;
        }
        return "unmapped program " + program + " include " + include + " line " + line;
    }
}
