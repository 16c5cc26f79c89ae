package com.dorlevia.adt.mcp.core.internal;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

///
/// Editing the visibility sections of a class definition -- PUBLIC
/// SECTION, PROTECTED SECTION, PRIVATE SECTION -- without touching the rest
/// of the definition.
///
final class ClassSectionEditor {

    ///
    /// The sections a class definition has. The order is also the
    /// canonical order a newly inserted section lands at.
    ///
    static final List<String> VISIBILITY_SECTIONS = List.of("PUBLIC", "PROTECTED", "PRIVATE");

    private ClassSectionEditor() {
    }

    ///
    /// The section name of a `X SECTION` statement text, or null
    /// when the text is not such a statement. Accepts the trailing
    /// statement period.
    ///
    static String sectionNameOf(String statementY) {
        if (statementY == null) {
            return null;
        }
        String text = statementY.trim();
        // One trailing period is dropped before splitting. "public  section." yields PUBLIC, but
        // "FOO SECTION" yields FOO; sectionNameError filters such names.
        if (text.endsWith(".")) {
            text = text.substring(0, text.length() - 1).trim();
        }
        String[] words = text.split("\\s+");
        if (words.length == 2 && "SECTION".equalsIgnoreCase(words[1])) {
            return words[0].toUpperCase(Locale.ROOT);
        }
        return null;
    }

    ///
    /// The refusal text when `name` is not one of the three
    /// visibility sections, or null when it is such a section.
    ///
    static String sectionNameError(String name, String toolVerb) {
        // The match is case-sensitive against uppercase names, so callers pass the uppercase form
        // that sectionNameOf returns. A null name throws, since List.of lists reject null lookups.
        if (VISIBILITY_SECTIONS.contains(name)) {
            return null;
        }
        return "'" + name + " SECTION' is not a section of a class. The sections "
                + "are PUBLIC SECTION, PROTECTED SECTION, and PRIVATE SECTION. "
                + "The tool " + toolVerb + " nothing.";
    }

    ///
    /// One section of a class definition. Lines are 1-based inclusive.
    ///
    static final class Section {
        final String name;

        final int startLine;

        final int endLine;

        Section(String name, int startLine, int endLine) {
            this.name = name;
            this.startLine = startLine;
            this.endLine = endLine;
        }
    }

    ///
    /// The parse model of one class definition. Lines are 1-based inclusive.
    ///
    static final class ClassSections {
        final int classLine;

        final int endLine;

        final List<Section> sections;

        ClassSections(int classLine, int endLine, List<Section> sections) {
            this.classLine = classLine;
            this.endLine = endLine;
            this.sections = sections;
        }

        ///
        /// The section with this name, or null when the class has none.
        ///
        Section findSection(String name) {
            for (Section s : sections) {
                if (s.name.equals(name)) {
                    return s;
                }
            }
            return null;
        }

        ///
        /// The line after which a new section of this name is inserted:
        /// right after the section canonically preceding it, else right
        /// after the class statement.
        ///
        int sectionEndLine(String name) {
            int anchor = classLine; // after the class statement when nothing precedes
            for (String s : VISIBILITY_SECTIONS) {
                if (s.equals(name)) {
                    break;
                }
                Section preceding = findSection(s);
                if (preceding != null) {
                    anchor = preceding.endLine;
                }
            }
            return anchor;
        }
    }

