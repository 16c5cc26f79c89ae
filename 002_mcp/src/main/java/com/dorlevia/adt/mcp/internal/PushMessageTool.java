/*
 * Writes messages into a message class in three steps. First it checks the arguments and turns
 * each message entry into a MessageNumbers.Entry, with a normalized number and defaulted flags.
 * Next it resolves the MSAG URL and gives ClassIncludeWriter a body that reads the class document
 * inside the lock and returns the merged XML to write. The body fills the added and updated lists
 * as it runs. The code reads them only after the writer reports success, and they form the
 * response together with the class name. The write never activates the object.
 */
package com.dorlevia.adt.mcp.internal;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

/**
 * sap_push_message writes messages into an MSAG class through one LOCK -> WRITE -> UNLOCK call.
 *
 * <p>A message class carries no inactive version, so the write needs no activation pass. An
 * existing message number is updated, and a new number is appended.
 */
public class PushMessageTool extends AbstractTool {

    private static final String TOOL_NAME = "sap_push_message";
    /**
     * The same type goes to client.read inside the lock and twice to the writer, so the read and
     * the write share one document format.
     */
    private static final String MESSAGE_CLASS_CONTENT_TYPE =
            "application/vnd.sap.adt.mc.messageclass+xml";

    private static final String DESCRIPTION_TEXT =
            "Write one message or several messages into an existing message class (MSAG). "
                    + "Create the message class first with sap_create_object. "
                    + "The tool reads the whole message class, merges the messages, and writes the whole "
                    + "class back in one LOCK -> WRITE -> UNLOCK call. "
                    + "A message number that already exists is updated. A new number is appended. "
                    + "A message number is a 1 to 3 digit string. The tool pads the number to 3 digits ('7' "
                    + "becomes '007'). "
                    + "The message class has no inactive version, so the write needs no activation. "
                    + "The response names the class and every message number the tool wrote.";

    public PushMessageTool(AdtSessionRegistry sessions) {
        super(sessions);
    }

    @Override
    public String getName() {
        return TOOL_NAME;
    }

    @Override
    public String getDescription() {
        return DESCRIPTION_TEXT;
    }

    /**
     * Only objectName and messages are required. Within each item, msgno and text are required. No
     * activate property is offered, because execute always passes false to the writer.
     */
    @Override
    protected JsonObject getInputSchema() {
        JsonObject schema = new JsonObject();
        schema.addProperty("type", "object");

        JsonObject props = new JsonObject();

        JsonObject nameProp = new JsonObject();
        nameProp.addProperty("type", "string");
        nameProp.addProperty("description",
                "Message class name (e.g. ZMC_MY_MESSAGES). The class must exist. Case-insensitive.");
        props.add("objectName", nameProp);

        JsonObject messagesProp = new JsonObject();
        messagesProp.addProperty("type", "array");
        messagesProp.addProperty("description",
                "Messages to write. Each entry sets 'msgno' (a 1-3 digit number string, leading "
                        + "zeros kept), 'text' (the message text), and the optional flags "
                        + "'selfExplanatory' (default true) and 'documented' (default false). "
                        + "An existing number is updated. A new number is appended.");
        JsonObject item = new JsonObject();
        item.addProperty("type", "object");
        JsonObject itemProps = new JsonObject();
        JsonObject msgnoProp = new JsonObject();
        msgnoProp.addProperty("type", "string");
        msgnoProp.addProperty("description",
                "Message number. A 1-3 digit string. The tool keeps the leading zeros.");
        itemProps.add("msgno", msgnoProp);
        JsonObject textProp = new JsonObject();
        textProp.addProperty("type", "string");
        textProp.addProperty("description", "Message text. A placeholder is &1, &2, &3, or &4.");
        itemProps.add("text", textProp);
        JsonObject sxProp = new JsonObject();
        sxProp.addProperty("type", "boolean");
        sxProp.addProperty("description",
                "The message needs no long text when this flag is true. The default is true.");
        itemProps.add("selfExplanatory", sxProp);
        JsonObject docuProp = new JsonObject();
        docuProp.addProperty("type", "boolean");
        docuProp.addProperty("description",
                "The message has a long text when this flag is true. The default is false.");
        itemProps.add("documented", docuProp);
        item.add("properties", itemProps);
        JsonArray itemRequired = new JsonArray();
        itemRequired.add("msgno");
        itemRequired.add("text");
        item.add("required", itemRequired);
        messagesProp.add("items", item);
        props.add("messages", messagesProp);

        JsonObject transportProp = new JsonObject();
        transportProp.addProperty("type", "string");
        transportProp.addProperty("description",
                "Transport request number (e.g. NPLK900001). Optional for local packages.");
        props.add("transport", transportProp);

        schema.add("properties", props);
        JsonArray required = new JsonArray();
        required.add("objectName");
        required.add("messages");
        schema.add("required", required);
        return schema;
    }

