/*
 * Lists runtime dumps from the backend dumps feed as a text report for one MCP tool call. execute
 * checks maxDumps and asks buildFilter for the $query expression and the list of used filters. It
 * then follows the feed's next links page by page, skips repeated dumpIds and notes dumps beyond
 * the limit. Each feed entry becomes a DumpEntry, whose parsed summary gives the top frame text
 * and the grouping key. The rows print either one line per dump or through appendGroupedTable, and
 * divergence notes plus one closing paging line end the report.
 */
package com.dorlevia.adt.mcp.core.internal;

import com.dorlevia.adt.mcp.tools.BridgeRegistry;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * List short dumps (ST22).
 *
 * <p>The tool reads the runtime dumps feed of all clients and all users, pages through
 * rel="next", and stops at {@code maxDumps}. Without the parameter {@code user} it shows
 * all users.</p>
 */
public class ShortDumpTool extends BaseTool {

  /**
   * Base path of the feed; execute also uses it to follow a next link only when that link starts
   * with this path plus '?'.
   */
  private static final String DUMPS_PATH = "/sap/bc/adt/runtime/dumps";
  /**
   * Media type passed to client.get with every page request.
   */
  private static final String ATOM_FEED_TYPE = "application/atom+xml;type=feed";

  /** Default number of dumps the tool reads. */
  static final int DEFAULT_MAX_DUMPS = 100;

  /** Maximum number of dumps the tool reads, also for a larger {@code maxDumps}. */
  static final int MAX_DUMPS = 500;

  /** One feed page holds at most 100 dumps. */
  static final int PAGE_SIZE = 100;

  /** Max feed page requests per call. */
  static final int MAX_PAGES = 10;

  /**
   * Whole seconds with no offset and no fraction: callers convert to UTC first and append "+0000"
   * or "Z" themselves, so sub-second parts of a from or to value are dropped.
   */
  private static final DateTimeFormatter TIMESTAMP_FORMAT =
      DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");

  public ShortDumpTool(BridgeRegistry registry) {
    super(registry);
  }

  @Override
  public String getName() {
    return "sap_short_dumps";
  }

  @Override
  public String getDescription() {
    return "List the ABAP short dumps (ST22) of one system, newest first: all clients and, "
        + "without 'user', all users. Each line holds the time (UTC), the user, the runtime "
        + "error, the terminated program, the top stack frame, and the dumpId. The top frame "
        + "has the form of the source tools: CLAS <class> element=<method> line <n>, "
        + "CLAS <class> includeType=<include> line <n>, FUNC <name> functionGroup=<group> "
        + "line <n>, or PROG <program> line <n>. A frame of another form is 'unmapped' and "
        + "keeps its program, include, and line. The last line says whether more dumps exist. "
        + "sap_analyze_short_dump reads one dump by its dumpId.";
  }

  @Override
  protected JsonObject buildInputSchema() {
    JsonObject schema = new JsonObject();
    schema.addProperty("type", "object");
    JsonObject properties = new JsonObject();
    properties.add("user", stringProperty(
        "SAP user name, for example DEVELOPER: only the dumps of this user. "
            + "Default: all users."));
    properties.add("runtimeError", stringProperty(
        "Runtime error name, for example ASSERTION_FAILED. Only the dumps with this runtime "
            + "error."));
    properties.add("objectName", stringProperty(
        "ABAP object name, for example CL_ABC: only the dumps that the server assigns to this "
            + "object. A $TMP object does not match."));
    properties.add("package", stringProperty(
        "Package name, for example SEU_ADT: only the dumps of objects in this package. A $TMP "
            + "object does not match."));
    properties.add("from", stringProperty(
        "ISO date-time with Z or an offset, for example 2026-10-11T06:00:00Z. Only the dumps "
            + "at this time or later."));
    properties.add("to", stringProperty(
        "ISO date-time with Z or an offset, for example 2026-10-11T08:00:00+02:00. Only the "
            + "dumps at this time or earlier."));
    JsonObject maxDumps = new JsonObject();
    maxDumps.addProperty("type", "integer");
    maxDumps.addProperty("description", "Number of dumps that the tool reads, newest "
        + "first. Default " + DEFAULT_MAX_DUMPS + ", maximum " + MAX_DUMPS
        + ". One feed page holds at most " + PAGE_SIZE + " dumps.");
    properties.add("maxDumps", maxDumps);
    JsonObject group = new JsonObject();
    group.addProperty("type", "boolean");
    group.addProperty("description", "Default false. true gives one line per runtime error and "
        + "top stack frame (program, include, line) with the count, the first and the last "
        + "time, the number of users, and the dumpId of the newest dump. A dump without an "
        + "ABAP stack groups by runtime error and terminated program. The lines are sorted by "
        + "count, the largest group first.");
    properties.add("group", group);
    schema.add("properties", properties);
    return schema;
  }