    ///
    /// Parse a class definition from ABAP source. Needs the whole
    /// main source -- the definition matches real statements with a real
    /// scan, not textual markers.
    ///
    /// @throws IllegalArgumentException naming the refusal, when the
    ///         source holds no class definition, has none that ends, or
    ///         shares a line between a statement and its neighbours
    ///
    static ClassSections parseClassDefinition(String source, String className, String toolVerb) {
        List<String> lines = AbapSource.splitLines(source);
        // Literals and comments are masked so a SECTION or ENDCLASS inside a string or comment is
        // not taken as a statement. Line numbers found in masked index lines directly, so both
        // lists must stay line for line.
        List<String> masked = AbapSource.stripLiteralsAndComments(lines);
        List<AbapSource.Statement> statements = AbapSource.splitStatements(masked, 1);
        int classIdx = -1;
        for (int i = 0; i < statements.size(); i++) {
            // The first matching definition wins.
            if (isClassDefinition(statements.get(i), className)) {
                classIdx = i;
                break;
            }
        }
        if (classIdx < 0) {
            throw new IllegalArgumentException("The main source holds no statement CLASS "
                    + className.toLowerCase(Locale.ROOT) + " DEFINITION. The tool "
                    + toolVerb + " nothing.");
        }
        AbapSource.Statement classStmt = statements.get(classIdx);
        // This is the last line of a possibly multi-line CLASS statement, so an insertion after it
        // never splits that statement.
        int classLine = classStmt.endLine;
        List<int[]> sectionLines = new ArrayList<>();
        List<String> sectionNames = new ArrayList<>();
        int endLine = -1;
        int i = classIdx + 1;
        while (i < statements.size()) {
            AbapSource.Statement s = statements.get(i);
            // The scan stops at the first ENDCLASS after the definition, so sections of any later
            // class are never collected.
            if ("ENDCLASS".equals(s.keyword())) {
                endLine = s.startLine;
                // Only text before ENDCLASS is refused. A section's range ends on the line before
                // ENDCLASS, and a replacement swaps whole lines.
                if (AbapSource.hasTextBefore(masked, s.startLine, s.startColumn)) {
                    throw new IllegalArgumentException("The ENDCLASS statement of the definition shares "
                            + "line " + s.startLine + " with another statement. The tool "
                            + "reads and writes whole lines. The tool " + toolVerb + " nothing.");
                }
                break;
            }
            String sectionName = sectionKeywordOf(s);
            if (sectionName != null) {
                // A section statement that shares its line on either side would be cut in two when
                // its lines are replaced.
                if (AbapSource.hasTextBefore(masked, s.startLine, s.startColumn)
                        || AbapSource.hasTextAfter(masked, s.endLine, s.endColumn)) {
                    throw new IllegalArgumentException("The statement " + sectionName + " SECTION shares "
                            + "line " + s.startLine + " with another statement. The "
                            + "tool reads and writes whole lines. The tool " + toolVerb + " nothing.");
                }
                sectionLines.add(new int[]{s.startLine});
                sectionNames.add(sectionName);
            }
            i++;
        }
        if (endLine < 0) {
            throw new IllegalArgumentException("The definition of " + className.toUpperCase(Locale.ROOT) + " has "
                    + "no ENDCLASS statement. The tool " + toolVerb + " nothing.");
        }
        // Each section reaches to the line before the next section (or
        // ENDCLASS), without its trailing blank lines.
        List<Section> sections = new ArrayList<>();
        for (int k = 0; k < sectionLines.size(); k++) {
            int start = sectionLines.get(k)[0];
            int maxEnd = (k + 1 < sectionLines.size()) ? sectionLines.get(k + 1)[0] - 1 : endLine - 1;
            int end = maxEnd;
            // Line numbers are 1-based, hence end - 1 as the list index. The loop stops at the
            // start line, so a bare section statement gives a one-line range.
            while (end > start && lines.get(end - 1).trim().isEmpty()) {
                end--;
            }
            sections.add(new Section(sectionNames.get(k), start, end));
        }
        return new ClassSections(classLine, endLine, sections);
    }

    ///
    /// Whether a statement opens the definition of this class (any class
    /// when `className` is null); DEFERRED and LOAD definitions do not
    /// open one.
    ///
    private static boolean isClassDefinition(AbapSource.Statement s, String className) {
        // Expects CLASS, the class name, then DEFINITION as the first three words.
        if (!"CLASS".equals(s.keyword()) || s.words.size() < 3
                || !"DEFINITION".equalsIgnoreCase(s.words.get(2))) {
            return false;
        }
        if (className != null && !s.words.get(1).equalsIgnoreCase(className)) {
            return false;
        }
        for (String word : s.words) {
            // A DEFERRED or LOAD word anywhere in the statement disqualifies it.
            if ("DEFERRED".equalsIgnoreCase(word) || "LOAD".equalsIgnoreCase(word)) {
                return false;
            }
        }
        return true;
    }

