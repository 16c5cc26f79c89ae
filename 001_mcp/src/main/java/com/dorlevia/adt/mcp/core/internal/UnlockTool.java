package com.dorlevia.adt.mcp.core.internal;

import com.dorlevia.adt.mcp.tools.BridgeRegistry;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/**
 * MCP tool that releases a lock that sap_lock set, with the lock handle that
 * sap_lock returned.
 *
 * <p>The tool inputs are objectType, objectName and lockHandle (required),
 * functionGroup, and ddicPart (for TABL only: the value of the sap_lock
 * call).</p>
 */
public class UnlockTool extends BaseTool {

    private static final String TOOL_NAME = "sap_unlock";
    private static final String DESCRIPTION = "Release a lock that sap_lock set, "
            + "with the lockHandle that sap_lock returned.";

    public UnlockTool(BridgeRegistry registry) {
        super(registry);
    }

    @Override
    public String getName() {
        return TOOL_NAME;
    }

    @Override
    public String getDescription() {
        return DESCRIPTION;
    }

    @Override
    protected JsonObject buildInputSchema() {
        JsonObject schema = new JsonObject();
        schema.addProperty("type", "object");

        JsonObject properties = new JsonObject();

        JsonObject objectType = new JsonObject();
        objectType.addProperty("type", "string");
        objectType.addProperty("description", "ABAP object type");
        objectType.add("enum", AdtUris.objectTypes());
        properties.add("objectType", objectType);

        JsonObject objectName = new JsonObject();
        objectName.addProperty("type", "string");
        objectName.addProperty("description", "ABAP object name");
        properties.add("objectName", objectName);

        properties.add("functionGroup", AdtUris.functionGroupProperty());

        properties.add("ddicPart", stringProperty(
                "For TABL only: the 'ddicPart' value of the sap_lock call."));

        JsonObject lockHandle = new JsonObject();
        lockHandle.addProperty("type", "string");
        lockHandle.addProperty("description",
                "The lock handle that sap_lock returned.");
        properties.add("lockHandle", lockHandle);

        schema.add("properties", properties);
        JsonArray required = new JsonArray();
        required.add("objectType");
        required.add("objectName");
        required.add("lockHandle");
        schema.add("required", required);

        return schema;
    }

    @Override
    public String execute(JsonObject arguments) {
        String ctxError = checkWriteAllowed(arguments);
        if (ctxError != null) {
            return ctxError;
        }
        AdtClient client = connectionResolver.resolve(arguments);
        // This is read before the try so the catch block can name the object in an AdtHttpException
        // message.
        String objectName = stringArg(arguments, "objectName");

        try {
            String lockHandle = stringArg(arguments, "lockHandle");
            // An empty string passes the schema's required check, so an empty handle is refused
            // here as well.
            if (lockHandle == null || lockHandle.isEmpty()) {
                // Without a handle nothing can be released; report an error
                // instead of a false success.
                JsonObject errorResult = new JsonObject();
                errorResult.addProperty("success", false);
                errorResult.addProperty("error",
                        "lockHandle is required. The call needs the handle that sap_lock returned.");
                return errorResult.toString();
            }
            // The handle is URL-encoded so its characters cannot end the parameter or add others
            // to the query string.
            client.post(objectUri(arguments)
                    + "?_action=UNLOCK&lockHandle=" + urlEncode(lockHandle), null, null, null, null);

            // Success means only that send returned without an exception. The response is not
            // read.
            JsonObject result = new JsonObject();
            result.addProperty("success", true);
            return result.toString();
        } catch (Exception e) {
            JsonObject error = new JsonObject();
            error.addProperty("success", false);
            // An AdtHttpException gets an object-specific message from LockErrors. Any other
            // exception reports its own message, which may be null.
            if (e instanceof AdtHttpException) {
                error.addProperty("error",
                        LockErrors.unlockFailureMessage((AdtHttpException) e, objectName));
            } else {
                error.addProperty("error", e.getMessage());
            }
            return error.toString();
        }
    }
}
