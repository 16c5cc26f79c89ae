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

        String answer;
        try {
            answer = client.post(uri + "?_action=LOCK&accessMode=MODIFY", null, null, LOCK_ACCEPT);
        } catch (AdtHttpException e) {
            return failure(LockErrors.lockFailureMessage(e, objectName));
        }
        LockResult lock = LockResult.fromXml(answer);
        if (lock.lockHandle == null) {
            return failure("The lock answer for " + objectName + " carries no lock handle.");
        }
        if (!callNamesRequest && lock.hasNoUsableRequest()) {
            unlock(client, uri, lock.lockHandle);
            return failure(lock.describeLockedObject(objectName, true));
        }
        if (callNamesRequest) {
            TransportLockChecker.Verdict verdict = TransportLockChecker.checkObjectLock(client, objectName,
                    lock.correctionNumber, transport, true);
            if (!verdict.ok) {
                unlock(client, uri, lock.lockHandle);
                return failure(verdict.message + (verdict.error != null ? " (" + verdict.error + ")" : ""));
            }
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

    private static void unlock(AdtClient client, String uri, String lockHandle) {
        client.post(uri + "?_action=UNLOCK&lockHandle=" + urlEncode(lockHandle), null, null, null);
    }

    private static String failure(String message) {
        JsonObject error = new JsonObject();
        error.addProperty("success", false);
        error.addProperty("error", message);
        return error.toString();
    }
}
