/*
 * Adds a missing ABAP class method through the server's quick fixes, then writes the caller's body
 * and optional METHODS statement into the class source. createMethod checks the parsed signature
 * and reads the main source as a baseline. It finds an anchor (the first qualifying call, or the
 * INTERFACES statement for an interface method), evaluates quick fixes there, posts the chosen
 * proposal and applies its text deltas to the baseline. insertImplementation then swaps the
 * generated definition and METHOD ... ENDMETHOD block for the given text, and SourceWriter gets
 * the result through a supplier that refuses when a fresh read no longer matches the baseline.
 * Failures found here come back as JSON with success false, including the IllegalArgumentException
 * that insertImplementation throws.
 */
package com.dorlevia.adt.mcp.core.internal;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds static helpers only; the private constructor keeps it from being instantiated.
 */
final class CreateMethodSupport {

    private CreateMethodSupport() {
    }

    /** The quick fix that creates a method from its call. */
    static final String createMethodFromCallName = "create_method_from_call";

    /** The quick fixes that add the implementation of an interface method. */
    static final List<String> unimplementedMethodQuickFixes =
            List.of("add_unimplemented_method", "add_unimplemented_methods");

    /** The parsed {@code signature} argument and the statements it holds. */
    static final class Signature {
        /**
         * Upper case as matched by sectionPattern, or null when the signature opened no section.
         */
        final String visibility;
        final boolean classMethods;
        /**
         * The text after any section statement, trimmed and ending with a period; this is what
         * replaces the generated definition.
         */
        final String statement;
        /**
         * The second word of the first statement without trailing punctuation, or empty when the
         * statement has only its keyword.
         */
        final String methodName;
        /**
         * Counted after any section statement is cut off; createMethod refuses more than one.
         */
        final int statementCount;

        Signature(String visibility, boolean classMethods, String statement,
                String methodName, int statementCount) {
            this.visibility = visibility;
            this.classMethods = classMethods;
            this.statement = statement;
            this.methodName = methodName;
            this.statementCount = statementCount;
        }

        /**
         * Lower case because the value is written into the proposal XML by applyVisibility.
         */
        String getVisibility() {
            return visibility == null ? null : visibility.toLowerCase(Locale.ROOT);
        }
    }

    /** A leading statement that opens a visibility section. */
    private static final Pattern sectionPattern = Pattern.compile(
            "^\\s*([A-Za-z_-]+)\\s+SECTION\\s*\\.\\s*", Pattern.CASE_INSENSITIVE);

