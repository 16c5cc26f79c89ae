/*
 * Changes chosen fields of a form-based DDIC object and checks the change by reading the object
 * again. execute runs the write gates, checks the arguments, maps the type through resolveType and
 * reads a baseline. It applies the 'path = value' lines to that baseline to get a change set, and
 * it returns early when nothing would change. SourceWriter then writes through a supplier that
 * reads the object again under the lock and applies the same change set to that read. A read after
 * the write goes to verifyFields against the baseline, and that check decides the success flag of
 * the JSON string that execute returns.
 */
package com.dorlevia.adt.mcp.core.internal;

import com.dorlevia.adt.mcp.tools.BridgeRegistry;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A tool that edits DDIC fields by path, as opposed to a whole text source.
 */
public class SapPushFieldsTool extends BaseTool {

    static final String TOOL_NAME = "sap_push_fields";

    private static final String DESCRIPTION =
            "Change fields of a form-based DDIC object: DTEL, DOMA, TTYP, "
                    + "and the parts of TABL and STRU that 'ddicPart' names. "
                    + "The tool reads the object, applies the lines of 'fields', "
                    + "and writes the complete object in one call that locks, "
                    + "writes, unlocks, and activates. Then the tool reads the "
                    + "object again. The result is a success only when the read "
                    + "shows the new values. sap_push_source writes a text source "
                    + "(also the source of TABL and STRU). sap_push_message writes "
                    + "a message class.";

