/*
 * Checks that the source text for one class element opens with a statement of the right kind that
 * names that element, and closes the way that statement must close. If it does not, builds a
 * message with what was expected and what was found. validateSource picks the accepted keywords
 * and the expected head and tail from the element kind and part. It then uses firstCodeLine and
 * lastCodeLine to skip blank and comment lines at both ends, and startsWithStatement to match
 * keyword and name. For the tail it uses either an ENDMETHOD test or endsWithPeriod.
 */
package com.dorlevia.adt.mcp.core.internal;

/**
 * Checks that the source given for one class element starts with the
 * statement of that element and ends like that statement.
 *
 * <p>The validation does not rewrite anything; it returns a correction
 * note instead.</p>
 */
final class AbapSourceValidator {

    private static final int MAX_SNIPPET_LENGTH = 60;

    private AbapSourceValidator() {
    }

    /**
     * Checks that the source opens with the statement matching the target
     * element and closes with the separator of that statement.
     *
     * @param elementKind Short code of the element kind (meth, attr, type)
     * @param implementationPart Write target is the body part
     * @param elementName Name of the element
     * @param source Source text from the tool call
     * @return Correction note as tool error; null if the source looks correct
     */
    static String validateSource(String elementKind, boolean implementationPart,
                                 String elementName, String source) {
        String[] acceptedStatements;
        String expectedHead;
        String expectedTail;
        // Only a method in the implementation part must be a full METHOD ... ENDMETHOD block;
        // every other case needs one statement ending with a period. expectedHead and expectedTail
        // feed only the message text, while the checks use acceptedStatements.
        if ("meth".equals(elementKind) && implementationPart) {
            acceptedStatements = new String[] { "METHOD" };
            expectedHead = "METHOD " + elementName + ".";
            expectedTail = "ENDMETHOD.";
        } else if ("meth".equals(elementKind)) {
            acceptedStatements = new String[] { "METHODS", "CLASS-METHODS" };
            expectedHead = "METHODS " + elementName + " or CLASS-METHODS " + elementName;
            expectedTail = "a statement that ends with a period";
        } else if ("attr".equals(elementKind)) {
            acceptedStatements = new String[] { "DATA", "CLASS-DATA", "CONSTANTS" };
            expectedHead = "DATA " + elementName + ", CLASS-DATA " + elementName
                    + ", or CONSTANTS " + elementName;
            expectedTail = "a statement that ends with a period";
        } else if ("type".equals(elementKind)) {
            acceptedStatements = new String[] { "TYPES" };
            expectedHead = "TYPES " + elementName;
            expectedTail = "a statement that ends with a period";
        } else {
            // An unknown kind is not checked at all, so the source passes.
            return null;
        }

        String firstLine = firstCodeLine(source);
        String lastLine = lastCodeLine(source);
        boolean rightHead = firstLine != null
                && startsWithStatement(firstLine, acceptedStatements, elementName);
        // For an implementation method the last code line must start with ENDMETHOD. in any letter
        // case, so 'endmethod. " done' passes; otherwise a final period, possibly before a
        // trailing comment, is enough.
        boolean rightTail = lastLine != null
                && (implementationPart && "meth".equals(elementKind)
                ? lastLine.toUpperCase().startsWith("ENDMETHOD.")
                : endsWithPeriod(lastLine));
        if (rightHead && rightTail) {
            return null;
        }

        StringBuilder message = new StringBuilder();
        message.append("The source for element '").append(elementName)
                .append("' (kind: ").append(elementKind).append(", part: ")
                .append(implementationPart ? "implementation" : "definition")
                .append(") must start with the statement '").append(expectedHead)
                .append("' and end with '").append(expectedTail).append("'. ");
        message.append("The given source starts with '")
                .append(firstLine == null ? "(no statement)" : truncate(firstLine))
                .append("'");
        // The last line is quoted only when the head was right, so a wrong head is reported on its
        // own.
        if (rightHead) {
            message.append(" and ends with '").append(truncate(lastLine == null ? "" : lastLine))
                    .append("'");
        }
        message.append(". The tool wrote nothing.");
        return message.toString();
    }

    private static boolean startsWithStatement(String firstLine, String[] keywords, String name) {
        // Example: 'METHOD get_data.' splits into METHOD and get_data.; the period is stripped
        // below and get_data matches the name ignoring case. 'DATA: mv_count TYPE i.' matches the
        // same way once the colon is removed from DATA:.
        String[] words = firstLine.trim().split("\\s+");
        String keyword = stripTrailingColon(words[0]).toUpperCase();
        boolean keywordMatches = false;
        for (String accepted : keywords) {
            if (accepted.equals(keyword)) {
                keywordMatches = true;
                break;
            }
        }
        if (!keywordMatches) {
            return false;
        }
        String nameWord = null;
        if (words.length > 1) {
            nameWord = words[1];
        } else if (words[0].endsWith(":")) {
            nameWord = null;
        } else {
            return false;
        }
        if (nameWord == null) {
            return false;
        }
        String statementName = stripTrailingColon(nameWord);
        if (statementName.endsWith(".")) {
            statementName = statementName.substring(0, statementName.length() - 1);
        }
        return statementName.equalsIgnoreCase(name);
    }

    private static String stripTrailingColon(String word) {
        return word.endsWith(":") ? word.substring(0, word.length() - 1) : word;
    }

    private static boolean endsWithPeriod(String lastLine) {
        String trimmed = lastLine.trim();
        if (trimmed.endsWith(".")) {
            return true;
        }
        // A trailing comment does not hide the period of the statement.
        int lastQuote = trimmed.lastIndexOf('"');
        // The quote must not be the first character, and the trimmed text before it must end with
        // a period, so 'x = 1. " set' counts as ending with a period.
        return lastQuote > 0 && trimmed.substring(0, lastQuote).trim().endsWith(".");
    }

    private static boolean isBlankOrComment(String line) {
        String trimmed = line.trim();
        // An asterisk marks a comment only in the very first column, so the untrimmed line is
        // tested; a double quote marks one after any leading blanks.
        return trimmed.isEmpty() || line.startsWith("*") || trimmed.startsWith("\"");
    }

    private static String firstCodeLine(String source) {
        // Splits on CRLF, LF or a lone CR; an empty source gives one empty line, which is skipped,
        // so the result is null and the message shows '(no statement)'.
        for (String line : source.split("\\r?\\n|\\r", -1)) {
            if (!isBlankOrComment(line)) {
                return line.trim();
            }
        }
        return null;
    }

    private static String lastCodeLine(String source) {
        String[] lines = source.split("\\r?\\n|\\r", -1);
        for (int i = lines.length - 1; i >= 0; i--) {
            if (!isBlankOrComment(lines[i])) {
                return lines[i].trim();
            }
        }
        return null;
    }

    private static String truncate(String line) {
        return line.length() <= MAX_SNIPPET_LENGTH
                ? line : line.substring(0, MAX_SNIPPET_LENGTH) + "...";
    }
}
