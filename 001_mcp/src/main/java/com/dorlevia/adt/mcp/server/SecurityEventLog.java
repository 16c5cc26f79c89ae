package com.dorlevia.adt.mcp.server;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

/**
 * Append-only JSON-Lines security log of the plug-in.
 *
 * <p>Every event is recorded as one self-contained JSON object per line.
 *
 * <p>Every record contains the fields {@code ts} (ISO-8601), {@code event} and,
 * when known, {@code user} (local operating-system user); all further fields
 * belong to the schema of {@link #FIELD_NAMES} and are omitted if they carry
 * {@code null} or an empty string. The log rotates by size ({@value #DEFAULT_MAX_BYTES}
 * bytes by default) and keeps {@code mcp-security.log} plus
 * {@value #DEFAULT_MAX_FILES} rotated files {@code .1} .. {@code .5} by default.
 */
public final class SecurityEventLog {

    /** Event of a tool call; the only event affected by the detail level. */
    private static final String TOOL_CALL_EVENT = "tool_call";

    /**
     * Detail level of the {@code tool_call} records. Only this event is reduced,
     * all other events always carry their full detail.
     */
    public enum DetailLevel {
        /** All fields, including the object name. */
        FULL,
        /** The {@code object} and {@code ms} fields are omitted from {@code tool_call} records. */
        REDUCED;

        /** The stored form. */
        public String label() {
            return name().toLowerCase();
        }

        /** Parses the stored form - anything unknown falls back to {@link #FULL}. */
        public static DetailLevel fromString(String value) {
            // Trimmed and case-insensitive: " Reduced " parses as REDUCED, while null, "" and
            // "full" give FULL.
            if (value != null && value.trim().equalsIgnoreCase(REDUCED.label())) {
                return REDUCED;
            }
            return FULL;
        }
    }

    /**
     * 5 * 1024 * 1024 = 5,242,880 bytes, computed as a long.
     */
    static final long DEFAULT_MAX_BYTES = 5L * 1024 * 1024;
    static final int DEFAULT_MAX_FILES = 5;
    static final String FILE_NAME = "mcp-security.log";
    private static final String ROTATION_EVENT = "log_rotation";

    /**
     * Schema of the event fields, in output order.
     *
     * <p>Every {@code write} call receives its event-specific fields in a {@code Map<String, Object>};
     * the {@link #formatEvent} step checks each of these keys and emits only
     * those that carry a non-{@code null}, non-empty value.
     */
    private static final String[] FIELD_NAMES = {
            "client", "systemId", "tool", "object", "result", "ms", "chars", "reason",
            "path", "port", "tools", "mode", "level", "destination", "sid", "sapClient",
            "old", "new", "source"
    };

    private final Path directory;
    private final Path logFile;
    private final long maxBytes;
    private final int maxFiles;
    private final Consumer<String> failureReporter;
    /**
     * Holds exception class names. It is a concurrent set because failures are reported outside
     * writeLock.
     */
    private final Set<String> reportedFailures = ConcurrentHashMap.newKeySet();
    /**
     * Volatile because formatEvent reads the level outside writeLock. A change reaches the next
     * write on any thread.
     */
    private volatile DetailLevel detailLevel = DetailLevel.FULL;

    // Serializes rotation and append so that each record is written as one unit.
    private final Object writeLock = new Object();

    /** Creates an audit log with default limits and a stderr failure reporter. */
    public SecurityEventLog(Path directory) {
        this(directory, null, DEFAULT_MAX_BYTES, DEFAULT_MAX_FILES);
    }

    /**
     * Creates an audit log with default limits.
     *
     * @param failureReporter reporter for write failures; {@code null}
     *                        writes to stderr
     */
    public SecurityEventLog(Path directory, Consumer<String> failureReporter) {
        this(directory, failureReporter, DEFAULT_MAX_BYTES, DEFAULT_MAX_FILES);
    }

