package com.dorlevia.adt.mcp.core.internal;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Lexical helpers for the usage scans over ABAP source text. ABAP code is not indentation
 * based: statements end with periods, the parts are separated by spaces. The helpers mask
 * the open literal and comment spans before a search, so that words in texts and comments
 * do not match.
 */
final class AbapSource {

  private AbapSource() {
  }

  /** One word search hit in ABAP source text. */
  static final class SourceMatch {
    /** 1-based line. */
    final int line;
    /** 0-based column inside the line. */
    final int column;
    /** Full source line (unmodified, for a print preview). */
    final String text;

    SourceMatch(int line, int column, String text) {
      this.line = line;
      this.column = column;
      this.text = text;
    }
  }

  /** One ABAP statement: the text from its first token up to the ending period. */
  static final class Statement {
    /** 1-based start line. */
    final int startLine;
    /** 0-based column of the first token. */
    final int startColumn;
    /** 1-based line of the ending period. */
    final int endLine;
    /** 0-based column of the ending period. */
    final int endColumn;
    /** Words of the statement with original case; colon attached to the lead word. */
    final List<String> words;

    Statement(int startLine, int startColumn, int endLine, int endColumn, List<String> words) {
      this.startLine = startLine;
      this.startColumn = startColumn;
      this.endLine = endLine;
      this.endColumn = endColumn;
      this.words = words;
    }

    /** Upper case keyword without the colon of a chained statement. */
    String keyword() {
      if (words.isEmpty()) {
        return "";
      }
      String lead = words.get(0);
      if (lead.endsWith(":")) {
        lead = lead.substring(0, lead.length() - 1);
      }
      return lead.toUpperCase(Locale.ROOT);
    }
  }

  /** Splits downloaded source into lines (tolerates CR, LF, CRLF). */
  static List<String> splitLines(String source) {
    List<String> lines = new ArrayList<>();
    if (source == null) {
      return lines;
    }
    // The limit -1 keeps trailing empty strings, so "a\n" gives two lines. That keeps the list
    // index equal to the 1-based line number minus one.
    for (String line : source.split("\r\n|\n|\r", -1)) {
      lines.add(line);
    }
    return lines;
  }

  /**
   * Masks the open string literal, template literal, and comment spans of the source text.
   * Masked characters become blanks, line lengths and columns stay intact.
   *
   * <p>ABAP syntax: single quotes start a literal, {@code ''} is an escaped quote; backticks
   * start a literal, a doubled backtick is an escaped quote; {@code "} starts an end of line
   * comment up to the end of the line, but only outside of literals; an asterisk at column 0
   * starts a full line comment. String templates {@code |} are no literals: the text spans
   * between {@code |} and an opening brace are masked, embedded expressions in braces stay
   * visible to the scan.</p>
   */
  static List<String> stripLiteralsAndComments(List<String> lines) {
    List<String> result = new ArrayList<>(lines.size());
    // Open string templates; the depth counts open embedded expressions {...}.
    Deque<int[]> templates = new ArrayDeque<>();
    for (String line : lines) {
      char[] chars = line.toCharArray();
      // Full line comment.
      if (templates.isEmpty() && chars.length > 0 && chars[0] == '*') {
        result.add(" ".repeat(chars.length));
        continue;
      }
      int i = 0;
      while (i < chars.length) {
        int[] top = templates.peek();
        // A depth of 0 means the scan is in the text part of the innermost template, not inside an
        // embedded expression.
        if (top != null && top[0] == 0) {
          // Inside span of a string template: mask until the next template part.
          char c = chars[i];
          chars[i] = ' ';
          // A backslash masks itself and the next character, so \| and \{ neither close the
          // template nor open an expression.
          if (c == '\\' && i + 1 < chars.length) {
            chars[i + 1] = ' ';
            i += 2;
            continue;
          }
          if (c == '|') {
            templates.pop();
          } else if (c == '{') {
            top[0] = 1;
          }
          i++;
          continue;
        }
        char c = chars[i];
        // End of line comment outside of literals and template expressions.
        if (c == '"') {
          for (int k = i; k < chars.length; k++) {
            chars[k] = ' ';
          }
          break;
        }
        // String literal: mask until the matching closing quote, doubles escape.
        if (c == '\'' || c == '`') {
          // A doubled quote is skipped as an escape. For example, 'it''s' masks all seven
          // characters, including both closing quotes.
          int end = i + 1;
          while (end < chars.length) {
            if (chars[end] != c) {
              end++;
              continue;
            }
            if (end + 1 < chars.length && chars[end + 1] == c) {
              end += 2; // escaped quote
            } else {
              break; // closing quote
            }
          }
          // An unclosed literal leaves end at the line length, so the mask runs to the line end
          // and does not index past it.
          int maskEnd = Math.min(end, chars.length - 1);
          for (int k = i; k <= maskEnd; k++) {
            chars[k] = ' ';
          }
          i = end + 1;
          continue;
        }
        // String template: mask the text span, keep expressions in braces visible.
        if (c == '|') {
          // A '|' seen outside template text opens a template. Inside an embedded expression this
          // pushes a nested template.
          templates.push(new int[] {0});
          chars[i] = ' ';
          i++;
          continue;
        }
        if (top != null) {
          if (c == '{') {
            top[0]++;
          } else if (c == '}') {
            // A closing brace that brings the depth back to 0 returns the scan to the template's
            // text part.
            top[0]--;
            chars[i] = ' ';
          }
        }
        i++;
      }
      result.add(new String(chars));
    }
    return result;
  }

