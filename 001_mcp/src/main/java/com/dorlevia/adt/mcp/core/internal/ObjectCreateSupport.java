/*
 * Builds and checks the parts of an object create against an ADT system. It chooses the body and
 * Accept media types for each object type, writes the adtcore attributes, runs the name validation
 * and the transport check before the create, and reads the object back after the create or after a
 * failed one. Content types come from what the system's collection links offer, through
 * AdtLinkResolver, with fixed types for object types that are not probed. validateObject and
 * checkTransport report refusals as a message or a TransportOutcome, while a system that lacks a
 * needed service type raises IllegalStateException. All members are static and keep no state
 * between calls.
 */
package com.dorlevia.adt.mcp.core.internal;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Static holder only; the private constructor below keeps it from being instantiated.
 */
final class ObjectCreateSupport {

	/**
	 * The versioned media types are listed newest first, and contentTypeForObject passes them to
	 * chooseContentType in that order, with the unversioned type as the last argument.
	 */
	private static final String PROGRAMS_V3 = "application/vnd.sap.adt.programs.programs.v3+xml";
	private static final String PROGRAMS_V2 = "application/vnd.sap.adt.programs.programs.v2+xml";
	private static final String PROGRAMS = "application/vnd.sap.adt.programs.programs+xml";
	private static final String CLASSES_V4 = "application/vnd.sap.adt.oo.classes.v4+xml";
	private static final String CLASSES_V3 = "application/vnd.sap.adt.oo.classes.v3+xml";
	private static final String CLASSES_V2 = "application/vnd.sap.adt.oo.classes.v2+xml";
	private static final String CLASSES = "application/vnd.sap.adt.oo.classes+xml";
	private static final String INTERFACES_V5 = "application/vnd.sap.adt.oo.interfaces.v5+xml";
	private static final String INTERFACES_V4 = "application/vnd.sap.adt.oo.interfaces.v4+xml";
	private static final String INTERFACES_V3 = "application/vnd.sap.adt.oo.interfaces.v3+xml";
	private static final String INTERFACES_V2 = "application/vnd.sap.adt.oo.interfaces.v2+xml";
	private static final String INTERFACES = "application/vnd.sap.adt.oo.interfaces+xml";
	private static final String FUNCTION_GROUPS_V3 = "application/vnd.sap.adt.functions.groups.v3+xml";
	private static final String FUNCTION_GROUPS_V2 = "application/vnd.sap.adt.functions.groups.v2+xml";
	private static final String FUNCTION_GROUPS = "application/vnd.sap.adt.functions.groups+xml";
	private static final String DDL_SOURCE = "application/vnd.sap.adt.ddlSource+xml";
	private static final String DDL_SOURCE_V2 = "application/vnd.sap.adt.ddlSource.v2+xml";
	private static final String DDLX = "application/vnd.sap.adt.ddic.ddlx.v1+xml";
	private static final String SRVD = "application/vnd.sap.adt.ddic.srvd.v1+xml";
	private static final String DCL_SOURCE = "application/vnd.sap.adt.dclSource+xml";
	private static final String DDLA = "application/vnd.sap.adt.ddic.ddla.v1+xml";
	private static final String BLUES = "application/vnd.sap.adt.blues.v2+xml";

	private ObjectCreateSupport() {
	}

	/**
	 * Maps the dictionary types to an ObjectKind: TABL and STRU through propertiesKind, and DTEL,
	 * TTYP and DOMA through kindOf. Any other type gives null, which the default branches below
	 * read as "not a dictionary type". A null objectType throws NullPointerException from the
	 * string switch.
	 */
	static ObjectTypes.ObjectKind findSourceHandler(String objectType) {
		return switch (objectType) {
			case "TABL", "STRU" -> ObjectTypes.propertiesKind(objectType);
			case "DTEL", "TTYP" -> ObjectTypes.kindOf(objectType);
			case "DOMA" -> ObjectTypes.kindOf(objectType);
			default -> null;
		};
	}

