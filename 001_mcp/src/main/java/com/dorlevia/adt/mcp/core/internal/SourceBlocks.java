/*
 * Splits ABAP source text into line-addressed blocks and computes character-offset edits that
 * replace or insert whole lines of them. parse strips literals and comments through AbapSource,
 * splits the text into statements and walks them once. During the walk it tracks the current class
 * part, a pending visibility section and BEGIN OF nesting, and it records FORM, MODULE, method,
 * member and section blocks, each with a problem text when a block shares a line. resolve maps an
 * element name to one block, and blockAtLine maps a cursor line to one. planEdit runs parse and
 * resolve, then hands off to buildEdit, buildSectionEdit or buildMethodEdit. Each of these builds
 * EditorAccess.Edit records from lineStarts offsets taken from the unchanged text, plus a preview
 * from applyEdits.
 */
package com.dorlevia.adt.mcp.core.internal;

import com.dorlevia.adt.mcp.tools.EditorAccess;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Splits ABAP source text into addressable blocks (methods, FORMs, MODULEs, class member
 * declarations and visibility sections) and plans whole-line edits of them for
 * sap_apply_to_editor. */
final class SourceBlocks {

    /**
     * One addressable stretch of whole lines, with 1-based inclusive line numbers. The lines are
     * replaced as a unit, and a non-null problem or a chained or structured flag makes editProblem
     * refuse the replacement.
     */
    static final class Block {
        final String kind;          // method | FORM | MODULE | section | attribute | event | type | alias
        final String name;          // member name, FORM/MODULE name, or visibility label
        final String subtype;       // MODULE type (INPUT/OUTPUT) or null
        final String owner;         // owning class name, null for top-level blocks
        final boolean implementation;
        final int startLine, endLine; // 1-based; endLine -1 if unclosed
        final boolean chained;      // the declaring statement holds more than one item
        final boolean structured;   // a structured member declaration (BEGIN OF ... END OF)
        final String problem;       // set when the block cannot be replaced as a whole

        Block(String kind, String name, String subtype, String owner, boolean implementation, int start, int end, boolean chained, boolean structured, String problem) {
            this.kind = kind;
            this.name = name;
            this.subtype = subtype;
            this.owner = owner;
            this.implementation = implementation;
            this.startLine = start;
            this.endLine = end;
            this.chained = chained;
            this.structured = structured;
            this.problem = problem;
        }

        /**
         * True for class-owned blocks other than sections: method definitions and implementations,
         * attributes, events, types and aliases. FORM and MODULE blocks have a null owner, so they
         * never count.
         */
        boolean isMember() {
            return owner != null && !"section".equals(kind);
        }

        /** Class-qualified name relative to an addressed class. */
        String qualifiedName(String scopeClass) {
            // The owner is stored upper-case by parse and compared ignoring case. So owner LCL_A
            // with scope "lcl_a" gives the bare name RUN, while scope LCL_B gives "LCL_A=>RUN".
            if (owner == null || (scopeClass != null && owner.equalsIgnoreCase(scopeClass))) return name;
            return owner + "=>" + name;
        }

        /** Full block description for messages and results. */
        String describe(String scopeClass) {
            switch (kind) {
                case "FORM":
                    return "FORM " + name;
                case "MODULE":
                    return "MODULE " + name + " " + subtype;
                case "section":
                    // The " of OWNER" suffix appears only when a scope class is given and differs
                    // from the owner.
                    return name + " SECTION" + (owner == null || scopeClass == null || owner.equalsIgnoreCase(scopeClass) ? "" : " of " + owner);
                default:
                    // Example: a method RUN implemented in LCL_A, with scope LCL_A, reads "method
                    // RUN (implementation)".
                    return kind + " " + qualifiedName(scopeClass) + " (" + (implementation ? "implementation" : "definition") + ")";
            }
        }

        /** Short block name as listed in messages and usable as 'element'. */
        String shortName(String scopeClass) {
            // These names are meant to feed back into resolve. A FORM gives its bare name, which
            // the qualified-name path finds among the modules. A MODULE ends in INPUT or OUTPUT,
            // which isBlockHeader recognizes.
            switch (kind) {
                case "FORM":
                    return name;
                case "MODULE":
                    return name + " " + subtype;
                case "section":
                    return name + " SECTION";
                default:
                    return qualifiedName(scopeClass);
            }
        }
    }

    /**
     * One CLASS ... DEFINITION, CLASS ... IMPLEMENTATION or INTERFACE statement and its extent.
     * Its blocks list receives only section blocks from addSection; members go straight to the
     * parse-wide list, so findBlock finds sections only.
     */
    static final class ClassDecl {
        final String name;
        final String part;          // DEFINITION | IMPLEMENTATION | INTERFACE
        final int line;             // last line of the CLASS ... / INTERFACE ... statement
        /**
         * Stays -1 while no ENDCLASS or ENDINTERFACE has been seen. buildSectionEdit and
         * buildMethodEdit refuse any negative value, so -1 and -2 both block edits.
         */
        int endLine = -1;           // line of ENDCLASS / ENDINTERFACE; -2 when it shares its line
        final List<Block> blocks = new ArrayList<>();
        /**
         * Taken from the raw line up to the SECTION statement's column. buildMethodEdit builds new
         * section and member lines from this indent.
         */
        String indent = null;       // indent of the first SECTION statement, when seen

        ClassDecl(String name, String part, int line) {
            this.name = name;
            this.part = part;
            this.line = line;
        }

        /**
         * Uses a case-sensitive equals, so the label must arrive in the case in which the section
         * keyword was stored. The first matching section wins.
         */
        Block findBlock(String label) {
            for (Block b : blocks) {
                if (b.name.equals(label)) return b;
            }
            return null;
        }
    }

    /**
     * The result of parse. lines holds the raw lines, with literals and comments, used for indents
     * and blank-line checks. blocks and classes are shared with the planning methods and read
     * only.
     */
    static final class ParsedSource {
        final String source;
        final List<String> lines;
        final List<Block> blocks;   // blocks in text order, then the sections of each class
        final List<ClassDecl> classes;

        ParsedSource(String source, List<String> lines, List<Block> blocks, List<ClassDecl> classes) {
            this.source = source;
            this.lines = lines;
            this.blocks = blocks;
            this.classes = classes;
        }

        /**
         * The name is compared ignoring case. The part is compared exactly against the upper-case
         * DEFINITION, IMPLEMENTATION or INTERFACE that parse stores. The first match wins.
         */
        ClassDecl findClass(String name, String part) {
            for (ClassDecl c : classes) {
                if (c.name.equalsIgnoreCase(name) && c.part.equals(part)) return c;
            }
            return null;
        }

        /** The block exactly as it stands. */
        String textOf(Block block) {
            // An unclosed block, whose endLine is -1, yields only its first line.
            return AbapSource.extractLines(source, block.startLine, block.endLine < 0 ? block.startLine : block.endLine);
        }
    }

    /** Class member-group statement keywords. */
    private static final Set<String> GROUP_KEYWORDS = Set.of(
            "METHODS", "CLASS-METHODS", "DATA", "CLASS-DATA",
            "CONSTANTS", "TYPES", "EVENTS", "CLASS-EVENTS", "ALIASES");

    /**
     * Any group keyword not listed here, that is DATA, CLASS-DATA and CONSTANTS, maps to
     * "attribute".
     */
    static String kindOf(String keyword) {
        switch (keyword) {
            case "METHODS":
            case "CLASS-METHODS":
                return "method";
            case "EVENTS":
            case "CLASS-EVENTS":
                return "event";
            case "TYPES":
                return "type";
            case "ALIASES":
                return "alias";
            default:
                return "attribute";
        }
    }

