/*
 * Runs ATC checks on one ABAP object through three ADT requests sent in a fixed order. First it
 * creates a worklist for the check variant. Then it starts a run that names the object, and
 * finally it fetches that worklist's findings and converts them to JSON. The worklist ID from the
 * first call links the later two, so they cannot be reordered. The ID is read from a plain-text
 * body, or, when the body looks like XML, by plain string search over attributes and then
 * elements.
 */
package com.dorlevia.adt.mcp.internal;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

public class AtcRunTool extends AbstractTool {

	public AtcRunTool(AdtSessionRegistry registry) {
		super(registry);
	}

	@Override
	public String getName() {
		return "sap_atc_run";
	}

	@Override
	public String getDescription() {
		return "Run ATC (ABAP Test Cockpit) checks on an object. "
				+ "Returns code quality findings. "
				+ "The tool returns up to 100 findings with the full text. "
				+ "For a compact pass or fail result, use sap_check_object.";
	}

	@Override
	protected JsonObject getInputSchema() {
		JsonObject schema = new JsonObject();
		schema.addProperty("type", "object");
		JsonObject properties = new JsonObject();
		properties.add("objectType", ObjectSchemas.objectTypeSchema());
		properties.add("objectName", ObjectSchemas.objectNameSchema());
		properties.add("functionGroup", ObjectSchemas.functionGroupSchema());
		JsonObject variant = new JsonObject();
		variant.addProperty("type", "string");
		variant.addProperty("description", "ATC check variant name. " + "The tool uses DEFAULT when the parameter is absent.");
		properties.add("atcVariant", variant);
		schema.add("properties", properties);
		JsonArray required = new JsonArray();
		required.add("objectType");
		required.add("objectName");
		schema.add("required", required);
		return schema;
	}

	@Override
	public String execute(JsonObject args) {
		// Resolving the session first means an unknown or ambiguous systemId throws before any
		// request reaches the server.
		AdtClient client = registry.resolveSession(args);
		String objectName = getArgument(args, "objectName");
		String objectUri = ObjectSchemas.resolveObjectUri(getArgument(args, "objectType"), objectName,
				getArgument(args, "functionGroup"));
		String variant = getArgument(args, "atcVariant");
		// A missing or empty atcVariant falls back to DEFAULT, as the input schema promises.
		if (variant == null || variant.isEmpty()) {
			variant = "DEFAULT";
		}

		// Create an ATC worklist for the check variant.
		String worklistResponse = client.send("/sap/bc/adt/atc/worklists?checkVariant=" + encode(variant), "", //$NON-NLS-1$ //$NON-NLS-2$
				"application/xml", "text/plain");

		// The response body is expected to be the plain worklist ID.
		String worklistId = worklistResponse != null ? worklistResponse.trim() : null;
		// A body starting with "<" is treated as XML and searched for the ID. An empty body also
		// ends up here, but extractWorklistId returns null for it, which triggers the exception
		// below.
		if (worklistId == null || worklistId.isEmpty() || worklistId.startsWith("<")) { //$NON-NLS-1$
			// Fall back to reading the ID from an XML response.
			worklistId = extractWorklistId(worklistResponse);
		}
		if (worklistId == null || worklistId.isEmpty()) {
			throw new RuntimeException("Failed to create ATC worklist: could not extract worklist ID from response");
		}

		// Run ATC check on the object.
		String runBody = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" //$NON-NLS-1$
				+ "<atc:run "
				+ "xmlns:atc=\"http://www.sap.com/adt/atc\" " //$NON-NLS-1$
				+ "maximumVerdicts=\"100\">\n" //$NON-NLS-1$
				+ "  <objectSets xmlns:adtcore=\"http://www.sap.com/adt/core\">\n" //$NON-NLS-1$
				+ "    <objectSet kind=\"inclusive\">\n" +
				"      <adtcore:objectReferences>\n" //$NON-NLS-1$
				+ "        <adtcore:objectReference adtcore:uri=\"" + escapeXml(objectUri) + "\" " + // $NON-NLS-1$ //$NON-NLS-2$
				"adtcore:name=\"" + escapeXml(objectName) + "\"/>\n" + //$NON-NLS-1$ //$NON-NLS-2$
				"      </adtcore:objectReferences>\n" + //$NON-NLS-1$
				"    </objectSet>\n" + //$NON-NLS-1$
				"  </objectSets>\n" + //$NON-NLS-1$
				"</atc:run>"; //$NON-NLS-1$

		// The run response is ignored; findings are read from the worklist in the next call,
		// capped by maximumVerdicts at 100.
		client.send("/sap/bc/adt/atc/runs?worklistId=" + encode(worklistId), runBody, //$NON-NLS-1$
				"application/xml", "application/xml");

		// Read the findings from the worklist.
		String path = "/sap/bc/adt/atc/worklists/" + encode(worklistId); //$NON-NLS-1$
		String report = client.fetch(path, "application/atc.worklist.v1+xml"); //$NON-NLS-1$
		return AdtResponseParser.parse(report).toString();
	}