    ///
    /// The section name of a `X SECTION.` statement, or null when the
    /// statement is no visibility section statement.
    ///
    static String sectionKeywordOf(AbapSource.Statement s) {
        // Exactly two words are required, so a longer statement ending in SECTION is not a section
        // statement.
        if (s.words.size() != 2 || !"SECTION".equalsIgnoreCase(s.words.get(1))) {
            return null;
        }
        String first = s.keyword();
        return VISIBILITY_SECTIONS.contains(first) ? first : null;
    }

    ///
    /// The source text of a section: the lines from start line up to
    /// end line.
    ///
    static String sectionText(String source, Section section) {
        return AbapSource.extractLines(source, section.startLine, section.endLine);
    }

    ///
    /// The text and the 1-based line range of a class section.
    ///
    static final class SectionSpan {
        final String text;

        final int startLine;

        final int endLine;

        SectionSpan(String text, int startLine, int endLine) {
            this.text = text;
            this.startLine = startLine;
            this.endLine = endLine;
        }
    }

    ///
    /// Read one class section. Refuses a type other than CLAS, a
    /// not-a-section name and a section the class does not have, naming
    /// the class' sections.
    ///
    /// @throws IllegalArgumentException naming the refusal
    ///
    static SectionSpan readSection(AdtClient client, String objectType, String className, String rawSection) {
        // The type check runs first; the section name is checked only for a class.
        String refusal = checkClassOnly(objectType, "read");
        if (refusal == null) {
            refusal = sectionNameError(rawSection, "read");
        }
        if (refusal != null) {
            throw new IllegalArgumentException(refusal);
        }
        String classSourceUrl = AdtUris.objectUri("CLAS", className);
        // A null source reads as empty, which parseClassDefinition refuses as holding no class
        // definition.
        String source = ObjectStructureReader.readSource(client, classSourceUrl + "/source/main");
        if (source == null) {
            source = "";
        }
        ClassSections parsed = parseClassDefinition(source, className, "read");
        Section section = parsed.findSection(rawSection);
        if (section == null) {
            throw new IllegalArgumentException("The class " + className.toUpperCase(Locale.ROOT)
                    + " has no " + rawSection + " SECTION. Its sections: "
                    + describeSections(parsed) + ". The tool read nothing.");
        }
        return new SectionSpan(sectionText(source, section), section.startLine, section.endLine);
    }

    ///
    /// The refusal text when the object type is not a class, or null
    /// for CLAS. `verb` names what the refusing tool does (read/write).
    ///
    static String checkClassOnly(String objectType, String verb) {
        // CLAS and CLASS are both accepted in any case; null is refused.
        if (objectType != null && ("CLAS".equalsIgnoreCase(objectType) || "CLASS".equalsIgnoreCase(objectType))) {
            return null;
        }
        return "A section element (PUBLIC SECTION, PROTECTED SECTION, PRIVATE SECTION) applies "
                + "to CLAS only. The tool " + verb + " nothing.";
    }

    ///
    /// The sections a class definition has, for refusal texts.
    ///
    static String describeSections(ClassSections parsed) {
        if (parsed.sections.isEmpty()) {
            return "none";
        }
        List<String> parts = new ArrayList<>();
        for (Section section : parsed.sections) {
            parts.add(section.name + " SECTION (lines " + section.startLine + "-" + section.endLine + ")");
        }
        return String.join(", ", parts);
    }

