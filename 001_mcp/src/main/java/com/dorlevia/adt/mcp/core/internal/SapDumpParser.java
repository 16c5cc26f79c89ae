package com.dorlevia.adt.mcp.core.internal;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads sections of the text of an ABAP short dump.
 * <p>
 * The start lines of the sections come as a JSON object of section name to line
 * number (1-based); a section ends before the next known start line. Lines that
 * do not match the expected layout are collected as problems, with the section
 * and the line number.
 */
final class SapDumpParser {

  /** Longest stored value of a KAP10 field, longer values are cut. */
  static final int MAX_VALUE_LENGTH = 200;

  /* ---- format constants ---- */

  /** KAP8 line table row: "|" line number or the marker ">>>>>", "|", the line text. */
  private static final Pattern LINE_PATTERN = Pattern.compile("\\|( {0,4}\\d{1,5}|>>>>>)\\|(.*)");

  /** KAP11 row: number, a 12 character field and three further columns, the last one a number. */
  private static final Pattern ROW_PATTERN = Pattern.compile(
      "\\|\\s*(\\d+) (\\S.{11}) (\\S+)\\s+(\\S+)\\s+(\\d+)\\s*\\|");

  /** KAP11 text row below a row: the text is indented by six spaces. */
  private static final Pattern CONTINUATION_PATTERN = Pattern.compile("\\| {6}(\\S.*)");

  /** KAP10 component header row: "|No. n Ty. type|". */
  private static final Pattern COMPONENT_PATTERN = Pattern.compile("\\|No\\.\\s+(\\d+) Ty\\.\\s+(\\S.*?)\\s*\\|");

  /** KAP10 component name row. */
  private static final Pattern NAME_PATTERN = Pattern.compile("\\|Name  (\\S.*?)\\s*\\|");

  /** Value of a table field with its dimensions. */
  private static final Pattern TABLE_SIZE_PATTERN = Pattern.compile("Table \\S*\\[(\\d+)x(\\d+)\\]");

  /** The raw text split into lines, index 0 for the first line. */
  private final String[] lines;

  /** Known section names with the start line number (1-based). */
  private final Map<String, Integer> sectionIndex = new LinkedHashMap<>();

  /** All known start line numbers, sorted. */
  private final List<Integer> boundaries = new ArrayList<>();

  /** Format problems that were found while parsing. */
  private final List<String> problems = new ArrayList<>();

  /**
   * @param text          the raw dump text
   * @param sectionStarts section name to start line number (1-based); numbers
   *                      outside the text are ignored
   */
  SapDumpParser(String text, JsonObject sectionStarts) {
    // The -1 limit keeps trailing empty lines, so line numbers match the text to its last line
    // break, and "\r?\n" also splits CRLF text. Null text gives a single empty line.
    lines = (text == null ? "" : text).split("\r?\n", -1);
    if (sectionStarts != null) {
      for (String section : (Set<String>) sectionStarts.keySet()) {
        // A value that is not a number throws here instead of being skipped.
        int start = sectionStarts.get(section).getAsInt();
        // Start lines outside 1..lines.length are dropped, so hasSection is false for them.
        if (start >= 1 && start <= lines.length) {
          sectionIndex.put(section, start);
          boundaries.add(start);
        }
      }
    }
    // The sorted order lets sectionBounds take the first boundary above the start as the end.
    Collections.sort(boundaries);
  }

  boolean hasSection(String section) {
    return sectionIndex.containsKey(section);
  }

  List<String> getProblems() {
    return problems;
  }

  /** Start line (0-based, inclusive) and end line (exclusive) of a section. */
  private int[] sectionBounds(String section) {
    Integer start = sectionIndex.get(section);
    if (start == null) {
      return null;
    }
    // The last section runs to the end of the text.
    int end = lines.length;
    for (int boundary : boundaries) {
      // Strictly greater, so two sections with the same start get the same bounds.
      if (boundary > start) {
        end = boundary - 1;
        break;
      }
    }
    // Index 0 is the section's own start line, so readers begin at bounds[0] + 1.
    return new int[] { start - 1, end };
  }

  /* ---- line classification ---- */

  /** A rule line of a box: at least ten dash characters and nothing else. */
  private static boolean isRuleLine(String line) {
    return line.length() >= 10 && line.chars().allMatch(c -> c == '-');
  }