  /** True for characters that can be part of an ABAP name: letters, digits, '_' and '/'. */
  static boolean isIdentifierChar(char c) {
    return Character.isLetterOrDigit(c) || c == '_' || c == '/';
  }

  /**
   * Finds whole words in the 1-based line range of a source text. Matching is case
   * insensitive, literals and comments are masked, the word must not be followed or
   * preceded by an identifier character.
   */
  static List<SourceMatch> findWordMatches(String source, String word, int fromLine, int toLine) {
    List<SourceMatch> matches = new ArrayList<>();
    if (word == null || word.isEmpty()) {
      return matches;
    }
    List<String> lines = splitLines(source);
    List<String> masked = stripLiteralsAndComments(lines);
    String needle = word.toLowerCase(Locale.ROOT);
    // The range is clamped to the source, so a toLine past the end is allowed. If fromLine is past
    // the end, nothing matches.
    int first = Math.max(1, fromLine);
    int last = Math.min(lines.size(), toLine);
    for (int lineNo = first; lineNo <= last; lineNo++) {
      String maskedLine = masked.get(lineNo - 1).toLowerCase(Locale.ROOT);
      int pos = maskedLine.indexOf(needle);
      while (pos >= 0) {
        int end = pos + needle.length();
        // '/' counts as a name character, so a hit that is part of a namespaced name such as
        // /ABC/X does not match X.
        boolean leftOk = pos == 0 || !isIdentifierChar(maskedLine.charAt(pos - 1));
        boolean rightOk = end >= maskedLine.length() || !isIdentifierChar(maskedLine.charAt(end));
        if (leftOk && rightOk) {
          // The column comes from the masked line, and the text from the unmasked line.
          matches.add(new SourceMatch(lineNo, pos, lines.get(lineNo - 1)));
        }
        // Searching from pos + 1 also finds overlapping occurrences. The boundary check then drops
        // those that are inside a longer name.
        pos = maskedLine.indexOf(needle, pos + 1);
      }
    }
    return matches;
  }

  /**
   * Splits the masked source into ABAP statements. A statement starts with its first token
   * and ends with the period of its last token. A statement may span several lines,
   * comments are already masked blanks.
   *
   * @param minLine 1-based first line that counts for the statement start
   */
  static List<Statement> splitStatements(List<String> lines, int minLine) {
    List<Statement> statements = new ArrayList<>();
    int startLine = -1;
    int startColumn = -1;
    StringBuilder template = new StringBuilder();
    for (int lineNo = Math.max(1, minLine); lineNo <= lines.size(); lineNo++) {
      String line = lines.get(lineNo - 1);
      for (int col = 0; col < line.length(); col++) {
        char c = line.charAt(col);
        // Periods inside literals and comments are already blanks, so only statement periods end a
        // statement. A period with no open statement is skipped.
        if (c == '.') {
          if (startLine > 0) {
            statements.add(new Statement(startLine, startColumn, lineNo, col,
                splitWords(template.toString())));
          }
          startLine = -1;
          template.setLength(0);
          continue;
        }
        if (startLine < 0 && !Character.isWhitespace(c)) {
          startLine = lineNo;
          startColumn = col;
        }
        if (startLine > 0) {
          template.append(c);
        }
      }
      if (startLine > 0) {
        // A line break becomes a space, so words on adjacent lines do not merge.
        template.append(' '); // A statement may span lines.
      }
    }
    // An unterminated statement at the end is incomplete code and ignored.
    return statements;
  }

