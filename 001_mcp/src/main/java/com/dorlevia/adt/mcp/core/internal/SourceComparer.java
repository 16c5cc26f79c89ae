/*
 * Reads the active and inactive versions of sources and DDIC objects through AdtClient, and
 * compares two source texts after normalization. The read methods turn HTTP 404 into an absent
 * version, wrap other failures with httpReadFailure, and fill VersionState or DdicVersionState.
 * compareSources chains NormalizationRule instances over both sides and adds method sorting only
 * when the shared methods are in a different order. It then tests each rule by leaving it out,
 * which decides the rule names in the CompareResult notes. The line-based rules all split text at
 * \n, so line ends are normalized first.
 */
package com.dorlevia.adt.mcp.core.internal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.function.UnaryOperator;

final class SourceComparer {

    private SourceComparer() {
    }

    /*
     * Result of reading the active version of a source, with the state of its
     * inactive version and, on request, the link read with it.
     */
    static final class VersionState {
        /**
         * Set true only when the active read returned content; when it is false, source stays
         * empty and differsFromInactive stays false.
         */
        boolean active;

        /**
         * Filled only when no active version exists; true when the inactive read answered with
         * anything, even an empty body, because readSourceText maps a null body to an empty
         * string.
         */
        boolean hasInactive;

        String source = "";

        boolean differsFromInactive;

        /**
         * Set only by readVersionStateWithLink, from the value part of the NamedValue read with
         * the active text; null when no active version exists.
         */
        String link;
    }

    // Result of reading the active version of a DDIC object.

    static final class DdicVersionState {
        boolean active;

        /**
         * True when the version string is empty or ObjectStatus.isActive accepts it; only then is
         * the second read that sets hasInactiveContent made.
         */
        boolean empty;

        String content = "";

        boolean hasInactiveContent;

        /**
         * Null when the active read answered 404.
         */
        DdicReader.DdicFetch ddicFetch;
    }

    // Name and rule of one normalization. 

    static final class NormalizationRule {
        final String ruleName;

        /**
         * Takes the output of the previous rule in the list, because applyRules chains the rules.
         */
        final UnaryOperator<String> normalizer;

        NormalizationRule(final String ruleName, final UnaryOperator<String> normalizer) {
            this.ruleName = ruleName;
            this.normalizer = normalizer;
        }
    }

    // Both sides after normalization, whether they are equal, and the rules that made a difference.

    static final class CompareResult {
        final String left;

        final String right;

        final boolean equal;

        /**
         * Names of the rules whose removal changed the result; compareSources fills it, and it is
         * empty when both raw texts are equal.
         */
        final List<String> notes;

        CompareResult(final String left, final String right, final boolean equal,
                final List<String> notes) {
            this.left = left;
            this.right = right;
            this.equal = equal;
            this.notes = notes;
        }

        // The note names only points that were actually compensated for.

        String equalMessage() {
            return "Equal after normalization: " + String.join(", ", notes) + ".";
        }

        /**
         * Null when no rule made a difference, so a caller can leave the note out.
         */
        String diffNote() {
            return notes.isEmpty() ? null
                    : "note: The diff ignores these points: " + String.join(", ", notes)
                    + ".";
        }
    }

    /**
     * The rule names are also the text shown by equalMessage and diffNote.
     */
    static final String lineEndsRule = "line ends";

    static final String trailingEmptyLinesRule = "trailing empty lines";

    static final String commentSpacingRule = "empty lines after the function module interface comment";

    static final String classNameCaseRule = "class name case";

    static final String methodOrderRule = "method order";

    /**
     * Must match the whole line, so nothing may follow the period after the function name.
     */
    private static final java.util.regex.Pattern functionHeaderPattern = java.util.regex.Pattern.compile(
            "(?i)^\\s*FUNCTION\\s+\\S+\\s*\\.");

    /**
     * Group 2 is the class name, made of word characters and slashes; groups 1 and 3 stay as
     * written when the name is upper-cased.
     */
    private static final java.util.regex.Pattern classHeaderPattern = java.util.regex.Pattern.compile(
            "(?i)^(\\s*CLASS\\s+)([\\w/]+)(\\s+(?:DEFINITION|IMPLEMENTATION)\\b.*)$");

    private static final java.util.regex.Pattern classImplementationPattern = java.util.regex.Pattern.compile(
            "(?i)^\\s*CLASS\\s+\\S+\\s+IMPLEMENTATION\\s*\\..*");