    /**
     * Parses {@code signature}. A leading statement that opens a visibility
     * section gives the visibility and is cut from the statement. Returns
     * {@code null} when no METHODS or CLASS-METHODS statement is given.
     *
     * @throws IllegalArgumentException for an unusable statement
     */
    static Signature parseSignature(String signature) {
        if (signature == null || signature.trim().isEmpty()) {
            return null;
        }
        String visibility = null;
        String remainder = signature;
        // Example: "private section. METHODS foo IMPORTING x TYPE i" gives visibility PRIVATE and
        // the remainder " METHODS foo IMPORTING x TYPE i".
        Matcher section = sectionPattern.matcher(signature);
        if (section.find()) {
            visibility = section.group(1).toUpperCase(Locale.ROOT);
            // An unknown section name is refused here, before any request is made.
            if (!ClassSectionEditor.VISIBILITY_SECTIONS.contains(visibility)) {
                throw new IllegalArgumentException("'signature' starts with '" + visibility
                        + " SECTION.'. A method goes into PUBLIC SECTION, PROTECTED SECTION, or"
                        + " PRIVATE SECTION. The tool sent no request and wrote nothing.");
            }
            remainder = signature.substring(section.end());
        }
        // A missing final period is added.
        List<String> lines = AbapSource.splitLines(remainder.trim());
        List<String> effective = AbapSource.stripLiteralsAndComments(lines);
        // The first test short-circuits, so an empty remainder never reaches effective.get; the
        // period test looks at the stripped text, so a period inside a comment or literal does not
        // count.
        if (!remainder.trim().isEmpty() && !effective.get(effective.size() - 1).trim().endsWith(".")) {
            // After a trailing comment the period goes on a new line, outside the comment.
            String last = lines.get(lines.size() - 1).trim();
            // If the raw last line equals its stripped form, the period is appended directly; if
            // they differ, as with a trailing comment, it goes on a new line so it is not
            // swallowed by the comment.
            remainder = remainder.trim()
                    + (last.equals(effective.get(effective.size() - 1).trim()) ? "" : "\n") + ".";
        }
        // The remainder is split again after the period was added, so the last statement is closed
        // and counted.
        List<AbapSource.Statement> statements = AbapSource.splitStatements(
                AbapSource.stripLiteralsAndComments(AbapSource.splitLines(remainder)), 1);
        // With a section statement given, an empty or non-METHODS signature is an error rather
        // than "no signature", because the caller plainly meant one.
        if (statements.isEmpty()) {
            if (visibility != null) {
                throw new IllegalArgumentException("'signature' holds the section statement and"
                        + " no METHODS statement. The tool sent no request and wrote nothing.");
            }
            return null;
        }
        AbapSource.Statement first = statements.get(0);
        String keyword = first.keyword();
        if (!"METHODS".equals(keyword) && !"CLASS-METHODS".equals(keyword)) {
            if (visibility != null) {
                throw new IllegalArgumentException("After the section statement, 'signature' holds"
                        + " one METHODS or CLASS-METHODS statement. The tool sent no request and"
                        + " wrote nothing.");
            }
            return null;
        }
        // Example: "METHODS foo." has the words "METHODS" and "foo.", giving the name "foo".
        String methodName = first.words.size() > 1
                ? stripTrailingPunctuation(first.words.get(1)) : "";
        // The stored statement is the trimmed remainder, so the section statement is not part of
        // what gets written.
        return new Signature(visibility, "CLASS-METHODS".equals(keyword), remainder.trim(),
                methodName, statements.size());
    }

