package com.dorlevia.adt.mcp.core.internal;

/**
 * Per-thread context of a tools/call request: the target, the URI and whether the call has completed.
 */
public final class RequestContext {

    /**
     * Each thread holds its own context. clear() must run at the end of a call, or a thread reused
     * for a later call still sees the old target, URI and completion flag.
     */
    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();

    private String uri;
    private String target;
    /** Set once the call has completed. */
    private boolean completed;

    private RequestContext() {
    }

    /** Starts a fresh context for the calling thread. */
    public static void initialize() {
        // The hooks are notified only after the new context is in place.
        CURRENT.set(new RequestContext());
        ContextHooks.notifyChanged();
    }

    /** The context of the calling thread, or a fresh unattached one if none was started. */
    public static RequestContext current() {
        RequestContext context = CURRENT.get();
        // The fresh context is not stored, so it keeps null values and false. The static setters
        // do nothing for a thread without a context.
        return context != null ? context : new RequestContext();
    }

    /** Clears the context for the calling thread (call end). */
    public static void clear() {
        CURRENT.remove();
        // The hooks are notified after removal, so current() already returns an unattached
        // context.
        ContextHooks.notifyChanged();
    }

    /** Sets the target of the current request, if the thread has a context. */
    public static void setTarget(String ctxTarget) {
        // Without an initialized context the value is dropped.
        RequestContext context = CURRENT.get();
        if (context != null) {
            context.target = ctxTarget;
        }
    }

    /** Marks the current request as completed, if the thread has a context. */
    static void markCompleted() {
        RequestContext context = CURRENT.get();
        if (context != null) {
            context.completed = true;
        }
    }

    /** Sets target and URI of the current request, if the thread has a context. */
    static void setTargetAndUri(String ctxTarget, String reqUri) {
        RequestContext context = CURRENT.get();
        if (context != null) {
            context.target = ctxTarget;
            context.uri = reqUri;
        }
    }

    public String getUri() {
        return uri;
    }

    public String getTarget() {
        return target;
    }

    public boolean isCompleted() {
        return completed;
    }
}