  /** A line of a box: borders at start and end, the final border can get an escape. */
  private static boolean isBoxRow(String line) {
    // At least two characters, so a lone "|" does not count as both borders.
    return line.startsWith("|") && line.endsWith("|") && line.length() >= 2;
  }

  /** An escape before the final border continues the content of the row in the next row. */
  private static boolean endsWithEscape(String line) {
    return line.endsWith("\\|");
  }

  /** The content of a boxed row without the borders (and without the escape). */
  private static String stripBorder(String line) {
    // Only for box rows; an escaped row drops two characters at the end, e.g. "|ab\|" gives "ab".
    return line.substring(1, line.length() - (endsWithEscape(line) ? 2 : 1));
  }

  /** The text without trailing spaces. */
  private static String trimTrailingSpaces(String s) {
    // Unlike trim(), only spaces are removed, so leading indentation and tabs stay.
    int end = s.length();
    while (end > 0 && s.charAt(end - 1) == ' ') {
      end--;
    }
    return s.substring(0, end);
  }

  private void addProblem(String section, int lineIndex) {
    String problem = section + " line " + (lineIndex + 1) + " does not match the known format.";
    // Repeated reads of a section report the same line only once, in the order first found.
    if (!problems.contains(problem)) {
      problems.add(problem);
    }
  }

  /* ---- KAP0 ---- */

  /**
   * The text of the KAP0 box: the trimmed contents of its rows, joined with a
   * space. Null when the section is missing.
   */
  String readKap0Text() {
    int[] bounds = sectionBounds("kap0");
    if (bounds == null) {
      return null;
    }
    StringBuilder text = new StringBuilder();
    // Empty and rule lines are skipped silently; any other line outside the box is a problem.
    for (int i = bounds[0] + 1; i < bounds[1]; i++) {
      String line = lines[i];
      if (line.isEmpty() || isRuleLine(line)) {
        continue;
      }
      if (!isBoxRow(line)) {
        addProblem("kap0", i);
        continue;
      }
      String content = stripBorder(line).trim();
      if (!content.isEmpty()) {
        if (text.length() > 0) {
          text.append(' ');
        }
        text.append(content);
      }
    }
    // The result is empty, not null, when the section has no content.
    return text.toString();
  }

  /* ---- KAP8: Line table ---- */

  /** A row of the KAP8 line table: the line number and the line content. */
  static final class Line {
    final int lineNumber;
    final String text;
    /** True for the row marked with ">>>>>". */
    final boolean flagged;

    Line(int lineNumber, String text, boolean flagged) {
      this.lineNumber = lineNumber;
      this.text = text;
      this.flagged = flagged;
    }
  }

  /**
   * The table rows after the "|Line |" header: rows after a row whose border
   * ends with an escape are joined to it. The row marked with ">>>>>" gets the
   * number of the row before it plus one; as first row the number of the next
   * row minus one, as only row 0. Null when the section is missing.
   */
  List<Line> readLineTable() {
    int[] bounds = sectionBounds("kap8");
    if (bounds == null) {
      return null;
    }

    List<Integer> numbers = new ArrayList<>();
    List<StringBuilder> texts = new ArrayList<>();
    int flaggedIndex = -1; // row with the marker ">>>>>"
    boolean inTable = false; // set after the header line "|Line |"
    boolean escInRow = false; // the border ends with an escape: the next row continues this one

    for (int i = bounds[0] + 1; i < bounds[1]; i++) {
      String line = lines[i];

      // continuation of a row whose border ended with an escape
      if (escInRow && isBoxRow(line) && !texts.isEmpty()) {
        texts.get(texts.size() - 1).append(stripBorder(line));
        escInRow = endsWithEscape(line);
        continue;
      }
      // Any other line ends an escape chain before it is classified.
      escInRow = false;

      if (line.isEmpty() || isRuleLine(line)) {
        continue;
      }

      // Only the first header counts; rows before it are reported as problems below.
      if (!inTable && line.startsWith("|Line |")) {
        inTable = true;
        continue;
      }

      Matcher m = LINE_PATTERN.matcher(line);
      if (!inTable || !isBoxRow(line) || !m.matches()) {
        addProblem("kap8", i);
        continue;
      }

      String numberString = m.group(1).trim();
      if (">>>>>".equals(numberString)) {
        flaggedIndex = numbers.size();
        // This is a placeholder until the number is derived from the neighbouring rows after the
        // loop.
        numbers.add(-1);
      } else {
        numbers.add(Integer.parseInt(numberString));
      }
      // This cuts the first six content characters: a five-wide number column and the inner
      // border. For example "   12|  DATA x." gives "  DATA x.".
      texts.add(new StringBuilder(stripBorder(line).substring(6)));
      escInRow = endsWithEscape(line);
    }

    if (flaggedIndex >= 0) {
      // Example: rows 40, >>>>>, 42 give 41. As the first row with 13 after it, the marked row
      // gets 12.
      if (flaggedIndex > 0) {
        numbers.set(flaggedIndex, numbers.get(flaggedIndex - 1) + 1);
      } else if (numbers.size() > 1) {
        numbers.set(flaggedIndex, numbers.get(1) - 1);
      } else {
        numbers.set(flaggedIndex, 0);
      }
    }

    List<Line> result = new ArrayList<>();
    for (int i = 0; i < numbers.size(); i++) {
      // Trailing spaces are cut only after the continuations are joined, so spaces inside a joined
      // text stay.
      result.add(new Line(numbers.get(i), trimTrailingSpaces(texts.get(i).toString()), i == flaggedIndex));
    }
    return result;
  }