	/**
	 * Tries the attribute worklistId, then the attribute id, then the elements worklistId and id,
	 * and the first non-empty match wins. For example, atc:worklistId="W1" yields W1 at the first
	 * step.
	 */
	private static String extractWorklistId(String response) {
		if (response == null || response.isEmpty()) {
			return null;
		}

		// Try attributes first, then elements.
		String result = extractXmlAttribute(response, "worklistId");
		if (result != null) {
			return result;
		}

		result = extractXmlAttribute(response, "id");
		if (result != null) {
			return result;
		}

		result = extractXmlElement(response, "worklistId");
		if (result != null) {
			return result;
		}

		return extractXmlElement(response, "id");
	}

	/**
	 * Returns the trimmed text between the first name=" and the next quote, or null when either is
	 * missing or the value is blank.
	 */
	private static String extractXmlAttribute(String xml, String atcWorklistId) {
		String key = atcWorklistId + "=\""; //$NON-NLS-1$
		int startIndex = xml.indexOf(key);
		if (startIndex < 0) {
			return null;
		}
		startIndex += key.length();
		int endIndex = xml.indexOf('"', startIndex);
		if (endIndex < 0) {
			return null;
		}
		String result = xml.substring(startIndex, endIndex).trim();
		return result.isEmpty() ? null : result;
	}

	private static String extractXmlElement(String xml, String atcWorklistId) {
		String openTag = "<" + atcWorklistId + ">"; //$NON-NLS-1$ //$NON-NLS-2$
		int startIndex = xml.indexOf(openTag);
		// No unprefixed element was found, so it searches for a namespaced form such as atc:id.
		if (startIndex < 0) {
			// Fall back to a namespace-prefixed element name.
			String colonTag = ":" + atcWorklistId + ">"; //$NON-NLS-1$ //$NON-NLS-2$
			startIndex = xml.indexOf(colonTag);
			if (startIndex < 0) {
				return null;
			}
			// Find the opening tag that contains the colon-prefixed name.
			int tagStart = xml.lastIndexOf('<', startIndex);
			if (tagStart < 0) {
				return null;
			}
			startIndex += colonTag.length();
			// A prefixed element ends at the next closing tag.
			int endIndex = xml.indexOf("</", startIndex); //$NON-NLS-1$
			if (endIndex < 0) {
				return null;
			}
			String result = xml.substring(startIndex, endIndex).trim();
			return result.isEmpty() ? null : result;
		}
		startIndex += openTag.length();

		String closeTag = "</" + atcWorklistId + ">"; //$NON-NLS-1$ //$NON-NLS-2$
		// Unprefixed elements end at the matching closing tag, searched only after the opening
		// tag.
		int endIndex = xml.indexOf(closeTag, startIndex);
		if (endIndex < 0) {
			return null;
		}
		String result = xml.substring(startIndex, endIndex).trim();
		return result.isEmpty() ? null : result;
	}
}