	static String contentTypeForObject(AdtClient client, String system, String objectType) {
		// The collection path is computed for every type, including the ones below that never
		// probe it (DCLS, MSAG, SRVD, DDLA).
		String url = AdtUris.collectionPath(objectType);
		return switch (objectType) {
			// PROG, CLAS, INTF and FUGR resolve the collection link and hand chooseContentType the
			// preference list plus the unversioned type.
			case "PROG" -> AdtLinkResolver.chooseContentType(
					AdtLinkResolver.resolveLink(client, system, url, "PROG objects"),
					List.of(PROGRAMS_V3, PROGRAMS_V2),
					PROGRAMS);
			case "CLAS" -> AdtLinkResolver.chooseContentType(
					AdtLinkResolver.resolveLink(client, system, url, "CLAS objects"),
					List.of(CLASSES_V4, CLASSES_V3, CLASSES_V2),
					CLASSES);
			case "INTF" -> AdtLinkResolver.chooseContentType(
					AdtLinkResolver.resolveLink(client, system, url, "INTF objects"),
					List.of(INTERFACES_V5, INTERFACES_V4,
							INTERFACES_V3, INTERFACES_V2),
					INTERFACES);
			case "FUGR" -> AdtLinkResolver.chooseContentType(
					AdtLinkResolver.resolveLink(client, system, url, "FUGR objects"),
					List.of(FUNCTION_GROUPS_V3, FUNCTION_GROUPS_V2),
					FUNCTION_GROUPS);
			// DDLS checks only the first offered type. If nothing is offered, the unversioned type
			// is used. If the first type is one of the two known DDL types, it is used as offered.
			// Anything else throws before a create request is sent. For example, offered
			// [ddlSource.v2+xml, ...] yields ddlSource.v2+xml.
			case "DDLS" -> {
				var ddls = AdtLinkResolver.resolveLink(client, system, url, "DDLS objects");
				if (ddls.offered.isEmpty()) {
					yield DDL_SOURCE;
				}
				String known = ddls.offered.get(0);
				if (!DDL_SOURCE.equals(known) && !DDL_SOURCE_V2.equals(known)) {
					throw new IllegalStateException("The system " + system + " offers the DDLS type "
							+ known + ", which EPOD does not know. EPOD sent no request.");
				}
				yield known;
			}
			case "DCLS" -> DCL_SOURCE;
			case "DDLX" -> {
				var ddlx = AdtLinkResolver.resolveLink(client, system, url, "DDLX objects");
				// The BLUES check runs before the empty check, so a system that offers this create
				// form is refused even if it also offers DDLX.
				if (ddlx.offers(BLUES)) {
					throw new IllegalStateException("The system " + system
							+ " offers the server-driven create of DDLX ("
							+ BLUES + "). EPOD does not support this create. "
							+ "EPOD sent no request.");
				}
				if (ddlx.offered.isEmpty()) {
					yield DDLX;
				}
				// When types are offered, the DDLX type must be among them, or requireContentType
				// decides the outcome.
				yield AdtLinkResolver.requireContentType(client, system, "DDLX", url, List.of(DDLX));
			}
			// MSAG sends plain XML without probing the system.
			case "MSAG" -> "application/xml";
			case "SRVD" -> SRVD;
			case "DDLA" -> DDLA;
			// Dictionary kinds ask DdicReader for the system's type. Every other unlisted type is
			// rejected as unsupported.
			default -> {
				ObjectTypes.ObjectKind kind = findSourceHandler(objectType);
				if (kind != null) {
					yield DdicReader.contentTypeFor(client, system, kind);
				}
				throw new IllegalArgumentException("Unsupported object type: " + objectType);
			}
		};
	}

	/** The Accept type for the object type, or null when none is known. */
	static String createAcceptTypeFor(String objectType) {
		// For DDLS the header value names both DDL types, v2 first, separated by a comma.
		return switch (objectType) {
			case "DDLS" -> DDL_SOURCE_V2 + ", " + DDL_SOURCE;
			case "DCLS" -> DCL_SOURCE;
			case "DDLX" -> DDLX;
			case "SRVD" -> SRVD;
			case "DDLA" -> DDLA;
			// Dictionary kinds take their fixed media type from DdicReader. PROG, CLAS, INTF, FUGR
			// and MSAG fall through findSourceHandler to null.
			default -> {
				ObjectTypes.ObjectKind kind = findSourceHandler(objectType);
				if (kind != null) {
					yield DdicReader.mediaTypeOf(kind);
				}
				yield null;
			}
		};
	}