    /** Splits a source text into its blocks. */
    static ParsedSource parse(String source) {
        // A null source is parsed as empty text and yields no blocks and no classes.
        String text = source == null ? "" : source;
        List<String> lines = AbapSource.splitLines(text);
        // Statements are split on the literal-free copy, so a period inside a string or a comment
        // does not end a statement. The raw lines stay available for indents and blank checks.
        List<String> literalFree = AbapSource.stripLiteralsAndComments(lines);
        List<AbapSource.Statement> statements = AbapSource.splitStatements(literalFree, 1);

        List<Block> blocks = new ArrayList<>();
        List<ClassDecl> classes = new ArrayList<>();
        ClassDecl current = null;
        int nestingDepth = 0;                 // BEGIN OF nesting inside a class definition
        // The label of the latest SECTION statement. Its end is known only when the next SECTION,
        // the ENDCLASS or the end of text arrives, and addSection then records it.
        String pendingSection = null;
        int pendingSectionStart = -1;
        String pendingSectionProblem = null;  // the section statement shared its line

        for (int i = 0; i < statements.size(); i++) {
            AbapSource.Statement stmt = statements.get(i);
            String word = stmt.keyword();

            // Outside any class part only class statements, FORM and MODULE are recognized. Every
            // other top-level statement is skipped.
            if (current == null) {
                // Top level: class parts, FORM and MODULE blocks of this text.
                ClassDecl decl = parseClassStatement(stmt);
                if (decl != null) {
                    current = decl;
                    classes.add(current);
                    nestingDepth = 0;
                    pendingSectionStart = -1;
                } else if (("FORM".equals(word) || "MODULE".equals(word)) && stmt.words.size() >= 2) {
                    // Names are upper-cased so that resolve can match upper-cased element names
                    // with plain equals.
                    String name = stripTrailingPunct(stmt.words.get(1)).toUpperCase(Locale.ROOT);
                    String subtype = null;
                    if ("MODULE".equals(word)) {
                        // A MODULE without a third word defaults to INPUT. For example, "MODULE
                        // status_0100 OUTPUT." gives name STATUS_0100 and subtype OUTPUT.
                        subtype = stmt.words.size() >= 3 ? stripTrailingPunct(stmt.words.get(2)).toUpperCase(Locale.ROOT) : "INPUT";
                    }
                    String endWord = "FORM".equals(word) ? "ENDFORM" : "ENDMODULE";
                    // A FORM, MODULE, CLASS or INTERFACE statement before the end keyword yields
                    // -1. The block then keeps endLine -1, and editProblem refuses to replace it.
                    int endIndex = findEnd(statements, i, endWord, Set.of("FORM", "MODULE", "CLASS", "INTERFACE"));
                    int endLine = endIndex < 0 ? -1 : statements.get(endIndex).endLine;
                    String problem = overlapWarning(literalFree, stmt, endIndex < 0 ? null : statements.get(endIndex), word, endWord,
                            "FORM".equals(word) ? "FORM " + name : "MODULE " + name + " " + subtype);
                    blocks.add(new Block(word, name, subtype, null, false, stmt.startLine, endLine, false, false, problem));
                    // When an end is found, endIndex is always greater than i, and the loop
                    // resumes after the end statement so the body is not scanned at top level.
                    // Without an end, the scan continues with the next statement, which lets a
                    // following block still be found.
                    if (endIndex > 0) {
                        i = endIndex;
                    }
                }
                continue;
            }

            // Inside a class part.
            if ("ENDCLASS".equals(word) || "ENDINTERFACE".equals(word)) {
                // The ENDCLASS start line becomes the class end, and the pending section closes on
                // the line before it.
                current.endLine = stmt.startLine;
                addSection(current, lines, pendingSection, pendingSectionStart, stmt.startLine, pendingSectionProblem);
                // An end statement sharing its line with other code marks the whole class part
                // with -2, so sections cannot be inserted there and no method can be added before
                // its ENDCLASS.
                if (AbapSource.hasTextBefore(literalFree, stmt.startLine, stmt.startColumn)
                        || AbapSource.hasTextAfter(literalFree, stmt.endLine, stmt.endColumn)) {
                    current.endLine = -2; // shares the line with a statement: not safely editable
                }
                current = null;
                pendingSection = null;
                pendingSectionStart = -1;
                continue;
            }

            // In an implementation part only METHOD ... ENDMETHOD pairs become blocks; all other
            // statements there are ignored.
            if ("IMPLEMENTATION".equals(current.part)) {
                if ("METHOD".equals(word) && stmt.words.size() >= 2) {
                    String name = stripTrailingPunct(stmt.words.get(1)).toUpperCase(Locale.ROOT);
                    // ENDCLASS is a stop word, so a method left open at the end of its class stays
                    // unclosed instead of absorbing the class end.
                    int endIndex = findEnd(statements, i, "ENDMETHOD", Set.of("METHOD", "ENDCLASS", "CLASS"));
                    int endLine = endIndex < 0 ? -1 : statements.get(endIndex).endLine;
                    String problem = overlapWarning(literalFree, stmt, endIndex < 0 ? null : statements.get(endIndex),
                            "METHOD", "ENDMETHOD", "method " + name);
                    blocks.add(new Block("method", name, null, current.name, true, stmt.startLine, endLine, false, false, problem));
                    if (endIndex > 0) {
                        i = endIndex;
                    }
                }
                continue;
            }

            // DEFINITION part: visibility sections and member-group statements.
            String sectionWord = ClassSectionEditor.sectionKeywordOf(stmt);
            // Visibility sections count only in a DEFINITION part. An INTERFACE part skips this
            // branch but still collects member-group statements below.
            if (sectionWord != null && "DEFINITION".equals(current.part)) {
                // A new SECTION statement closes the previous one at the line before it.
                addSection(current, lines, pendingSection, pendingSectionStart, stmt.startLine, pendingSectionProblem);
                pendingSection = sectionWord;
                pendingSectionStart = stmt.startLine;
                // A section statement sharing its line gets a problem text. Both editProblem and
                // buildMethodEdit report it instead of editing that section.
                pendingSectionProblem = AbapSource.hasTextBefore(literalFree, stmt.startLine, stmt.startColumn)
                        || AbapSource.hasTextAfter(literalFree, stmt.endLine, stmt.endColumn)
                                ? "The statement " + sectionWord + " SECTION shares line " + stmt.startLine + " with another statement." : null;
                // Only the first section statement sets the class indent.
                if (current.indent == null) {
                    current.indent = lines.get(stmt.startLine - 1).substring(0, stmt.startColumn);
                }
                continue;
            }

            // Member-group statements are read in DEFINITION and INTERFACE parts alike, so
            // interface members become blocks owned by the interface name.
            if (GROUP_KEYWORDS.contains(word)) {
                List<String> items = AbapSource.statementItems(stmt);
                boolean chained = items.size() > 1;
                // The same problem text is attached to every item of the statement, because all of
                // them share the statement's lines.
                String groupProblem = AbapSource.hasTextBefore(literalFree, stmt.startLine, stmt.startColumn)
                        || AbapSource.hasTextAfter(literalFree, stmt.endLine, stmt.endColumn)
                                ? "The " + word + " statement at line " + stmt.startLine + " shares its line with another statement." : null;
                for (String item : items) {
                    String[] itemWords = item.trim().split("\\s+");
                    // Both tests need at least three words. "BEGIN OF ty_s" opens a structure and
                    // "END OF ty_s" closes it; a two-word item is treated as an ordinary member.
                    boolean structBegin = itemWords.length >= 3 && "BEGIN".equalsIgnoreCase(itemWords[0]) && "OF".equalsIgnoreCase(itemWords[1]);
                    boolean structEnd = itemWords.length >= 3 && "END".equalsIgnoreCase(itemWords[0]) && "OF".equalsIgnoreCase(itemWords[1]);
                    if (structBegin) {
                        // Only the outermost BEGIN OF records a block, and that block spans just
                        // this statement's lines. Nested BEGIN OF items only raise the depth.
                        if (nestingDepth == 0) {
                            blocks.add(new Block(kindOf(word), stripTrailingPunct(AbapSource.leadingName(item)).toUpperCase(Locale.ROOT),
                                    null, current.name, false, stmt.startLine, stmt.endLine, chained, true, groupProblem));
                        }
                        nestingDepth++;
                    } else if (structEnd) {
                        // Clamped at zero, so an unmatched END OF cannot push the depth negative.
                        nestingDepth = Math.max(0, nestingDepth - 1);
                    } else if (nestingDepth > 0) {
                        // A component inside a structured member: part of it, not a member block.
                    } else {
                        String itemName = stripTrailingPunct(AbapSource.leadingName(item)).toUpperCase(Locale.ROOT);
                        // An item whose leading name strips to nothing produces no block.
                        if (!itemName.isEmpty()) {
                            blocks.add(new Block(kindOf(word), itemName, null, current.name, false, stmt.startLine, stmt.endLine, chained, false, groupProblem));
                        }
                    }
                }
            }
        }

        // A class part still open at the end of text closes its pending section at the last line.
        // Its endLine stays -1.
        if (current != null) {
            // Unclosed class part: the last section runs to the end of the text.
            addSection(current, lines, pendingSection, pendingSectionStart, lines.size() + 1, pendingSectionProblem);
        }

        // Sections are appended after all member and FORM blocks, which gives ParsedSource.blocks
        // its "text order, then sections" layout.
        for (ClassDecl decl : classes) {
            blocks.addAll(decl.blocks);
        }
        // The stored text is the null-safe copy, never null.
        return new ParsedSource(text, lines, blocks, classes);
    }

