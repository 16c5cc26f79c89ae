/*
 * Turns an ATC worklist into a JSON array with one entry per finding element at any depth. The
 * object name comes from the finding's grandparent, and CheckRuns reads the location URI to add
 * the include and line.
 */
package com.dorlevia.adt.mcp.core.internal;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads the findings of an ATC worklist.
 */
final class AtcResultParser {

    private AtcResultParser() {
    }

    /**
     * Each finding: object, priority, checkTitle, message and location (URI with #start=), with the
     * include and line of a location that carries a start.
     */
    static JsonArray parseFindings(String worklistXml) {
        JsonArray findings = new JsonArray();
        // A null or blank worklist gives an empty array without parsing.
        if (worklistXml == null || worklistXml.isBlank()) {
            return findings;
        }
        NodeList found = XmlParser.parse(worklistXml).getElementsByTagNameNS("*", "finding");
        for (int i = 0; i < found.getLength(); i++) {
            Element finding = (Element) found.item(i);
            // The grandparent is taken as the object element; when it is the Document itself, the
            // entry gets an empty object name.
            Element object = finding.getParentNode().getParentNode() instanceof Element
                    ? (Element) finding.getParentNode().getParentNode() : null;
            JsonObject entry = new JsonObject();
            entry.addProperty("object", object == null ? "" : JsonResponses.attribute(object, "name"));
            entry.addProperty("priority", JsonResponses.attribute(finding, "priority"));
            entry.addProperty("checkTitle", JsonResponses.attribute(finding, "checkTitle"));
            entry.addProperty("message", JsonResponses.attribute(finding, "messageTitle"));
            String location = JsonResponses.attribute(finding, "location");
            entry.addProperty("location", location);
            // Without a start in the location, parseStartRange gives null and the entry has no
            // include or line.
            int[] start = CheckRuns.parseStartRange(location);
            if (start != null) {
                String include = CheckRuns.includeTypeFromUri(location);
                // A location URI that names no include type counts as the main include.
                entry.addProperty("include", include == null ? "main" : include);
                entry.addProperty("line", String.valueOf(start[0]));
            }
            findings.add(entry);
        }
        return findings;
    }
}