	/**
	 * Returns only an attribute fragment that starts with a space, for use inside a start tag; it
	 * has no element of its own.
	 */
	static String describeObject(AdtClient client, String description, String name, String type) {
		String language = client.getLanguage();
		StringBuilder xml = new StringBuilder();
		xml.append(" adtcore:description=\"").append(BaseTool.escapeXml(description)).append("\"");
		// The login language is written twice, as language and masterLanguage, and both are left
		// out when the language is null or empty.
		if (language != null && !language.isEmpty()) {
			xml.append(" adtcore:language=\"").append(BaseTool.escapeXml(language)).append("\"");
		}
		xml.append(" adtcore:name=\"").append(BaseTool.escapeXml(name)).append("\"");
		xml.append(" adtcore:type=\"").append(type).append("\"");
		if (language != null && !language.isEmpty()) {
			xml.append(" adtcore:masterLanguage=\"").append(BaseTool.escapeXml(language)).append("\"");
		}
		String masterSystem = client.getMasterSystem();
		if (masterSystem != null && !masterSystem.isEmpty()) {
			xml.append(" adtcore:masterSystem=\"").append(BaseTool.escapeXml(masterSystem)).append("\"");
		}
		// The user name is upper-cased with Locale.ROOT so the default locale cannot change the
		// letters, for example "dev" becomes responsible="DEV".
		String responsible = client.getUser();
		if (responsible != null && !responsible.isEmpty()) {
			xml.append(" adtcore:responsible=\"")
					.append(BaseTool.escapeXml(responsible.toUpperCase(java.util.Locale.ROOT))).append("\"");
		}
		return xml.toString();
	}

	/** The Accept header of the named items read. */
	static final String NAMED_ITEMS_ACCEPT =
			"application/vnd.sap.adt.nameditems.v1+xml, application/xml";

	/**
	 * The service definition source type of the system, read from the collection
	 * graph node. Returns null when the system offers none and "S" when it offers
	 * several.
	 */
	static String srvdSourceTypeName(AdtClient client, String system) {
		// The collection is looked up by category and term. When it is absent, null is returned
		// and no read is sent.
		var types = AdtLinkResolver.findCollection(client, system,
				"http://www.sap.com/wbobj/raps", "srvd/sourceTypes");
		if (types == null) {
			return null;
		}
		String listing;
		try {
			// A failed read becomes an IllegalStateException that carries the HTTP status when one
			// is known (status > 0).
			listing = client.get(types.href, NAMED_ITEMS_ACCEPT);
		} catch (RuntimeException e) {
			int status = AdtClient.statusOf(e);
			throw new IllegalStateException("The read of the service definition types failed: "
					+ (status > 0 ? "HTTP " + status + " " : "") + e.getMessage()
					+ " EPOD sent no create request.", e);
		}
		// A null body is passed on as an empty string. The name elements are matched in any
		// namespace and at any depth of the listing.
		NodeList names = XmlParser.parse(listing == null ? "" : listing)
				.getElementsByTagNameNS("*", "name");
		List<String> values = new ArrayList<>();
		for (int index = 0; index < names.getLength(); index++) {
			values.add(names.item(index).getTextContent().trim());
		}
		if (values.isEmpty()) {
			return null;
		}
		// One name is returned as is, and two or more collapse to "S". For example, a listing with
		// names A and B returns "S".
		return values.size() > 1 ? "S" : values.get(0);
	}

	private static final String AS_TYPE = "application/vnd.sap.as+xml";
	private static final String STATUS_MESSAGE_TYPE =
			"application/vnd.sap.as+xml;charset=UTF-8;dataname=com.sap.adt.StatusMessage";
	/**
	 * The two check-data types differ only in the spaces after the semicolons. checkTransport
	 * passes the spaced form with its body and the unspaced form in the slot that validateObject
	 * uses for its Accept type.
	 */
	static final String TRANSPORT_CHECK_DATA_TYPE =
			"application/vnd.sap.as+xml; charset=UTF-8; dataname=com.sap.adt.transport.service.checkData";
	static final String TRANSPORT_CHECK_DATA_ALT_TYPE =
			"application/vnd.sap.as+xml;charset=UTF-8;dataname=com.sap.adt.transport.service.checkData";