  /** Data from one dump of the feed. */
  static final class DumpEntry {
    final String dumpId;
    final String time;
    final String user;
    final String runtimeError;
    final String program;
    final DumpFrame.ParsedSummary summary;

    /**
     * Missing or JSON null members become empty strings through getStringOrEmpty, so the columns
     * never print "null"; the feed member "error" fills runtimeError.
     */
    DumpEntry(JsonObject entry) {
      this.dumpId = getStringOrEmpty(entry, "dumpId");
      this.time = getStringOrEmpty(entry, "time");
      this.user = getStringOrEmpty(entry, "user");
      this.runtimeError = getStringOrEmpty(entry, "error");
      this.program = getStringOrEmpty(entry, "program");
      this.summary = DumpFrame.parse(getStringOrEmpty(entry, "summary"));
    }

    /** The top stack frame as one line value. */
    String topFrameText() {
      // FOUND prints the parsed frame, UNKNOWN_FORMAT prints '?', and every other status prints
      // '-' as no ABAP stack.
      switch (summary.status) {
        case FOUND:
          return summary.frame.format();
        case UNKNOWN_FORMAT:
          return "? (unknown stack table format)";
        default:
          return "- (no ABAP stack)";
      }
    }

    /** The grouping key for the grouped view. */
    String groupKey() {
      // With a found frame the key joins runtime error, frame program, include and line with '|',
      // e.g. "ASSERTION_FAILED|P|I|42"; without one it falls back to runtime error and terminated
      // program, as the group parameter describes.
      if (summary.status == DumpFrame.ParseStatus.FOUND) {
        return runtimeError + "|" + summary.frame.program + "|" + summary.frame.include + "|"
            + summary.frame.line;
      }
      return runtimeError + "|" + program;
    }
  }