  /* ---- KAP11 ---- */

  /**
   * The rows of the KAP11 table after its second rule line, each with the text
   * of the indented row below it. Null when the section is missing.
   */
  List<DumpFrame> readKap11Rows() {
    int[] bounds = sectionBounds("kap11");
    if (bounds == null) {
      return null;
    }

    List<DumpFrame> frames = new ArrayList<>();
    // rule lines seen so far: the rows start after the second one
    int borders = 0;

    int i = bounds[0] + 1;
    while (i < bounds[1]) {
      String line = lines[i];
      if (line.isEmpty()) {
        i++;
        continue;
      }
      if (isRuleLine(line)) {
        borders++;
        i++;
        continue;
      }
      // Lines up to the second rule line are the table head and are not checked.
      if (borders < 2) {
        i++;
        continue;
      }

      Matcher m = ROW_PATTERN.matcher(line);
      if (!m.matches()) {
        addProblem("kap11", i);
        i++;
        continue;
      }

      String callPath = null;
      // the text of the row is in the next, indented row; an escape at its
      // border continues it in the following rows
      if (i + 1 < bounds[1]) {
        Matcher next = CONTINUATION_PATTERN.matcher(lines[i + 1]);
        if (isBoxRow(lines[i + 1]) && next.matches()) {
          // The first text row is trimmed; the continuation rows below are appended as they are.
          StringBuilder path = new StringBuilder(stripBorder(lines[i + 1]).trim());
          // The consumed text rows are skipped, so they are not read again as table rows.
          i++;
          while (endsWithEscape(lines[i]) && i + 1 < bounds[1] && isBoxRow(lines[i + 1])) {
            i++;
            path.append(stripBorder(lines[i]));
          }
          callPath = trimTrailingSpaces(path.toString());
        }
      }
      // A row without an indented text row is still kept, with an empty text, and the line below
      // it is reported.
      if (callPath == null) {
        addProblem("kap11", i + 1);
        callPath = "";
      }

      frames.add(new DumpFrame(
          Integer.parseInt(m.group(1)),
          m.group(2).trim(),
          m.group(3),
          m.group(4),
          Integer.parseInt(m.group(5)),
          callPath));
      i++;
    }
    return frames;
  }

  /* ---- KAP10 ---- */

  /** A named value of a KAP10 component. */
  static final class Field {
    final String name;
    final String value;
    /** The length of the full value; longer than {@link #value} when it got cut. */
    final int length;

    Field(String name, String value, int length) {
      this.name = name;
      this.value = value;
      this.length = length;
    }

    boolean isTruncated() {
      return length > value.length();
    }
  }

  /** A KAP10 component: its name and its fields. */
  static final class Structure {
    final String name;
    final List<Field> fields;

    Structure(String name, List<Field> fields) {
      this.name = name;
      this.fields = fields;
    }
  }