	/**
	 * Builds "?k=v&k=v" in the map's iteration order. Keys are appended raw and values go through
	 * AdtUris.encode; an empty map gives "". For example, {objname=ZTEST, description=d} gives
	 * "?objname=ZTEST&description=" followed by the encoded d.
	 */
	private static String queryString(java.util.Map<String, String> parameters) {
		StringBuilder query = new StringBuilder();
		for (var entry : parameters.entrySet()) {
			query.append(query.length() == 0 ? '?' : '&')
					.append(entry.getKey()).append('=').append(AdtUris.encode(entry.getValue()));
		}
		return query.toString();
	}

	/**
	 * A LinkedHashMap keeps the order objname, packagename, description, so an objtype added by a
	 * caller lands last in the query.
	 */
	private static java.util.Map<String, String> objectParams(
			String name, String packageName, String description) {
		java.util.Map<String, String> parameters = new java.util.LinkedHashMap<>();
		parameters.put("objname", name);
		parameters.put("packagename", packageName);
		parameters.put("description", description);
		return parameters;
	}

	/**
	 * Unlike objectParams, objtype comes first here and there is no package.
	 */
	private static java.util.Map<String, String> typeParams(
			String objectType, String name, String description) {
		java.util.Map<String, String> parameters = new java.util.LinkedHashMap<>();
		parameters.put("objtype", objectType);
		parameters.put("objname", name);
		parameters.put("description", description);
		return parameters;
	}

	/**
	 * Each code is used both as the objtype query value and as the prefix of the link term
	 * "<code>/validation". Null means the type has no validation of this kind.
	 */
	private static String validationTypeCode(String objectType) {
		return switch (objectType) {
			case "DOMA" -> "domadd";
			case "DTEL" -> "dtelde";
			case "TABL" -> "tabldt";
			case "STRU" -> "tablds";
			case "TTYP" -> "ttypda";
			case "SRVD" -> "srvdsrv";
			case "DDLX" -> "ddlxex";
			case "DDLA" -> "ddlaadf";
			default -> null;
		};
	}

	/**
	 * DOMA, DTEL, TABL, STRU and TTYP, and anything else, use the dictionary category.
	 */
	private static String categoryUrlFor(String objectType) {
		return switch (objectType) {
			case "SRVD" -> "http://www.sap.com/wbobj/raps";
			case "DDLX", "DDLA" -> "http://www.sap.com/wbobj/cds";
			default -> "http://www.sap.com/wbobj/dictionary";
		};
	}

	/**
	 * A validation request: its URL, its Accept type and whether the answer is a
	 * status message whose severity is rated.
	 */
	static final class ValidationRequest {
		/**
		 * The full request URL, query string included.
		 */
		final String url;
		final String contentType;
		/**
		 * True only for the DDLS, DCLS and FUGR requests. validateObject reads the body only when
		 * it is set.
		 */
		final boolean statusCheck;

		ValidationRequest(String url, String contentType, boolean statusCheck) {
			this.url = url;
			this.contentType = contentType;
			this.statusCheck = statusCheck;
		}
	}