    private static final java.util.regex.Pattern endClassPattern = java.util.regex.Pattern.compile(
            "(?i)^\\s*ENDCLASS\\s*\\..*");

    /**
     * Needs whitespace after METHOD, so METHODS declarations do not match; group 1 stops at
     * whitespace or a period.
     */
    private static final java.util.regex.Pattern methodHeaderPattern = java.util.regex.Pattern.compile(
            "(?i)^\\s*METHOD\\s+([^\\s.]+).*");

    private static final java.util.regex.Pattern endMethodPattern = java.util.regex.Pattern.compile(
            "(?i)^\\s*ENDMETHOD\\s*\\..*");

    // Read the active version of a source object

    static VersionState readVersionState(final AdtClient client, final String source,
            final String location, final String what) {
        return readVersionStateImpl(client, source, location, what, false);
    }

    static VersionState readVersionStateWithLink(final AdtClient client, final String source,
            final String location, final String what) {
        return readVersionStateImpl(client, source, location, what, true);
    }

    private static VersionState readVersionStateImpl(final AdtClient client,
            final String source, final String location, final String what, final boolean withLink) {
        final VersionState state = new VersionState();
        // Adds to an existing query with & instead of starting a second query.
        final String separator = source.contains("?") ? "&" : "?";
        String entityText = null;
        if (withLink) {
            final NamedValue active = readSourceLink(client, source + separator + "version=active",
                    "text/plain", location, what);
            entityText = active == null ? null : active.getName();
            state.link = active == null ? null : active.getValue();
        } else {
            entityText = readSourceText(client, source + separator + "version=active",
                    "text/plain", location, what);
        }
        // Null means the active read answered 404; only then is the inactive version probed, and
        // its text is not kept.
        if (entityText == null) {
            final String inactiveText = readSourceText(client,
                    source + separator + "version=inactive", "text/plain", location, what);
            state.active = false;
            state.hasInactive = inactiveText != null;
            return state;
        }
        // A source that comes back as XML is turned into plain text first.
        if (entityText.trim().startsWith("<")) {
            entityText = BaseTool.xmlText(entityText);
        }
        state.active = true;
        state.source = entityText;
        // Needed to compare the active version with the inactive version.
        state.differsFromInactive = isInactiveVersionDifferent(client, source, state.source);
        return state;
    }

    static DdicVersionState readDdicState(final AdtClient client, final String source,
            final ObjectTypes.ObjectKind part, final String what) {
        final DdicVersionState state = new DdicVersionState();
        try {
            state.ddicFetch = DdicReader.fetchDdicObject(client, source, part, what, "active");
        } catch (final RuntimeException exception) {
            if (AdtClient.statusOf(exception) == 404) {
                // No active version.
                state.active = false;
                return state;
            }
            // Any other failure ends the read, with a message that names the kind and the
            // upper-cased what argument.
            throw httpReadFailure(exception, source,
                    DdicReader.displayName(part) + " " + what.toUpperCase(Locale.ROOT));
        }
        state.active = true;
        // content is the version string parsed from the response name, not the object body.
        state.content = state.ddicFetch.versionInfo.version();
        state.empty = state.content.isEmpty() || ObjectStatus.isActive(state.content);
        if (state.empty) {
            // The active version is empty: look for content in the version read without a version parameter.
            try {
                final DdicReader.DdicFetch inactive = DdicReader.fetchDdicObject(client, source, part, what, null);
                // Content counts only when the version string is non-empty and not an active
                // status; any failure of this second read counts as no content.
                state.hasInactiveContent = !ObjectStatus.isActive(inactive.versionInfo.version())
                        && !inactive.versionInfo.version().isEmpty();
            } catch (final RuntimeException exception) {
                state.hasInactiveContent = false;
            }
        }
        return state;
    }

    // HTTP 404 read as content absent.

    static String readSourceText(final AdtClient client, final String uri, final String accept,
            final String source, final String what) {
        try {
            // A null body becomes an empty string, so null from this method always means 404 and
            // an empty string means an existing but empty object.
            return Objects.toString(client.get(uri, accept), "");
        } catch (final RuntimeException exception) {
            if (AdtClient.statusOf(exception) == 404) {
                return null;
            }
            throw httpReadFailure(exception, source, what);
        }
    }

