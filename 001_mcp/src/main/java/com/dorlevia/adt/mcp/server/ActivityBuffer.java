package com.dorlevia.adt.mcp.server;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Bounded, thread-safe store of the tool call events, newest event first.
 *
 * <p>Once the hard cap is reached, every further event pushes out the oldest
 * one - the buffer therefore keeps the last {@value #MAX_ROWS} calls.
 * {@link #add} returns the event that has been pushed out.
 */
public final class ActivityBuffer {

    /** Hard cap of stored events. */
    public static final int MAX_ROWS = 500;

    /**
     * The head holds the newest event and the tail the oldest. Every access is guarded by the
     * instance monitor.
     */
    private final Deque<ToolCallEvent> events = new ArrayDeque<>();

    /**
     * Stores the event as the newest one.
     *
     * @return the event pushed out due to a full buffer, otherwise {@code null}
     */
    public synchronized ToolCallEvent add(ToolCallEvent event) {
        // Inserting first and then trimming keeps the size at or below MAX_ROWS after each call.
        // One call evicts at most one event. ArrayDeque rejects a null event.
        events.addFirst(event);
        if (events.size() > MAX_ROWS) {
            return events.removeLast();
        }
        return null;
    }

    /** Number of stored events. */
    public synchronized int size() {
        return events.size();
    }

    /** Newest event or {@code null} on an empty buffer. */
    public synchronized ToolCallEvent newest() {
        return events.peekFirst();
    }

    /** Oldest event or {@code null} on an empty buffer. */
    public synchronized ToolCallEvent oldest() {
        return events.peekLast();
    }

    /** Removes all stored events. */
    public synchronized void clear() {
        events.clear();
    }
}