	/**
	 * The validation request of the object type, or null when the type has none.
	 */
	static ValidationRequest validationRequestFor(AdtClient client, String system, String objectType,
			String name, String packageName, String description) {
		return switch (objectType) {
			case "PROG" -> {
				// The fixed path is handed to requireCollection as the fallback for this term.
				var collection = AdtLinkResolver.requireCollection(client, system,
						"http://www.sap.com/adt/categories/programs", "validation",
						"/sap/bc/adt/programs/validation", "the program validation");
				var params = objectParams(name, packageName, description);
				// The program type code is added after the three common parameters.
				params.put("objtype", "PROG/P");
				yield new ValidationRequest(collection.href + queryString(params),
						"application/vnd.sap.as+xml;charset=UTF-8;dataname=com.sap.adt.programs.validation", false);
			}
			// Classes and interfaces use a fixed URL without any collection lookup; only the
			// objtype value differs.
			case "CLAS", "INTF" -> {
				var params = objectParams(name, packageName, description);
				params.put("objtype", "CLAS".equals(objectType) ? "CLAS/OC" : "INTF/OI");
				yield new ValidationRequest(
						"/sap/bc/adt/oo/validation/objectname" + queryString(params),
						"application/vnd.sap.as+xml;charset=UTF-8;dataname=com.sap.adt.oo.clifname.check", false);
			}
			case "DDLS", "DCLS" -> {
				boolean ddls = "DDLS".equals(objectType);
				String category = ddls ? "http://www.sap.com/adt/categories/ddic/ddlsources"
						: "http://www.sap.com/adt/categories/acm/dclsources";
				String rel = category + "/validation";
				String fallback = ddls ? "/sap/bc/adt/ddic/ddl/validation"
						: "/sap/bc/adt/acm/dcl/validation";
				var collection = AdtLinkResolver.requireCollection(client, system, category, "validation",
						fallback, "the " + objectType + " validation");
				// The validation template is a link whose rel is the category plus "/validation".
				// It stays null when the collection has no such link.
				var template = collection.link(rel);
				String templateUrl = template != null ? template.href : null;
				// The built-in template is used only when the system is not read through
				// discovery. A discovering system that lacks the link gets no guessed URL.
				if (templateUrl == null && !AdtLinkResolver.usesDiscovery(client, system)) {
					templateUrl = fallback + "{?objname,packagename,description,template}";
				}
				// Without a template, DCLS simply skips validation, while DDLS stops the create
				// with an exception.
				if (templateUrl == null) {
					if (!ddls) {
						// DCLS goes without validation.
						yield null;
					}
					throw new IllegalStateException("The system " + system
							+ " has no DDLS validation template (" + rel + "). "
							+ "EPOD sent no request.");
				}
				// The template is filled with objname, packagename and description.
				yield new ValidationRequest(
						AdtLinkResolver.expand(templateUrl,
								objectParams(name, packageName, description)),
						STATUS_MESSAGE_TYPE, true);
			}
			case "FUGR" -> {
				var collection = AdtLinkResolver.requireCollection(client, system,
						"http://www.sap.com/adt/categories/functions", "validation",
						"/sap/bc/adt/functions/validation", "the function validation");
				var params = objectParams(name, packageName, description);
				params.put("objtype", "FUGR/F");
				yield new ValidationRequest(collection.href + queryString(params),
						STATUS_MESSAGE_TYPE, true);
			}
			// The message class check sends no package and no object type.
			case "MSAG" -> {
				var params = new java.util.LinkedHashMap<String, String>();
				params.put("objname", name);
				params.put("description", description);
				yield new ValidationRequest(
						"/sap/bc/adt/messageclass/validation" + queryString(params),
						"application/vnd.sap.as+xml;charset=UTF-8;dataname=COM.SAP.ADT.MESSAGECLASS.VALIDATION", false);
			}
			// Types without a code, for example SRVD's neighbours outside the switch, give null
			// and are created without validation.
			default -> {
				String typeCode = validationTypeCode(objectType);
				if (typeCode == null) {
					yield null;
				}
				var collection = AdtLinkResolver.requireCollection(client, system, categoryUrlFor(objectType),
						typeCode + "/validation", AdtUris.collectionPath(objectType) + "/validation",
						"the " + objectType + " validation");
				var params = typeParams(typeCode, name, description);
				// DDLX is the only coded type that also sends its package, appended after the
				// description.
				if ("DDLX".equals(objectType)) {
					params.put("packagename", packageName);
				}
				yield new ValidationRequest(collection.href + queryString(params),
						AS_TYPE, false);
			}
		};
	}