  @Override
  public String execute(JsonObject args) {
    AdtClient client = connectionResolver.resolve(args);
    List<String> divergences = new ArrayList<>();

    // Zero or negative values fail the call, while values above MAX_DUMPS are clamped with a
    // divergence note: 800 reads 500 and reports the change.
    int maxDumps = intArg(args, "maxDumps", DEFAULT_MAX_DUMPS);
    if (maxDumps < 1) {
      throw new IllegalArgumentException("Parameter 'maxDumps' must be 1 or more. "
          + "The value is " + maxDumps + ".");
    }
    if (maxDumps > MAX_DUMPS) {
      divergences.add("maxDumps " + maxDumps + " is above the maximum " + MAX_DUMPS
          + ". The tool used " + MAX_DUMPS + ".");
      maxDumps = MAX_DUMPS;
    }
    boolean grouped = booleanArg(args, "group", false);

    // Build the filter. The map keeps the order of the parameters.
    Map<String, String> usedFilters = new LinkedHashMap<>();
    String queryExpression = buildFilter(args, usedFilters);

    // The first page asks for min(100, maxDumps) entries: maxDumps 50 requests $top=50, while
    // maxDumps 250 requests $top=100 and relies on next links for the rest. The $query part is
    // left out when no filter is set.
    String nextUrl = DUMPS_PATH + "?$top=" + Math.min(PAGE_SIZE, maxDumps)
        + (queryExpression.isEmpty() ? "" : "&$query=" + queryExpression);

    // Read the pages.
    List<DumpEntry> dumps = new ArrayList<>();
    // An entry whose dumpId was already seen is skipped and counted nowhere; this also applies
    // when several entries share an empty dumpId.
    Set<String> seenIds = new HashSet<>();
    int pages = 0;
    // hitMaxDumps means the limit was filled exactly while a next link existed. wasMoreDumps means
    // a page proved that more dumps exist. pagingNote holds a stop reason that outranks both when
    // the report is rendered.
    boolean hitMaxDumps = false;
    boolean wasMoreDumps = false;
    String pagingNote = null;

    while (nextUrl != null) {
      // Checked before each request, so at most MAX_PAGES requests are sent; with MAX_DUMPS 500
      // and full pages of 100 the limit is reached after five pages, so this guard only matters
      // for short or repeating pages.
      if (pages == MAX_PAGES) {
        wasMoreDumps = true;
        pagingNote = "The tool stopped after " + MAX_PAGES + " feed pages.";
        break;
      }
      String xml = client.get(nextUrl, ATOM_FEED_TYPE);
      pages++;
      JsonObject feed = JsonResponses.parseFeed(xml);
      // A null from JsonResponses.parseFeed means the body could not be read as XML. The call
      // then fails instead of reporting an empty result.
      if (feed == null) {
        throw new IllegalStateException(
            "The runtime dumps feed returned a body that is not XML (page " + pages + ").");
      }
      JsonArray entries = feed.getAsJsonArray("entries");
      // newOnPage counts the entries kept from this page; discardedHere counts new entries that
      // arrived after the list was full.
      int newOnPage = 0;
      int discardedHere = 0;
      for (int i = 0; i < entries.size(); i++) {
        DumpEntry dump = new DumpEntry(entries.get(i).getAsJsonObject());
        if (!seenIds.add(dump.dumpId)) {
          continue; // duplicate across pages
        }
        // Example: maxDumps 250 reads full pages of 100, so page three adds 50 and discards 50,
        // which sets wasMoreDumps below.
        if (dumps.size() == maxDumps) {
          discardedHere++;
        } else {
          dumps.add(dump);
          newOnPage++;
        }
      }
      String next = feed.has("next") ? feed.get("next").getAsString() : null;
      // This check runs before the next-link check, so dumps beyond the limit report "More dumps
      // exist" even on the last page.
      if (discardedHere > 0) {
        // The page delivered a dump beyond maxDumps: more dumps exist.
        wasMoreDumps = true;
        break;
      }
      if (next == null || next.isEmpty()) {
        break; // no more pages
      }
      // Reached only when this page filled the list exactly and a next link exists; whether the
      // next page holds more dumps is unknown, hence the weaker "can exist" text.
      if (dumps.size() == maxDumps) {
        hitMaxDumps = true;
        break;
      }
      // Without this, a later page that only repeats earlier dumpIds would lead through more pages
      // without progress; the first page is exempt, so an empty first page with a next link still
      // moves on.
      if (newOnPage == 0 && pages > 1) {
        pagingNote = "Feed page " + pages + " gave no new dump. The tool stopped. "
            + "More dumps can exist.";
        break;
      }
      // The next link goes to client.get as it is, so only a link on the dumps path with a query
      // string is followed.
      if (!next.startsWith(DUMPS_PATH + "?")) {
        pagingNote = "The feed link rel=\"next\" points to a path other than " + DUMPS_PATH
            + ". The tool stopped. More dumps can exist.";
        break;
      }
      nextUrl = next;
    }

    // Render.
    StringBuilder out = new StringBuilder();
    // The header shows the used filters in parameter order, e.g. "Filter: user=DEVELOPER,
    // from=2026-10-11T04:00:00Z", then the number of dumps and feed pages read.
    out.append("Short dumps on ").append(connectionResolver.resolveName(args))
        .append(". Filter: ")
        .append(usedFilters.isEmpty() ? "none" : joinFilter(usedFilters))
        .append(". Read ").append(dumps.size()).append(dumps.size() == 1 ? " dump" : " dumps")
        .append(" on ").append(pages).append(pages == 1 ? " feed page." : " feed pages.");

    if (dumps.isEmpty()) {
      out.append("\nNo dump matches the filter.");
    } else if (!grouped) {
      out.append("\ntime | user | runtime error | terminated program | top frame | dumpId");
      for (DumpEntry dump : dumps) {
        out.append('\n').append(dump.time).append(" | ").append(dump.user)
            .append(" | ").append(dump.runtimeError).append(" | ").append(dump.program)
            .append(" | ").append(dump.topFrameText()).append(" | ").append(dump.dumpId);
      }
    } else {
      appendGroupedTable(out, dumps);
    }

    // Collect the divergence notes for the dumps.
    int unknownFormat = 0;
    // Counted over the kept dumps only; this note follows the maxDumps note in the divergence
    // list.
    for (DumpEntry dump : dumps) {
      if (dump.summary.status == DumpFrame.ParseStatus.UNKNOWN_FORMAT) {
        unknownFormat++;
      }
    }
    if (unknownFormat > 0) {
      divergences.add(unknownFormat + (unknownFormat == 1 ? " dump has" : " dumps have")
          + " a stack table in an unknown format. The top frame of these dumps is '?'.");
    }
    for (String divergence : divergences) {
      out.append('\n').append(divergence);
    }

    // Only one closing line is printed: a paging note outranks wasMoreDumps, which outranks
    // hitMaxDumps; when none of them is set, the feed ended without a next link.
    if (pagingNote != null) {
      out.append('\n').append(pagingNote);
    } else if (wasMoreDumps) {
      out.append("\nMore dumps exist. The tool stopped at maxDumps=").append(maxDumps)
          .append(" (maximum ").append(MAX_DUMPS).append(").");
    } else if (hitMaxDumps) {
      out.append("\nThe feed has a next page. More dumps can exist. The tool stopped at "
          + "maxDumps=").append(maxDumps).append(" (maximum ").append(MAX_DUMPS).append(").");
    } else {
      out.append("\nNo more dumps exist for this filter.");
    }
    return out.toString();
  }

