package com.dorlevia.adt.mcp.core.internal;

import com.dorlevia.adt.mcp.tools.BridgeRegistry;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Locale;

/**
 * MCP tool {@code sap_activate}: activates one ABAP object referenced by object type
 * and name, or several objects via the {@code "objects"} array in one activation call.
 *
 * <p>The activation call sends the object metadata read via GET - it does not write
 * an object and it does not lock. With {@code objects}, all metadata is read first and
 * the objects are sent together in a single activation.
 */
public class ActivateTool extends BaseTool {

    private static final String NAME = "sap_activate";
    private static final String DESCRIPTION =
            "Activate one ABAP object, or several objects in one call with 'objects', for example "
            + "after writes with activate=false or the objects of sap_inactive_objects. One call with all objects activates "
            + "objects that use each other. One object per call needs the order: an object before the objects that use it. "
            + "The tool reads the metadata of each object and sends one activation. It does not lock or "
            + "write. When one metadata read fails, the tool activates nothing. When the pre-audit lists "
            + "inactive objects, the tool activates them together and names them. The server cancels the "
            + "whole activation when one object has an error. An object without an inactive version gives "
            + "'Nothing to activate' with success. When the activation does not run, the result says that "
            + "the object stays inactive.";

    public ActivateTool(BridgeRegistry bridgeRegistry) {
        super(bridgeRegistry);
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getDescription() {
        return DESCRIPTION;
    }

    @Override
    protected JsonObject buildInputSchema() {
        JsonObject schema = new JsonObject();
        schema.addProperty("type", "object");

        JsonObject props = new JsonObject();

        props.add("objectType", AdtUris.objectTypeSchema());

        JsonObject objectName = new JsonObject();
        objectName.addProperty("type", "string");
        objectName.addProperty("description", "ABAP object name");
        props.add("objectName", objectName);

        props.add("functionGroup", AdtUris.functionGroupProperty());

        // activation of several objects in one call
        JsonObject objectItem = new JsonObject();
        objectItem.addProperty("type", "object");
        JsonObject objectItemProps = new JsonObject();
        objectItemProps.add("objectType", AdtUris.objectTypeSchema());
        objectItemProps.add("objectName", stringProperty("ABAP object name"));
        objectItemProps.add("functionGroup", stringProperty("Function group of a FUNC."));
        objectItem.add("properties", objectItemProps);
        JsonArray objectItemRequired = new JsonArray();
        objectItemRequired.add("objectType");
        objectItemRequired.add("objectName");
        objectItem.add("required", objectItemRequired);

        JsonObject objects = new JsonObject();
        objects.addProperty("type", "array");
        objects.addProperty("description",
                "Several objects for one activation call, instead of 'objectType' and 'objectName'.");
        objects.add("items", objectItem);
        props.add("objects", objects);

        schema.add("properties", props);
        return schema;
    }

    @Override
    protected java.util.List<EndpointSpec> describeEndpoints(JsonObject arguments) {
        // The parent lists the endpoints of the top-level object type; the loop adds those of the
        // listed objects.
        java.util.List<EndpointSpec> endpoints = super.describeEndpoints(arguments);
        JsonArray objects = getObjectsArray(arguments);
        if (objects != null) {
            // the types of the listed objects need their endpoints too
            for (JsonElement e : objects) {
                if (!e.isJsonObject()) {
                    continue;
                }
                String type = stringArg(e.getAsJsonObject(), "objectType");
                String collection = AdtUris.collectionPath(type);
                // Types without a group path add no endpoint.
                if (collection != null) {
                    endpoints.add(new EndpointSpec(collection,
                            type.toUpperCase(Locale.ROOT) + " objects"));
                }
            }
        }
        return endpoints;
    }

    protected String nothingActivatedMessage() {
        return "activated nothing";
    }

    /**
     * Activates one object (objectType/objectName) or several objects of the
     * {@code "objects"} array in one activation call.
     *
     * @param arguments the tool arguments
     * @return JSON with activation status and messages
     */
    @Override
    public String execute(JsonObject arguments) {
        String systemError = checkWriteAllowed(arguments);
        if (systemError != null) {
            return systemError;
        }

        // check every object of the array up-front, each with the call's systemId
        JsonArray objects = getObjectsArray(arguments);
        // Every entry is checked before a connection is resolved or anything is read, so a bad
        // entry returns its error code and nothing runs.
        if (objects != null) {
            for (JsonElement e : objects) {
                // Entries that are not objects are skipped here; activateObjects later turns them
                // into empty objects and refuses them.
                if (!e.isJsonObject()) {
                    continue;
                }
                // Copy the entry so that adding the call's systemId does not change the caller's
                // arguments.
                JsonObject item = e.getAsJsonObject().deepCopy();
                if (arguments.has("systemId")) {
                    item.add("systemId", arguments.get("systemId"));
                }
                String code = checkWritePermission(item, stringArg(item, "objectType"),
                        stringArg(item, "objectName"));
                if (code != null) {
                    return code;
                }
            }
        } else {
            String code = checkWritePermission(arguments, stringArg(arguments, "objectType"),
                    stringArg(arguments, "objectName"));
            if (code != null) {
                return code;
            }
        }

        // one connection for the whole call
        AdtClient client = registry.resolve(arguments);
        try {
            // An empty or non-array 'objects' counts as not used, so such a call falls through to
            // the single-object path.
            JsonArray namedObjects = getObjectsArray(arguments);
            if (namedObjects != null) {
                return activateObjects(client, arguments, namedObjects);
            }
            // The uri is resolved before the objectName check, so its error can come first.
            String uri = objectUri(arguments);
            String objectName = stringArg(arguments, "objectName");
            if (objectName == null || objectName.isEmpty()) {
                throw new IllegalArgumentException("'objectName' is required.");
            }
            String systemId = registry.resolveName(arguments);

            // read the metadata (GET) and send it to the activation
            ActivationSupport.ObjectReference object = readObject(
                    client, systemId, uri, objectName.toUpperCase(Locale.ROOT));
            JsonObject response = ActivationSupport.activateObject(client, systemId, object, uri, false);
            return response.toString();
        } catch (Exception e) {
            JsonObject error = new JsonObject();
            error.addProperty("success", false);
            error.addProperty("error", e.getMessage());
            return error.toString();
        }
    }

    /**
     * The metadata read for one activation, existence check included. A 404 names the
     * object that does not exist in the system.
     */
    static ActivationSupport.ObjectReference readObject(
            AdtClient client, String systemId, String uri, String name) {
        String xml;
        try {
            xml = client.get(uri, ContentTypes.acceptFor(uri));
        } catch (RuntimeException e) {
            // A status of 0 or below means no HTTP status was found, so the message drops the
            // "HTTP n" part.
            int status = AdtClient.statusOf(e);
            // A 404 gets its own message that names the missing object and the system.
            if (status == 404) {
                throw new IllegalStateException("The object " + name + " does not exist in "
                        + systemId + " (HTTP 404). The tool activated nothing.", e);
            }
            throw new IllegalStateException("The read of the object " + name + " in " + systemId
                    + " failed: " + (status > 0 ? "HTTP " + status + " " : "")
                    + AdtLinkResolver.cleanMessage(e.getMessage()) + " The tool activated nothing.",
                    e);
        }
        // Parsed only after the GET succeeded; the reference comes from this metadata.
        return ActivationSupport.parseReference(uri, xml);
    }

    /**
     * The optional {@code "objects"} array. Missing, non-array and empty count as
     * "not used".
     */
    private static JsonArray getObjectsArray(JsonObject arguments) {
        // Missing, non-array and size 0 all give null, so callers test only for null.
        if (!arguments.has("objects") || !arguments.get("objects").isJsonArray()
                || arguments.getAsJsonArray("objects").size() == 0) {
            return null;
        }
        return arguments.getAsJsonArray("objects");
    }

    /**
     * Activates several objects in one call. Each entry gets its own uri from the type
     * map, its metadata is read with the existence check, and all references go into a
     * single activation message. Validation (names, types, function modules) completes
     * before the first read.
     */
    private String activateObjects(AdtClient client, JsonObject arguments,
            JsonArray namedObjects) {
        // "objectType"/"objectName" together with "objects" is refused before the first read
        if (stringArg(arguments, "objectType") != null
                || stringArg(arguments, "objectName") != null) {
            throw new IllegalArgumentException(
                    "A call with 'objects' and 'objectType' or 'objectName' is refused. "
                    + "The tool activated nothing.");
        }

        // Each pair holds the uri at index 0 and the upper-cased name at index 1, in the order of
        // the array.
        java.util.List<String[]> refs = new java.util.ArrayList<>();
        for (JsonElement e : namedObjects) {
            // A non-object entry becomes an empty object, so it fails the required-field check
            // below.
            JsonObject item = e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
            String objectType = stringArg(item, "objectType");
            String objectName = stringArg(item, "objectName");
            if (objectType == null || objectType.isEmpty()
                    || objectName == null || objectName.isEmpty()) {
                throw new IllegalArgumentException(
                        "Each entry of 'objects' needs 'objectType' and 'objectName'. "
                        + "The tool activated nothing.");
            }
            String uri = AdtUris.objectUri(objectType, objectName, stringArg(item, "functionGroup"));
            if (uri == null) {
                throw new IllegalArgumentException("Unsupported object type: " + objectType
                        + ". The tool activated nothing.");
            }
            // The placeholder stays in the path when no functionGroup was given for a function
            // module.
            if (uri.contains("{group}")) {
                throw new IllegalArgumentException("The function module "
                        + objectName.toUpperCase(Locale.ROOT)
                        + " needs 'functionGroup'. The tool activated nothing.");
            }
            refs.add(new String[] {uri, objectName.toUpperCase(Locale.ROOT)});
        }

        // All entries are validated before this point, so no read starts for a list with a bad
        // entry.
        String systemId = registry.resolveName(arguments);
        java.util.List<ActivationSupport.ObjectReference> objects = new java.util.ArrayList<>();
        // All reads finish before the activation; the first failing read throws and no activation
        // is sent.
        for (String[] ref : refs) {
            objects.add(readObject(client, systemId, ref[0], ref[1]));
        }
        JsonObject result = ActivationSupport.activateAll(client, systemId, objects, refs);
        // The names follow the order of 'objects', and duplicates are kept.
        JsonArray names = new JsonArray();
        for (String[] ref : refs) {
            names.add(ref[1]);
        }
        result.add("objects", names);
        return result.toString();
    }
}