	/**
	 * Runs the validation of the object before the create and returns the error
	 * message, or null.
	 */
	static String validateObject(AdtClient client, String system, String objectType, String name,
			String packageName, String description) {
		// Exceptions from building the request, such as the DDLS template error, are not caught
		// here and reach the caller.
		var request = validationRequestFor(client, system, objectType, name, packageName, description);
		if (request == null) {
			return null;
		}
		String body;
		try {
			// The validation is a POST with no body and no body type; only the Accept type is set.
			body = client.post(request.url, null, null, request.contentType);
		} catch (RuntimeException e) {
			// A failed POST is returned as a message rather than thrown, so the caller stops
			// before the create.
			int status = AdtClient.statusOf(e);
			return "The validation of " + name + " failed: "
					+ (status > 0 ? "HTTP " + status + " " : "") + e.getMessage()
					+ " EPOD sent no create request.";
		}
		// For requests without statusCheck, any successful POST passes and the body is ignored.
		if (request.statusCheck) {
			// Only a STOP severity blocks the create.
			String[] status = JsonResponses.parseStatusMessage(body);
			// status[0] holds the severity and status[1] the text. An unparsable answer (null) or
			// any severity below STOP lets the create go on.
			if (status != null
					&& MessageSeverity.parseSeverity(status[0]) == MessageSeverity.Severity.STOP) {
				// An empty text is replaced by the severity, for example "severity STOP".
				return "The validation of " + name + " failed: " + (status[1].isEmpty()
						? "severity " + status[0] : status[1]) + " EPOD sent no create request.";
			}
			return null;
		}
		return null;
	}

	/**
	 * A non-null error blocks the create. Without an error, transportRequest may still be null,
	 * which means the create goes out without a request, and note explains any change to the
	 * requested request.
	 */
	static final class TransportOutcome {
		final String transportRequest;
		final String note;
		final String error;

		TransportOutcome(String transportRequest, String note, String error) {
			this.transportRequest = transportRequest;
			this.note = note;
			this.error = error;
		}
	}