    /**
     * Creates an audit log with explicit limits.
     *
     * @param maxBytes   threshold for rotation; {@code <= 0} means default
     * @param maxFiles   number of rotated files kept; {@code <= 0} means default
     * @param directory  target directory, created on the first write
     */
    public SecurityEventLog(Path directory, Consumer<String> failureReporter,
            long maxBytes, int maxFiles) {
        this.directory = directory;
        this.logFile = directory.resolve(FILE_NAME);
        this.maxBytes = maxBytes > 0 ? maxBytes : DEFAULT_MAX_BYTES;
        this.maxFiles = maxFiles > 0 ? maxFiles : DEFAULT_MAX_FILES;
        // Without a reporter, failures go to stderr through printWarning.
        this.failureReporter = failureReporter != null ? failureReporter
                : SecurityEventLog::printWarning;
    }

    /** Path of the active log file. */
    public Path activeFile() {
        return logFile;
    }

    /**
     * Sets the detail level of the {@code tool_call} records. Defaults to
     * {@link DetailLevel#FULL} until set.
     *
     * @param level the desired level; {@code null} means {@link DetailLevel#FULL}
     */
    public void setDetailLevel(DetailLevel level) {
        this.detailLevel = level != null ? level : DetailLevel.FULL;
    }

    /** The currently effective detail level - the default {@link DetailLevel#FULL} until set. */
    public DetailLevel getDetailLevel() {
        return detailLevel;
    }

    /**
     * Appends one security event as a JSON line and rotates if need be.
     *
     * <p>The first failure per exception class is passed to the failure
     * reporter, further errors of the same kind stay silent.
     *
     * @param eventName name of the event; empty or {@code null} is not written
     * @param fields    event-specific fields, may be {@code null}
     */
    public void write(String eventName, Map<String, Object> fields) {
        // Dropped silently, without a failure report.
        if (eventName == null || eventName.isEmpty()) {
            return;
        }
        try {
            // Formatting happens before the lock is taken. Under contention, lines can land
            // slightly out of ts order.
            String line = formatEvent(eventName, fields);
            synchronized (writeLock) {
                // Runs on every write, so a directory deleted between writes is recreated.
                Files.createDirectories(directory);
                // Rotation is checked before appending. The active file can therefore exceed
                // maxBytes by up to one record.
                rotateIfNeeded();
                appendLine(line);
            }
        } catch (Exception e) {
            // Every exception is caught here, so a write never throws to its caller.
            reportWriteFailure(e);
        }
    }

    /** No kept-open state - every {@link #write} opens and closes its file. */
    public void close() {
        // nothing to release
    }

    private String formatEvent(String eventName, Map<String, Object> fields) {
        // Insertion order fixes the output as ts, event, user, then the FIELD_NAMES order.
        Map<String, Object> record = new LinkedHashMap<>();
        // ISO-8601 with offset: unambiguous across time zones.
        record.put("ts", OffsetDateTime.now().format(DateTimeFormatter.ISO_OFFSET_DATE_TIME));
        record.put("event", eventName);
        // The local operating-system user.
        String userName = System.getProperty("user.name");
        if (userName != null && !userName.isEmpty()) {
            record.put("user", userName);
        }
        // Reduced logging omits the object name and duration - but only for the tool_call event.
        boolean reduce = detailLevel == DetailLevel.REDUCED
                && TOOL_CALL_EVENT.equals(eventName);
        if (fields != null) {
            for (String key : FIELD_NAMES) {
                if (reduce && ("object".equals(key) || "ms".equals(key))) {
                    continue;
                }
                // Only FIELD_NAMES keys are read. Other keys are dropped, and fields cannot
                // override ts, event or user.
                Object value = fields.get(key);
                if (hasValue(value)) {
                    record.put(key, value);
                }
            }
        }
        StringBuilder json = new StringBuilder(160);
        json.append('{');
        boolean first = true;
        for (Map.Entry<String, Object> entry : record.entrySet()) {
            if (!first) {
                json.append(',');
            }
            first = false;
            json.append('"').append(escapeJson(entry.getKey())).append('"').append(':');
            appendJsonValue(json, entry.getValue());
        }
        // The newline is the record separator. escapeJson keeps raw line breaks out of the values.
        json.append('}').append('\n');
        return json.toString();
    }