    /** Recognizes CLASS x DEFINITION / CLASS x IMPLEMENTATION / INTERFACE x. Null otherwise,
     * and null for DEFERRED, LOAD and LOCAL declarations. */
    private static ClassDecl parseClassStatement(AbapSource.Statement stmt) {
        // Example: "CLASS lcl_a DEFINITION." gives part DEFINITION. "CLASS lcl_a DEFINITION
        // DEFERRED." returns null, so no class part opens and the statement is ignored.
        String word = stmt.keyword();
        if ("CLASS".equals(word) && stmt.words.size() >= 3) {
            String part = stripTrailingPunct(stmt.words.get(2)).toUpperCase(Locale.ROOT);
            if (!"DEFINITION".equals(part) && !"IMPLEMENTATION".equals(part)) {
                return null;
            }
            // Every word is checked, so DEFERRED or LOAD anywhere in the statement rejects it.
            for (String option : stmt.words) {
                String token = stripTrailingPunct(option).toUpperCase(Locale.ROOT);
                if ("DEFERRED".equals(token) || "LOAD".equals(token)) {
                    return null;
                }
            }
            if (stmt.words.size() >= 4 && "LOCAL".equalsIgnoreCase(stmt.words.get(3))) {
                return null;
            }
            // The recorded line is the statement's last line, so a class statement spread over
            // several lines places new sections after all of it.
            return new ClassDecl(stripTrailingPunct(stmt.words.get(1)).toUpperCase(Locale.ROOT), part, stmt.endLine);
        }
        // Any INTERFACE statement with a name opens a part unless it carries DEFERRED or LOAD.
        if ("INTERFACE".equals(word) && stmt.words.size() >= 2) {
            for (String option : stmt.words) {
                String token = stripTrailingPunct(option).toUpperCase(Locale.ROOT);
                if ("DEFERRED".equals(token) || "LOAD".equals(token)) {
                    return null;
                }
            }
            return new ClassDecl(stripTrailingPunct(stmt.words.get(1)).toUpperCase(Locale.ROOT), "INTERFACE", stmt.endLine);
        }
        return null;
    }

    /** Index of the matching end statement; -1 when another block starts first or none follows. */
    private static int findEnd(List<AbapSource.Statement> statements, int from, String endWord, Set<String> stopWords) {
        // The scan runs forward from the statement after the block start.
        for (int j = from + 1; j < statements.size(); j++) {
            AbapSource.Statement candidate = statements.get(j);
            String candidateWord = candidate.keyword();
            // The end keyword counts only when it is the statement's single word. The end check
            // runs before the stop-word check.
            if (candidate.words.size() == 1 && candidateWord.equals(endWord)) {
                return j;
            }
            if (stopWords.contains(candidateWord)) {
                return -1; // another block started: this one is broken
            }
        }
        return -1;
    }

    private static String overlapWarning(List<String> literalFree, AbapSource.Statement start, AbapSource.Statement end,
                                         String startWord, String endWord, String label) {
        // A block is taken apart whole-line only when neither end of it shares its line
        // with another statement text.
        boolean overlap = AbapSource.hasTextBefore(literalFree, start.startLine, start.startColumn)
                || (end != null && end.startLine == start.startLine);
        // The start is also flagged when the end statement begins on the start line, that is for a
        // one-line block.
        if (overlap) {
            return "The " + startWord + " statement of " + label + " shares line " + start.startLine + " with another statement.";
        }
        // Only text after the end statement matters here; text between the start and the end lies
        // inside the block and is replaced with it.
        if (end != null && AbapSource.hasTextAfter(literalFree, end.endLine, end.endColumn)) {
            return "The " + endWord + " statement of " + label + " shares line " + end.endLine + " with another statement.";
        }
        return null;
    }

    private static void addSection(ClassDecl decl, List<String> lines, String label, int startLine, int nextSectionLine, String problem) {
        // Returns without a block when no section is pending, for example for a class part without
        // SECTION statements.
        if (label == null || startLine < 0) {
            return;
        }
        int endLine = nextSectionLine - 1;
        while (endLine > startLine && lines.get(endLine - 1).trim().isEmpty()) {
            endLine--; // trailing blank lines are not part of the section
        }
        decl.blocks.add(new Block("section", label, null, decl.name, false, startLine, endLine, false, false, problem));
    }

