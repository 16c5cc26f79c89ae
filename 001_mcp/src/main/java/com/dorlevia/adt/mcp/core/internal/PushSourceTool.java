/*
 * Implements the sap_push_source tool: it builds a JSON input schema and, in execute, runs the
 * write-permission and source-URL checks, validates objectName, source and includeType, and then
 * writes. A class include other than main goes to ClassIncludes.writeInclude. Any other write goes
 * through SourceWriter with the object name uppercased, after prepareSource when the object type
 * calls for it. Failures found in this class come back as a JSON object with success false and an
 * error message, not as an exception.
 */
package com.dorlevia.adt.mcp.core.internal;

import com.dorlevia.adt.mcp.tools.BridgeRegistry;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/**
 * {@code sap_push_source}: Write the complete main source of an ABAP object
 *
 * One call does everything: lock, write, unlock and activate. The source goes in as a text.
 * {@link PushSourceFromFileTool} reads the source from a file instead.
 *
 * For a class includeType selects which include is written (e.g. {@code testclasses}).
 */
public class PushSourceTool extends BaseTool {

    private static final String NAME = "sap_push_source";
    /**
     * getDescription appends descriptionSuffix() to this text on each call.
     */
    private static final String DESCRIPTION =
            "Write the complete main source of an ABAP object: 'source' replaces the whole main source. " +
            "One call locks, writes, unlocks, and activates (activate=true is the default). " +
            "A lock conflict returns the server message with the lock owner. " +
            "For a class 'includeType' selects another include, for example testclasses. " +
            "sap_push_element writes one member block." +
            " sap_push_source_from_file writes from a local file.";

    public PushSourceTool(BridgeRegistry registry) {
        super(registry);
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getDescription() {
        return DESCRIPTION + descriptionSuffix();
    }

    /**
     * Only source and objectName are marked required, because objectType is needed only when
     * objectSourceUrl is absent, a condition the schema states only in the description text.
     */
    @Override
    protected JsonObject buildInputSchema() {
        JsonObject schema = new JsonObject();
        schema.addProperty("type", "object");

        JsonObject properties = new JsonObject();

        JsonObject objectType = new JsonObject();
        objectType.addProperty("type", "string");
        objectType.addProperty("description", "ABAP object type. Required unless objectSourceUrl is set.");
        objectType.add("enum", AdtUris.objectTypes());
        properties.add("objectType", objectType);

        JsonObject objectName = new JsonObject();
        objectName.addProperty("type", "string");
        objectName.addProperty("description",
                "ABAP object name, for example ZCL_EXAMPLE. The case does not matter.");
        properties.add("objectName", objectName);

        properties.add("functionGroup", AdtUris.functionGroupProperty());

        JsonObject objectSourceUrl = new JsonObject();
        objectSourceUrl.addProperty("type", "string");
        objectSourceUrl.addProperty("description",
                "Optional ADT source URL. It must end with /source/main. "
                        + "If you set it, the tool uses objectType and objectName only for the activation.");
        properties.add("objectSourceUrl", objectSourceUrl);

        JsonObject source = new JsonObject();
        source.addProperty("type", "string");
        source.addProperty("description", "The ABAP source code to write");
        properties.add("source", source);

        properties.add("transport", transportProperty());
        properties.add("includeType", ClassIncludes.includeTypeSchema(false));
        properties.add("activate", activateProperty());

        schema.add("properties", properties);

        JsonArray required = new JsonArray();
        required.add("source");
        required.add("objectName");
        schema.add("required", required);

        return schema;
    }

    @Override
    public String execute(JsonObject args) {
        // These two checks run first, so a refused call returns their response unchanged and
        // nothing after them runs.
        String connectionCheck = checkWriteAllowed(args);
        if (connectionCheck != null) return connectionCheck;

        String urlError = checkSourceUrl(args, stringArg(args, "objectSourceUrl"), stringArg(args, "objectName"));
        if (urlError != null) return urlError;

        AdtClient client = registry.resolve(args);
        // The value from resolveSourceUrl is used twice: needsSourcePreparation checks it, and it
        // is the first argument to writeSource.
        String lockHandle = resolveSourceUrl(args);
        String objectName = stringArg(args, "objectName");

        if (objectName == null || objectName.isEmpty()) {
            return errorResponse("objectName is required. The call needs the ABAP object name.");
        }

        String source = stringArg(args, "source");
        // An empty string is rejected just like a missing one, so this tool cannot replace a
        // source with nothing.
        if (source == null || source.isEmpty()) {
            return errorResponse("'source' parameter is required and must not be empty.");
        }

        String transport = stringArg(args, "transport");
        boolean activate = booleanArg(args, "activate", true);
        String includeType = stringArg(args, "includeType");
        String sourceUrl = stringArg(args,"objectSourceUrl");
        // The fourth argument is true only when objectSourceUrl was given and is non-empty. The
        // validation runs before the include branch below, so an include type that does not fit
        // the object ends the call before any write.
        String targetError = ClassIncludes.validateIncludeType(
                stringArg(args, "objectType"),
                objectName,
                includeType,
                sourceUrl != null && !sourceUrl.isEmpty(),
                false,
                "wrote");
        if (targetError != null) return errorResponse(targetError);
        // Any includeType that is non-empty and not "main", compared case-insensitively, takes the
        // include path and skips SourceWriter and prepareSource. For example, "testclasses" goes
        // to writeInclude, while "MAIN" falls through to the main-source write.
        if (includeType != null
                && !includeType.isEmpty()
                && !"main".equalsIgnoreCase(includeType)) {
            return ClassIncludes.writeInclude(
                    client, objectName, includeType, source, transport, activate);
        }

        SourceWriter writer = new SourceWriter(client);

        // The text is passed through prepareSource only when needsSourcePreparation accepts the
        // resolved URL; otherwise the caller's text is written exactly as given.
        String encodedSource = ObjectTypes.needsSourcePreparation(lockHandle)
                ? prepareSource(source) : source; 

        // The object name is uppercased, so "zcl_example" and "ZCL_EXAMPLE" address the same
        // object.
        String result = writer.writeSource(
                lockHandle, objectName.toUpperCase(),
                encodedSource, transport, activate);

        return result;
    }

    /**
     * Builds {"success":false,"error":message}. Gson escapes any quotes or control characters in
     * the message.
     */
    private static String errorResponse(String message) {
        JsonObject response = new JsonObject();
        response.addProperty("success", false);
        response.addProperty("error", message);
        return response.toString();
    }
}