    static NamedValue readSourceLink(final AdtClient client, final String uri, final String accept,
            final String source, final String what) {
        try {
            final NamedValue response = client.fetchValue(uri, accept);
            // A null response becomes an empty text with no link, so null stays reserved for 404.
            return response == null ? new NamedValue("", null) : response;
        } catch (final RuntimeException exception) {
            if (AdtClient.statusOf(exception) == 404) {
                return null;
            }
            throw httpReadFailure(exception, source, what);
        }
    }

    static IllegalStateException httpReadFailure(final RuntimeException exception,
            final String source, final String what) {
        final int status = AdtClient.statusOf(exception);
        // Example: status 500 with what W and source S gives "Read of W in S failed: HTTP 500 ",
        // then the cleaned message, then the closing sentence; a status of zero or less drops the
        // HTTP part.
        return new IllegalStateException("Read of " + what + " in " + source + " failed: "
                + (status > 0 ? "HTTP " + status + " " : "")
                + AdtLinkResolver.cleanMessage(exception.getMessage())
                + " The compare did not run.", exception);
    }

    // Compares two sources after normalization.

    static CompareResult compareSources(final String left, final String right) {
        // Null sides compare as empty text.
        final String fixedShapeLeft = left == null ? "" : left;
        final String fixedShapeRight = right == null ? "" : right;
        /*
         * The rules always apply. Those that correct nothing in the further course
         * do not appear in the note.
         */
        final List<NormalizationRule> rules = new ArrayList<>();
        rules.add(new NormalizationRule(lineEndsRule, SourceComparer::normalizeLineEnds));
        rules.add(new NormalizationRule(trailingEmptyLinesRule, SourceComparer::trimTrailingEmptyLines));
        rules.add(new NormalizationRule(commentSpacingRule, SourceComparer::removeBlankAfterFunctionHeader));
        rules.add(new NormalizationRule(classNameCaseRule, SourceComparer::uppercaseClassNames));
        // First pass without method sorting, used only to find out whether the shared methods are
        // in a different order.
        String baseLeft = applyRules(fixedShapeLeft, rules);
        String baseRight = applyRules(fixedShapeRight, rules);
        // Methods are sorted only when the methods both sides share appear in a different order.
        if (listOrderDiffers(collectMethodNames(baseLeft), collectMethodNames(baseRight))) {
            rules.add(new NormalizationRule(methodOrderRule, SourceComparer::sortMethodBlocks));
        }
        // Second pass from the raw texts with the final rule list.
        final String normalizedLeft = applyRules(fixedShapeLeft, rules);
        final String normalizedRight = applyRules(fixedShapeRight, rules);

        final boolean treatedAsEqual = normalizedLeft.equals(normalizedRight);
        // diffDistance counts added plus removed lines; it is needed only when the sides differ.
        final int diffAmount = treatedAsEqual ? 0 : diffDistance(normalizedLeft, normalizedRight);
        /*
         * A rule is noted when leaving it out changes the result: equality of the
         * sources, or the size of the diff.
        */
        final List<String> notes = new ArrayList<>();
        // Identical raw texts need no rule, so the notes stay empty. Example: left "A\r\nB\r\n"
        // and right "A\nB" are equal after normalization. Without the line ends rule the left side
        // keeps its carriage returns, and without the trailing rule it keeps the final newline, so
        // the notes hold exactly those two rules.
        if (!fixedShapeLeft.equals(fixedShapeRight)) {
            for (final NormalizationRule rule : rules) {
                final List<NormalizationRule> rulesWithoutThis = new ArrayList<>(rules);
                // NormalizationRule defines no equals, so remove drops this exact instance.
                rulesWithoutThis.remove(rule);
                final String noRuleLeft = applyRules(fixedShapeLeft, rulesWithoutThis);
                final String noRuleRight = applyRules(fixedShapeRight, rulesWithoutThis);
                final boolean ruleChangedANote = treatedAsEqual ? !noRuleLeft.equals(noRuleRight)
                        : diffDistance(noRuleLeft, noRuleRight) != diffAmount;
                if (ruleChangedANote) {
                    notes.add(rule.ruleName);
                }
            }
        }
        // Unequal and no rule made a difference: only line ends and trailing empty lines are normalized.
        if (!treatedAsEqual && notes.isEmpty()) {
            // The returned sides then keep their class name case, function comment spacing and
            // method order as written.
            return new CompareResult(trimTrailingEmptyLines(normalizeLineEnds(fixedShapeLeft)),
                    trimTrailingEmptyLines(normalizeLineEnds(fixedShapeRight)), false, notes);
        }
        return new CompareResult(normalizedLeft, normalizedRight, treatedAsEqual, notes);
    }

