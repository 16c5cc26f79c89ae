/*
 * Handles one read-only tool call by fetching an object's XML with the Accept header chosen for
 * its URI. Fixed root attributes and the first packageRef name are copied into a JSON object, and
 * then the entries that JsonResponses.parse takes from the same XML are merged in. When that
 * metadata yields a structure link, a second GET on the same resolved client fetches the object
 * structure. Each of its members becomes a compact row of name, kind and include.
 */
package com.dorlevia.adt.mcp.core.internal;

import com.dorlevia.adt.mcp.tools.BridgeRegistry;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Tool: sap_object_structure — an object's metadata (name, type, description, package, version,
 * links, class includes) and, where it has one, its object structure: each member with its kind
 * and the include that holds it.
 */
public class ObjectInfoTool extends BaseTool {

    public ObjectInfoTool(BridgeRegistry registry) {
        super(registry);
    }

    @Override
    public String getName() {
        return "sap_object_structure";
    }

    @Override
    public String getDescription() {
        return "Show the metadata of an ABAP object: description, package, version, links and class includes; "
                + "for CLAS, INTF, PROG and FUGR also its members (methods, attributes, FORMs, MODULEs) with the "
                + "include that holds each.";
    }

    @Override
    protected boolean isWriteTool() {
        return false;
    }

    @Override
    protected JsonObject buildInputSchema() {
        return objectSchema();
    }

    @Override
    public String execute(JsonObject arguments) {
        String uri = objectUri(arguments);
        AdtClient client = connectionResolver.resolve(arguments);
        String xml = client.get(uri, ContentTypes.acceptFor(uri));
        Element root = XmlParser.parse(xml).getDocumentElement();
        JsonObject result = new JsonObject();
        // These five attributes are read from the document element only, and each key is added
        // whatever the attribute holds.
        for (String name : new String[] {"name", "type", "description", "version", "responsible"}) {
            result.addProperty(name, JsonResponses.attribute(root, name));
        }
        // The "*" namespace matches packageRef in any namespace at any depth, and only the first
        // match counts; an object without one gets an empty package.
        NodeList packageRef = root.getElementsByTagNameNS("*", "packageRef");
        result.addProperty("package", packageRef.getLength() == 0 ? ""
                : JsonResponses.attribute((Element) packageRef.item(0), "name"));
        JsonObject metadata = JsonResponses.parse(xml, uri);
        // Keys from the parsed metadata that repeat a key set above replace the earlier value,
        // because JsonObject.add overwrites.
        metadata.entrySet().forEach(entry -> result.add(entry.getKey(), entry.getValue()));
        String[] structureLink = ObjectStructureReader.findStructureLink(metadata);
        // A null link means the object has no structure, so the answer leaves out the members key
        // entirely rather than giving an empty array.
        if (structureLink != null) {
            // The first element of the link is resolved against the object's URI, so a relative
            // href works.
            String structureUrl = UrlBuilder.resolve(uri, structureLink[0]);
            JsonArray members = new JsonArray();
            for (JsonElement element : JsonResponses.parseObjectStructure(
                    client.get(structureUrl, ObjectStructureReader.objectStructureAccept), structureUrl)
                    .getAsJsonArray("members")) {
                JsonObject member = element.getAsJsonObject();
                // Each member becomes a positional array of name, kind and include, with its type
                // turned into a kind by ObjectMembersTool.kindFromType.
                JsonArray row = new JsonArray();
                row.add(member.get("name"));
                row.add(ObjectMembersTool.kindFromType(member.get("type").getAsString()));
                row.add(member.get("include"));
                members.add(row);
            }
            result.add("members", members);
        }
        return result.toString();
    }
}
