/*
 * Creates a function module inside its function group and reports the outcome as a JSON string.
 * The group is locked first, then the module's XML header is posted to the group's fmodules
 * collection with the lock handle and an optional transport, and the finally block unlocks the
 * group whatever the post did. HTTP failures of the lock or the post become success false with an
 * error message; a blank group is rejected with an exception before anything is sent.
 */
package com.dorlevia.adt.mcp.core.internal;

import com.google.gson.JsonObject;

import java.util.Locale;

/**
 * Creates a function module in its function group: the group is locked, the module's header is
 * posted to the group's fmodules collection with the lock handle (and the request), and the group
 * is unlocked again.
 */
final class FunctionModuleSupport {

    /**
     * Used both as the content type and the accepted type of the create post.
     */
    static final String FMODULE_TYPE = "application/vnd.sap.adt.functions.fmodules.v3+xml";

    private FunctionModuleSupport() {
    }

    /** The create result as JSON: success, object and uri, or the error. */
    static String create(AdtClient client, String systemId, String name, String functionGroup, String packageName,
            String description, String transport) {
        JsonObject result = new JsonObject();
        if (functionGroup == null || functionGroup.isBlank()) {
            // Thrown rather than returned as JSON, and before any lock is taken.
            throw new IllegalArgumentException("'functionGroup' is required for a function module.");
        }
        String group = functionGroup.trim().toUpperCase(Locale.ROOT);
        String module = name.trim().toUpperCase(Locale.ROOT);
        String groupUrl = AdtUris.objectUri("FUGR", group, null);
        LockResult lock;
        try {
            lock = LockObjectTool.lock(client, groupUrl);
        } catch (AdtHttpException e) {
            result.addProperty("success", false);
            result.addProperty("error", LockErrors.lockFailureMessage(e, group));
            return result.toString();
        }
        try {
            String body = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><fmodule:abapFunctionModule"
                    + " xmlns:fmodule=\"http://www.sap.com/adt/functions/fmodules\" xmlns:adtcore=\"http://www.sap.com/adt/core\""
                    + " adtcore:description=\"" + BaseTool.escapeXml(description) + "\" adtcore:name=\""
                    + BaseTool.escapeXml(module) + "\" adtcore:type=\"FUGR/FF\"><adtcore:containerRef adtcore:name=\""
                    + BaseTool.escapeXml(group) + "\" adtcore:type=\"FUGR/F\" adtcore:uri=\"" + groupUrl + "\"/>"
                    + "</fmodule:abapFunctionModule>";
            // The handle and the trimmed transport are URL-encoded; a null or blank transport
            // leaves corrNr out.
            client.post(groupUrl + "/fmodules?lockHandle=" + AdtUris.encode(lock.lockHandle)
                    + (transport == null || transport.isBlank() ? "" : "&corrNr=" + AdtUris.encode(transport.trim())),
                    body, FMODULE_TYPE, FMODULE_TYPE);
            result.addProperty("success", true);
            result.addProperty("object", module);
            result.addProperty("functionGroup", group);
            result.addProperty("uri", AdtUris.objectUri("FUNC", module, group));
        } catch (AdtHttpException e) {
            result.addProperty("success", false);
            result.addProperty("error", "The create of " + module + " in " + group + " failed: HTTP " + e.getStatusCode()
                    + " " + AdtLinkResolver.cleanMessage(e.getMessage()));
        } finally {
            // Runs after success and after any failure of the post, so an unlock is attempted
            // whatever the post did.
            LockObjectTool.unlock(client, groupUrl, lock.lockHandle);
        }
        return result.toString();
    }
}