    /** Drops the statement period or a chain character from a name token. */
    private static String stripTrailingPunct(String token) {
        String result = token;
        // Strips repeated trailing periods, colons and commas, so "lcl_a." gives "lcl_a" and "x:,"
        // gives "x". Leading characters are kept.
        while (!result.isEmpty() && (result.endsWith(".") || result.endsWith(":") || result.endsWith(","))) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    /** The block containing the line, for a cursor position. Null for none. */
    static Block blockAtLine(ParsedSource parsed, int line) {
        // The lowest priority value wins; ties go to the smaller span.
        Block inner = null;
        int innerPriority = Integer.MAX_VALUE;
        // An unclosed block is treated as covering only its start line.
        for (Block block : parsed.blocks) {
            int endLine = block.endLine < 0 ? block.startLine : block.endLine;
            if (line < block.startLine || line > endLine) {
                continue;
            }
            int priority = priority(block);
            // The first covering block always wins over MAX_VALUE. After that, a lower priority
            // replaces it, and an equal priority replaces it only when its span is shorter. A line
            // inside a DATA statement of PRIVATE SECTION therefore yields the DATA block (priority
            // 1), not the section (priority 2).
            if (priority < innerPriority
                    || (priority == innerPriority && inner != null && endLine - block.startLine < inner.endLine - inner.startLine)) {
                inner = block;
                innerPriority = priority;
            }
        }
        return inner;
    }

    private static int priority(Block block) {
        // Method implementations, FORMs and MODULEs rank first, member declarations next and
        // sections last.
        if (block.implementation || "FORM".equals(block.kind) || "MODULE".equals(block.kind)) {
            return 0;
        }
        if ("section".equals(block.kind)) {
            return 2;
        }
        return 1;
    }

    /**
     * Three outcomes are possible: a block with a null message, a refusal with a message and no
     * block, or notFound. notFound can carry the declaration of a method that has no
     * implementation.
     */
    static final class Resolution {
        final Block block;          // the resolved block, or null
        final String message;       // error or informational message; null when resolved
        final boolean notFound;     // the name matched nothing that can be written as it stands

        Resolution(Block block, String message, boolean notFound) {
            this.block = block;
            this.message = message;
            this.notFound = notFound;
        }
    }

    /** Finds the block an element names. 'methodName', 'CLS=>METHOD', a block-type
     * header such as 'FORM name', or a visibility-block label such as 'PRIVATE SECTION'.
     * scopeClass restricts class members to that class; form and module blocks stay
     * top-level of the text regardless. */
    static Resolution resolve(ParsedSource parsed, String scopeClass, String element, String requestedPart, String scopeLabel) {
        // Section labels take a separate path and are searched only among the sections collected
        // per class.
        String label = ClassSectionEditor.sectionNameOf(element);
        if (label != null) {
            String problem = ClassSectionEditor.sectionNameError(label, "wrote");
            if (problem != null) {
                return new Resolution(null, problem, false);
            }
            // A 'part' argument is refused for a section, since a section is a single block.
            if (requestedPart != null) {
                return new Resolution(null, "'part' applies to members of CLAS and INTF. A section has one block. The tool wrote nothing.", false);
            }
            List<Block> hits = new ArrayList<>();
            for (ClassDecl decl : parsed.classes) {
                Block section = decl.findBlock(label);
                // The scope class is matched ignoring case.
                if (section != null && (scopeClass == null || decl.name.equalsIgnoreCase(scopeClass))) {
                    hits.add(section);
                }
            }
            // Without a match in the addressed class, sections of any class count unless
            // the addressed class has a definition in the text.
            if (hits.isEmpty() && (scopeClass == null || parsed.findClass(scopeClass, "DEFINITION") == null)) {
                for (ClassDecl decl : parsed.classes) {
                    if (decl.findBlock(label) != null) {
                        hits.add(decl.findBlock(label));
                    }
                }
            }
            // Exactly one hit resolves. Several hits list their owning classes in the refusal.
            if (hits.size() == 1) {
                return new Resolution(hits.get(0), null, false);
            }
            if (hits.size() > 1) {
                List<String> names = new ArrayList<>();
                hits.forEach(block -> names.add(block.owner));
                return new Resolution(null, label + " SECTION is in more than one class of " + scopeLabel + ": " + String.join(", ", names)
                        + ". The tool wrote nothing.", false);
            }
            // Only this missing-section case sets notFound, which lets planEdit route to
            // buildSectionEdit and insert a new section.
            return new Resolution(null, label + " SECTION is not in " + scopeLabel + ". Blocks in this tab: " + describeBlocks(parsed, scopeClass) + ". The tool wrote nothing.", true);
        }
        if (isBlockHeader(element)) {
            AbapElementSupport.ElementSpec elementSpec;
            try {
                // A malformed header becomes a refusal message instead of an exception.
                elementSpec = AbapElementSupport.parseElementSpec(element);
            } catch (IllegalArgumentException ex) {
                return new Resolution(null, ex.getMessage() + " The tool wrote nothing.", false);
            }
            if (requestedPart != null) {
                return new Resolution(null, "'part' applies to members of CLAS and INTF. A FORM or a MODULE has one block. A call with 'part' is refused.", false);
            }
            for (Block block : parsed.blocks) {
                // The first FORM or MODULE whose kind and name match wins. The subtype is compared
                // only when the header gives one.
                if (block.kind.equals(elementSpec.type) && block.name.equals(elementSpec.name)
                        && (elementSpec.kind == null || elementSpec.kind.equals(block.subtype))) {
                    return new Resolution(block, null, false);
                }
            }
            // The not-found flag is false here, so planEdit refuses instead of adding a FORM or a
            // MODULE.
            return new Resolution(null, (elementSpec.type == null ? "" : elementSpec.type + " ") + elementSpec.name
                    + (elementSpec.kind == null ? "" : " " + elementSpec.kind) + " is not in " + scopeLabel + ". Blocks in this tab: "
                        + describeBlocks(parsed, scopeClass) + ". The tool wrote nothing.", false);
        }
        // parts[0] is the class before "=>". The isEmpty checks below treat an empty class part as
        // a bare member name.
        String[] parts = CoverageTree.splitQualifiedName(element);
        String className = parts[0].trim().toUpperCase(Locale.ROOT);
        String memberName = parts[1].trim().toUpperCase(Locale.ROOT);
        List<Block> methods = new ArrayList<>();
        List<Block> modules = new ArrayList<>(); // FORM and MODULE blocks
        for (Block block : parsed.blocks) {
            // Sections drop out through isMember. FORM and MODULE blocks count only for a bare
            // name, since they have no owner.
            if (block.name.equals(memberName)) {
                if ("FORM".equals(block.kind) || "MODULE".equals(block.kind)) {
                    if (className.isEmpty()) {
                        modules.add(block);
                    }
                } else if (block.isMember() && (className.isEmpty() || block.owner.equals(className))) {
                    methods.add(block);
                }
            }
        }
        // A FORM or MODULE is chosen only when no class member has the same name, so a method RUN
        // wins over a FORM run.
        if (methods.isEmpty() && !modules.isEmpty()) {
            if (requestedPart != null) {
                return new Resolution(null, "'part' applies to members of CLAS and INTF. A FORM or a MODULE has one block. A call with 'part' is refused.", false);
            }
            // Two MODULEs of one name, one INPUT and one OUTPUT, are ambiguous. The refusal lists
            // "RUN INPUT, RUN OUTPUT", which tells the caller the header form to use.
            if (modules.size() > 1) {
                List<String> names = new ArrayList<>();
                modules.forEach(block -> names.add(block.shortName(scopeClass)));
                return new Resolution(null, "'" + element + "' names more than one block of " + scopeLabel + ": " + String.join(", ", names)
                        + ". The tool wrote nothing.", false);
            }
            return new Resolution(modules.get(0), null, false);
        }
        // The LinkedHashSet keeps the owners in first-seen order for the ambiguity message.
        Set<String> classNames = new LinkedHashSet<>();
        methods.forEach(block -> classNames.add(block.owner));
        String targetClass = null;
        if (classNames.size() == 1) {
            targetClass = classNames.iterator().next();
        } else if (classNames.size() > 1) {
            // Among several owning classes, the scope class settles the choice when it is one of
            // them.
            if (scopeClass != null && classNames.contains(scopeClass.toUpperCase(Locale.ROOT))) {
                targetClass = scopeClass.toUpperCase(Locale.ROOT);
            } else {
                List<String> names = new ArrayList<>();
                classNames.forEach(owner -> names.add(owner + "=>" + memberName));
                return new Resolution(null, memberName + " is a member of more than one class in " + scopeLabel + ": " + String.join(", ", names)
                        + ". 'element' takes the qualified form. The tool wrote nothing.", false);
            }
        }
        // Only the first implementation and the first definition of the target class are kept.
        // With no matching member, both stay null.
        Block implementation = null;
        Block definition = null;
        for (Block block : methods) {
            if (targetClass != null && !block.owner.equals(targetClass)) {
                continue;
            }
            if (block.implementation && implementation == null) {
                implementation = block;
            } else if (!block.implementation && definition == null) {
                definition = block;
            }
        }
        // The definition block answers a 'part' other than 'implementation', and a member
        // that has only a declaration of a kind other than method.
        boolean eventRequested = requestedPart != null ? !"implementation".equals(requestedPart)
                : implementation == null && definition != null && !"method".equals(definition.kind);
        if (eventRequested) {
            if (definition != null) {
                return new Resolution(definition, null, false);
            }
            String notFoundMessage = implementation != null
                    ? "Method " + memberName + " has no definition statement in " + scopeLabel + "."
                    : "'" + element + "' is not in " + scopeLabel + ".";
            return new Resolution(null, notFoundMessage + " Blocks in this tab: " + describeBlocks(parsed, scopeClass) + "."
                    + tabHint(scopeLabel) + " The tool wrote nothing.", false);
        }
        if (implementation != null) {
            return new Resolution(implementation, null, false);
        }
        // This branch is reached when part=implementation names a non-method member, which has no
        // implementation block to write.
        if (definition != null && !"method".equals(definition.kind)) {
            return new Resolution(null, "Member '" + element + "' (kind: " + shortKind(definition.kind)
                    + ") has a declaration only. It has no implementation block. A call without 'part' or with part=definition writes the declaration. "
                    + "The tool wrote nothing.", false);
        }
        // No implementation block: notFound leads to adding the method.
        return new Resolution(definition, "Method " + memberName + " has no implementation in " + scopeLabel + ".", true);
    }

    /** Short kind names used in messages and source checks. */
    private static String shortKind(String kind) {
        // Only method and attribute are shortened; any other kind, such as type, event or alias,
        // is returned as it stands.
        switch (kind) {
            case "method":
                return "meth";
            case "type":
                return "type";
            case "attribute":
                return "attr";
            default:
                return kind;
        }
    }

    private static String describeBlocks(ParsedSource parsed, String scopeClass) {
        // Names are de-duplicated, so a method's definition and implementation, which share a
        // short name, appear once.
        Set<String> names = new LinkedHashSet<>();
        for (Block block : parsed.blocks) {
            names.add(block.shortName(scopeClass));
        }
        if (names.isEmpty()) {
            return "none";
        }
        List<String> list = new ArrayList<>(names);
        // Example: 53 distinct names list the first 50 followed by " (and 3 more)".
        String result = String.join(", ", list.subList(0, Math.min(MAX_LISTED, list.size())));
        return list.size() > MAX_LISTED ? result + " (and " + (list.size() - MAX_LISTED) + " more)" : result;
    }

    /** True for a block-type header naming a FORM or a MODULE. */
    private static boolean isBlockHeader(String element) {
        // One trailing period is removed before splitting. "FORM run" and "status_0100 OUTPUT"
        // count as headers; a one-word name such as "run" does not.
        String[] words = element.trim().replaceAll("\\.$", "").trim().split("\\s+");
        return words.length >= 2 && ("FORM".equalsIgnoreCase(words[0]) || "MODULE".equalsIgnoreCase(words[0])
                || "OUTPUT".equalsIgnoreCase(words[words.length - 1]) || "INPUT".equalsIgnoreCase(words[words.length - 1]));
    }

    /** Most block names a message lists. */
    static final int MAX_LISTED = 50;

    /** Arguments of an edit request. */
    static final class ElementRequest {
        /**
         * The fields are mutable: planEdit fills in part when the element comes from the cursor.
         */
        String target;        // scope class, may be null
        String element;
        String part;
        String source;
        String signature;
        int cursorLine = -1;  // below 1 when the editor gives no cursor line
        String scope;         // scope label for messages
    }

    /** A computed edit. error is set instead of a plan when the request is declined. */
    static final class EditResult {
        /**
         * Either error is set with an empty edit list, or the edits are set and newSource holds
         * the text after them. The edit list is empty when the new text equals the old.
         */
        final List<EditorAccess.Edit> edits;
        final String error;
        final String label;   // block description, e.g. "method CLS=>METH (implementation)"
        final String name;    // block name for the result record
        final boolean sectionEdit;
        final String newSource;

        EditResult(List<EditorAccess.Edit> edits, String error, String label, String name, boolean sectionEdit, String newSource) {
            this.edits = edits;
            this.error = error;
            this.label = label;
            this.name = name;
            this.sectionEdit = sectionEdit;
            this.newSource = newSource;
        }

        static EditResult error(String message) {
            return new EditResult(List.of(), message, null, null, false, null);
        }

        EditorAccess.EditPlan toEditPlan() {
            return new EditorAccess.EditPlan(edits, error);
        }
    }

    /** The line terminator, from 'newline' or taken from the text. */
    static String detectNewline(String text, String requested) {
        // A non-empty requested terminator wins over the text's own.
        if (requested != null && !requested.isEmpty()) {
            return requested;
        }
        // The first terminator in the text decides: "a\r\nb" gives "\r\n". A text without any
        // terminator gives "\n".
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (ch == '\r') {
                return i + 1 < text.length() && text.charAt(i + 1) == '\n' ? "\r\n" : "\r";
            }
            if (ch == '\n') {
                return "\n";
            }
        }
        return "\n";
    }