    ///
    /// Validate a section block before it enters the class.
    ///
    /// @return the refusal text, or null when the block is valid
    ///
    static String validateSectionBlock(String sectionName, String newTextY) {
        String header = sectionName + " SECTION";
        List<String> lines = AbapSource.stripLiteralsAndComments(AbapSource.splitLines(newTextY));
        List<AbapSource.Statement> statements = AbapSource.splitStatements(lines, 1);
        // The first statement must be exactly this section, so sectionName must be uppercase to
        // match sectionKeywordOf.
        if (statements.isEmpty() || !sectionName.equals(sectionKeywordOf(statements.get(0)))) {
            return "The block for " + header + " must start with the statement " + header
                    + ". The tool wrote nothing.";
        }
        for (int j = 0; j < lines.size(); j++) {
            // j is a 0-based index and startLine is 1-based, hence j + 1. Any non-blank masked
            // line before the section statement refuses the block.
            if (j + 1 < statements.get(0).startLine && !lines.get(j).trim().isEmpty()) {
                return "The block for " + header + " has code before the statement "
                        + header + ". The tool wrote nothing.";
            }
        }
        for (int i = 1; i < statements.size(); i++) {
            AbapSource.Statement s = statements.get(i);
            String other = sectionKeywordOf(s);
            if (other != null) {
                return "The block for " + header + " holds a second section statement ("
                        + other + " SECTION, line " + s.startLine + "). One call writes "
                        + "one section. The tool wrote nothing.";
            }
            if ("CLASS".equals(s.keyword()) || "ENDCLASS".equals(s.keyword())) {
                return "The block for " + header + " holds a " + s.keyword()
                        + " statement (line " + s.startLine + "). The block ends before "
                        + "the next section or ENDCLASS. The tool wrote nothing.";
            }
            // INTERFACES is accepted only in a PUBLIC SECTION block.
            if ("INTERFACES".equals(s.keyword()) && !"PUBLIC".equals(sectionName)) {
                return "INTERFACES can only be implemented in the public section. The block for "
                        + header + " holds INTERFACES at line " + s.startLine + ". The tool wrote nothing.";
            }
        }
        AbapSource.Statement last = statements.get(statements.size() - 1);
        // Refuses text after the last period on its line, and any non-blank line below it.
        if (AbapSource.hasTextAfter(lines, last.endLine, last.endColumn) || hasContentFrom(lines, last.endLine)) {
            return "The block for " + header + " has code after its last period. The tool wrote nothing.";
        }
        return null;
    }

    private static boolean hasContentFrom(List<String> lines, int fromLine) {
        for (int j = fromLine; j < lines.size(); j++) {
            if (!lines.get(j).trim().isEmpty()) {
                return true;
            }
        }
        return false;
    }

    ///
    /// Swap a section block into the class source. Replaces an existing
    /// section one to one, or inserts an absent one after the
    /// section canonically preceding it (else the class statement).
    /// A shared line cannot occur -- [#parseClassDefinition] refused it
    /// beforehand.
    ///
    /// @param range receives the 1-based first and last line of the new
    ///              section text in the result source
    /// @return the full new object source
    ///
    static String replaceSection(String source, ClassSections parsed, String sectionName, String newTextY,
            int[] range) {
        // One CRLF anywhere in the source makes every joined line end in CRLF.
        String separator = source.contains("\r\n") ? "\r\n" : "\n";
        List<String> lines = AbapSource.splitLines(source);
        List<String> replacement = AbapSource.splitLines(newTextY);
        // Drop trailing blank lines of the new block.
        while (replacement.size() > 1 && replacement.get(replacement.size() - 1).trim().isEmpty()) {
            replacement.remove(replacement.size() - 1);
        }
        List<String> out = new ArrayList<>();
        Section current = parsed.findSection(sectionName);
        if (current != null) {
            // Keeps the lines before the old section. Range values are 1-based positions in out.
            out.addAll(lines.subList(0, current.startLine - 1));
            // range needs at least two elements; both branches fill [0] and [1].
            range[0] = out.size() + 1;
            out.addAll(replacement);
            range[1] = out.size();
            // Resumes after the old section's last line, keeping the blank lines the parsed range
            // left out.
            out.addAll(lines.subList(current.endLine, lines.size()));
        } else {
            int anchor = parsed.sectionEndLine(sectionName);
            // anchor is the 1-based last line to keep, so the sublist up to it includes that line.
            out.addAll(lines.subList(0, anchor));
            // A blank separator line before the new section; it is not
            // part of the new section's range.
            out.add("");
            range[0] = out.size() + 1;
            out.addAll(replacement);
            range[1] = out.size();
            out.addAll(lines.subList(anchor, lines.size()));
        }
        return String.join(separator, out);
    }
}
