package com.dorlevia.adt.mcp.core.internal;

import com.dorlevia.adt.mcp.tools.BridgeRegistry;
import com.google.gson.JsonObject;

/**
 * Tool: sap_lock — locks an object for writing and returns the lock handle that sap_unlock
 * releases. A transport-relevant object needs a request: the one the lock answer names, or the
 * call's {@code transport}, which must agree with the request the object is locked in.
 */
public class LockObjectTool extends BaseTool {

    static final String LOCK_ACCEPT = "application/vnd.sap.as+xml;charset=UTF-8;dataname=com.sap.adt.lock.result;q=0.8, "
            + "application/vnd.sap.as+xml;charset=UTF-8;dataname=com.sap.adt.lock.result2;q=0.9";

    public LockObjectTool(BridgeRegistry registry) {
        super(registry);
    }

    @Override
    public String getName() {
        return "sap_lock";
    }

    @Override
    public String getDescription() {
        return "Lock an ABAP object for writing and return its lockHandle; sap_unlock releases it. "
                + "The answer names the transport request the object is locked in. A transport-relevant "
                + "object whose lock names no usable request needs 'transport'.";
    }

    @Override
    protected JsonObject buildInputSchema() {
        JsonObject schema = objectSchema();
        JsonObject properties = schema.getAsJsonObject("properties");
        properties.add("ddicPart", stringProperty("For TABL only: technicalSettings locks the technical settings."));
        properties.add("transport", stringProperty("Transport request for a transport-relevant object, e.g. A4HK900001."));
        return schema;
    }

    @Override
    public String execute(JsonObject arguments) {
        String refusal = checkWriteAllowed(arguments);
        if (refusal != null) {
            return refusal;
        }
        AdtClient client = connectionResolver.resolve(arguments);
        String objectName = stringArg(arguments, "objectName");
        String uri = objectUri(arguments);
        String transport = stringArg(arguments, "transport");
        boolean callNamesRequest = transport != null && !transport.isBlank();

        LockResult lock;
        try {
            lock = lock(client, uri);
        } catch (AdtHttpException e) {
            return failure(LockErrors.lockFailureMessage(e, objectName));
        }
        if (lock.lockHandle == null) {
            return failure("The lock answer for " + objectName + " carries no lock handle.");
        }
        String requestRefusal = requestRefusal(client, lock, objectName, transport);
        if (requestRefusal != null) {
            unlock(client, uri, lock.lockHandle);
            return failure(requestRefusal);
        }
        JsonObject result = new JsonObject();
        result.addProperty("success", true);
        result.addProperty("lockHandle", lock.lockHandle);
        result.addProperty("objectUri", uri);
        if (lock.transportRelevant) {
            result.addProperty("transport", callNamesRequest ? transport.trim() : lock.correctionNumber);
        } else if (callNamesRequest) {
            result.addProperty("note", lock.describeUnlockedObject(objectName, transport, false));
        }
        return result.toString();
    }

    /** LOCK the object for writing; the answer reduced to its lock handle and request. */
    static LockResult lock(AdtClient client, String objectUrl) {
        return LockResult.fromXml(client.post(objectUrl + "?_action=LOCK&accessMode=MODIFY", null, null, LOCK_ACCEPT));
    }

    static void unlock(AdtClient client, String objectUrl, String lockHandle) {
        client.post(objectUrl + "?_action=UNLOCK&lockHandle=" + urlEncode(lockHandle), null, null, null);
    }

    /**
     * Why the object can't be written under this lock with the call's request, or null: a
     * transport-relevant object needs a usable request, and a named one must agree with the lock's.
     */
    static String requestRefusal(AdtClient client, LockResult lock, String objectName, String transport) {
        boolean callNamesRequest = transport != null && !transport.isBlank();
        if (!callNamesRequest && lock.hasNoUsableRequest()) {
            return lock.describeLockedObject(objectName, true);
        }
        if (callNamesRequest && lock.transportRelevant) {
            TransportLockChecker.Verdict verdict = TransportLockChecker.checkObjectLock(client, objectName,
                    lock.correctionNumber, transport, true);
            if (!verdict.ok) {
                return verdict.message + (verdict.error != null ? " (" + verdict.error + ")" : "");
            }
        }
        return null;
    }

    private static String failure(String message) {
        JsonObject error = new JsonObject();
        error.addProperty("success", false);
        error.addProperty("error", message);
        return error.toString();
    }
}
