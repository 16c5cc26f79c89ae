package com.dorlevia.adt.mcp.server;

import java.time.Instant;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Record of a single tool call, shown in the Activity view.
 *
 * <p>Start time, client and tool are fixed at creation; the remaining fields
 * are volatile so that values set on one thread are visible on another.
 */
public final class ToolCallEvent {

    /**
     * Shared by all instances. Ids start at 1 and rise in creation order within one JVM run.
     */
    private static final AtomicLong ID_COUNTER = new AtomicLong();

    /**
     * Assigned at construction, even for an event that is never stored.
     */
    private final long id = ID_COUNTER.incrementAndGet();
    private final Instant start;
    private final String client;
    private final String tool;

    /**
     * Volatile only makes each field visible on its own. A reader may see a result while
     * durationMs is still null.
     */
    private volatile String systemId;
    private volatile String object;
    private volatile String result;
    /**
     * Boxed types, so null means "not yet known". TokenEstimate.of returns null for a null count.
     */
    private volatile Long durationMs;
    private volatile Integer charCount;
    private volatile String reason;

    /**
     * Creates the event when the tool call starts.
     *
     * @param start  start time of the call
     * @param client label of the caller
     * @param tool   name of the tool
     */
    public ToolCallEvent(Instant start, String client, String tool) {
        this.start = start;
        this.client = client;
        this.tool = tool;
    }

    /** Unique id of the call. */
    public long getId() {
        return id;
    }

    public Instant getStart() {
        return start;
    }

    public String getClient() {
        return client;
    }

    public String getTool() {
        return tool;
    }

    public String getSystemId() {
        return systemId;
    }

    public void setSystemId(String systemId) {
        this.systemId = systemId;
    }

    public String getObject() {
        return object;
    }

    public void setObject(String object) {
        this.object = object;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public Long getMs() {
        return durationMs;
    }

    public void setMs(Long durationMs) {
        this.durationMs = durationMs;
    }

    public Integer getChars() {
        return charCount;
    }

    public void setChars(Integer charCount) {
        this.charCount = charCount;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }
}