  /**
   * Build the {@code $query} boolean expression from the filter parameters.
   *
   * @param args           MCP arguments
   * @param usedFiltersOut receives the used filters in parameter order
   * @return the expression without the {@code $query=} prefix, or empty when no filter is set
   */
  static String buildFilter(JsonObject args, Map<String, String> usedFiltersOut) {
    // The four equality terms come first in fixed order, then the time bounds; all terms are
    // wrapped in one and(...), even a single term, e.g. and(equals(user,DEVELOPER)).
    List<String> terms = new ArrayList<>();
    addEqualsCondition(args, "user", "user", terms, usedFiltersOut);
    addEqualsCondition(args, "runtimeError", "runtimeError", terms, usedFiltersOut);
    addEqualsCondition(args, "objectName", "objectName", terms, usedFiltersOut);
    addEqualsCondition(args, "package", "package", terms, usedFiltersOut);

    // Time span. The feed works with the SAP format, the result with ISO UTC.
    OffsetDateTime fromTime = parseDateTimeParam(args, "from");
    OffsetDateTime toTime = parseDateTimeParam(args, "to");
    // Equal from and to values pass this check; only a from strictly after to fails.
    if (fromTime != null && toTime != null && fromTime.isAfter(toTime)) {
      throw new IllegalArgumentException("Parameter 'from' (" + stringArg(args, "from")
          + ") is later than 'to' (" + stringArg(args, "to") + ").");
    }
    if (fromTime != null) {
      // Example: from 2026-10-11T08:00:00+02:00 becomes 2026-10-11T06:00:00+0000 for the feed,
      // then 2026-10-11T06%253A00%253A00%252B0000 after urlEncode; the filter list shows
      // 2026-10-11T06:00:00Z.
      terms.add("greaterOrEquals(datetime," + urlEncode(formatSapDateTime(fromTime)) + ")");
      usedFiltersOut.put("from", formatIsoUtc(fromTime));
    }
    if (toTime != null) {
      terms.add("lessOrEquals(datetime," + urlEncode(formatSapDateTime(toTime)) + ")");
      usedFiltersOut.put("to", formatIsoUtc(toTime));
    }
    return terms.isEmpty() ? "" : "and(" + String.join(",", terms) + ")";
  }

  private static void addEqualsCondition(JsonObject args, String param, String property,
      List<String> terms, Map<String, String> usedFiltersOut) {
    String value = stringArg(args, param);
    // Blank or missing values add no term; a set value is trimmed before it goes into both the
    // term and the filter list.
    if (value == null || value.trim().isEmpty()) {
      return;
    }
    String trimmed = value.trim();
    terms.add("equals(" + property + "," + urlEncode(trimmed) + ")");
    usedFiltersOut.put(param, trimmed);
  }