    /**
     * Compares the order of the names present on both sides; null, which comes from an unclosed
     * method, means no reordering. Example: [A, B, C] against [C, A, D] keeps [A, C] and [C, A],
     * so the order differs.
     */
    static boolean listOrderDiffers(final List<String> left, final List<String> right) {
        if (left == null || right == null) {
            return false;
        }
        final List<String> leftKept = new ArrayList<>(left);
        leftKept.retainAll(right);
        final List<String> rightKept = new ArrayList<>(right);
        rightKept.retainAll(left);
        return !leftKept.equals(rightKept);
    }

    /**
     * Order matters: the later rules split on \n, so the line ends rule must come first in the
     * list.
     */
    private static String applyRules(final String source, final List<NormalizationRule> rules) {
        String result = source;
        for (final NormalizationRule rule : rules) {
            result = rule.normalizer.apply(result);
        }
        return result;
    }

    private static int diffDistance(final String left, final String right) {
        final LineDiffer.DiffResult result = LineDiffer.diffWithLimit(left, right, 0, 0);
        return result.added + result.removed;
    }

    static String normalizeLineEnds(final String source) {
        // CRLF is replaced before a lone CR; the other order would turn each CRLF into two line
        // breaks.
        return source.replace("\r\n", "\n").replace('\r', '\n');
    }

    // Discard blank lines at the end.

    static String trimTrailingEmptyLines(final String source) {
        // Splitting with limit -1 keeps trailing empty strings so they can be removed. Lines of
        // only whitespace also count as empty, and the result never ends with a newline.
        final List<String> lines = new ArrayList<>(Arrays.asList(source.split("\n", -1)));
        while (!lines.isEmpty() && lines.get(lines.size() - 1).trim().isEmpty()) {
            lines.remove(lines.size() - 1);
        }
        return String.join("\n", lines);
    }

    /*
     * Drops the blank lines that follow the interface comment after a FUNCTION line.
     * Without such a comment, blank lines stay.
    */
    static String removeBlankAfterFunctionHeader(final String source) {
        final String[] lines = source.split("\n", -1);
        final List<String> result = new ArrayList<>(lines.length);
        int index = 0;
        while (index < lines.length) {
            result.add(lines[index]);
            if (functionHeaderPattern.matcher(lines[index]).matches()) {
                int after = index + 1;
                // A comment directly after Function belongs to the interface comment.
                while (after < lines.length && lines[after].startsWith("*\"")) {
                    result.add(lines[after]);
                    after++;
                }
                // Blank lines are skipped only when at least one comment line followed the header.
                // Example: FUNCTION z., *"--, blank, blank, code becomes FUNCTION z., *"--, code.
                if (after > index + 1) {
                    while (after < lines.length && lines[after].trim().isEmpty()) {
                        after++;
                    }
                }
                index = after;
            } else {
                index++;
            }
        }
        return String.join("\n", result);
    }

    // Upper-cases the class name in CLASS ... DEFINITION and CLASS ... IMPLEMENTATION lines.
    static String uppercaseClassNames(final String source) {
        final String[] lines = source.split("\n", -1);
        for (int index = 0; index < lines.length; index++) {
            final java.util.regex.Matcher matcher = classHeaderPattern.matcher(lines[index]);
            if (matcher.matches()) {
                // Example: "class zcl_a definition public." becomes "class ZCL_A definition
                // public."; the keywords keep their case.
                lines[index] = matcher.group(1) + matcher.group(2).toUpperCase(Locale.ROOT) + matcher.group(3);
            }
        }
      return String.join("\n", lines);
    }

