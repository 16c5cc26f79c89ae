package com.dorlevia.adt.mcp.core.internal;

/**
 * Seam that {@link RequestContext} calls whenever the calling thread's request context starts or
 * ends. Nothing in the plug-in watches those changes yet, so it has nothing to tell.
 */
final class ContextHooks {

    private ContextHooks() {
    }

    static void notifyChanged() {
        // no observer of request contexts exists
    }
}