    @Override
    public String execute(JsonObject args) {
        // The session check runs before any argument check, and its error JSON is returned as is.
        String sessionError = checkSession(args);
        if (sessionError != null) {
            return sessionError;
        }

        AdtClient client = ClientFactory.create(args);
        String objectName = getString(args, "objectName");
        String transport = getString(args, "transport");

        if (objectName == null || objectName.isEmpty()) {
            return errorResponse("'objectName' is required. Give the message class name.");
        }
        // Rejects a missing value, a non-array value and an empty array before any server call. So
        // the merge always gets at least one entry.
        if (!args.has("messages") || !args.get("messages").isJsonArray()
                || args.getAsJsonArray("messages").size() == 0) {
            return errorResponse("'messages' is required and must hold at least one message.");
        }

        // The entries are built before the lock. A bad entry stops the whole request with nothing
        // locked or written.
        List<MessageNumbers.Entry> entries = new ArrayList<>();
        try {
            for (JsonElement el : args.getAsJsonArray("messages")) {
                JsonObject m = el.getAsJsonObject();
                String msgno = m.has("msgno") ? m.get("msgno").getAsString() : null;
                String text = m.has("text") ? m.get("text").getAsString() : null;
                // One message without text refuses the whole batch. If msgno is missing too, the
                // message shows the number as null.
                if (text == null) {
                    return errorResponse("Every message needs a 'text'. Message number '" + msgno
                            + "' has none.");
                }
                // A flag that is absent takes its default. For {"msgno":"7","text":"x"},
                // selfExplanatory is true and documented is false.
                boolean selfExplanatory =
                        !m.has("selfExplanatory") || m.get("selfExplanatory").getAsBoolean();
                boolean documented =
                        m.has("documented") && m.get("documented").getAsBoolean();
                entries.add(new MessageNumbers.Entry(MessageNumbers.normalize(msgno), text,
                        selfExplanatory, documented));
            }
        } catch (IllegalArgumentException e) {
            // An IllegalArgumentException from building an entry, such as from
            // MessageNumbers.normalize, returns its own message as the error. Nothing has been
            // written at this point.
            return errorResponse(e.getMessage());
        }

        // A message class has no function group, so null goes in that slot. A null URL means the
        // name could not be mapped.
        String messageClassUrl = ObjectSchemas.objectUrl("MSAG", objectName, null);
        if (messageClassUrl == null) {
            return errorResponse("Could not resolve the message class URL for '" + objectName + "'.");
        }

        // The body reads the message class inside the lock and merges the entries into it.
        final List<String> added = new ArrayList<>();
        // The body lambda fills this list and the added list. Both are final so the lambda can
        // capture them. They are read only after write returns success.
        final List<String> updated = new ArrayList<>();
        ClassIncludeWriter.Source body = () -> {
            // The read happens under the lock, so the merge starts from the document as it is now
            // and not from a copy read earlier. A null or empty reply leaves nothing to merge into
            // and is refused.
            String existing = client.read(messageClassUrl, MESSAGE_CLASS_CONTENT_TYPE);
            if (existing == null || existing.isEmpty()) {
                throw new ClassIncludeWriter.WriteFailure(
                        "The message class '" + objectName.toUpperCase()
                                + "' returned no document. Create it first with "
                                + "sap_create_object. The tool wrote nothing.");
            }
            try {
                // The merge returns the full XML to write and the message numbers it added and
                // updated. The lists are filled before the XML returns to the writer.
                MessageNumbers.Merge merge = MessageNumbers.merge(existing, entries);
                added.addAll(merge.added);
                updated.addAll(merge.updated);
                return merge.xml;
            } catch (ClassIncludeWriter.WriteFailure f) {
                // A WriteFailure passes through unwrapped so the writer reports its own message.
                // Any other exception is wrapped so that it too reaches the writer as a
                // WriteFailure.
                throw f;
            } catch (Exception e) {
                throw new ClassIncludeWriter.WriteFailure(
                        "The tool could not merge the messages into the class document: "
                                + e.getMessage() + ". The tool wrote nothing.");
            }
        };

        // The message class has no inactive version, so the activation after the write
        // does not apply.
        String writeResult = new ClassIncludeWriter(client).write(messageClassUrl,
                objectName.toUpperCase(), transport, false, MESSAGE_CLASS_CONTENT_TYPE,
                MESSAGE_CLASS_CONTENT_TYPE, body);
        // The writer returns a JSON string. A response without a true success flag goes back to
        // the caller unchanged.
        JsonObject response = JsonParser.parseString(writeResult).getAsJsonObject();
        if (!response.has("success") || !response.get("success").getAsBoolean()) {
            return response.toString();
        }

        // The success response is built new rather than by extending the writer's JSON. So only
        // these five fields reach the caller.
        JsonObject result = new JsonObject();
        result.addProperty("success", true);
        result.addProperty("messageClass", objectName.toUpperCase());
        result.add("added", toJsonArray(added));
        result.add("updated", toJsonArray(updated));
        result.addProperty("message", buildSummary(objectName.toUpperCase(), added, updated));
        return result.toString();
    }

    /**
     * Keeps the list order, so the arrays list numbers in the order the merge recorded them.
     */
    private static JsonArray toJsonArray(List<String> values) {
        JsonArray array = new JsonArray();
        for (String value : values) {
            array.add(value);
        }
        return array;
    }

    /**
     * A sentence appears only for a non-empty list. For class ZMC_X with added ["007"] and updated
     * [], the result is "Message class ZMC_X written. Added 007."
     */
    private static String buildSummary(String messageClass, List<String> added, List<String> updated) {
        StringBuilder summary = new StringBuilder();
        summary.append("Message class ").append(messageClass).append(" written.");
        if (!added.isEmpty()) {
            summary.append(" Added ").append(String.join(", ", added)).append(".");
        }
        if (!updated.isEmpty()) {
            summary.append(" Updated ").append(String.join(", ", updated)).append(".");
        }
        return summary.toString();
    }

    /**
     * Uses the same success=false and error shape that the writer's failure responses are read for
     * in execute.
     */
    private static String errorResponse(String message) {
        JsonObject response = new JsonObject();
        response.addProperty("success", false);
        response.addProperty("error", message);
        return response.toString();
    }
}