    /** Strips trailing periods, colons and commas from a word. */
    private static String stripTrailingPunctuation(String word) {
        // Strips repeatedly, so "foo.," becomes "foo" and a word made only of such characters
        // becomes empty.
        String result = word;
        while (!result.isEmpty() && (result.endsWith(".") || result.endsWith(":")
                || result.endsWith(","))) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    /** A found call and a flag. */
    static final class CallMatch {
        final AbapSource.SourceMatch call;
        final boolean hasParens;

        CallMatch(AbapSource.SourceMatch call, boolean hasParens) {
            this.call = call;
            this.hasParens = hasParens;
        }
    }

    /**
     * Finds the first call of a method: a name followed by an argument list or
     * a CALL METHOD statement, called without an object reference other than
     * {@code me->} and, when qualified with {@code =>}, qualified with the
     * class itself.
     *
     * @param className the name of the class
     * @param method    the name of the method
     */
    static AbapSource.SourceMatch findCallOfMethod(String source, String className,
            String method) {
        // Lines are stripped of literals and comments, so a name inside a string or comment cannot
        // pass the call checks; match.line is one-based and match.column is a zero-based index
        // into that line.
        List<String> lines = AbapSource.stripLiteralsAndComments(
                AbapSource.splitLines(source));
        String reference = className;
        // Occurrences are searched across the whole source, from line one to the last line.
        List<AbapSource.SourceMatch> matches = AbapSource.findWordMatches(
                source, method, 1, lines.size());
        for (AbapSource.SourceMatch match : matches) {
            String line = lines.get(match.line - 1);
            String lower = line.toLowerCase(Locale.ROOT);
            // A call has an argument list or is a CALL METHOD statement.
            boolean paramsNotation = match.column + method.length() < line.length()
                    && line.charAt(match.column + method.length()) == '(';
            // Two prefix forms are accepted: one ending in "call method" (trimmed, whitespace
            // collapsed) and one ending in "call method me->".
            boolean callMethod =
                    lower.substring(0, match.column).trim().replaceAll("\\s+", " ")
                            .endsWith("call method")
                    || lower.substring(0, match.column).replaceAll("\\s+", " ")
                            .endsWith("call method me->");
            if (!paramsNotation && !callMethod) {
                continue;
            }
            String prefix = lower.substring(0, match.column);
            // Calls through another reference, such as "lo_obj->foo(", belong to another object
            // and are skipped; "me->foo(" is kept.
            if (prefix.endsWith("->") && !prefix.endsWith("me->")) {
                continue;
            }
            // Example: with class ZCL_A, "zcl_a=>foo(" is kept and "zcl_b=>foo(" is skipped; the
            // compare ignores case.
            if (prefix.endsWith("=>")) {
                // A static call counts only when it names this class.
                String beforeArrow = prefix.substring(0, prefix.length() - 2);
                int start = beforeArrow.length();
                // Walks back over identifier characters to isolate the class name written before
                // the arrow.
                while (start > 0 && AbapSource.isIdentifierChar(beforeArrow.charAt(start - 1))) {
                    start--;
                }
                if (!beforeArrow.substring(start).equalsIgnoreCase(reference)) {
                    continue;
                }
            }
            // A prefix such as "frame->" also ends with "me->"; an identifier character before
            // "me" shows it is a longer variable name, so the match is skipped.
            if (prefix.endsWith("me->") && prefix.length() > 4
                    && AbapSource.isIdentifierChar(prefix.charAt(prefix.length() - 5))) {
                continue;
            }
            // The first occurrence in source order that passes every check is returned; null means
            // no call qualified.
            return match;
        }
        return null;
    }

    /**
     * Finds the interface name in the {@code INTERFACES} statement of that
     * interface, behind the start of the statement.
     */
    static AbapSource.SourceMatch findInterfaceCall(String source, String interfaceName) {
        for (AbapSource.Statement statement : AbapSource.splitStatements(
                AbapSource.stripLiteralsAndComments(AbapSource.splitLines(source)), 1)) {
            // Only a statement whose keyword is INTERFACES and whose second word, without
            // punctuation, equals the interface name case-insensitively is used.
            if (!"INTERFACES".equals(statement.keyword()) || statement.words.size() < 2
                    || !stripTrailingPunctuation(statement.words.get(1)).equalsIgnoreCase(interfaceName)) {
                continue;
            }
            for (AbapSource.SourceMatch match : AbapSource.findWordMatches(
                    source, interfaceName, statement.startLine, statement.endLine)) {
                // A match on the start line at or before the statement's start column lies in text
                // before the statement and is skipped.
                if (match.line > statement.startLine || match.column > statement.startColumn) {
                    return match;
                }
            }
        }
        return null;
    }

    /**
     * Group 1 and group 2 capture the opening and closing tag with any namespace prefix, so only
     * the text between them is replaced; example: "<a:visibility>public</a:visibility>" becomes
     * "<a:visibility>private</a:visibility>".
     */
    private static final Pattern visibilityPattern = Pattern.compile(
            "(<(?:[A-Za-z0-9_]+:)?visibility>)[^<]*(</(?:[A-Za-z0-9_]+:)?visibility>)");
    private static final Pattern isStaticPattern = Pattern.compile(
            "(<(?:[A-Za-z0-9_]+:)?isStatic>)[^<]*(</(?:[A-Za-z0-9_]+:)?isStatic>)");

    /**
     * Applies the visibility and the static flag of {@code signature} to the
     * content of the quick fix proposal. The elements are matched by their
     * local name, with any namespace prefix.
     */
    static String applyVisibility(String content, Signature signature) {
        // A null signature leaves the proposal as the server sent it, and so does a null content.
        if (signature == null || content == null) {
            return content;
        }
        String result = content;
        String visibility = signature.getVisibility();
        // Without a section in the signature, the proposed visibility stays unchanged.
        if (visibility != null) {
            result = visibilityPattern.matcher(result).replaceFirst("$1" + visibility + "$2");
        }
        // The static flag is always set from the signature when one is given: true for
        // CLASS-METHODS, false for METHODS; only the first element is replaced.
        return isStaticPattern.matcher(result)
                .replaceFirst("$1" + (signature.classMethods ? "true" : "false") + "$2");
    }

    /** The new source and the lines that were written. */
    static final class EditResult {
        final String source;
        /**
         * Start and end line, one-based and inclusive, of the replaced definition, or null when no
         * signature was given.
         */
        final int[] definitionLines;
        /**
         * Start and end line, one-based and inclusive, of the written body.
         */
        final int[] implementationLines;
        /** Methods that the quick fix created empty. */
        final List<String> alsoCreated;

        EditResult(String source, int[] definitionLines, int[] implementationLines,
                List<String> alsoCreated) {
            this.source = source;
            this.definitionLines = definitionLines;
            this.implementationLines = implementationLines;
            this.alsoCreated = alsoCreated;
        }
    }

    /**
     * Replaces the created definition by the statement of the signature, if
     * given, and the created implementation by the body. The implementation
     * is replaced on whole lines.
     *
     * @param definitionName the name without the {@code ~} interface qualifier
     * @param name           the name with the qualifier, if any
     */
    static EditResult insertImplementation(String baseline, String definition, String definitionName,
            String name, Signature signature, String body) {
        // The whole edited source keeps a single line break style, CRLF if the definition contains
        // any CRLF.
        boolean crLf = definition.contains("\r\n");
        String lineBreak = crLf ? "\r\n" : "\n";
        String current = definition;
        int[] definitionLines = null;
        if (signature != null) {
            List<String> lines = AbapSource.splitLines(current);
            List<String> effective = AbapSource.stripLiteralsAndComments(lines);
            AbapSource.Statement target = null;
            for (AbapSource.Statement statement : AbapSource.splitStatements(effective, 1)) {
                // The search stops at CLASS ... IMPLEMENTATION, so only the definition part is
                // searched.
                if ("CLASS".equals(statement.keyword()) && statement.words.size() > 2
                        && "IMPLEMENTATION".equalsIgnoreCase(statement.words.get(2))) {
                    break;
                }
                // There is no break here, so the last matching METHODS or CLASS-METHODS statement
                // before the implementation part wins.
                if (("METHODS".equals(statement.keyword())
                        || "CLASS-METHODS".equals(statement.keyword()))
                        && statement.words.size() > 1
                        && stripTrailingPunctuation(statement.words.get(1))
                                .equalsIgnoreCase(definitionName)) {
                    target = statement;
                }
            }
            if (target == null) {
                throw new IllegalArgumentException("The quick fix created no definition of "
                        + definitionName.toUpperCase(Locale.ROOT) + " in the class definition."
                        + " The tool wrote nothing.");
            }
            // The statement ends at its period, and the text behind it stays.
            int start = offsetOfLine(lines, lineBreak, target.startLine, target.startColumn);
            // endColumn + 1 makes the cut include the character at endColumn, the period, so the
            // new statement replaces it and any text after it on that line stays.
            int end = offsetOfLine(lines, lineBreak, target.endLine, target.endColumn + 1);
            // The given statement's line breaks are converted to the source's style before
            // insertion.
            String statement = signature.statement.replace("\r\n", "\n").replace("\r", "\n")
                    .replace("\n", lineBreak);
            if (!statement.endsWith(".")) {
                statement = statement + ".";
            }
            current = current.substring(0, start) + statement + current.substring(end);
            definitionLines = new int[] {target.startLine,
                    target.startLine + AbapSource.splitLines(statement).size() - 1};
        }
        // The source is split again because the replacement may have changed line counts and
        // positions.
        List<String> lines = AbapSource.splitLines(current);
        List<String> effective = AbapSource.stripLiteralsAndComments(lines);
        List<AbapSource.Statement> statements = AbapSource.splitStatements(effective, 1);
        AbapSource.Statement start = null;
        AbapSource.Statement end = null;
        for (AbapSource.Statement statement : statements) {
            // Only "METHOD name." with exactly two words qualifies, and the name is compared with
            // its interface qualifier, if any; the first ENDMETHOD after it closes the block.
            if (start == null && "METHOD".equals(statement.keyword())
                    && statement.words.size() == 2
                    && stripTrailingPunctuation(statement.words.get(1))
                            .equalsIgnoreCase(name)) {
                start = statement;
            } else if (start != null && "ENDMETHOD".equals(statement.keyword())) {
                end = statement;
                break;
            }
        }
        if (start == null || end == null) {
            throw new IllegalArgumentException("The quick fix created no implementation METHOD "
                    + name.toLowerCase(Locale.ROOT) + ". ... ENDMETHOD. The tool wrote nothing.");
        }
        // Because the body replaces whole lines, other code on the METHOD or ENDMETHOD lines would
        // be lost, so such a layout is refused.
        if (AbapSource.hasTextBefore(effective, start.startLine, start.startColumn)
                || AbapSource.hasTextAfter(effective, end.endLine, end.endColumn)) {
            throw new IllegalArgumentException("The created implementation of "
                    + name.toUpperCase(Locale.ROOT)
                    + " shares a line with another statement. The tool reads and writes"
                    + " whole lines. The tool wrote nothing.");
        }
        List<String> body2 = AbapSource.splitLines(body);
        // Trailing blank lines of the body are dropped, but at least one line is kept.
        while (body2.size() > 1 && body2.get(body2.size() - 1).trim().isEmpty()) {
            body2.remove(body2.size() - 1);
        }
        // Only the lines that the start and end statement occupy are replaced.
        List<String> result = new ArrayList<String>(lines.subList(0, start.startLine - 1));
        int implementationStart = result.size() + 1;
        result.addAll(body2);
        int implementationEnd = result.size();
        result.addAll(lines.subList(end.endLine, lines.size()));
        String source = String.join(lineBreak, result);
        // A quick fix such as add_unimplemented_methods may add several empty methods; every
        // METHOD name present now but not in the baseline, other than this one, is reported in
        // upper case.
        List<String> before = listMethodNames(baseline);
        List<String> alsoCreated = new ArrayList<String>();
        for (String created : listMethodNames(source)) {
            if (!before.contains(created) && !created.equalsIgnoreCase(name)) {
                alsoCreated.add(created.toUpperCase(Locale.ROOT));
            }
        }
        return new EditResult(source, definitionLines,
                new int[] {implementationStart, implementationEnd}, alsoCreated);
    }

    /** The names of the METHOD statements of a source, in lower case. */
    private static List<String> listMethodNames(String source) {
        List<String> names = new ArrayList<String>();
        for (AbapSource.Statement statement : AbapSource.splitStatements(
                AbapSource.stripLiteralsAndComments(AbapSource.splitLines(source)), 1)) {
            // Uses the same two-word rule as the search for the implementation, so both see the
            // same METHOD statements.
            if ("METHOD".equals(statement.keyword()) && statement.words.size() == 2) {
                names.add(stripTrailingPunctuation(statement.words.get(1)).toLowerCase(Locale.ROOT));
            }
        }
        return names;
    }

    /** The character offset of a (line, column) position in the source. */
    private static int offsetOfLine(List<String> lines, String lineBreak, int line, int column) {
        int offset = 0;
        for (int index = 0; index < line - 1; index++) {
            offset += lines.get(index).length() + lineBreak.length();
        }
        return offset + column;
    }

    /**
     * Creates a missing method of a class with a quick fix, evaluated at the
     * first call of the method or, for an interface method, at the
     * {@code INTERFACES} statement, and then writes the given body.
     *
     * @param elementName the method name, with {@code ~} for an interface method
     * @param errorPrefix the first line of some error messages
     */
    static String createMethod(AdtClient client, String systemId, String className,
            String elementName, String body, Signature signature, String transportRequest,
            boolean acceptCreate, String errorPrefix) {
        String displayClass = className.toUpperCase(Locale.ROOT);
        // Example: "zif_a~run" is an interface method, with interface zif_a and method name run.
        boolean interfaceMethod = elementName.contains("~");
        // The method name without the interface qualifier.
        String name = interfaceMethod
                ? elementName.substring(elementName.indexOf('~') + 1) : elementName;
        // An interface method's definition lives in the interface, so no signature is allowed for
        // it.
        if (interfaceMethod && signature != null) {
            return errorJson("'signature' applies to a method of the class. The definition of "
                    + elementName.toUpperCase(Locale.ROOT) + " is in the interface. The tool"
                    + " sent no request and wrote nothing.");
        }
        if (signature != null && signature.statementCount > 1) {
            return errorJson("'signature' holds " + signature.statementCount + " statements."
                    + " For a new method it holds one METHODS or CLASS-METHODS statement."
                    + " The tool wrote nothing.");
        }
        // The signature must define the same method as elementName, compared without the interface
        // qualifier and ignoring case.
        if (signature != null && !signature.methodName.equalsIgnoreCase(name)) {
            return errorJson("'signature' defines the method "
                    + signature.methodName.toUpperCase(Locale.ROOT) + ", not "
                    + elementName.toUpperCase(Locale.ROOT) + ". The tool wrote nothing.");
        }
        String classUri = AdtUris.objectUri("CLAS", className);
        String sourceUri = classUri + "/source/main";
        String currentSource = ObjectStructureReader.readSource(client, sourceUri);
        // An unreadable source is treated as empty, which later fails to yield an anchor.
        String baseline = currentSource == null ? "" : currentSource;

        String interfaceName = interfaceMethod
                ? elementName.substring(0, elementName.indexOf('~')) : null;
        // The quick fix is evaluated at this position: the interface name for an interface method,
        // otherwise the first qualifying call.
        AbapSource.SourceMatch call = interfaceMethod ? findInterfaceCall(baseline, interfaceName)
                : findCallOfMethod(baseline, className, name);
        if (call == null) {
            return errorJson(errorPrefix + "\n" + (interfaceMethod
                    ? "The main source of " + displayClass + " holds no statement"
                            + " INTERFACES " + interfaceName.toLowerCase(Locale.ROOT)
                            + ". sap_push_source writes a member that no quick fix can add."
                    : "No call of " + name.toUpperCase(Locale.ROOT) + " exists in the main source of "
                            + displayClass + ". The quick fix that creates a method needs"
                            + " a call. sap_push_source writes a member without a call.")
                    + " The tool wrote nothing.");
        }
        // The body is checked before any request is sent.
        String violation = AbapSourceValidator.validateSource("meth", true, elementName, body);
        if (violation != null) {
            return errorJson(violation);
        }
        try {
            // Either check's IllegalStateException is caught below and returned as the error text.
            AdtLinkResolver.requireCollection(client, systemId,
                    "http://www.sap.com/adt/categories/quickfixes", "evaluation",
                    "/sap/bc/adt/quickfixes/evaluation", "quick fixes");
            if (!AdtLinkResolver.hasNode(client, systemId,
                    "COM.SAP.ADT.QUICKFIXES", "quickfixes", "quick fixes")) {
                return errorJson(errorPrefix + "\nThe system " + systemId + " has no compatibility graph"
                        + " node COM.SAP.ADT.QUICKFIXES/quickfixes, so no quick fix can add"
                        + " the member. EPOD sent no request for the quick fix. The tool"
                        + " wrote nothing.");
            }
        } catch (IllegalStateException e) {
            return errorJson(e.getMessage());
        }
        // This node decides whether columns are sent and deltas applied zero-based.
        boolean zeroBased = AdtLinkResolver.hasNode(client, systemId,
                "COM.SAP.ADT.REFACTORINGS", "zeroBasedColumnPositionHarmonization", "quick fixes");

        JsonObject metadata = JsonResponses.parse(
                client.get(classUri, ContentTypes.acceptFor(classUri)), classUri);
        // The ADT type from the class metadata is required for the content unit's type attribute.
        String adtType = metadata.has("type") ? metadata.get("type").getAsString() : "";
        if (adtType.isEmpty()) {
            return errorJson("The metadata of " + displayClass
                    + " names no ADT type. The tool wrote nothing.");
        }
        // Without the harmonization node the server counts columns from one.
        int callColumn = zeroBased ? call.column : call.column + 1;
        String fragment = QuickFixXml.startFragment(call.line, callColumn);
        QuickFixXml.ContentUnit unit = new QuickFixXml.ContentUnit(baseline,
                new QuickFixXml.AttributeMap()
                        .putAttribute("uri", sourceUri + "#" + fragment)
                        .putAttribute("type", adtType)
                        .putAttribute("name", displayClass));

        // The same source URI with the position fragment appears in the unit and in the evaluation
        // query.
        String evaluationUri = "/sap/bc/adt/quickfixes/evaluation?uri="
                + BaseTool.urlEncode(sourceUri + "#" + fragment);
        List<QuickFixXml.EvaluationResult> results = QuickFixXml.parseEvaluationResults(
                client.post(evaluationUri, QuickFixXml.buildEvaluationRequest(unit),
                        "application/vnd.sap.adt.quickfixes.evaluation+xml;version=1.0.0",
                        "application/xml"));
        // An interface method accepts either unimplemented-method fix; a class method accepts only
        // the create-from-call fix.
        List<String> accepted = interfaceMethod ? unimplementedMethodQuickFixes
                : List.of(createMethodFromCallName);
        QuickFixXml.EvaluationResult quickFix = null;
        List<String> seen = new ArrayList<String>();
        // The first accepted proposal in the server's order is used; every returned type is kept
        // for the error message.
        for (QuickFixXml.EvaluationResult result : results) {
            seen.add(result.getType());
            if (quickFix == null && accepted.contains(result.getType().toLowerCase(Locale.ROOT))) {
                quickFix = result;
            }
        }
        // Used both in the error message and in the success text.
        String callDescription = (interfaceMethod ? "the interface name " : "the first call ")
                + "at line " + call.line + " (" + call.text.trim() + ")";
        if (quickFix == null) {
            return errorJson(errorPrefix + "\n"
                    + "The quick fix evaluation at " + callDescription
                    + " returned no proposal " + String.join(" or ", accepted) + "."
                    + " Returned types: " + (seen.isEmpty() ? "none" : String.join(", ", seen))
                    + ". The tool wrote nothing.");
        }

        // One unit per affected object; only this class is accepted.
        List<QuickFixXml.ContentUnit> affected = new ArrayList<QuickFixXml.ContentUnit>();
        // Each affected object's URI, without its fragment, must name this class or its main
        // source, ignoring case; anything else is refused before the proposal is posted.
        for (QuickFixXml.AttributeMap affectedUri : quickFix.affectedObjects) {
            String uri = affectedUri.getAttribute("uri");
            int fragmentIndex = uri.indexOf('#');
            String objectUri = fragmentIndex < 0 ? uri : uri.substring(0, fragmentIndex);
            if (!objectUri.equalsIgnoreCase(sourceUri) && !objectUri.equalsIgnoreCase(classUri)) {
                return errorJson("The quick fix " + quickFix.getType() + " names the affected"
                        + " object '" + uri + "'. The tool adds a member to " + displayClass
                        + " only. The tool wrote nothing.");
            }
            affected.add(new QuickFixXml.ContentUnit(baseline, affectedUri));
        }
        // The proposal of a class method takes the visibility and static flag
        // of the signature.
        String proposedContent = interfaceMethod ? quickFix.content
                : applyVisibility(quickFix.content, signature);

        // The proposal is posted to the URI the evaluation result referenced, carrying the
        // possibly adjusted content.
        QuickFixXml.DeltaResponse response = QuickFixXml.parseProposalResponse(
                client.post(quickFix.reference.getAttribute("uri"),
                        QuickFixXml.buildProposalRequest(unit, affected, proposedContent),
                        "application/xml", "application/xml"));
        List<String> errors = new ArrayList<String>();
        for (QuickFixXml.StatusMessage message : response.messages) {
            // Only messages of severity "error" block the write; other severities are ignored.
            if ("error".equals(message.severity)) {
                errors.add(message.message);
            }
        }
        if (!errors.isEmpty()) {
            return errorJson("The server refused the quick fix " + quickFix.getType() + ": "
                    + String.join(" ", errors) + " The tool wrote nothing.");
        }
        if (response.deltas.isEmpty()) {
            return errorJson("The quick fix " + quickFix.getType()
                    + " returned no change. The tool wrote nothing.");
        }
        // Every delta must target the main source, because only that text is edited and written.
        for (QuickFixXml.TextDelta delta : response.deltas) {
            if (!delta.uri.equalsIgnoreCase(sourceUri)) {
                return errorJson("The quick fix " + quickFix.getType()
                        + " changes '" + delta.uri + "'. The tool adds a member to the main source of "
                        + displayClass + " only. The tool wrote nothing.");
            }
        }
        EditResult edit;
        try {
            // The deltas are applied to the baseline, then insertImplementation replaces the
            // generated parts; its error messages are made to end with the standard sentence
            // exactly once.
            edit = insertImplementation(baseline,
                    QuickFixXml.applyDeltas(baseline, response.deltas, zeroBased),
                    name, elementName, signature, body);
        } catch (IllegalArgumentException e) {
            return errorJson(e.getMessage().endsWith("The tool wrote nothing.")
                    ? e.getMessage() : e.getMessage() + " The tool wrote nothing.");
        }

        // Reads the source again and compares it to the baseline, ignoring line break style and
        // trailing breaks; a difference throws SourceChangedException, otherwise the edited source
        // is supplied.
        SourceWriter.SourceSupplier baselineCheck = () -> {
            String fresh = ObjectStructureReader.readSource(client, sourceUri);
            if (fresh == null || !normalizeSource(fresh).equals(normalizeSource(baseline))) {
                throw new SourceWriter.SourceChangedException("The source of " + displayClass
                        + " changed after the quick fix evaluation. The tool wrote nothing.");
            }
            return edit.source;
        };
        String writeResponse = new SourceWriter(client).write(
                sourceUri, displayClass, transportRequest, acceptCreate, baselineCheck);
        JsonObject json = JsonParser.parseString(writeResponse).getAsJsonObject();
        // Success shows as a flag or as a message.
        boolean written = json.has("success") && json.get("success").getAsBoolean()
                || json.has("message") && json.get("message").getAsString().startsWith("Source written");
        json.addProperty("object", displayClass);
        json.addProperty("element", elementName);
        json.addProperty("part", "implementation");
        // The writer's JSON is extended with these fields, so its own keys stay in the result.
        json.addProperty("signatureUpdated", signature != null);
        json.addProperty("created", elementName.toUpperCase(Locale.ROOT)
                + " did not exist. The tool applied the quick fix " + quickFix.getType()
                + " at " + callDescription
                + (signature != null && signature.visibility != null
                        ? " with the visibility " + signature.getVisibility() : "")
                + ", then wrote " + (signature != null ? "the given statement and " : "")
                + "the given body.");
        if (edit.definitionLines != null) {
            json.addProperty("definitionLines",
                    edit.definitionLines[0] + "-" + edit.definitionLines[1]);
        }
        json.addProperty("implementationLines",
                edit.implementationLines[0] + "-" + edit.implementationLines[1]);
        if (!edit.alsoCreated.isEmpty()) {
            json.addProperty("alsoCreated", "The quick fix also added the empty implementation"
                    + " of " + String.join(", ", edit.alsoCreated) + ".");
        }
        if (written) {
            // The inactive version is read, and a mismatch turns the result into a failure while
            // keeping the writer's fields.
            String fresh = ObjectStructureReader.readSource(client, sourceUri + "?version=inactive");
            boolean matches = fresh != null
                    && normalizeSource(fresh).equals(normalizeSource(edit.source));
            json.addProperty("readBack", matches ? "equal" : "differs");
            if (!matches) {
                json.addProperty("success", false);
                json.addProperty("error", "The read after the write differs from the written"
                        + " source of " + displayClass + ".");
            }
        }
        return json.toString();
    }

    /** Unifies line breaks and drops trailing ones. */
    private static String normalizeSource(String source) {
        // Example: "a\r\nb\r\n\r\n" becomes "a\nb".
        String result = source == null ? "" : source.replace("\r\n", "\n").replace("\r", "\n");
        while (result.endsWith("\n")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    /**
     * Builds the failure result: success false and the message under "error".
     */
    private static String errorJson(String message) {
        JsonObject json = new JsonObject();
        json.addProperty("success", false);
        json.addProperty("error", message);
        return json.toString();
    }
}
