/*
 * Writes messages into a message class that already exists. The tool reads the class XML, merges
 * the given messages into it and writes it back through SourceWriter with activation turned off.
 * execute runs the write gates, checks the arguments and turns each message entry into a
 * MessageSpec with a normalized number before any network call. Then it resolves the class URI.
 * The supplier passed to the write fetches the class under the lock and merges the specs into that
 * fetch. It also fills the added and updated lists that execute reads afterwards to build the
 * success response. Any result from SourceWriter that is not a success goes back to the caller
 * unchanged.
 */
package com.dorlevia.adt.mcp.core.internal;

import com.dorlevia.adt.mcp.tools.BridgeRegistry;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

public class SapPushMessageTool extends BaseTool {

    private static final String TOOL_NAME = "sap_push_message";

    /**
     * The same media type serves as the Accept type of the read and as both content types of the
     * write.
     */
    private static final String CONTENT_TYPE =
            "application/vnd.sap.adt.mc.messageclass+xml";

    private static final String DESCRIPTION =
            "Write one or more messages into an existing message class (MSAG). "
                    + "sap_create_object creates the class. The tool reads the whole "
                    + "class, merges the messages, and writes the class back in one "
                    + "call that locks, writes, and unlocks. A message class has no "
                    + "inactive version, so no activation runs. The response names "
                    + "the class and every written message number.";

