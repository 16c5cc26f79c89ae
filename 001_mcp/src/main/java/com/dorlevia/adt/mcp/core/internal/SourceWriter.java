package com.dorlevia.adt.mcp.core.internal;

import com.google.gson.JsonObject;

import java.util.List;

/**
 * Writes sources under a lock: LOCK the object, settle the transport request with the lock
 * answer, take the text from the supplier (which may refuse once it sees the locked state), PUT it
 * with the lock handle, UNLOCK, and activate when asked. The answer is a JSON string:
 * {@code success}, {@code message} or {@code error}, and {@code activation} after an activation.
 */
public final class SourceWriter {

    static final String TEXT_CONTENT_TYPE = "text/plain; charset=utf-8";

    /** The supplier's refusal: the text changed under the lock, or there is nothing to write. */
    public static final class SourceChangedException extends RuntimeException {
        private static final long serialVersionUID = 1L;
        /** True when nothing needed writing, which is no failure. */
        final boolean nothingToWrite;

        public SourceChangedException(String message) {
            this(message, false);
        }

        public SourceChangedException(String message, boolean nothingToWrite) {
            super(message);
            this.nothingToWrite = nothingToWrite;
        }
    }

    /** Gives the text to write; runs while the lock is held. */
    @FunctionalInterface
    public interface SourceSupplier {
        String get();
    }

    /** Where the text goes, with a notice for the answer (may be null). */
    public static final class WriteResult {
        final String url;
        final String notice;

        public WriteResult(String url, String notice) {
            this.url = url;
            this.notice = notice;
        }
    }

    /** Finds the URL to write once the lock is held (lock handle and transport request given). */
    @FunctionalInterface
    public interface IncludeResolver {
        WriteResult resolve(String lockHandle, String transport);
    }

    /** One source of a write of several sources under one lock. */
    public static final class WriteEntry {
        final String uri;
        final SourceSupplier supplier;

        public WriteEntry(String uri, SourceSupplier supplier) {
            this.uri = uri;
            this.supplier = supplier;
        }
    }

    private final AdtClient client;
    private String contextUri;

    public SourceWriter(AdtClient client) {
        this.client = client;
    }

    /** The main program an include is written in. */
    public void setContextUri(String contextUri) {
        this.contextUri = contextUri;
    }

    public String writeSource(String sourceUrl, String objectName, String source, String transport, boolean activate) {
        return write(sourceUrl, objectName, transport, activate, () -> source);
    }

    public String write(String url, String objectName, String transport, boolean activate, SourceSupplier supplier) {
        return write(url, objectName, transport, activate, TEXT_CONTENT_TYPE, "text/plain", supplier);
    }

    public String write(String url, String objectName, String transport, boolean activate, String contentType,
            String accept, SourceSupplier supplier) {
        return run(objectOf(url), objectName, transport, activate, contentType, accept,
                (handle, request) -> new WriteResult(url, null), List.of(new WriteEntry(null, supplier)));
    }

    public String write(String objectUrl, IncludeResolver resolver, String objectName, String transport,
            boolean activate, SourceSupplier supplier) {
        return run(objectUrl, objectName, transport, activate, TEXT_CONTENT_TYPE, "text/plain", resolver,
                List.of(new WriteEntry(null, supplier)));
    }

    public String write(String objectPath, String objectName, String transport, boolean activate,
            List<WriteEntry> entries) {
        return run(objectPath, objectName, transport, activate, TEXT_CONTENT_TYPE, "text/plain",
                (handle, request) -> new WriteResult(null, null), entries);
    }

    /** The object a source URL belongs to: a class for its includes, else the URL without /source/main. */
    static String objectOf(String url) {
        String object = url.endsWith("/source/main") ? url.substring(0, url.length() - "/source/main".length()) : url;
        int include = object.indexOf("/includes/");
        return include > 0 && object.startsWith(AdtUris.collectionPath("CLAS") + "/") ? object.substring(0, include) : object;
    }

    private String run(String objectUrl, String objectName, String transport, boolean activate, String contentType,
            String accept, IncludeResolver resolver, List<WriteEntry> entries) {
        LockResult lock;
        try {
            lock = LockObjectTool.lock(client, objectUrl);
        } catch (AdtHttpException e) {
            return failure(LockErrors.lockFailureMessage(e, objectName));
        }
        if (lock.lockHandle == null) {
            return failure("The lock answer for " + objectName + " carries no lock handle. The tool wrote nothing.");
        }
        JsonObject result = new JsonObject();
        boolean callNamesRequest = transport != null && !transport.isBlank();
        String request = null;
        try {
            String refusal = LockObjectTool.requestRefusal(client, lock, objectName, transport);
            if (refusal != null) {
                return failure(refusal);
            }
            if (callNamesRequest && !lock.transportRelevant) {
                result.addProperty("note", lock.describeUnlockedObject(objectName, transport, false));
            }
            request = !lock.transportRelevant ? null : callNamesRequest ? transport.trim() : lock.correctionNumber;
            WriteResult target = resolver.resolve(lock.lockHandle, request);
            for (WriteEntry entry : entries) {
                String url = entry.uri != null ? entry.uri : target.url;
                String text = entry.supplier.get();
                client.put(url + "?lockHandle=" + AdtUris.encode(lock.lockHandle)
                        + (request != null ? "&corrNr=" + AdtUris.encode(request) : "")
                        + (contextUri != null ? "&context=" + AdtUris.encode(contextUri) : ""), text, contentType, accept);
            }
            if (target.notice != null) {
                result.addProperty("notice", target.notice);
            }
        } catch (SourceChangedException e) {
            if (!e.nothingToWrite) {
                return failure(e.getMessage());
            }
            result.addProperty("success", true);
            result.addProperty("message", e.getMessage());
            return result.toString();
        } catch (AdtHttpException e) {
            return failure("The write of " + objectName + " failed: HTTP " + e.getStatusCode() + " "
                    + AdtLinkResolver.cleanMessage(e.getMessage()) + " The lock is released.");
        } finally {
            LockObjectTool.unlock(client, objectUrl, lock.lockHandle);
        }
        result.addProperty("success", true);
        result.addProperty("message", "Source written to " + objectName + (request != null ? " in request " + request : "")
                + (activate ? "." : ". It is not activated."));
        if (activate) {
            result.add("activation", ActivationSupport.activate(client, client.systemId(), objectUrl, objectName, false));
        }
        return result.toString();
    }

    private static String failure(String message) {
        JsonObject error = new JsonObject();
        error.addProperty("success", false);
        error.addProperty("error", message);
        return error.toString();
    }
}
