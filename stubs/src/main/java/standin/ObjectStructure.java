/*
 * Members are found line by line with regular expressions rather than by parsing ABAP, so a
 * declaration or block is listed only when its keyword opens a line. A chained declaration such as
 * METHODS: a, b. matches neither pattern because of the colon, so its members are left out here,
 * while the SAP system lists each member of a chain.
 */
package standin;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Part of the SAP system stand-in: the object structure of a class, interface or program,
 * computed from its main source. Members are the METHODS, DATA, TYPES and EVENTS declarations
 * with their METHOD ... ENDMETHOD implementations, and the FORM and MODULE blocks; each with its
 * block lines and the position of its name.
 */
final class ObjectStructure {

    private static final String REL = "http://www.sap.com/adt/relations/source/";
    private static final Pattern DECLARATION = Pattern.compile(
            "^\\s*(?:CLASS-)?(METHODS|DATA|TYPES|EVENTS|CONSTANTS)\\s+(\\w+)", Pattern.CASE_INSENSITIVE);
    private static final Pattern BLOCK = Pattern.compile(
            "^\\s*(METHOD|FORM|MODULE)\\s+(\\w+)(\\s+(OUTPUT|INPUT))?", Pattern.CASE_INSENSITIVE);
    private static final Pattern SECTION = Pattern.compile("^\\s*(PUBLIC|PROTECTED|PRIVATE)\\s+SECTION", Pattern.CASE_INSENSITIVE);

    private ObjectStructure() {
    }

    static String of(String uri, String name, String type, String source) {
        String[] lines = source.split("\n", -1);
        String main = uri + "/source/main";
        boolean intf = type.startsWith("INTF");
        StringBuilder out = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<abapsource:objectStructureElement xmlns:abapsource=\"http://www.sap.com/adt/abapsource\""
                + " xmlns:adtcore=\"http://www.sap.com/adt/core\" xmlns:atom=\"http://www.w3.org/2005/Atom\""
                + " adtcore:name=\"" + name + "\" adtcore:type=\"" + type + "\">");
        String visibility = "public";
        StringBuilder members = new StringBuilder();
        for (int i = 0; i < lines.length; i++) {
            Matcher section = SECTION.matcher(lines[i]);
            if (section.find()) {
                visibility = section.group(1).toLowerCase(Locale.ROOT);
                continue;
            }
            Matcher declaration = DECLARATION.matcher(lines[i]);
            if (declaration.find()) {
                String keyword = declaration.group(1).toUpperCase(Locale.ROOT);
                String member = declaration.group(2);
                int end = statementEnd(lines, i);
                String memberType = (intf ? "INTF/I" : "CLAS/O") + switch (keyword) {
                    case "METHODS" -> intf ? "O" : "M";
                    case "TYPES" -> "T";
                    case "EVENTS" -> "E";
                    default -> "A";
                };
                int[] implementation = keyword.equals("METHODS") ? implementation(lines, "METHOD", member) : null;
                members.append(element(member, memberType, visibility, main, i, declaration.start(2), end, implementation));
                continue;
            }
            Matcher block = BLOCK.matcher(lines[i]);
            if (block.find() && !block.group(1).equalsIgnoreCase("METHOD")) {
                boolean form = block.group(1).equalsIgnoreCase("FORM");
                String kind = form ? "PU" : "INPUT".equalsIgnoreCase(block.group(4)) ? "PM" : "PO";
                int end = closing(lines, i, form ? "ENDFORM" : "ENDMODULE");
                members.append(element(block.group(2), "PROG/" + kind, null, main, i, block.start(2), end, null));
            }
        }
        return out.append(members).append("</abapsource:objectStructureElement>").toString();
    }

    private static String element(String name, String type, String visibility, String main, int line, int column,
            int end, int[] implementation) {
        StringBuilder out = new StringBuilder("<abapsource:objectStructureElement adtcore:name=\"" + name.toUpperCase(Locale.ROOT)
                + "\" adtcore:type=\"" + type + "\"" + (visibility == null ? "" : " visibility=\"" + visibility + "\"") + ">");
        out.append(link(main, "definitionIdentifier", "start=" + (line + 1) + "," + (column + 1)));
        out.append(link(main, "definitionBlock", "start=" + (line + 1) + ",0;end=" + (end + 1) + ",0"));
        if (implementation != null) {
            out.append(link(main, "implementationIdentifier", "start=" + (implementation[0] + 1) + ",0"));
            out.append(link(main, "implementationBlock", "start=" + (implementation[0] + 1) + ",0;end="
                    + (implementation[1] + 1) + ",0"));
        }
        return out.append("</abapsource:objectStructureElement>").toString();
    }

    private static String link(String path, String relation, String fragment) {
        return "<atom:link href=\"" + path + "#" + fragment + "\" rel=\"" + REL + relation + "\"/>";
    }

    /** The line that ends the statement starting at {@code start}: the first one ending with a period. */
    private static int statementEnd(String[] lines, int start) {
        for (int i = start; i < lines.length; i++) {
            if (lines[i].trim().endsWith(".")) {
                return i;
            }
        }
        return start;
    }

    private static int[] implementation(String[] lines, String keyword, String name) {
        Pattern open = Pattern.compile("^\\s*" + keyword + "\\s+" + Pattern.quote(name) + "\\s*\\.", Pattern.CASE_INSENSITIVE);
        for (int i = 0; i < lines.length; i++) {
            if (open.matcher(lines[i]).find()) {
                return new int[] {i, closing(lines, i, "END" + keyword)};
            }
        }
        return null;
    }

    private static int closing(String[] lines, int start, String keyword) {
        for (int i = start; i < lines.length; i++) {
            if (lines[i].trim().toUpperCase(Locale.ROOT).startsWith(keyword)) {
                return i;
            }
        }
        return lines.length - 1;
    }
}
