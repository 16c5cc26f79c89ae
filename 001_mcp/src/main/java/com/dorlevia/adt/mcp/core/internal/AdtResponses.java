/*
 * Parses the activation answer once with XmlParser, then builds the JSON in two passes: every msg
 * element becomes an entry of the messages array, and the first properties element supplies the
 * flags. The outcome starts from the flags and is then overridden by any error message, so success
 * is just the inverse of the error flag.
 */
package com.dorlevia.adt.mcp.core.internal;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads the answer of an activation ({@code chkl:messages}) into JSON: the result flags, the
 * messages, and an {@code outcome} of {@code activated}, {@code failed}, {@code nothing} (flags
 * without activation) or {@code unknown} (no flags).
 */
final class AdtResponses {

    private AdtResponses() {
    }

    static JsonObject toJson(String xml) {
        JsonObject result = new JsonObject();
        JsonArray messages = new JsonArray();
        boolean errors = false;
        Element properties = null;
        // A null or blank answer skips parsing, giving outcome unknown, success true and an empty
        // messages array.
        if (xml != null && !xml.isBlank()) {
            Element root = XmlParser.parse(xml).getDocumentElement();
            NodeList flags = root.getElementsByTagNameNS("*", "properties");
            // Only the first properties element counts; any later ones are ignored.
            properties = flags.getLength() > 0 ? (Element) flags.item(0) : null;
            NodeList found = root.getElementsByTagNameNS("*", "msg");
            for (int i = 0; i < found.getLength(); i++) {
                Element msg = (Element) found.item(i);
                JsonObject message = new JsonObject();
                String type = msg.getAttribute("type");
                message.addProperty("type", type);
                message.addProperty("text", msg.getTextContent().trim());
                // getAttribute returns an empty string for a missing attribute, so line and object
                // appear only when the message carries them.
                if (!msg.getAttribute("line").isEmpty()) {
                    message.addProperty("line", msg.getAttribute("line"));
                }
                if (!msg.getAttribute("objDescr").isEmpty()) {
                    message.addProperty("object", msg.getAttribute("objDescr"));
                }
                // Types E and A count as errors; any other type, such as W, leaves success true.
                errors |= "E".equals(type) || "A".equals(type);
                messages.add(message);
            }
        }
        String outcome = "unknown";
        if (properties != null) {
            for (String flag : new String[] {"checkExecuted", "activationExecuted", "generationExecuted"}) {
                // The flags are copied as strings; an absent flag becomes an empty string.
                result.addProperty(flag, properties.getAttribute(flag));
            }
            outcome = "true".equals(properties.getAttribute("activationExecuted")) ? "activated" : "nothing";
        }
        // An error wins over the flags: activationExecuted="true" with one E message still gives
        // failed.
        if (errors) {
            outcome = "failed";
        }
        result.addProperty("outcome", outcome);
        result.addProperty("success", !errors);
        result.add("messages", messages);
        return result;
    }
}