    /*
     * The upper-cased method names inside class implementations, in source order.
     */
    static List<String> collectMethodNames(final String source) {
        final List<String> names = new ArrayList<>();
        boolean inClassImplementation = false;
        boolean inMethod = false;
        // A small state machine: outside an implementation it waits for CLASS ... IMPLEMENTATION.,
        // inside a method it waits for ENDMETHOD., and otherwise it waits for a METHOD header or
        // ENDCLASS. Names in DEFINITION sections are never collected.
        for (final String line : source.split("\n", -1)) {
            if (!inClassImplementation) {
                inClassImplementation = classImplementationPattern.matcher(line).matches();
            } else if (inMethod) {
                if (endMethodPattern.matcher(line).matches()) {
                    inMethod = false;
                }
            } else {
                final java.util.regex.Matcher matcher = methodHeaderPattern.matcher(line);
                if (matcher.matches()) {
                    names.add(matcher.group(1).toUpperCase(Locale.ROOT));
                    // A header that also contains ENDMETHOD. is a one-line method and leaves
                    // inMethod false.
                    inMethod = !endMethodPattern.matcher(line).matches()
                            && !line.toUpperCase(Locale.ROOT).contains("ENDMETHOD.");
                } else if (endClassPattern.matcher(line).matches()) {
                    inClassImplementation = false;
                }
            }
        }
        // A method that is not closed gives null.
        return inMethod ? null : names;
    }

    /**
     * Reorders the method blocks inside every class implementation by upper-cased name, using the
     * same line patterns as collectMethodNames.
     */
    static String sortMethodBlocks(final String source) {
        final List<String> methodsInOriginalOrder = collectMethodNames(source);
        if (methodsInOriginalOrder == null) {
            return source; // A source with an unclosed method stays as it is.
        }
        final String[] lines = source.split("\n", -1);
        final List<String> result = new ArrayList<>(lines.length);
        int index = 0;
        while (index < lines.length) {
            result.add(lines[index]);
            if (!classImplementationPattern.matcher(lines[index]).matches()) {
                index++;
                continue;
            }
            index++;
            /*
             * A method block goes from its header line to ENDMETHOD. Other non-blank
             * lines of the implementation are kept before the sorted blocks.
            */
            final List<String> outside = new ArrayList<>();
            final List<String[]> methodBlocks = new ArrayList<>();
            // Stops at the ENDCLASS line without consuming it, so the outer loop adds that line
            // after the sorted blocks.
            while (index < lines.length && !endClassPattern.matcher(lines[index]).matches()) {
                final java.util.regex.Matcher matcher = methodHeaderPattern.matcher(lines[index]);
                if (matcher.matches()) {
                    final List<String> block = new ArrayList<>();
                    block.add(lines[index]);
                    final boolean singleLineMethod = lines[index].toUpperCase(Locale.ROOT).contains("ENDMETHOD.");
                    index++;
                    // A block ends after its ENDMETHOD line or at the end of the text.
                    while (!singleLineMethod && index < lines.length) {
                        block.add(lines[index]);
                        final boolean blockEnd = endMethodPattern.matcher(lines[index]).matches();
                        index++;
                        if (blockEnd) {
                            break;
                        }
                    }
                    methodBlocks.add(new String[] { matcher.group(1).toUpperCase(Locale.ROOT), String.join("\n", block) });
                } else {
                    // Blank lines between methods are dropped here and replaced by one empty line
                    // between sorted blocks, so spacing differences disappear.
                    if (!lines[index].trim().isEmpty()) {
                        outside.add(lines[index]);
                    }
                    index++;
                }
            }
            // List.sort is stable, so methods with the same name keep their order; comments and
            // other lines between methods move before all blocks.
            methodBlocks.sort(Comparator.comparing(block -> block[0]));
            result.addAll(outside);
            for (int blockIndex = 0; blockIndex < methodBlocks.size(); blockIndex++) {
                if (blockIndex > 0) {
                    result.add("");
                }
                result.add(methodBlocks.get(blockIndex)[1]);
            }
        }
        return String.join("\n", result);
    }

    // True if a non-empty inactive version exists that differs from the active source.

    private static boolean isInactiveVersionDifferent(final AdtClient client, final String source,
            final String active) {

        // Any failure, a null body, an empty inactive text or one equal to the active text counts
        // as not different; XML is turned into text as in the active read.
        try {
            final String separator = source.contains("?") ? "&" : "?";
            String inactive = client.get(source + separator + "version=inactive", "text/plain");
            if (inactive == null) {
                return false;
            }
            if (inactive.trim().startsWith("<")) {
                inactive = BaseTool.xmlText(inactive);
            }
            return !inactive.isEmpty() && !inactive.equals(active);
        } catch (final Exception exception) {
            return false;
        }
    }
}