    public SapPushFieldsTool(BridgeRegistry registry) {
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
     * Only objectType, objectName and fields are required. ddicPart, transport and activate are
     * optional, and execute gives activate a default of true.
     */
    @Override
    protected JsonObject buildInputSchema() {
        JsonObject schema = new JsonObject();
        schema.addProperty("type", "object");

        JsonObject properties = new JsonObject();

        JsonObject objectType = stringProperty("DDIC object type.");
        JsonArray typeEnum = new JsonArray();
        for (String code : new String[]{"DTEL", "DOMA", "TTYP", "TABL", "STRU"}) {
            typeEnum.add(code);
        }
        objectType.add("enum", typeEnum);
        properties.add("objectType", objectType);

        properties.add("objectName",
                stringProperty("DDIC object name (for example ZMY_DOMAIN)."));

        JsonObject ddicPart = stringProperty("For TABL and STRU: the part to write, "
                + "'properties' (default) or 'technicalSettings' (TABL only). "
                + "Other types ignore this value.");
        JsonArray partEnum = new JsonArray();
        partEnum.add("properties");
        partEnum.add("technicalSettings");
        ddicPart.add("enum", partEnum);
        properties.add("ddicPart", ddicPart);

        JsonObject fields = new JsonObject();
        fields.addProperty("type", "array");
        JsonObject fieldItem = new JsonObject();
        fieldItem.addProperty("type", "string");
        fields.add("items", fieldItem);
        // The schema asks for one item, but execute checks again after readFields, which drops
        // blank entries, so an array of whitespace-only strings is still rejected.
        fields.addProperty("minItems", 1);
        fields.addProperty("description",
                "One change per entry, in the 'path = value' form of "
                        + "sap_pull_source, for example "
                        + "'content/typeInformation/length = 000020'. Only the "
                        + "changed fields. The tool keeps every other field. A "
                        + "path that the read does not hold stops the call "
                        + "before the lock. A value with digits only gets the "
                        + "leading zeros of the current value. The groups DOMA "
                        + "fixValue, TTYP secondaryKey, and TTYP component also "
                        + "take adds and removes. An add uses the next free "
                        + "index, for example "
                        + "'content/valueInformation/fixValues/fixValue[3]/low "
                        + "= C', and all lines with this index make one new "
                        + "element. A remove is 'remove <path>'. Indexes refer "
                        + "to the read before the call.");
        properties.add("fields", fields);

        properties.add("transport", transportProperty());
        properties.add("activate", activateProperty());

        schema.add("properties", properties);

        JsonArray required = new JsonArray();
        required.add("objectType");
        required.add("objectName");
        required.add("fields");
        schema.add("required", required);

        return schema;
    }

    @Override
    public String execute(JsonObject args) {
        // Both gates run before any argument is checked or any read is made, so a refused call
        // returns their error unchanged.
        String writeGateError = checkWriteAllowed(args);
        if (writeGateError != null) {
            return writeGateError;
        }
        String packageCheckError = checkWritePermission(args, connectionResolver.resolveName(args), stringArg(args, "objectName"));
        if (packageCheckError != null) {
            return packageCheckError;
        }

        AdtClient client = connectionResolver.resolve(args);
        String systemId = connectionResolver.resolveName(args);
        String rawType = stringArg(args, "objectType");
        String name = stringArg(args, "objectName");
        String ddicPart = stringArg(args, "ddicPart");
        String transport = stringArg(args, "transport");
        // A missing 'activate' counts as true.
        boolean activate = booleanArg(args, "activate", true);

        if (rawType == null || rawType.isEmpty() || name == null || name.isEmpty()) {
            return errorResponse("'objectType' and 'objectName' are required. "
                    + "The tool set no lock and wrote nothing.");
        }

        List<String> changes = readFields(args);
        if (changes.isEmpty()) {
            return errorResponse("'fields' needs at least one line. "
                    + "The tool set no lock and wrote nothing.");
        }

        ObjectTypes.ObjectKind kind;
        try {
            // resolveType reports an unsupported type, or STRU with technicalSettings, as an
            // IllegalArgumentException, whose message becomes the error text.
            kind = resolveType(rawType, ddicPart);
        } catch (IllegalArgumentException e) {
            return errorResponse(e.getMessage());
        }

        // The upper-case name appears in every response and is the name passed to the write, while
        // objectUrl gets the name as the caller typed it.
        String upperName = name.toUpperCase(Locale.ROOT);
        String objectUrl = kind.objectUrl(name);

        XmlParser.DdicVersion baseline;
        String defaultContentType;
        String currentContentType;
        XmlParser.FieldChangeSet changeSet;
        try {
            defaultContentType = DdicReader.contentTypeFor(client, systemId, kind);
            // As this code uses the pair, the name holds the response body and the value holds the
            // content type the server reported.
            NamedValue fetched = client.fetchValue(objectUrl, DdicReader.mediaTypeOf(kind));
            baseline = XmlParser.parseVersion(fetched.getName(), kind);
            // The reported content type wins, and the default from DdicReader is used only when
            // the reported one is null or empty.
            currentContentType = fetched.getValue() != null && !fetched.getValue().isEmpty()
                    ? fetched.getValue() : defaultContentType;
            // The change set comes from the baseline, and the supplier below applies it again to
            // the read under the lock.
            changeSet = XmlParser.applyChanges(baseline, changes, name);
        } catch (XmlParser.DdicParseException | IllegalStateException e) {
            return errorResponse(e.getMessage());
        } catch (RuntimeException e) {
            // The HTTP part appears only for a positive status, for example "HTTP 404 " before the
            // exception message.
            int status = AdtClient.statusOf(e);
            return errorResponse("The read of " + DdicReader.displayName(kind)
                    + " " + upperName + " failed: "
                    + (status > 0 ? "HTTP " + status + " " : "")
                    + e.getMessage() + " The tool set no lock and wrote nothing.");
        }

        // When the requested values already match, the call succeeds with no lock and no write.
        // The type here is the raw code, while the later result uses the display name.
        if (changeSet.isUnchanged()) {
            JsonObject done = new JsonObject();
            done.addProperty("success", true);
            done.addProperty("object", upperName);
            done.addProperty("type", kind.code);
            done.addProperty("version", baseline.version());
            done.addProperty("message", "The fields already hold these values. "
                    + "The tool wrote nothing.");
            return done.toString();
        }

        String mediaType = DdicReader.mediaTypeOf(kind);
        // kind is assigned inside a try block and so is not effectively final, and the lambda
        // needs a final copy to capture.
        final ObjectTypes.ObjectKind kindForBody = kind;

        // Reads the object again under the lock and applies the changes to that read.
        SourceWriter.SourceSupplier supplier = () -> {
            // A body that no longer parses under the lock becomes a SourceChangedException, not a
            // parse error.
            NamedValue current = client.fetchValue(objectUrl, mediaType);
            try {
                XmlParser.DdicVersion version = XmlParser.parseVersion(current.getName(), kindForBody);
                return XmlParser.writeFields(version, changeSet);
            } catch (XmlParser.DdicParseException e) {
                throw new SourceWriter.SourceChangedException(e.getMessage());
            }
        };

        // The content type from the first read goes along with the write, and mediaType is also
        // the type the supplier's read asks for.
        String writeResult = new SourceWriter(client).write(
                objectUrl, upperName, transport, activate,
                currentContentType, mediaType, supplier);

        JsonObject writeJson = JsonParser.parseString(writeResult).getAsJsonObject();
        // A failure needs both a non-true success and an error field. A result that has neither
        // still goes on to the verifying read.
        boolean writeFailed = !(writeJson.has("success") && writeJson.get("success").getAsBoolean())
                && writeJson.has("error");
        if (writeFailed) {
            return writeJson.toString();
        }

        // Activation counts as failed only when 'activation' is an object whose success is false.
        // If activation or its success flag is missing, it does not count as failed.
        boolean activationFailed = writeJson.has("activation")
                && writeJson.get("activation").isJsonObject()
                && writeJson.getAsJsonObject("activation").has("success")
                && !writeJson.getAsJsonObject("activation").get("success").getAsBoolean();

        XmlParser.DdicVersion after;
        try {
            // A failing read at this point still means the write took place, so the error says so
            // and the success flag stays false.
            String rereadBody = client.fetchValue(objectUrl, mediaType).getName();
            after = XmlParser.parseVersion(rereadBody, kind);
        } catch (RuntimeException e) {
            JsonObject unverified = new JsonObject();
            unverified.addProperty("success", false);
            unverified.addProperty("error", "Fields written, but the read after the "
                    + "write failed: " + e.getMessage() + ". The tool cannot confirm "
                    + "the values.");
            return unverified.toString();
        }

        JsonObject result = new JsonObject();
        result.addProperty("object", upperName);
        result.addProperty("type", DdicReader.displayName(kind));
        result.addProperty("version", after.version());
        JsonArray fieldNames = new JsonArray();
        // changeSet.names() gives the changed field names as the response lists them.
        for (String fieldName : changeSet.names()) {
            fieldNames.add(fieldName);
        }
        result.add("fields", fieldNames);

        // The write counts only when the fresh read shows the new values.
        List<String> remaining = XmlParser.verifyFields(baseline, after, changeSet);
        if (!remaining.isEmpty()) {
            result.addProperty("success", false);
            result.addProperty("error", "Fields written, but the read after the "
                    + "write shows other values: " + String.join("; ", remaining)
                    + ". The object is in version " + after.version() + ".");
        } else if (activationFailed) {
            result.addProperty("success", false);
            result.addProperty("message", "Fields written. Activation failed. The "
                    + "object stays inactive. The activation field holds the messages.");
            result.add("activation", writeJson.get("activation"));
        } else if (activate) {
            result.addProperty("success", true);
            result.addProperty("message", "Fields written and activated. The read "
                    + "after the write shows the new values. The object is "
                    + (after.version().isEmpty() ? "active" : after.version()) + ".");
        } else {
            result.addProperty("success", true);
            result.addProperty("message", "Fields written. Activation skipped. The "
                    + "read after the write shows the new values in version "
                    + after.version() + ". sap_activate activates the object.");
        }
        // An unlock error forces success to false, even after a write that checked out, and it
        // comes after the branches above so that it overrides all of them.
        if (writeJson.has("unlockError")) {
            result.add("unlockError", writeJson.get("unlockError"));
            result.addProperty("success", false);
        }
        return result.toString();
    }

    /**
     * kindOf is asked first, and when it knows the code, ddicPart is ignored. rawType must not be
     * null. Otherwise TABL uses technicalSettings only for that exact string, and any other
     * ddicPart value or null selects properties. For example ("tabl", null) gives
     * propertiesKind("TABL").
     */
    static ObjectTypes.ObjectKind resolveType(String rawType, String ddicPart) {
        ObjectTypes.ObjectKind kind = ObjectTypes.kindOf(rawType);
        if (kind != null) {
            return kind;
        }
        String code = rawType.toUpperCase(Locale.ROOT);
        boolean technical = "technicalSettings".equals(ddicPart);
        if ("TABL".equals(code)) {
            return technical ? ObjectTypes.technicalSettingsKind()
                    : ObjectTypes.propertiesKind("TABL");
        }
        if ("STRU".equals(code)) {
            if (technical) {
                throw new IllegalArgumentException("A structure has no technical "
                        + "settings. The tool set no lock and wrote nothing.");
            }
            return ObjectTypes.propertiesKind("STRU");
        }
        throw new IllegalArgumentException("sap_push_fields writes DTEL, DOMA, TTYP, "
                + "the properties of TABL and STRU, and the technical settings of "
                + "TABL. " + code + " is none of them. The tool set no lock and "
                + "wrote nothing.");
    }

    /**
     * Accepts a JSON array of lines or one string split on LF or CRLF. Blank lines are dropped,
     * and the kept lines are not trimmed. A null args, a missing field or a JSON null gives an
     * empty list. For example "a = 1\r\n\r\nb = 2" gives two lines.
     */
    static List<String> readFields(JsonObject args) {
        List<String> lines = new ArrayList<>();
        if (args == null || !args.has("fields") || args.get("fields").isJsonNull()) {
            return lines;
        }
        JsonElement fields = args.get("fields");
        if (fields.isJsonArray()) {
            for (JsonElement item : fields.getAsJsonArray()) {
                if (!item.isJsonNull() && !item.getAsString().trim().isEmpty()) {
                    lines.add(item.getAsString());
                }
            }
        } else {
            for (String line : fields.getAsString().split("\\r?\\n")) {
                if (!line.trim().isEmpty()) {
                    lines.add(line);
                }
            }
        }
        return lines;
    }

    /**
     * Every error from this tool has the same shape: success false plus an error text.
     */
    private static String errorResponse(String message) {
        JsonObject error = new JsonObject();
        error.addProperty("success", false);
        error.addProperty("error", message);
        return error.toString();
    }
}