  /**
   * Reads the KAP10 component with the given number: the name row after its
   * header row, a rule line, then the rows up to the next rule line or empty
   * line. A row that starts with a non-space character names a field; the
   * first indented row below it holds the value, continued in the following
   * rows while the borders end with an escape. Null when the section or the
   * component is missing.
   */
  Structure readComponent(int componentNumber) {
    int[] bounds = sectionBounds("kap10");
    if (bounds == null) {
      return null;
    }

    int contentsIndex = -1;
    for (int i = bounds[0] + 1; i < bounds[1]; i++) {
      Matcher m = COMPONENT_PATTERN.matcher(lines[i]);
      // The number is digits only; more than ten digits overflow parseInt and throw.
      if (m.matches() && Integer.parseInt(m.group(1)) == componentNumber) {
        contentsIndex = i;
        break;
      }
    }
    // The header, the name row and the rule line must all lie inside the section.
    if (contentsIndex < 0 || contentsIndex + 2 >= bounds[1]) {
      return null;
    }
    Matcher nameMatch = NAME_PATTERN.matcher(lines[contentsIndex + 1]);
    // A missing name row gives an empty name and a problem; the fields are still read.
    String structureName = nameMatch.matches() ? nameMatch.group(1) : "";
    if (!nameMatch.matches()) {
      addProblem("kap10", contentsIndex + 1);
    }
    int startContents = contentsIndex + 2; // rule line below the name row

    int index = startContents;
    // Without the rule line, this row is read as the first content row.
    if (isRuleLine(lines[index])) {
      index++;
    } else {
      addProblem("kap10", index);
    }

    List<Field> fields = new ArrayList<>();
    String currentName = null;
    StringBuilder currentValue = null;
    boolean unfinished = false; // the value continues in the next escaped row
    boolean fieldIsLoop = false; // the previous row ended with an escape

    while (index < bounds[1]) {
      String line = lines[index];
      // The component ends at the first rule line or empty line, or at the section end.
      if (isRuleLine(line) || line.isEmpty()) {
        break;
      }
      if (!isBoxRow(line)) {
        addProblem("kap10", index);
        // A line outside the box ends an escape chain.
        fieldIsLoop = false;
        index++;
        continue;
      }

      String content = stripBorder(line);
      if (fieldIsLoop) {
        // Escaped continuations of a name row, or of an ignored value row, are dropped.
        if (unfinished) {
          currentValue.append(content);
        }
        fieldIsLoop = endsWithEscape(line);
        unfinished = unfinished && fieldIsLoop;
      } else {
        fieldIsLoop = endsWithEscape(line);
        if (content.isEmpty() || content.charAt(0) == ' ') {
          if (currentName == null) {
            addProblem("kap10", index);
          } else if (currentValue == null) {
            if (content.isBlank()) {
              currentValue = new StringBuilder(); // empty value
            } else if (content.startsWith("    ")) {
              // The four-space indent of the value is removed.
              currentValue = new StringBuilder(content.substring(4));
              unfinished = fieldIsLoop; // an escape: the value goes on in the next row
            } else {
              addProblem("kap10", index);
              // A shorter indent is reported, and the value is kept as "?".
              currentValue = new StringBuilder("?");
            }
          }
        } else {
          // A row starting with a non-space closes the previous field. A field with no value row
          // gets "".
          if (currentName != null) {
            fields.add(makeField(currentName, currentValue));
          }
          currentName = trimTrailingSpaces(content);
          currentValue = null;
          unfinished = false;
        }
      }
      index++;
    }

    if (currentName != null) {
      fields.add(makeField(currentName, currentValue));
    }
    return new Structure(structureName, fields);
  }

  private static Field makeField(String name, StringBuilder value) {
    String text = value == null ? "" : trimTrailingSpaces(value.toString());
    // a table value is shortened to its dimensions
    Matcher size = TABLE_SIZE_PATTERN.matcher(text);
    // Example: "Table IT_ROWS[3x5]" becomes "Table [3x5]".
    if (size.matches()) {
      text = "Table [" + size.group(1) + "x" + size.group(2) + "]";
    }
    // The length is taken before the cut, so isTruncated is true exactly when the value was cut.
    // For example, 250 characters keep 200, with length 250.
    int fullLength = text.length();
    // longer values are cut
    if (fullLength > MAX_VALUE_LENGTH) {
      text = text.substring(0, MAX_VALUE_LENGTH);
    }
    return new Field(name, text, fullLength);
  }
}