	/** The transport check body of the given package. */
	static String transportRequestBody(String packageName, String objectUrl) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
				+ "<asx:abap xmlns:asx=\"http://www.sap.com/abapxml\" version=\"1.0\">"
				+ "<asx:values><DATA>"
				+ "<PGMID/><OBJECT/><OBJECTNAME/>"
				+ "<DEVCLASS>" + BaseTool.escapeXml(packageName) + "</DEVCLASS>"
				+ "<SUPER_PACKAGE/><RECORD_CHANGES/><OPERATION>I</OPERATION>"
				+ "<URI>" + BaseTool.escapeXml(objectUrl) + "</URI>"
				+ "</DATA></asx:values></asx:abap>";
	}

	/**
	 * Runs the transport check before the create and rates its answer: refused
	 * checks block, an object lock wins over the requested request, a package that
	 * records no changes drops the requested request, and a recording package without
	 * a requested request blocks with the offered requests. Requires the transport
	 * service graph nodes on the system.
	 */
	static TransportOutcome checkTransport(AdtClient client, String system, String objectUrl,
			String objectName, String packageName, String requestedTransport) {
		// Both CTS graph nodes must exist, otherwise the check is refused before any request is
		// sent.
		if (!AdtLinkResolver.hasNode(client, system, "COM.SAP.CTS", "service",
				"the transport check")
				|| !AdtLinkResolver.hasNode(client, system, "COM.SAP.CTS", "resource",
				"the transport check")) {
			return new TransportOutcome(null, null,
					"The system " + system + " has no transport service (graph nodes "
							+ "COM.SAP.CTS/service and "
							+ "COM.SAP.CTS/resource). EPOD sent no create request.");
		}
		var checks = AdtLinkResolver.requireCollection(client, system,
				"http://www.sap.com/adt/categories/cts",
				"transportchecks", "/sap/bc/adt/cts/transportchecks", "the transport check");
		String xml;
		try {
			xml = client.post(checks.href, transportRequestBody(packageName, objectUrl),
					TRANSPORT_CHECK_DATA_TYPE, TRANSPORT_CHECK_DATA_ALT_TYPE);
		} catch (RuntimeException e) {
			int status = AdtClient.statusOf(e);
			return new TransportOutcome(null, null,
					"The transport check of " + objectName + " failed: "
							+ (status > 0 ? "HTTP " + status + " " : "") + e.getMessage()
							+ " EPOD sent no create request.");
		}
		var result = TransportCheckResult.parse(xml);
		// The requested request is trimmed and upper-cased. A null request becomes "", which the
		// steps below treat as "none requested".
		String requested = requestedTransport == null
				? "" : requestedTransport.trim().toUpperCase(java.util.Locale.ROOT);
		// Any result other than "S" blocks the create, with the error texts joined by spaces or,
		// when there are none, the raw result code.
		if (!"S".equals(result.result)) {
			String reason = result.messages.isEmpty() ? "result " + result.result
					: String.join(" ", result.messages);
			return new TransportOutcome(null, null,
					"The transport check of " + objectName + " refused the create: " + reason
							+ " EPOD sent no create request.");
		}
		// The first locking request is used whatever was requested. A note is added only when a
		// different request was asked for. For example, requested " abc " becomes "ABC", and a
		// lock in XYZ gives XYZ with a note.
		if (!result.lockedRequests.isEmpty()) {
			String locking = result.lockedRequests.get(0);
			String note = !requested.isEmpty() && !requested.equals(locking)
					? "The object " + objectName + " is locked in request " + locking
							+ ". EPOD used this request, not " + requested + "." : null;
			return new TransportOutcome(locking, note, null);
		}
		// A package that does not record changes is created without any request; the note appears
		// only if one was asked for.
		if (!result.recording) {
			String note = requested.isEmpty() ? null
					: "The package " + packageName + " records no changes. EPOD sent the create "
							+ "without the request " + requested + ".";
			return new TransportOutcome(null, note, null);
		}
		// A recording package with no requested request blocks the create and lists the offered
		// requests as "NUMBER (user, text)", joined by "; ".
		if (requested.isEmpty()) {
			return new TransportOutcome(null, null,
					"The package " + packageName + " needs a transport request. The transport "
							+ "check offers: " + (result.requests.isEmpty() ? "no request"
							: String.join("; ", result.requests)) + ". 'transport' takes one "
							+ "of them. EPOD sent no create request.");
		}
		// A requested task is replaced by its parent request.
		String requestXml;
		try {
			requestXml = TransportLockChecker.fetchRequest(client, requested);
		} catch (RuntimeException e) {
			int status = AdtClient.statusOf(e);
			return new TransportOutcome(null, null, "The read of " + requested + " failed: "
					+ (status > 0 ? "HTTP " + status + " " : "") + e.getMessage()
					+ " EPOD sent no create request.");
		}
		// A non-null parent means the requested number is a task, and its parent request is used
		// in its place.
		String parent = TransportLockChecker.findParentTask(requestXml, requested);
		if (parent != null) {
			return new TransportOutcome(parent, requested + " is a task. EPOD used its request "
					+ parent + " for the create.", null);
		}
		return new TransportOutcome(requested, null, null);
	}

	/**
	 * The answer of the transport request check.
	 */
	static final class TransportCheckResult {
		/**
		 * Starts empty, so an answer without RESULT fails the "S" test in checkTransport.
		 */
		String result = "";
		/**
		 * True only when RECORDING reads exactly "X".
		 */
		boolean recording;
		/**
		 * Holds only the texts of messages with severity E or A.
		 */
		final List<String> messages = new ArrayList<>();
		final List<String> requests = new ArrayList<>();
		final List<String> lockedRequests = new ArrayList<>();

		/**
		 * A null answer is parsed as an empty string. All lookups are by local tag name across the
		 * whole document.
		 */
		static TransportCheckResult parse(String xml) {
			var r = new TransportCheckResult();
			var doc = XmlParser.parse(xml == null ? "" : xml);
			r.result = childText(doc.getDocumentElement(), "RESULT");
			r.recording = "X".equals(childText(doc.getDocumentElement(), "RECORDING"));
			NodeList messageList = doc.getElementsByTagName("CTS_MESSAGE");
			for (int index = 0; index < messageList.getLength(); index++) {
				var message = (Element) messageList.item(index);
				if ("E".equals(childText(message, "SEVERITY"))
						|| "A".equals(childText(message, "SEVERITY"))) {
					r.messages.add(childText(message, "TEXT"));
				}
			}
			NodeList requestList = doc.getElementsByTagName("CTS_REQUEST");
			for (int index = 0; index < requestList.getLength(); index++) {
				var request = (Element) requestList.item(index);
				String number = childText(request, "TRKORR");
				// Requests and locks without a TRKORR number are skipped.
				if (!number.isEmpty()) {
					r.requests.add(number + " (" + childText(request, "AS4USER")
							+ ", " + childText(request, "AS4TEXT") + ")");
				}
			}
			NodeList lockList = doc.getElementsByTagName("CTS_OBJECT_LOCK");
			for (int index = 0; index < lockList.getLength(); index++) {
				String number = childText((Element) lockList.item(index), "TRKORR");
				if (!number.isEmpty()) {
					r.lockedRequests.add(number);
				}
			}
			return r;
		}

		/**
		 * Returns the trimmed text of the first descendant with that tag in document order, at any
		 * depth rather than only direct children, or "" when there is none.
		 */
		private static String childText(Element parent, String name) {
			NodeList list = parent.getElementsByTagName(name);
			return list.getLength() > 0 ? list.item(0).getTextContent().trim() : "";
		}
	}

	/**
	 * Reads the created object back after the create. Returns the error message, or
	 * null when the object reads back.
	 */
	static String verifyCreatedObject(AdtClient client, String url, String name) {
		// Only the success of the read matters; the body is discarded, and the Accept type comes
		// from ContentTypes.acceptFor.
		try {
			client.get(url, ContentTypes.acceptFor(url));
			return null;
		} catch (RuntimeException e) {
			int status = AdtClient.statusOf(e);
			return "The create request finished, but the read of " + name + " failed: "
					+ (status > 0 ? "HTTP " + status + " " : "") + e.getMessage();
		}
	}

	/**
	 * Describes an object after a failed create: whether it exists and, where known,
	 * its request. The request comes from the transport properties collection when the
	 * system has it, otherwise the requested request is checked against its object list.
	 */
	static String describeExistingObject(
			AdtClient client, String system, String url, String name, String requestedTransport) {
		// A 404 means the failed create left no object. Any other read error is reported as such,
		// without a claim about existence.
		try {
			client.get(url, ContentTypes.acceptFor(url));
		} catch (RuntimeException e) {
			int status = AdtClient.statusOf(e);
			if (status == 404) {
				return "The object " + name + " does not exist.";
			}
			return "The read of " + name + " after the failed create failed: "
					+ (status > 0 ? "HTTP " + status + " " : "") + e.getMessage();
		}
		String memberRequest = null;
		// When the transport properties collection exists, it is asked for the object's request by
		// URI.
		if (AdtLinkResolver.findCollectionByUrl(client, system,
				"/sap/bc/adt/repository/informationsystem/objectproperties/transports") != null) {
			try {
				memberRequest = transportNumberOf(client.get(
						"/sap/bc/adt/repository/informationsystem/objectproperties/transports?uri="
								+ AdtUris.encode(url),
						"application/vnd.sap.adt.repository.trproperties.result.v1+xml"));
			} catch (RuntimeException ignored) {
				memberRequest = null;
			}
		} else if (requestedTransport != null && !requestedTransport.isEmpty()) {
			try {
				if (TransportLockChecker.hasAbapObject(
						TransportLockChecker.fetchRequest(client, requestedTransport), name)) {
					memberRequest = requestedTransport.toUpperCase(java.util.Locale.ROOT);
				}
			} catch (RuntimeException ignored) {
				memberRequest = null;
			}
		}
		return "The object " + name + " exists"
				+ (memberRequest != null ? " in request " + memberRequest : "") + ".";
	}

	/** The number of the first transport element of the properties result that has one. */
	static String transportNumberOf(String xml) {
		// Transport elements are matched in any namespace. A null body is parsed as an empty
		// string.
		NodeList transports = XmlParser.parse(
				xml == null ? "" : xml).getElementsByTagNameNS("*", "transport");
		for (int index = 0; index < transports.getLength(); index++) {
			var transport = (Element) transports.item(index);
			// getAttribute returns "" for an absent attribute, so an empty value leads to a second
			// try with the literal name "tpr:number".
			String number = transport.getAttribute("number");
			if (number.isEmpty()) {
				number = transport.getAttribute("tpr:number");
			}
			if (!number.isEmpty()) {
				return number;
			}
		}
		// Null when no transport element has a number.
		return null;
	}

}