  /**
   * URL-encodes the value and then encodes its percent signs once more, so that the value
   * stays encoded after one more decoding.
   */
  protected static String urlEncode(String value) {
    // Example: "$TMP" encodes to "%24TMP" and then to "%2524TMP"; a blank encodes to "+", which
    // contains no percent sign and so stays unchanged in the second step.
    return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("%", "%25");
  }

  private static OffsetDateTime parseDateTimeParam(JsonObject args, String param) {
    String value = stringArg(args, param);
    if (value == null || value.trim().isEmpty()) {
      return null;
    }
    try {
      // OffsetDateTime.parse requires Z or an offset, so a local value such as 2026-10-11T06:00:00
      // fails with the message below.
      return OffsetDateTime.parse(value.trim());
    } catch (DateTimeParseException e) {
      throw new IllegalArgumentException("Parameter '" + param + "' is not an ISO date-time "
          + "with Z or an offset: '" + value + "'. Example: 2026-10-11T06:00:00Z.");
    }
  }

  /** The SAP backend format for the feed periods. */
  private static String formatSapDateTime(OffsetDateTime value) {
    return value.withOffsetSameInstant(ZoneOffset.UTC).format(TIMESTAMP_FORMAT) + "+0000";
  }

  private static String formatIsoUtc(OffsetDateTime value) {
    // Same instant shown in UTC, e.g. 2026-10-11T08:00:00+02:00 gives 2026-10-11T06:00:00Z; used
    // only for the filter list in the header.
    return value.withOffsetSameInstant(ZoneOffset.UTC).format(TIMESTAMP_FORMAT) + "Z";
  }

  private static String joinFilter(Map<String, String> usedFilters) {
    StringBuilder joined = new StringBuilder();
    for (Map.Entry<String, String> filter : usedFilters.entrySet()) {
      if (joined.length() > 0) {
        joined.append(", ");
      }
      joined.append(filter.getKey()).append('=').append(filter.getValue());
    }
    return joined.toString();
  }

  /** Builds the grouped table from the read dumps. */
  private static void appendGroupedTable(StringBuilder out, List<DumpEntry> dumps) {
    // LinkedHashMap keeps the groups in first-seen order and each list keeps feed order, so index
    // 0 holds the first-read dump of a group and the last index the last-read one.
    Map<String, List<DumpEntry>> groups = new LinkedHashMap<>();
    for (DumpEntry dump : dumps) {
      groups.computeIfAbsent(dump.groupKey(), key -> new ArrayList<>()).add(dump);
    }
    // The feed is newest first: the first entry of a group is the newest dump of this group.
    List<List<DumpEntry>> sorted = new ArrayList<>(groups.values());
    // Larger groups come first; groups of equal size are ordered by the time string of their first
    // dump, descending, compared as plain text.
    sorted.sort((a, b) -> {
      if (a.size() != b.size()) {
        return b.size() - a.size();
      }
      return b.get(0).time.compareTo(a.get(0).time);
    });
    // Appended to the header line, before the table rows.
    out.append(' ').append(groups.size())
        .append(groups.size() == 1 ? " group." : " groups.");
    out.append("\ncount | first time | last time | users | runtime error | top frame | "
        + "terminated program | newest dumpId");
    for (List<DumpEntry> group : sorted) {
      DumpEntry newest = group.get(0);
      DumpEntry oldest = group.get(group.size() - 1);
      // Distinct user strings; dumps with an empty user count together as one user.
      Set<String> users = new HashSet<>();
      for (DumpEntry dump : group) {
        users.add(dump.user);
      }
      out.append('\n').append(group.size())
          .append(" | ").append(oldest.time)
          .append(" | ").append(newest.time)
          .append(" | ").append(users.size())
          .append(" | ").append(newest.runtimeError)
          .append(" | ").append(newest.topFrameText())
          .append(" | ").append(newest.program)
          .append(" | ").append(newest.dumpId);
    }
  }

  /**
   * Absent members and JSON null both give an empty string.
   */
  static String getStringOrEmpty(JsonObject json, String name) {
    return json.has(name) && !json.get(name).isJsonNull()
        ? json.get(name).getAsString() : "";
  }
}
