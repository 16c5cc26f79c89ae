package com.dorlevia.adt.mcp.core.internal;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads a transport request's objects for the analyses that take a request as input.
 */
final class TransportSupport {

    private TransportSupport() {
    }

    /** A request or task: its number, its parent request for a task, and its objects. */
    static final class TransportDetails {
        final String requestNumber;
        final boolean isTask;
        final String parentNumber;
        final List<ResolvedObject> objects;

        TransportDetails(String requestNumber, boolean isTask, String parentNumber, List<ResolvedObject> objects) {
            this.requestNumber = requestNumber;
            this.isTask = isTask;
            this.parentNumber = parentNumber;
            this.objects = objects;
        }
    }

    /** The request (or task) with the objects it records, each by the type and name of its URI. */
    static TransportDetails readRequest(AdtClient client, String systemId, String transport) {
        String number = transport.trim().toUpperCase(Locale.ROOT);
        Element root = XmlParser.parse(TransportLockChecker.fetchRequest(client, number)).getDocumentElement();
        List<ResolvedObject> objects = new ArrayList<>();
        NodeList found = root.getElementsByTagNameNS("*", "abap_object");
        for (int i = 0; i < found.getLength(); i++) {
            AdtObjectRef ref = AdtObjectRef.parse(JsonResponses.attribute((Element) found.item(i), "uri"));
            objects.add(ResolvedObject.of(ref.type, ref.name, ref.group));
        }
        NodeList tasks = root.getElementsByTagNameNS("*", "task");
        boolean isTask = false;
        String parent = "";
        for (int i = 0; i < tasks.getLength(); i++) {
            Element task = (Element) tasks.item(i);
            if (number.equalsIgnoreCase(JsonResponses.attribute(task, "number"))) {
                isTask = true;
                parent = JsonResponses.attribute(task, "parent");
            }
        }
        return new TransportDetails(number, isTask, parent, objects);
    }

    /** The request's objects ready for the comparison: types the comparison does not know are marked. */
    static List<ResolvedObject> resolveObjects(List<ResolvedObject> objects, AdtClient client, String systemId) {
        List<ResolvedObject> resolved = new ArrayList<>();
        for (ResolvedObject object : objects) {
            resolved.add(DownportAnalyzeTool.OBJECT_TYPES_ORDER.contains(object.objectType) ? object
                    : ResolvedObject.unsupported(object.objectType, object.objectName));
        }
        return resolved;
    }

    /** A program include, found by the repository search; a failure row when the search names none. */
    static ResolvedObject resolveInclude(String name, AdtClient client, String systemId) {
        JsonArray hits = ObjectSearch.search(client, systemId, name, "PROG/I", 10);
        for (JsonElement hit : hits) {
            if (name.equalsIgnoreCase(hit.getAsJsonObject().get("name").getAsString())) {
                return new ResolvedObject("PROG include", name.toUpperCase(Locale.ROOT), null, null,
                        hit.getAsJsonObject().get("uri").getAsString(), null, null);
            }
        }
        return ResolvedObject.failure("PROG include", name, "The search finds no program include " + name + " in "
                + systemId + ".");
    }
}