    public SapPushMessageTool(BridgeRegistry registry) {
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

    /**
     * Each message item must name msgno and text. There is no activate property, because execute
     * always passes false to the write.
     */
    @Override
    protected JsonObject buildInputSchema() {
        JsonObject schema = new JsonObject();
        schema.addProperty("type", "object");

        JsonObject properties = new JsonObject();

        JsonObject objectName = new JsonObject();
        objectName.addProperty("type", "string");
        objectName.addProperty("description",
                "Message class name, for example ZMC_MY_MESSAGES. "
                        + "The class must exist. The case does not matter.");
        properties.add("objectName", objectName);

        JsonObject messages = new JsonObject();
        messages.addProperty("type", "array");
        messages.addProperty("description",
                "Messages to write. An existing number is updated. "
                        + "A new number is appended.");
        JsonObject messageItem = new JsonObject();
        messageItem.addProperty("type", "object");
        JsonObject itemProperties = new JsonObject();
        JsonObject msgno = new JsonObject();
        msgno.addProperty("type", "string");
        msgno.addProperty("description",
                "Message number, 1 to 3 digits. The tool keeps the leading "
                        + "zeros and pads a shorter number to 3 digits "
                        + "('7' becomes '007').");
        itemProperties.add("msgno", msgno);
        JsonObject text = new JsonObject();
        text.addProperty("type", "string");
        text.addProperty("description",
                "Message text. A placeholder is &1, &2, &3, or &4.");
        itemProperties.add("text", text);
        JsonObject selfExplanatory = new JsonObject();
        selfExplanatory.addProperty("type", "boolean");
        selfExplanatory.addProperty("description",
                "The message needs no long text when this flag is true. "
                        + "The default is true.");
        itemProperties.add("selfExplanatory", selfExplanatory);
        JsonObject documented = new JsonObject();
        documented.addProperty("type", "boolean");
        documented.addProperty("description",
                "The message has a long text when this flag is true. "
                        + "The default is false.");
        itemProperties.add("documented", documented);
        messageItem.add("properties", itemProperties);
        JsonArray itemRequired = new JsonArray();
        itemRequired.add("msgno");
        itemRequired.add("text");
        messageItem.add("required", itemRequired);
        messages.add("items", messageItem);
        properties.add("messages", messages);

        properties.add("transport", transportProperty());

        schema.add("properties", properties);

        JsonArray required = new JsonArray();
        required.add("objectName");
        required.add("messages");
        schema.add("required", required);

        return schema;
    }

    /**
     * Always reports the message class collection as the one endpoint, whatever the arguments are.
     */
    @Override
    protected List<BaseTool.EndpointSpec> describeEndpoints(JsonObject args) {
        List<BaseTool.EndpointSpec> specs = new ArrayList<>();
        specs.add(new BaseTool.EndpointSpec("/sap/bc/adt/messageclass", "message classes"));
        return specs;
    }

    @Override
    public String execute(JsonObject args) {
        // Both gates run before the arguments are checked, so a refused call returns their error
        // unchanged.
        String writeGateError = checkWriteAllowed(args);
        if (writeGateError != null) {
            return writeGateError;
        }
        String packageCheckError = checkWritePermission(args, connectionResolver.resolveName(args), stringArg(args, "objectName"));
        if (packageCheckError != null) {
            return packageCheckError;
        }

        AdtClient client = connectionResolver.resolve(args);
        String classNameArg = stringArg(args, "objectName");
        String transport = stringArg(args, "transport");

        if (classNameArg == null || classNameArg.isEmpty()) {
            return errorResponse("'objectName' is required. The call needs the "
                    + "message class name.");
        }
        // 'messages' must be a non-empty JSON array, so a string, an object or [] stops the call
        // here.
        if (!args.has("messages") || !args.get("messages").isJsonArray()
                || args.getAsJsonArray("messages").size() == 0) {
            return errorResponse("'messages' is required and must hold at "
                    + "least one message.");
        }

        List<MessageClassXml.MessageSpec> spec = new ArrayList<>();
        try {
            for (JsonElement el : args.getAsJsonArray("messages")) {
                JsonObject m = el.getAsJsonObject();
                String msgno = m.has("msgno") ? m.get("msgno").getAsString() : null;
                String text = m.has("text") ? m.get("text").getAsString() : null;
                // A message without text stops the whole call before any lock, and the error
                // repeats the msgno as given.
                if (text == null) {
                    return errorResponse("Every message needs a 'text'. "
                            + "Message number '" + msgno + "' has none.");
                }
                // selfExplanatory is true when absent, and documented is false when absent.
                boolean selfExplanatory = !m.has("selfExplanatory")
                        || m.get("selfExplanatory").getAsBoolean();
                boolean documented = m.has("documented") && m.get("documented").getAsBoolean();
                // normalizeNumber may throw IllegalArgumentException, and the catch below turns
                // that into an error response before any write. The schema text says '7' becomes
                // '007'.
                String number = MessageClassXml.normalizeNumber(msgno);
                spec.add(new MessageClassXml.MessageSpec(number, text, selfExplanatory, documented));
            }
        } catch (IllegalArgumentException e) {
            return errorResponse(e.getMessage());
        }

        // If no URI can be built, the call ends here, before the write.
        String href = AdtUris.objectUri("MSAG", classNameArg, null);
        if (href == null) {
            return errorResponse("Could not resolve the message class URL for '"
                    + classNameArg + "'.");
        }

        // The supplier alone fills these lists, so they stay empty if the write never calls it.
        final List<String> added = new ArrayList<>();
        final List<String> updated = new ArrayList<>();

        // Reads the class under the lock and merges the messages into it.
        SourceWriter.SourceSupplier supplier = () -> {
            String current = client.get(href, CONTENT_TYPE);
            // A null or empty body means there is nothing to merge into, and the
            // SourceChangedException message says that nothing was written.
            if (current == null || current.isEmpty()) {
                throw new SourceWriter.SourceChangedException("The message class '"
                        + classNameArg.toUpperCase()
                        + "' returned no document. sap_create_object creates "
                        + "a message class. The tool wrote nothing.");
            }
            try {
                MessageClassXml.MergeResult result = MessageClassXml.merge(current, spec);
                added.addAll(result.added);
                updated.addAll(result.updated);
                return result.document;
            } catch (SourceWriter.SourceChangedException e) {
                throw e;
            } catch (Exception e) {
                throw new SourceWriter.SourceChangedException("The tool could not merge the "
                        + "messages into the class document: " + e.getMessage()
                        + ". The tool wrote nothing.");
            }
        };

        // Activation is always false here, and CONTENT_TYPE is passed both as the content type and
        // as the media type.
        String writeResult = new SourceWriter(client).write(
                href, classNameArg.toUpperCase(), transport, false,
                CONTENT_TYPE, CONTENT_TYPE, supplier);

        JsonObject writeJson = JsonParser.parseString(writeResult).getAsJsonObject();
        // Only a success flag of true builds a new response, and any other result is returned as
        // SourceWriter produced it.
        if (writeJson.has("success") && writeJson.get("success").getAsBoolean()) {
            JsonObject success = new JsonObject();
            success.addProperty("success", true);
            success.addProperty("messageClass", classNameArg.toUpperCase());
            success.add("added", toJsonArray(added));
            success.add("updated", toJsonArray(updated));
            success.addProperty("message",
                    summarize(classNameArg.toUpperCase(), added, updated));
            return success.toString();
        }
        return writeJson.toString();
    }

    private static JsonArray toJsonArray(List<String> values) {
        JsonArray arr = new JsonArray();
        for (String value : values) {
            arr.add(value);
        }
        return arr;
    }

    /**
     * Leaves out an empty list. For example class ZMC with added ["001"] and no updates gives
     * "Message class ZMC written. Added 001."
     */
    private static String summarize(String clazz, List<String> added, List<String> updated) {
        StringBuilder sb = new StringBuilder();
        sb.append("Message class ").append(clazz).append(" written.");
        if (!added.isEmpty()) {
            sb.append(" Added ").append(String.join(", ", added)).append(".");
        }
        if (!updated.isEmpty()) {
            sb.append(" Updated ").append(String.join(", ", updated)).append(".");
        }
        return sb.toString();
    }

    /**
     * Same error shape as the other tools in this package: success false plus an error text.
     */
    private static String errorResponse(String message) {
        JsonObject error = new JsonObject();
        error.addProperty("success", false);
        error.addProperty("error", message);
        return error.toString();
    }
}