    /** Start offset of each line, indexed by the 1-based line number. */
    static int[] lineStarts(String text) {
        List<Integer> starts = new ArrayList<>();
        // Index 0 repeats offset 0 so that starts[n] is the start of line n.
        starts.add(0); // padding for index 0
        starts.add(0);
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            // A CR LF pair counts as one terminator. For example, "ab\r\ncd\n" gives [0, 0, 4, 7],
            // where the final 7 is the empty line after the last terminator.
            if (ch == '\r') {
                if (i + 1 < text.length() && text.charAt(i + 1) == '\n') {
                    i++;
                }
                starts.add(i + 1);
            } else if (ch == '\n') {
                starts.add(i + 1);
            }
        }
        int[] result = new int[starts.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = starts.get(i);
        }
        return result;
    }

    /** The 1-based line holding the offset. */
    static int lineOf(String text, int offset) {
        // Returns the highest line whose start is at or before the offset, so an offset past the
        // end maps to the last line. The starts are recomputed on every call.
        int[] starts = lineStarts(text);
        int line = 1;
        for (int i = 1; i < starts.length && starts[i] <= offset; i++) {
            line = i;
        }
        return line;
    }

    /** The end of a line without its line terminator. */
    static int contentEnd(String text, int[] starts, int line) {
        // The end runs up to the next line's start, or to the end of the text for the last line,
        // and then steps back over CR and LF.
        int end = line + 1 < starts.length ? starts[line + 1] : text.length();
        while (end > starts[line] && (text.charAt(end - 1) == '\n' || text.charAt(end - 1) == '\r')) {
            end--;
        }
        return end;
    }

    /** Removes blank lines at the surrounding edges of a source block. */
    static String trimBlankLines(String source, String newline) {
        List<String> lines = AbapSource.splitLines(source);
        // At least one line is always kept, so an all-blank source becomes a single blank line.
        while (lines.size() > 1 && lines.get(lines.size() - 1).trim().isEmpty()) {
            lines.remove(lines.size() - 1);
        }
        while (lines.size() > 1 && lines.get(0).trim().isEmpty()) {
            lines.remove(0);
        }
        // Rejoining with the chosen terminator puts that terminator between all lines, whatever
        // the source used.
        return String.join(newline, lines);
    }

    /** An edit replacing lines startLine..endLine with newText, limited to the part that
     * differs. Unchanged text yields null. */
    static EditorAccess.Edit makeEdit(String text, int[] starts, int startLine, int endLine, String newText) {
        // The replaced region stops before the terminator of endLine, so the line break after the
        // block survives the edit.
        int startOffset = starts[startLine];
        int blockEnd = contentEnd(text, starts, endLine);
        String blockText = text.substring(startOffset, blockEnd);
        if (blockText.equals(newText)) {
            return null;
        }
        int common = 0;
        int limit = Math.min(blockText.length(), newText.length());
        // The common prefix and the common suffix shrink the edit to the changed middle. limit -
        // common keeps the suffix from overlapping the prefix.
        while (common < limit && blockText.charAt(common) == newText.charAt(common)) {
            common++;
        }
        int trailing = 0;
        while (trailing < limit - common && blockText.charAt(blockText.length() - 1 - trailing) == newText.charAt(newText.length() - 1 - trailing)) {
            trailing++;
        }
        // Example: "  x = 1." becomes "  x = 2." with a prefix of 6 and a suffix of 1, giving an
        // edit at offset+6 of length 1 with text "2".
        return new EditorAccess.Edit(startOffset + common, blockText.length() - common - trailing, newText.substring(common, newText.length() - trailing));
    }

    /** Applies edits to a text, returning the result. Edits do not overlap. */
    static String applyEdits(String text, List<EditorAccess.Edit> edits) {
        List<EditorAccess.Edit> ordered = new ArrayList<>(edits);
        // Applying the edits from the highest offset down keeps each offset valid, since all were
        // computed against the original text. List.sort is stable, so edits at equal offsets keep
        // their given order.
        ordered.sort((first, second) -> Integer.compare(second.offset, first.offset));
        StringBuilder sb = new StringBuilder(text);
        for (EditorAccess.Edit edit : ordered) {
            sb.replace(edit.offset, edit.offset + edit.length, edit.text);
        }
        return sb.toString();
    }

    static EditResult planEdit(String text, String newlineArg, ElementRequest request) {
        // The text is parsed once, and the line starts are computed on the same text, so block
        // lines and offsets agree.
        ParsedSource parsed = parse(text);
        String newline = detectNewline(text, newlineArg);
        int[] starts = lineStarts(text);
        String element = request.element == null ? null : request.element.trim();
        if (element == null || element.isEmpty()) {
            // cursorLine stays -1 unless the editor supplies a line.
            if (request.cursorLine < 1) {
                return EditResult.error("'element' is empty and the editor gives no cursor line. The tool wrote nothing.");
            }
            Block block = blockAtLine(parsed, request.cursorLine);
            if (block == null) {
                return EditResult.error("The cursor is at line " + request.cursorLine + " of " + request.scope
                        + ", outside a method, a FORM, a MODULE, a declaration, or a section. 'element' names the block. The tool wrote nothing.");
            }
            // The block's short name becomes the element, so the cursor path runs through the same
            // resolve logic as a typed name.
            element = block.shortName(request.target);
            // A cursor on a member declaration sets part=definition, so resolve returns the
            // declaration instead of the method's implementation.
            if (request.part == null && block.isMember() && !block.implementation) {
                request.part = "definition";
            }
        }
        String source = request.source == null ? "" : request.source;
        // An empty or whitespace-only source is refused before any resolution.
        if (source.trim().isEmpty()) {
            return EditResult.error("'source' is required and must not be empty. The tool wrote nothing.");
        }
        boolean hasSignature = request.signature != null && !request.signature.trim().isEmpty();

        Resolution resolution = resolve(parsed, request.target, element, request.part, request.scope);
        // Both a found section and a missing section name go to buildSectionEdit, which replaces
        // the first and may insert the second.
        if ((resolution.block != null && "section".equals(resolution.block.kind))
                || (resolution.notFound && ClassSectionEditor.sectionNameOf(element) != null)) {
            return buildSectionEdit(parsed, text, starts, newline, request, element, source, hasSignature, resolution);
        }
        // A FORM or MODULE takes no signature, and formWarning checks that the source carries its
        // header and end statements before anything is replaced.
        if (resolution.block != null && ("FORM".equals(resolution.block.kind) || "MODULE".equals(resolution.block.kind))) {
            if (hasSignature) {
                return EditResult.error("'signature' applies to members of CLAS and INTF. A FORM or a MODULE has one block. The tool wrote nothing.");
            }
            String problem = formWarning(resolution.block, source);
            if (problem != null) {
                return EditResult.error(problem);
            }
            return buildEdit(parsed, text, starts, newline, request, resolution.block, source, null, null, false);
        }
        // A message without notFound is a refusal.
        if (resolution.message != null && !resolution.notFound) {
            return EditResult.error(resolution.message);
        }
        // notFound for a non-section element means an undeclared or unimplemented method, which
        // buildMethodEdit may add.
        if (resolution.notFound) {
            return buildMethodEdit(parsed, text, starts, newline, request, element, source, hasSignature, resolution);
        }

        // From here on the block is non-null. It is the implementation, or a declaration when part
        // or kind selected one.
        Block implementation = resolution.block;
        Block definition = null;
        if (hasSignature) {
            // A signature is accepted only when the resolved block is a method implementation; a
            // declaration target refuses it.
            if (!implementation.implementation) {
                return EditResult.error("'signature' applies to an implementation edit only. The 'part' is 'definition'.");
            }
            CreateMethodSupport.Signature signature;
            try {
                signature = CreateMethodSupport.parseSignature(request.signature);
            } catch (IllegalArgumentException ex) {
                return EditResult.error(ex.getMessage());
            }
            // A signature that carries a visibility is refused because the member already sits in
            // a section.
            if (signature != null && signature.visibility != null) {
                return EditResult.error("'signature' starts with " + signature.visibility + " SECTION. A section statement applies to a method that does not exist."
                        + " Member '" + element + "' exists; its definition stays in its section. The tool wrote nothing.");
            }
        }
        // memberName keeps the caller's case. It is passed to the validator when it matches the
        // block name ignoring case, otherwise the block's own name is passed.
        String memberName = CoverageTree.splitQualifiedName(element)[1].trim();
        String partProblem = AbapSourceValidator.validateSource(shortKind(implementation.kind), implementation.implementation,
                memberName.equalsIgnoreCase(implementation.name) ? memberName : implementation.name, source);
        if (partProblem != null) {
            return EditResult.error(partProblem);
        }
        if (hasSignature) {
            // A second resolve with part "definition" finds the declaration of the same member,
            // qualified relative to the target class.
            Resolution definitionResolution = resolve(parsed, request.target, implementation.qualifiedName(request.target), "definition", request.scope);
            if (definitionResolution.block == null) {
                return EditResult.error("The 'signature' needs a definition block. Member '" + element + "' has none in " + request.scope + ". The tool wrote nothing.");
            }
            definition = definitionResolution.block;
        }
        return buildEdit(parsed, text, starts, newline, request, implementation, source, definition, request.signature, false);
    }

    /** Drops a leading visibility statement and trailing whitespace, and adds a final period
     * when the last line, without literals and comments, does not end with one. */
    static String normalizeSource(String source) {
        String text = source == null ? "" : source;
        // Removes one leading "<word> SECTION." line, including its line break. For example,
        // "PUBLIC SECTION.\nMETHODS run." becomes "METHODS run.".
        Matcher visibility = Pattern.compile("^\\s*[A-Za-z_-]+\\s+SECTION\\s*\\.[ \\t]*(\\r\\n|\\n|\\r)?", Pattern.CASE_INSENSITIVE).matcher(text);
        if (visibility.find()) {
            text = text.substring(visibility.end());
        }
        // Trailing whitespace, including final line breaks, is removed before the period check.
        text = text.replaceAll("\\s+$", "");
        List<String> lines = AbapSource.stripLiteralsAndComments(AbapSource.splitLines(text));
        // The last line is checked on its literal-free copy, so "METHODS run" becomes "METHODS
        // run.". An empty text stays empty.
        if (!text.isEmpty() && !lines.get(lines.size() - 1).trim().endsWith(".")) {
            text += ".";
        }
        return text;
    }

    /** Shifts the source that arrives at column 0 to the indent of the block being
     * replaced. Code that arrives indented by its author is left unchanged. */
    static String indentLines(String source, String indent) {
        // Only the first character is checked: a source starting with whitespace is returned
        // unchanged, even if later lines sit at column 0.
        if (source.isEmpty() || Character.isWhitespace(source.charAt(0)) || indent.isEmpty()) {
            return source;
        }
        List<String> lines = AbapSource.splitLines(source);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < lines.size(); i++) {
            if (i > 0) {
                sb.append('\n');
            }
            // Empty lines stay empty. Lines are joined with '\n', and the callers then pass the
            // result through trimBlankLines, which rejoins it with the chosen terminator.
            sb.append(lines.get(i).isEmpty() ? "" : indent + lines.get(i));
        }
        return sb.toString();
    }

    private static String leadingIndent(String line) {
        int i = 0;
        // Only spaces and tabs count as indent.
        while (i < line.length() && (line.charAt(i) == ' ' || line.charAt(i) == '\t')) {
            i++;
        }
        return line.substring(0, i);
    }

    private static String tabHint(String scopeLabel) {
        // The hint is added only for scope labels that name an editor tab.
        return scopeLabel != null && scopeLabel.contains(", tab ")
                ? " sap_apply_to_editor writes into the active tab of the editor. A change of the tab is a user step in Eclipse." : "";
    }

    /** Refusal for a member inside a chained or a structured declaration; null otherwise. */
    private static String chainProblem(Block block, String element) {
        // A chained or structured member shares its block lines with other members, so replacing
        // those lines would also rewrite its neighbours.
        if (!block.chained && !block.structured) {
            return null;
        }
        return "Member '" + element + "' (kind: " + shortKind(block.kind) + ") sits inside a chained or a structured declaration (lines "
                + block.startLine + "-" + block.endLine
                + "). sap_apply_to_editor does not do a partial replace inside a chain. In a class, the section block (element PUBLIC SECTION, PROTECTED SECTION, or PRIVATE SECTION) holds the whole chain."
                + " The tool wrote nothing.";
    }

    private static String editProblem(Block block, String element) {
        // Checks run in a fixed order: chain or structure first, then a missing end, then a shared
        // line.
        String chain = chainProblem(block, element);
        if (chain != null) {
            return chain;
        }
        if (block.endLine < 0) {
            // The expected end word follows the kind: a declaration ends with a period rather than
            // an end statement.
            String endWord = block.implementation ? "ENDMETHOD" : "FORM".equals(block.kind) ? "ENDFORM"
                    : "MODULE".equals(block.kind) ? "ENDMODULE" : "a period";
            return block.describe(null) + " has no " + endWord + " statement in the editor text. The tool wrote nothing.";
        }
        if (block.problem != null) {
            return block.problem + " The tool reads and writes whole lines. The tool wrote nothing.";
        }
        return null;
    }

    private static EditResult buildEdit(ParsedSource parsed, String text, int[] starts, String newline, ElementRequest request,
            Block implementation, String source, Block definition, String signature, boolean sectionEdit) {
        // The first block may be any resolved block: a method implementation, a declaration, a
        // FORM, a MODULE or a section. Both blocks are checked before any edit is built, so
        // nothing is written unless both pass.
        String problem = editProblem(implementation, implementation.shortName(request.target));
        if (problem == null && definition != null) {
            problem = editProblem(definition, implementation.shortName(request.target));
        }
        if (problem != null) {
            return EditResult.error(problem);
        }
        List<EditorAccess.Edit> edits = new ArrayList<>();
        // The block's whole lines are replaced by the source with its blank edges trimmed. This
        // source is neither normalized nor indented.
        EditorAccess.Edit implEdit = makeEdit(text, starts, implementation.startLine, implementation.endLine,
                trimBlankLines(source, newline));
        if (implEdit != null) {
            edits.add(implEdit);
        }
        if (definition != null) {
            // The signature is normalized and, when it arrives at column 0, indented to the first
            // line of the existing declaration.
            String defSource = indentLines(normalizeSource(signature),
                    leadingIndent(parsed.lines.get(definition.startLine - 1)));
            EditorAccess.Edit defEdit = makeEdit(text, starts, definition.startLine, definition.endLine,
                    trimBlankLines(defSource, newline));
            if (defEdit != null) {
                edits.add(defEdit);
            }
        }
        // An unchanged block yields no edit, so the edit list can be empty while the result still
        // reports success.
        return buildResult(text, request, edits, implementation, sectionEdit);
    }

    private static EditResult buildResult(String text, ElementRequest request, List<EditorAccess.Edit> edits, Block implementation, boolean sectionEdit) {
        // The preview text is the original when no edit was built.
        String newText = edits.isEmpty() ? text : applyEdits(text, edits);
        return new EditResult(edits, null, implementation.describe(request.target), implementation.shortName(request.target), sectionEdit, newText);
    }

    /** Checks that the source for a FORM or a MODULE starts with the block's header statement
     * and ends with its only end statement, on a line of its own. Null when it does. */
    private static String formWarning(Block block, String source) {
        // The source is split the same way parse splits the editor text, so the header and end are
        // judged by the same statement rules.
        List<String> lines = AbapSource.splitLines(source);
        List<String> literalFree = AbapSource.stripLiteralsAndComments(lines);
        List<AbapSource.Statement> statements = AbapSource.splitStatements(literalFree, 1);
        String endWord = "FORM".equals(block.kind) ? "ENDFORM" : "ENDMODULE";
        boolean headerOk = false;
        if (!statements.isEmpty()) {
            AbapSource.Statement first = statements.get(0);
            // The FORM name is compared ignoring case. A MODULE must also match its subtype, with
            // INPUT as the default, and have at most three words. For example, "MODULE status_0100
            // OUTPUT." fits the block STATUS_0100 OUTPUT.
            boolean nameOk = first.keyword().equals(block.kind) && first.words.size() >= 2
                    && stripTrailingPunct(first.words.get(1)).equalsIgnoreCase(block.name);
            if ("FORM".equals(block.kind)) {
                headerOk = nameOk;
            } else {
                String subtype = first.words.size() >= 3 ? stripTrailingPunct(first.words.get(2)).toUpperCase(Locale.ROOT) : "INPUT";
                headerOk = nameOk && first.words.size() <= 3 && subtype.equals(block.subtype);
            }
        }
        int endCount = 0;
        for (AbapSource.Statement stmt : statements) {
            // A single-word end statement anywhere in the source is counted. Exactly one is
            // required, so a nested ENDFORM cannot split the block.
            if (stmt.words.size() == 1 && stmt.keyword().equals(endWord)) {
                endCount++;
            }
        }
        boolean endOk = false;
        if (!statements.isEmpty()) {
            AbapSource.Statement last = statements.get(statements.size() - 1);
            // The last statement must be the end word, with nothing after it on its line.
            endOk = last.words.size() == 1 && last.keyword().equals(endWord)
                    && !AbapSource.hasTextAfter(literalFree, last.endLine, last.endColumn);
        }
        if (headerOk && endOk && endCount == 1) {
            return null;
        }
        String header = "FORM".equals(block.kind) ? "FORM " + block.name.toLowerCase(Locale.ROOT) + " ..."
                : "MODULE " + block.name.toLowerCase(Locale.ROOT) + " " + block.subtype.toLowerCase(Locale.ROOT) + ".";
        return "The source for " + block.describe(null) + " must start with the statement '" + header
                + "' and end with '" + endWord + ".', with no other " + endWord + " statement inside. The tool wrote nothing.";
    }

    private static EditResult buildSectionEdit(ParsedSource parsed, String text, int[] starts, String newline, ElementRequest request,
            String element, String source, boolean hasSignature, Resolution module) {
        String label = ClassSectionEditor.sectionNameOf(element);
        // The resolution parameter is named module, but it holds the section's resolution.
        if (hasSignature) {
            return EditResult.error("'signature' applies to a method. A section has one block. The tool wrote nothing.");
        }
        // validateSectionBlock checks the source before either a replacement or an insertion.
        String problem = ClassSectionEditor.validateSectionBlock(label, source);
        if (problem != null) {
            return EditResult.error(problem);
        }
        // An existing section is replaced as a normal block. sectionEdit stays false here and is
        // set only for an insertion.
        if (module.block != null) {
            return buildEdit(parsed, text, starts, newline, request, module.block, source, null, null, false);
        }
        // A section that does not exist yet goes into the definition of the addressed class.
        ClassDecl definition = request.target == null ? null : parsed.findClass(request.target, "DEFINITION");
        // No target, no definition of it, or a definition without a clean ENDCLASS (-1 or -2)
        // leads to a refusal with resolve's message.
        if (definition == null || definition.endLine < 0) {
            return EditResult.error(module.message);
        }
        int insertLine = sectionInsertLine(definition, label);
        // The appended terminator keeps the line that follows on a line of its own.
        String inserted = trimBlankLines(source, newline) + newline;
        // A pure insertion at the start of the line after insertLine.
        EditorAccess.Edit insert = new EditorAccess.Edit(lineAfter(text, starts, insertLine, newline), 0, inserted);
        String newText = applyEdits(text, List.of(insert));
        return new EditResult(List.of(insert), null, label + " SECTION", label + " SECTION", true, newText);
    }

    /** The line after which a new section goes: the end of the last existing section that
     * comes before it in ClassSectionEditor.VISIBILITY_SECTIONS, else the class statement. */
    private static int sectionInsertLine(ClassDecl definition, String label) {
        // With no earlier section present, the new section goes right after the class statement's
        // last line.
        int insertAfter = definition.line;
        // The loop stops at the label. Each earlier section that exists moves the insertion point
        // to its end, so the last such section decides. A label that is not in the list lets every
        // existing section count.
        for (String visibility : ClassSectionEditor.VISIBILITY_SECTIONS) {
            if (visibility.equals(label)) {
                break;
            }
            Block existing = definition.findBlock(visibility);
            if (existing != null) {
                insertAfter = existing.endLine;
            }
        }
        return insertAfter;
    }

    /** Start offset of the line after the given one; the end of the text when the line is
     * last. */
    private static int lineAfter(String text, int[] starts, int line, String newline) {
        // starts holds an entry for line + 1 whenever the line ends with a terminator, so the
        // offset falls right after that terminator.
        if (line + 1 < starts.length) {
            return starts[line + 1];
        }
        return text.length();
    }

    private static EditResult buildMethodEdit(ParsedSource parsed, String text, int[] starts, String newline, ElementRequest request,
            String element, String source, boolean hasSignature, Resolution memberResolution) {
        String[] parts = CoverageTree.splitQualifiedName(element);
        String className = parts[0].trim().toUpperCase(Locale.ROOT);
        String methodName = parts[1].trim().toUpperCase(Locale.ROOT);
        // The owner comes from, in order: the class named in the element, then the owner of the
        // found declaration, then the upper-cased target.
        String owner = !className.isEmpty() ? className
                : memberResolution.block != null ? memberResolution.block.owner
                : request.target == null ? null : request.target.toUpperCase(Locale.ROOT);
        // A request for the definition part is not met by adding a method, so the resolve message
        // is reported instead.
        if ("definition".equals(request.part)) {
            return EditResult.error(memberResolution.message + " Blocks in this tab: " + describeBlocks(parsed, request.target) + ". The tool wrote nothing.");
        }
        ClassDecl implementation = owner == null ? null : parsed.findClass(owner, "IMPLEMENTATION");
        ClassDecl definition = owner == null ? null : parsed.findClass(owner, "DEFINITION");
        // Without a declaration or a signature, a method can be added only when its name contains
        // "~", a name whose definition lies in the interface.
        if (memberResolution.block == null && !hasSignature && !methodName.contains("~")) {
            return EditResult.error("'" + element + "' is not in " + request.scope + ". Blocks in this tab: "
                    + describeBlocks(parsed, request.target) + "." + tabHint(request.scope) + " A new method needs 'signature'. The tool wrote nothing.");
        }
        // Adding needs an implementation part with a clean ENDCLASS (endLine >= 0 excludes -1 and
        // -2), plus a definition part, an existing declaration or a "~" name.
        boolean canAdd = implementation != null && implementation.endLine >= 0
                && (definition != null || (memberResolution.block != null) || methodName.contains("~"));
        if (!canAdd) {
            String ownerLabel = owner == null ? "the class" : owner;
            return EditResult.error("Method " + methodName + " is not in " + request.scope + ", and the text holds no CLASS " + ownerLabel
                    + " DEFINITION and CLASS " + ownerLabel + " IMPLEMENTATION with ENDCLASS. sap_apply_to_editor adds a new method to a class whose definition and implementation are in the editor tab; LCL=>METH names a method of a local class. The tool wrote nothing.");
        }
        // The new source is validated as a method implementation, using the member name in the
        // caller's case.
        String partProblem = AbapSourceValidator.validateSource("meth", true,
                parts[1].trim(), source);
        if (partProblem != null) {
            return EditResult.error(partProblem);
        }
        CreateMethodSupport.Signature signature = null;
        if (hasSignature) {
            try {
                signature = CreateMethodSupport.parseSignature(request.signature);
            } catch (IllegalArgumentException ex) {
                return EditResult.error(ex.getMessage());
            }
            if (signature == null) {
                return EditResult.error("'signature' holds no METHODS or CLASS-METHODS statement. For a new method 'signature' is one METHODS or CLASS-METHODS statement. The tool wrote nothing.");
            }
            // The declared name is compared ignoring case after trailing punctuation is stripped,
            // so "run." matches RUN.
            if (!stripTrailingPunct(signature.methodName).equalsIgnoreCase(methodName)) {
                return EditResult.error("'signature' declares the method " + signature.methodName.toUpperCase(Locale.ROOT) + ", not " + methodName + ". The tool wrote nothing.");
            }
        }
        List<EditorAccess.Edit> edits = new ArrayList<>();
        // Definition part.
        if (memberResolution.block != null) {
            // The method is declared already; a 'signature' replaces its declaration.
            if (signature != null && signature.visibility != null) {
                return EditResult.error("'signature' starts with " + signature.visibility + " SECTION. A section statement applies to a method that does not exist."
                        + " Member '" + element + "' exists; its definition stays in its section. The tool wrote nothing.");
            }
            Block existing = memberResolution.block;
            String problem = editProblem(existing, element);
            if (problem != null) {
                return EditResult.error(problem);
            }
            // Without a signature, the existing declaration is left untouched and only the
            // implementation is added.
            if (signature != null) {
                String signatureSource = indentLines(normalizeSource(request.signature), leadingIndent(parsed.lines.get(existing.startLine - 1)));
                EditorAccess.Edit edit = makeEdit(text, starts, existing.startLine, existing.endLine, trimBlankLines(signatureSource, newline));
                if (edit != null) {
                    edits.add(edit);
                }
            }
        } else if (methodName.contains("~")) {
            if (signature != null) {
                return EditResult.error("'signature' applies to a method of the class. " + methodName + " has its definition in the interface. The tool wrote nothing.");
            }
        } else {
            if (signature == null) {
                return EditResult.error("Method " + methodName + " is not in " + request.scope + ". A new method needs 'signature':"
                        + " one METHODS or CLASS-METHODS statement, with an optional section statement before it. The tool wrote nothing.");
            }
            // A new method without a visibility in its signature goes to PRIVATE SECTION.
            String visibility = signature.visibility != null ? signature.visibility : "PRIVATE";
            // definition is non-null here, because canAdd needed it when neither a declaration nor
            // a "~" name is present.
            if (definition.endLine < 0) {
                return EditResult.error("The definition of " + owner + " has no ENDCLASS statement in " + request.scope + ". The tool wrote nothing.");
            }
            Block section = definition.findBlock(visibility);
            if (section != null && section.problem != null) {
                return EditResult.error(section.problem + " The tool reads and writes whole lines. The tool wrote nothing.");
            }
            // Members sit two spaces deeper than the section statements. Without a recorded indent
            // the sections use two spaces, so members get four.
            String memberIndent = (definition.indent != null ? definition.indent : "  ") + "  ";
            String signatureSource = trimBlankLines(indentLines(normalizeSource(request.signature), memberIndent), newline);
            if (section != null) {
                // The declaration is inserted at the start of the line after the section's end,
                // past any content but before trailing blank lines that addSection left out.
                edits.add(new EditorAccess.Edit(lineAfter(text, starts, section.endLine, newline), 0, signatureSource + newline));
            } else {
                String sectionIndent = definition.indent != null ? definition.indent : "  ";
                int insertLine = sectionInsertLine(definition, visibility);
                // A missing section is created with its SECTION statement and the declaration, at
                // the place sectionInsertLine picks for that visibility.
                edits.add(new EditorAccess.Edit(lineAfter(text, starts, insertLine, newline), 0,
                        sectionIndent + visibility + " SECTION." + newline + signatureSource + newline));
            }
        }
        // Implementation part: the method goes before ENDCLASS, after a blank line.
        int endClassLine = implementation.endLine;
        boolean blankBefore = endClassLine >= 2 && parsed.lines.get(endClassLine - 2).trim().isEmpty()
                && endClassLine - 1 > implementation.line;
        String addition = trimBlankLines(source, newline);
        String inserted = blankBefore ? addition + newline + newline : newline + addition + newline;
        // This offset lies after any definition edit, so applyEdits applies it first and the
        // earlier offsets stay valid.
        edits.add(new EditorAccess.Edit(starts[endClassLine], 0, inserted));
        String newText = applyEdits(text, edits);
        // The edited text is parsed again to describe the added block by its real lines. The last
        // matching implementation wins, and a fixed label is used when none is found.
        ParsedSource afterEdit = parse(newText);
        Block addedBlock = null;
        for (Block block : afterEdit.blocks) {
            if (block.implementation && block.name.equals(methodName) && block.owner.equals(owner)) {
                addedBlock = block;
            }
        }
        String label = addedBlock != null ? addedBlock.describe(request.target) : "method " + methodName + " (implementation)";
        String blockName = addedBlock != null ? addedBlock.shortName(request.target) : methodName;
        // sectionEdit is true for every method addition, whether or not a section was created.
        return new EditResult(edits, null, label, blockName, true, newText);
    }
}
