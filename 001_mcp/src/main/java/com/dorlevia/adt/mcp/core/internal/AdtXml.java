package com.dorlevia.adt.mcp.core.internal;

import com.google.gson.JsonObject;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads an ADT reference document (such as a short dump's) into JSON: the root's attributes, its
 * links by name ({@code uri}, {@code contentType}), and its chapters by name with their first line.
 */
final class AdtXml {

    private AdtXml() {
    }

    /** The document as JSON; null when it is not XML. */
    static JsonObject toJson(String xml) {
        Element root;
        try {
            root = XmlParser.parse(xml == null ? "" : xml).getDocumentElement();
        } catch (IllegalArgumentException e) {
            return null;
        }
        JsonObject json = new JsonObject();
        for (int i = 0; i < root.getAttributes().getLength(); i++) {
            Node attribute = root.getAttributes().item(i);
            if (attribute.getLocalName() != null && !"xmlns".equals(attribute.getPrefix())) {
                json.addProperty(attribute.getLocalName(), attribute.getNodeValue());
            }
        }
        JsonObject links = new JsonObject();
        JsonObject chapters = new JsonObject();
        for (Node child = root.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element && "link".equals(child.getLocalName())) {
                Element link = (Element) child;
                String rel = link.getAttribute("rel");
                JsonObject target = new JsonObject();
                target.addProperty("uri", link.getAttribute("href"));
                target.addProperty("contentType", link.getAttribute("type"));
                links.add(rel, target);
            }
        }
        NodeList found = root.getElementsByTagNameNS("*", "chapter");
        for (int i = 0; i < found.getLength(); i++) {
            Element chapter = (Element) found.item(i);
            chapters.addProperty(JsonResponses.attribute(chapter, "name"),
                    Integer.parseInt(JsonResponses.attribute(chapter, "line")));
        }
        json.add("links", links);
        json.add("chapters", chapters);
        return json;
    }
}