  /** Splits statement text without the ending period into words. */
  private static List<String> splitWords(String statementText) {
    List<String> words = new ArrayList<>();
    for (String part : statementText.trim().split("\\s+")) {
      if (!part.isEmpty()) {
        words.add(part);
      }
    }
    return words;
  }

  /**
   * Returns the item list of a statement behind its (optional chained) keyword: a chained
   * statement {@code KEYWORD: a, b} splits by top level commas, the operand list after a
   * plain keyword stays one item.
   */
  static List<String> statementItems(Statement statement) {
    String full = String.join(" ", statement.words);
    // words is never empty here, because a statement starts at a non-whitespace character.
    String rest = full.substring(statement.words.get(0).length()).trim();
    // The chain colon may sit on the keyword, as in DATA:, or stand apart, as in DATA :.
    boolean chained = statement.words.get(0).endsWith(":") || rest.startsWith(":");
    if (rest.startsWith(":")) {
      rest = rest.substring(1).trim();
    }
    // For example, "DATA: a TYPE i, b TYPE c" gives ["a TYPE i", "b TYPE c"]. Without a colon,
    // everything after the keyword is one item.
    return chained ? splitTopLevelCommas(rest) : List.of(rest);
  }

  /** Splits a text by commas outside of parentheses. */
  static List<String> splitTopLevelCommas(String text) {
    List<String> parts = new ArrayList<>();
    int depth = 0;
    int start = 0;
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      // Commas inside parentheses, such as method call arguments, do not split items.
      if (c == '(') {
        depth++;
      } else if (c == ')') {
        depth--;
      } else if (c == ',' && depth == 0) {
        parts.add(text.substring(start, i).trim());
        start = i + 1;
      }
    }
    parts.add(text.substring(start).trim());
    return parts;
  }

  /**
   * The name that opens the item operand of a declaration: plain names take the
   * first token, {@code <begin|end> of <enum|mesh> <name>} and
   * {@code <begin|end> of common part <name>} skip their keywords.
   */
  static String leadingName(String operand) {
    String[] tokens = operand.trim().split("\\s+");
    // For example, "BEGIN OF ENUM e" gives e, "END OF COMMON PART p" gives p, "BEGIN OF s" gives
    // s, and "a TYPE i" gives a.
    if (tokens.length >= 3 && ("BEGIN".equalsIgnoreCase(tokens[0]) || "END".equalsIgnoreCase(tokens[0]))
        && "OF".equalsIgnoreCase(tokens[1])) {
      if (tokens.length >= 4 && ("ENUM".equalsIgnoreCase(tokens[2]) || "MESH".equalsIgnoreCase(tokens[2]))) {
        return tokens[3];
      }
      if (tokens.length >= 5 && "COMMON".equalsIgnoreCase(tokens[2]) && "PART".equalsIgnoreCase(tokens[3])) {
        return tokens[4];
      }
      return tokens[2];
    }
    return tokens.length == 0 ? "" : tokens[0];
  }

  /**
   * Tells whether a statement item opens or closes a structure, enum, mesh, or common part
   * block of the given name: {@code BEGIN OF STR,} or {@code END OF STR,}, not
   * {@code end of str_nested.}.
   */
  static boolean isBlockOf(String operand, String name) {
    String[] tokens = operand.trim().split("\\s+");
    // The whole name is compared, so "END OF str_nested" is not a block of str.
    return tokens.length >= 3
        && ("BEGIN".equalsIgnoreCase(tokens[0]) || "END".equalsIgnoreCase(tokens[0]))
        && "OF".equalsIgnoreCase(tokens[1])
        && leadingName(operand).equalsIgnoreCase(name);
  }

  /**
   * Resolves the item of a chained statement that holds the given position: from the
   * statement start to the position, every top level comma moves to the next item.
   * A position behind the last item gives the last item.
   */
  static String resolveStatementValue(List<String> masked, Statement statement,
      int refLine, int refColumn) {
    List<String> items = statementItems(statement);
    if (items.size() == 1) {
      return items.get(0);
    }
    StringBuilder head = new StringBuilder();
    // This takes the masked text from the statement start up to the reference column. For "DATA: a
    // TYPE i, b TYPE i." with the reference at b, the head holds one comma, which gives index 1
    // and the item "b TYPE i".
    for (int line = statement.startLine; line <= refLine; line++) {
      String maskedLine = masked.get(line - 1);
      int from = line == statement.startLine ? statement.startColumn : 0;
      int to = line == refLine ? Math.min(refColumn, maskedLine.length()) : maskedLine.length();
      if (from < to) {
        head.append(maskedLine, from, to);
      }
      head.append(' ');
    }
    int index = splitTopLevelCommas(head.toString()).size() - 1;
    return items.get(Math.min(index, items.size() - 1));
  }

  /** One DATA/FINAL/FIELD-SYMBOL(name) inline declaration in the masked line. */
  private static final Pattern DECLARATION_PATTERN = Pattern.compile(
      "(?<![\\w/~>-])(DATA|FINAL|FIELD-SYMBOL)\\(\\s*([^\\s()]+)\\s*\\)",
      Pattern.CASE_INSENSITIVE);

  /**
   * Returns the inline declaration {@code {DATA|FINAL|FIELD-SYMBOL}({name})} that contains
   * the 0-based column of the masked line, or null.
   */
  static String[] findDeclarationAt(String maskedLine, int column) {
    Matcher matcher = DECLARATION_PATTERN.matcher(maskedLine);
    while (matcher.find()) {
      // The end is exclusive, so a column on the closing parenthesis still lies inside the
      // declaration.
      if (column >= matcher.start() && column < matcher.end()) {
        return new String[] { matcher.group(1).toUpperCase(Locale.ROOT), matcher.group(2) };
      }
    }
    return null;
  }

  /** The statement covering a 0-based column of a 1-based line, in whole masked source. */
  static Statement statementAt(List<String> masked, int line, int column) {
    for (Statement statement : splitStatements(masked, 1)) {
      boolean afterStart = line > statement.startLine
          || (line == statement.startLine && column >= statement.startColumn);
      boolean beforeEnd = line < statement.endLine
          || (line == statement.endLine && column < statement.endColumn);
      if (afterStart && beforeEnd) {
        return statement;
      }
    }
    return null;
  }

  /** The first single-word statement from {@code minLine} with the given keyword. */
  static Statement findStatementByKeyword(List<String> masked, int minLine, String keyword) {
    for (Statement statement : splitStatements(masked, minLine)) {
      // The keyword argument must be upper case, because keyword() returns upper case. Only a
      // statement that consists of the keyword alone matches, such as ENDMETHOD.
      if (statement.words.size() == 1 && statement.keyword().equals(keyword)) {
        return statement;
      }
    }
    return null;
  }

  /** True when non whitespace text starts before the column on the given 1-based line. */
  static boolean hasTextBefore(List<String> lines, int line, int column) {
    String lineText = lines.get(line - 1);
    String before = lineText.substring(0, Math.min(column, lineText.length()));
    return !before.trim().isEmpty();
  }

  /** True when non whitespace text follows the column on the given 1-based line. */
  static boolean hasTextAfter(List<String> lines, int line, int column) {
    String lineText = lines.get(line - 1);
    // The character at the column itself is not counted as following text.
    return column + 1 < lineText.length() && !lineText.substring(column + 1).trim().isEmpty();
  }

  /** Joins the 1-based line range of a source text with its line separator. */
  static String extractLines(String source, int firstLine, int lastLine) {
    // The separator is CRLF whenever the source holds any CRLF, and LF otherwise. firstLine and
    // lastLine are 1-based and inclusive, and they must lie within the source.
    String eol = source.contains("\r\n") ? "\r\n" : "\n";
    List<String> lines = splitLines(source);
    return String.join(eol, lines.subList(firstLine - 1, lastLine));
  }

}