    /** Fields without value - {@code null} or empty string - do not become part of the log. */
    private static boolean hasValue(Object value) {
        if (value == null) {
            return false;
        }
        if (value instanceof String) {
            return !((String) value).isEmpty();
        }
        return true;
    }

    private static void appendJsonValue(StringBuilder json, Object value) {
        // Numbers and booleans are written bare. Any other value is quoted via String.valueOf, so
        // a nested map becomes a string.
        if (value instanceof Number || value instanceof Boolean) {
            json.append(value.toString());
        } else {
            json.append('"').append(escapeJson(String.valueOf(value))).append('"');
        }
    }

    /** Escapes a string per the JSON specification - no external library needed. */
    private static String escapeJson(String text) {
        // The headroom of 8 absorbs a few escapes before the builder grows.
        StringBuilder escaped = new StringBuilder(text.length() + 8);
        for (int index = 0; index < text.length(); index++) {
            char symbol = text.charAt(index);
            switch (symbol) {
                case '"':
                    escaped.append("\\\"");
                    break;
                case '\\':
                    escaped.append("\\\\");
                    break;
                case '\n':
                    escaped.append("\\n");
                    break;
                case '\r':
                    escaped.append("\\r");
                    break;
                case '\t':
                    escaped.append("\\t");
                    break;
                case '\b':
                    escaped.append("\\b");
                    break;
                case '\f':
                    escaped.append("\\f");
                    break;
                default:
                    if (symbol < 0x20) {
                        escaped.append(String.format("\\u%04x", (int) symbol));
                    } else {
                        escaped.append(symbol);
                    }
            }
        }
        return escaped.toString();
    }

    private void appendLine(String line) throws IOException {
        // CREATE plus APPEND creates the file on first use and never truncates it.
        Files.writeString(logFile, line, StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    private void rotateIfNeeded() throws IOException {
        // Rotation starts once the size reaches maxBytes. At the default that is 5,242,880 bytes
        // or more.
        if (!Files.exists(logFile) || Files.size(logFile) < maxBytes) {
            return;
        }
        // Shift: .log.4 -> .log.5, ... , .log -> .log.1 (dropping the oldest).
        Files.deleteIfExists(directory.resolve(FILE_NAME + "." + maxFiles));
        // Moves run from the highest index down so that no file is overwritten before it has been
        // moved. With maxFiles 5: .4 -> .5 down to .1 -> .2.
        for (int index = maxFiles - 1; index >= 1; index--) {
            Path older = directory.resolve(FILE_NAME + "." + index);
            if (Files.exists(older)) {
                Files.move(older, directory.resolve(FILE_NAME + "." + (index + 1)),
                        StandardCopyOption.REPLACE_EXISTING);
            }
        }
        Files.move(logFile, directory.resolve(FILE_NAME + ".1"),
                StandardCopyOption.REPLACE_EXISTING);
        // The fresh file starts with a rotation record.
        appendLine(formatEvent(ROTATION_EVENT, null));
    }

    private void reportWriteFailure(Exception e) {
        String key = e.getClass().getName();
        // reportedFailures.add signals only the first occurrence of the exception class.
        if (reportedFailures.add(key)) {
            failureReporter.accept("Security event log write failed (" + key
                    + "). Further errors of this kind are suppressed.");
        }
    }

    private static void printWarning(String message) {
        System.err.println("[" + SecurityEventLog.class.getSimpleName() + "] WARN - " + message);
    }
}
