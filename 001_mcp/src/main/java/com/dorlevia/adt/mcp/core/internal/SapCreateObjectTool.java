/*
 * Creates a new ABAP repository object through the ADT REST interface and reports the outcome as a
 * JSON string. execute validates the arguments and hands function modules to
 * FunctionModuleSupport. For all other types it runs the wizard and transport checks, then posts a
 * header-only XML document from buildSourceXml to the type's collection URI. For DTEL, DOMA, TTYP,
 * TABL, STRU and MSAG, buildPropertyMap lists the field values the object must show, and
 * createWithFields reads the object back, writes the missing fields for form-based kinds and reads
 * again. The other types get one read check through ObjectCreateSupport.verifyCreatedObject.
 */
package com.dorlevia.adt.mcp.core.internal;

import com.dorlevia.adt.mcp.tools.BridgeRegistry;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Declares no instance fields of its own, so nothing carries over from one execute call to the
 * next; the connection comes from connectionResolver, which BaseTool provides.
 */
public class SapCreateObjectTool extends BaseTool {

    private static final String TOOL_NAME = "sap_create_object";
    /**
     * The promises in this text match the code paths below: a header-only create with no source
     * and no activation, a refusal before any create, and success only after a read-back. A change
     * to either the text or those paths should keep the two in line.
     */
    private static final String DESCRIPTION =
        "Create a new ABAP object (PROG, CLAS, INTF, FUGR, FUNC, " +
        "DTEL, DOMA, TTYP, TABL, STRU, MSAG, or a CDS source: DDLS, DDLX, SRVD, DCLS, DDLA). " +
        "The tool creates the object only. It writes no source and does not activate. " +
        "sap_push_source writes a source. sap_push_message writes the messages of a new MSAG. " +
        "The tool checks the name and the transport before the create, as the Eclipse wizard does. " +
        "A refusal names the reason, and the tool creates nothing. " +
        "After the create the tool reads the object. " +
        "The create is a success only when the read shows the given values. " +
        "A new FUNC is inactive and has no signature. " +
        "A new CLAS has a test classes include.";

    // A class description has a maximum of 60 characters.
    private static final int MAX_CLASS_DESCRIPTION_LENGTH = 60;

    /**
     * The registry goes to BaseTool; this class only uses what the base class exposes, such as
     * connectionResolver, checkWriteAllowed and the argument helpers.
     */
    public SapCreateObjectTool(BridgeRegistry bridgeRegistry) {
        super(bridgeRegistry);
    }

    @Override
    public String getName() {
        return TOOL_NAME;
    }

    @Override
    public String getDescription() {
        return DESCRIPTION;
    }

    @Override
    protected JsonObject buildInputSchema() {
        // Only objectType, objectName and description are required here. The need for packageName,
        // functionGroup and transport depends on the type, so execute and the helpers it calls
        // check those fields at run time.
        JsonObject schema = new JsonObject();
        schema.addProperty("type", "object");

        JsonObject properties = new JsonObject();

        JsonObject objectType = new JsonObject();
        objectType.addProperty("type", "string");
        objectType.addProperty("description", "ABAP object type to create");
        // FUNC is listed even though it never reaches collectionPath, because execute branches off
        // to the function module path before the collection lookup.
        JsonArray objectTypeEnum = new JsonArray();
        objectTypeEnum.add("PROG");
        objectTypeEnum.add("CLAS");
        objectTypeEnum.add("INTF");
        objectTypeEnum.add("FUGR");
        objectTypeEnum.add("FUNC");
        objectTypeEnum.add("DTEL");
        objectTypeEnum.add("DOMA");
        objectTypeEnum.add("TABL");
        objectTypeEnum.add("TTYP");
        objectTypeEnum.add("STRU");
        objectTypeEnum.add("DDLS");
        objectTypeEnum.add("DDLX");
        objectTypeEnum.add("SRVD");
        objectTypeEnum.add("DCLS");
        objectTypeEnum.add("DDLA");
        objectTypeEnum.add("MSAG");
        objectType.add("enum", objectTypeEnum);
        properties.add("objectType", objectType);

        JsonObject objectName = new JsonObject();
        objectName.addProperty("type", "string");
        objectName.addProperty("description", "ABAP object name, for example ZCL_MY_CLASS.");
        properties.add("objectName", objectName);

        JsonObject packageName = new JsonObject();
        packageName.addProperty("type", "string");
        packageName.addProperty("description",
            "ABAP package name, for example ZPACKAGE. Required for every type except FUNC. " +
            "For FUNC it is optional and must equal the package of the function group.");
        properties.add("packageName", packageName);

        JsonObject functionGroup = new JsonObject();
        functionGroup.addProperty("type", "string");
        functionGroup.addProperty("description",
            "Function group of the function module. Required for objectType FUNC. " +
            "The group must exist.");
        properties.add("functionGroup", functionGroup);

        JsonObject description = new JsonObject();
        description.addProperty("type", "string");
        description.addProperty("description",
            "Short description of the object. The tool sends it as given. " +
            "A class has a maximum of 60 characters, a function module 74.");
        // A schema property holds one maxLength for all types, so it carries the larger function
        // module limit of 74. execute enforces the 60-character class limit itself through
        // MAX_CLASS_DESCRIPTION_LENGTH.
        description.addProperty("maxLength", 74);
        properties.add("description", description);

        JsonObject transport = new JsonObject();
        transport.addProperty("type", "string");
        transport.addProperty("description",
            "Transport request or task number, for example NPLK900001. " +
            "A package that records changes needs it. Without it the tool refuses " +
            "and lists the requests of the transport check. A task gives its parent request. " +
            "$TMP needs none.");
        properties.add("transport", transport);

        // Type fields (DTEL, DOMA, TTYP)
        JsonObject domainName = new JsonObject();
        domainName.addProperty("type", "string");
        domainName.addProperty("description", "Domain of the data element, for example MANDT. DTEL only.");
        properties.add("domainName", domainName);

        JsonObject dataType = new JsonObject();
        dataType.addProperty("type", "string");
        dataType.addProperty("description",
            "Predefined ABAP type, for example CHAR, NUMC, INT4. " +
            "For DTEL, DOMA, and TTYP with rowTypeKind=predefinedAbapType. Default CHAR for DTEL and " +
            "DOMA, STRING for TTYP. DTEL ignores it when domainName is set.");
        properties.add("dataType", dataType);

        JsonObject dataTypeLength = new JsonObject();
        dataTypeLength.addProperty("type", "integer");
        // The default of 1 is applied in execute through intArg, not by the schema, so the text
        // and that default value have to stay in step.
        dataTypeLength.addProperty("description",
            "Length of the data type for DTEL, DOMA, and TTYP with rowTypeKind=predefinedAbapType. Default 1.");
        properties.add("dataTypeLength", dataTypeLength);

        JsonObject dataTypeDecimals = new JsonObject();
        dataTypeDecimals.addProperty("type", "integer");
        dataTypeDecimals.addProperty("description",
            "Decimal places for DTEL, DOMA, and TTYP with rowTypeKind=predefinedAbapType. Default 0.");
        properties.add("dataTypeDecimals", dataTypeDecimals);

        // DOMA fields
        JsonObject valueTable = new JsonObject();
        valueTable.addProperty("type", "string");
        valueTable.addProperty("description", "Value table (a DDIC table). DOMA only.");
        properties.add("valueTable", valueTable);

        JsonObject fixedValues = new JsonObject();
        // Array index i becomes the path segment fixValue[i+1] in buildPropertyMap, so the first
        // element is fixValue[1].
        fixedValues.addProperty("type", "array");
        fixedValues.addProperty("description",
            "Fixed values of a domain. DOMA only. The position follows the array order.");
        JsonObject fixedValueItem = new JsonObject();
        fixedValueItem.addProperty("type", "object");
        JsonObject fvProps = new JsonObject();
        JsonObject fvLow = new JsonObject();
        fvLow.addProperty("type", "string");
        fvLow.addProperty("description", "The fixed value, or the lower bound of a range.");
        fvProps.add("low", fvLow);
        JsonObject fvHigh = new JsonObject();
        fvHigh.addProperty("type", "string");
        fvHigh.addProperty("description", "The upper bound of a range. Empty means a single value.");
        fvProps.add("high", fvHigh);
        JsonObject fvText = new JsonObject();
        fvText.addProperty("type", "string");
        fvText.addProperty("description", "The description of the fixed value.");
        fvProps.add("text", fvText);
        fixedValueItem.add("properties", fvProps);
        fixedValues.add("items", fixedValueItem);
        properties.add("fixedValues", fixedValues);

        // DTEL field labels
        JsonObject shortFieldLabel = new JsonObject();
        shortFieldLabel.addProperty("type", "string");
        shortFieldLabel.addProperty("description", "Short field label (max 10 chars). Only for DTEL.");
        // These label limits exist only in the schema. execute passes the labels on unchecked, and
        // a longer label shows up only as a mismatch or a write failure after the create.
        shortFieldLabel.addProperty("maxLength", 10);
        properties.add("shortFieldLabel", shortFieldLabel);

        JsonObject mediumFieldLabel = new JsonObject();
        mediumFieldLabel.addProperty("type", "string");
        mediumFieldLabel.addProperty("description", "Medium field label (max 20 chars). Only for DTEL.");
        mediumFieldLabel.addProperty("maxLength", 20);
        properties.add("mediumFieldLabel", mediumFieldLabel);

        JsonObject longFieldLabel = new JsonObject();
        longFieldLabel.addProperty("type", "string");
        longFieldLabel.addProperty("description", "Long field label (max 40 chars). Only for DTEL.");
        longFieldLabel.addProperty("maxLength", 40);
        properties.add("longFieldLabel", longFieldLabel);

        JsonObject headingFieldLabel = new JsonObject();
        headingFieldLabel.addProperty("type", "string");
        headingFieldLabel.addProperty("description", "Heading field label (max 55 chars). Only for DTEL.");
        headingFieldLabel.addProperty("maxLength", 55);
        properties.add("headingFieldLabel", headingFieldLabel);

        // TTYP fields
        JsonObject rowType = new JsonObject();
        rowType.addProperty("type", "string");
        rowType.addProperty("description",
            "Row type of a TTYP: a DDIC type name (a structure, a table, or a data element) when " +
            "rowTypeKind is 'dictionaryType' (the default). Required for TTYP unless rowTypeKind is " +
            "'predefinedAbapType'.");
        properties.add("rowType", rowType);

        JsonObject rowTypeKind = new JsonObject();
        rowTypeKind.addProperty("type", "string");
        JsonArray rowTypeKindEnum = new JsonArray();
        rowTypeKindEnum.add("dictionaryType");
        rowTypeKindEnum.add("predefinedAbapType");
        rowTypeKind.add("enum", rowTypeKindEnum);
        rowTypeKind.addProperty("description",
            "TTYP: 'dictionaryType' (default) reads rowType as a DDIC type name. 'predefinedAbapType' reads " +
            "dataType, dataTypeLength, and dataTypeDecimals.");
        properties.add("rowTypeKind", rowTypeKind);

        JsonObject accessType = new JsonObject();
        accessType.addProperty("type", "string");
        JsonArray accessTypeEnum = new JsonArray();
        accessTypeEnum.add("standard");
        accessTypeEnum.add("sorted");
        accessTypeEnum.add("hashed");
        accessTypeEnum.add("index");
        accessTypeEnum.add("notSpecified");
        accessType.add("enum", accessTypeEnum);
        accessType.addProperty("description",
            "Access type of the table type (TTYP). The default is standard.");
        properties.add("accessType", accessType);

        schema.add("properties", properties);

        // The remaining fields are optional in the schema even when a type needs them.
        JsonArray required = new JsonArray();
        required.add("objectType");
        required.add("objectName");
        required.add("description");
        schema.add("required", required);

        return schema;
    }

    @Override
    public String execute(JsonObject arguments) {
        // The write permission check comes before any connection is resolved, so a refused call
        // touches no system.
        String validationError = checkWriteAllowed(arguments);
        if (validationError != null) {
            return validationError;
        }
        // The client and the system name are resolved from the same arguments. systemId goes to
        // helpers whose output depends on the system, such as the content type and the service
        // definition source type.
        AdtClient client = connectionResolver.resolve(arguments);
        String systemId = connectionResolver.resolveName(arguments);

        try {
            // The emptiness checks below treat an absent argument and an empty string the same
            // way.
            String objectType = stringArg(arguments, "objectType");
            String objectName = stringArg(arguments, "objectName");
            String packageName = stringArg(arguments, "packageName");
            String description = stringArg(arguments, "description");
            String transport = stringArg(arguments, "transport");
            String functionGroup = stringArg(arguments, "functionGroup");

            // Property-backed fields (DTEL/DOMA/TTYP).
            String domainName = stringArg(arguments, "domainName");
            String dataType = stringArg(arguments, "dataType");
            // These defaults go into the property map unchanged for DOMA and for a predefined TTYP
            // row, so leaving out the length gives an expected length of 1.
            int dataTypeLength = intArg(arguments, "dataTypeLength", 1);
            int dataTypeDecimals = intArg(arguments, "dataTypeDecimals", 0);
            String shortFieldLabel = stringArg(arguments, "shortFieldLabel");
            String mediumFieldLabel = stringArg(arguments, "mediumFieldLabel");
            String longFieldLabel = stringArg(arguments, "longFieldLabel");
            String headingFieldLabel = stringArg(arguments, "headingFieldLabel");
            String valueTable = stringArg(arguments, "valueTable");
            String rowType = stringArg(arguments, "rowType");
            String rowTypeKind = stringArg(arguments, "rowTypeKind");
            String accessType = stringArg(arguments, "accessType");
            // Anything other than a JSON array counts as no fixed values, and the loop in
            // buildPropertyMap then runs zero times.
            JsonArray fixedValues = arguments.has("fixedValues") && arguments.get("fixedValues").isJsonArray()
                ? arguments.getAsJsonArray("fixedValues") : new JsonArray();

            if (objectType == null || objectType.isEmpty()) {
                throw new IllegalArgumentException("'objectType' is required.");
            }
            if (objectName == null || objectName.isEmpty()) {
                throw new IllegalArgumentException("'objectName' is required.");
            }
            // A function module may leave out the package; it belongs to its function group.
            boolean functionModule = "FUNC".equalsIgnoreCase(objectType);
            if (!functionModule && (packageName == null || packageName.isEmpty())) {
                throw new IllegalArgumentException("'packageName' is required.");
            }
            if (description == null || description.isEmpty()) {
                throw new IllegalArgumentException("'description' is required.");
            }

            // A function module takes its own create path.
            if (functionModule) {
                // This path gets the raw, not uppercased arguments and a packageName that may be
                // null. None of the later steps run for it: the class length check, the wizard
                // checks, the transport check and the read-back all belong to the other path.
                return FunctionModuleSupport.create(client, systemId, objectName,
                        functionGroup, packageName, description, transport);
            }

            // The tool refuses an oversized class description before the create.
            if ("CLAS".equalsIgnoreCase(objectType) && description.length() > MAX_CLASS_DESCRIPTION_LENGTH) {
                JsonObject error = new JsonObject();
                error.addProperty("success", false);
                error.addProperty("error", "The description of a class has a maximum of "
                        + MAX_CLASS_DESCRIPTION_LENGTH + " characters. The description has "
                        + description.length() + " characters. The tool created nothing.");
                return error.toString();
            }

            // The type is uppercased before normalizing, so normalizeObjectType only needs
            // uppercase cases; a name like zcl_demo becomes ZCL_DEMO.
            String type = normalizeObjectType(objectType.toUpperCase());
            String name = objectName.toUpperCase();
            String pkg = packageName.toUpperCase();

            // A null collection means the type has no create endpoint. FUNC is rejected here as
            // well, so this path can never post a function module.
            String collection = AdtUris.collectionPath(type);
            if (collection == null || "FUNC".equals(type)) {
                throw new IllegalArgumentException("Unsupported object type: " + type +
                        ". Supported types: PROG, CLAS, INTF, FUGR, DTEL, DOMA, TABL, TTYP, STRU, " +
                        "DDLS, DDLX, SRVD, DCLS, DDLA, MSAG.");
            }
            // The same URI serves the transport check, the description of an occupying object
            // after a failed create, and the final verify read.
            String expectedPath = AdtUris.objectUri(type, name);

            // The checks of the wizard come first. A refusal creates nothing.
            String wizardRefusal = ObjectCreateSupport.validateObject(client, systemId, type, name, pkg, description);
            if (wizardRefusal != null) {
                return errorJson(wizardRefusal);
            }
            // The outcome may carry a number other than the one given. Every later step uses
            // transportOutcome.transportRequest, not the argument.
            ObjectCreateSupport.TransportOutcome transportOutcome = ObjectCreateSupport.checkTransport(
                    client, systemId, expectedPath, name, pkg, transport);
            // A non-null error refuses the create. A note means the transport was accepted and the
            // note is carried into the result.
            if (transportOutcome.error != null) {
                return errorJson(transportOutcome.error);
            }

            // The content type is looked up per system, while the accept type depends only on the
            // object type.
            String contentType = ObjectCreateSupport.contentTypeForObject(client, systemId, type);
            String createAccept = ObjectCreateSupport.createAcceptTypeFor(type);

            // The document carries only the name, description, package and a few type attributes.
            // The fields in the property map are not part of it, which is why createWithFields may
            // write them afterwards.
            String xml = buildSourceXml(client, systemId, type, name, pkg, description);
            String createUri = collection;
            // Example: a resolved request NPLK900001 gives collection + "?corrNr=NPLK900001". An
            // empty or null request, as for $TMP, leaves the URI bare.
            if (transportOutcome.transportRequest != null && !transportOutcome.transportRequest.isEmpty()) {
                createUri += "?corrNr=" + urlEncode(transportOutcome.transportRequest);
            }

            // This returns null for PROG, CLAS, INTF, FUGR and the CDS types, and that null
            // selects the plain verify path below.
            Map<String, String> properties = buildPropertyMap(type, description, domainName, dataType,
                    dataTypeLength, dataTypeDecimals, shortFieldLabel, mediumFieldLabel,
                    longFieldLabel, headingFieldLabel, valueTable, fixedValues,
                    rowType, rowTypeKind, accessType);

            String createResp;
            try {
                // The create goes to createUri as the branches above left it.
                String finalCreateUri = createUri;
                // The response body is kept for the success result; any RuntimeException from the
                // post is handled below rather than by the outer catch.
                createResp = client.post(finalCreateUri, xml, contentType, createAccept, null);
            } catch (RuntimeException createError) {
                // A failed create also names what occupies the name.
                int status = AdtClient.statusOf(createError);
                JsonObject error = new JsonObject();
                error.addProperty("success", false);
                error.addProperty("error", "The create of " + name + " failed: "
                        + (status > 0 ? "HTTP " + status + " " : "") + createError.getMessage()
                        + " " + ObjectCreateSupport.describeExistingObject(
                                client, systemId, expectedPath, name, transportOutcome.transportRequest));
                return error.toString();
            }

            // createWithFields builds its own result, which may contain a "note" about the field
            // write. The transport note is added under the separate key "transportNote", so the
            // two notes never overwrite each other.
            if (properties != null) {
                return addTransportNote(createWithFields(client, systemId, type, name, pkg,
                        description, transportOutcome.transportRequest, properties), transportOutcome.note);
            }

            // The read after the create decides the success.
            String verifyProblem = ObjectCreateSupport.verifyCreatedObject(client, expectedPath, name);
            if (verifyProblem != null) {
                return errorJson(verifyProblem);
            }

            JsonObject result = new JsonObject();
            result.addProperty("success", true);
            result.addProperty("objectType", type);
            result.addProperty("objectName", name);
            result.addProperty("packageName", pkg);
            result.addProperty("description", description);
            // The reported transport is the resolved request, which may differ from the argument,
            // for example a task that gave its parent request.
            if (transportOutcome.transportRequest != null && !transportOutcome.transportRequest.isEmpty()) {
                result.addProperty("transport", transportOutcome.transportRequest);
            }
            // The include element that classXml sends is the reason for this message.
            if (type.equals("CLAS")) {
                // The test classes include comes with the create.
                result.addProperty("message", "The class has a test classes include.");
            }
            if (transportOutcome.note != null) {
                result.addProperty("note", transportOutcome.note);
            }
            // The raw create response is passed through only when the server sent a body.
            if (createResp != null && !createResp.isEmpty()) {
                result.addProperty("response", createResp);
            }
            return result.toString();
        } catch (Exception e) {
            JsonObject error = new JsonObject();
            error.addProperty("success", false);
            error.addProperty("error", e.getMessage());
            return error.toString();
        }
    }

    /**
     * Builds the same success=false shape that the inline error objects in execute use.
     */
    private static String errorJson(String message) {
        JsonObject error = new JsonObject();
        error.addProperty("success", false);
        error.addProperty("error", message);
        return error.toString();
    }

    /** Adds the transport note to a result object; a null note leaves it unchanged. */
    private static String addTransportNote(String json, String note) {
        // A null note returns the input string untouched; otherwise the JSON is parsed, extended
        // and serialized again.
        if (note == null) {
            return json;
        }
        JsonObject result = JsonParser.parseString(json).getAsJsonObject();
        result.addProperty("transportNote", note);
        return result.toString();
    }

    // --- Source XML builders ---

    private static String normalizeObjectType(String objectType) {
        switch (objectType) {
            case "DOMAIN":
                return "DOMA";
            case "MSAG":
            case "MESSAGE_CLASS":
                return "MSAG";
            default:
                return objectType;
        }
    }

    /**
     * Each case fixes the root element, its namespace and the ADT type code. TABL and STRU share
     * the blueSource root and differ only in TABL/DT against TABL/DS. An unknown type throws, and
     * execute turns that into a failure JSON.
     */
    static String buildSourceXml(AdtClient client, String systemId, String objectType,
                                 String objectName, String packageName, String description) {
        switch (objectType) {
            case "PROG":
                return programXml(client, objectName, packageName, description);
            case "CLAS":
                return classXml(client, objectName, packageName, description);
            case "INTF":
                return interfaceXml(client, objectName, packageName, description);
            case "FUGR":
                return functionGroupXml(client, objectName, packageName, description);
            case "DTEL":
                return buildXmlTemplate("blue:wbobj", "xmlns:blue=\"http://www.sap.com/wbobj/dictionary/dtel\"",
                        client, objectName, packageName, description, "DTEL/DE", "");
            case "DOMA":
                return buildXmlTemplate("doma:domain", "xmlns:doma=\"http://www.sap.com/dictionary/domain\"",
                        client, objectName, packageName, description, "DOMA/DD", "");
            case "TTYP":
                return buildXmlTemplate("ttyp:tableType", "xmlns:ttyp=\"http://www.sap.com/dictionary/tabletype\"",
                        client, objectName, packageName, description, "TTYP/DA", "");
            case "TABL":
                return buildXmlTemplate("blue:blueSource", "xmlns:blue=\"http://www.sap.com/wbobj/blue\"",
                        client, objectName, packageName, description, "TABL/DT", "");
            case "STRU":
                return buildXmlTemplate("blue:blueSource", "xmlns:blue=\"http://www.sap.com/wbobj/blue\"",
                        client, objectName, packageName, description, "TABL/DS", "");
            case "DDLS":
                return buildXmlTemplate("ddl:ddlSource", "xmlns:ddl=\"http://www.sap.com/adt/ddic/ddlsources\"",
                        client, objectName, packageName, description, "DDLS/DF", "");
            case "DDLX":
                return buildXmlTemplate("ddlx:ddlxSource", "xmlns:ddlx=\"http://www.sap.com/adt/ddic/ddlxsources\"",
                        client, objectName, packageName, description, "DDLX/EX", "");
            case "DCLS":
                return buildXmlTemplate("dcl:dclSource", "xmlns:dcl=\"http://www.sap.com/adt/acm/dclsources\"",
                        client, objectName, packageName, description, "DCLS/DL", "");
            case "DDLA":
                return buildXmlTemplate("ddla:ddlaSource", "xmlns:ddla=\"http://www.sap.com/adt/ddic/ddlasources\"",
                        client, objectName, packageName, description, "DDLA/ADF", "");
            case "SRVD": {
                // The source type of the service definition, when the system names one.
                String sourceType = ObjectCreateSupport.srvdSourceTypeName(client, systemId);
                String extra = sourceType != null
                        ? " srvd:srvdSourceType=\"" + escapeXml(sourceType) + "\""
                        : "";
                return buildXmlTemplate("srvd:srvdSource", "xmlns:srvd=\"http://www.sap.com/adt/ddic/srvdsources\"",
                        client, objectName, packageName, description, "SRVD/SRV", extra);
            }
            case "MSAG":
                return buildXmlTemplate("mc:messageClass", "xmlns:mc=\"http://www.sap.com/adt/MessageClass\"",
                        client, objectName, packageName, description, "MSAG/N", "");
            default:
                throw new IllegalArgumentException("Unsupported object type: " + objectType);
        }
    }

    /**
     * Only packageName is escaped here. The name and description reach the XML through
     * describeObject, whose output is placed right after the closing quote of the adtcore
     * namespace, so it has to bring its own leading space. extraAttrs goes just before the closing
     * bracket of the start tag for the same reason.
     */
    private static String buildXmlTemplate(String rootElement, String namespace,
                                           AdtClient client, String name, String packageName,
                                           String description, String typeCode, String extraAttrs) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><" + rootElement + " " + namespace +
                " xmlns:adtcore=\"http://www.sap.com/adt/core\"" +
                ObjectCreateSupport.describeObject(client, description, name, typeCode) +
                extraAttrs + "><adtcore:packageRef adtcore:name=\"" +
                escapeXml(packageName) + "\"/></" + rootElement + ">";
    }

    // --- Property-backed create (DTEL / DOMA / TTYP / TABL / STRU / MSAG) ---

    private static final String VALUE_TABLE_NAME_PATH = "content/valueInformation/valueTableRef/@name";
    private static final String VALUE_TABLE_TYPE_PATH = "content/valueInformation/valueTableRef/@type";

    /**
     * The fields that the read after the create must show, path to given value. Zero-valued
     * numbers count, so the length arguments are always set.
     *
     * @return the properties, or {@code null} for a type without a property-backed create
     */
    static Map<String, String> buildPropertyMap(String type, String description, String domainName,
                                                String dataType, int dataTypeLength, int dataTypeDecimals,
                                                String shortFieldLabel, String mediumFieldLabel,
                                                String longFieldLabel, String headingFieldLabel,
                                                String valueTable, JsonArray fixedValues,
                                                String rowType, String rowTypeKind, String accessType) {
        // Insertion order is kept, so the reported fields follow the order below and the fixed
        // values keep their array order.
        Map<String, String> properties = new LinkedHashMap<>();
        switch (type) {
            case "DTEL":
                // A set domain gives the type; else the predefined ABAP type does.
                properties.put("@description", description);
                // With a domain, no data type, length or decimals are expected, so the read is not
                // checked for them.
                if (domainName != null && !domainName.isEmpty()) {
                    properties.put("dataElement/typeKind", "domain");
                    properties.put("dataElement/typeName", domainName.toUpperCase());
                } else {
                    // Without a dataType all three values fall back together. Example:
                    // dataTypeLength 10 with no dataType expects CHAR, length 1, decimals 0, so
                    // the given 10 is not used.
                    boolean builtIn = dataType != null && !dataType.isEmpty();
                    properties.put("dataElement/typeKind", "predefinedAbapType");
                    properties.put("dataElement/dataType",
                            builtIn ? dataType.toUpperCase() : "CHAR");
                    properties.put("dataElement/dataTypeLength",
                            String.valueOf(builtIn ? dataTypeLength : 1));
                    properties.put("dataElement/dataTypeDecimals",
                            String.valueOf(builtIn ? dataTypeDecimals : 0));
                }
                // Only null skips a label; an empty string is still expected and compared.
                putIfPresent(properties, "dataElement/shortFieldLabel", shortFieldLabel);
                putIfPresent(properties, "dataElement/mediumFieldLabel", mediumFieldLabel);
                putIfPresent(properties, "dataElement/longFieldLabel", longFieldLabel);
                putIfPresent(properties, "dataElement/headingFieldLabel", headingFieldLabel);
                return properties;
            case "DOMA":
            case "DOMAIN":
                properties.put("@description", description);
                // Length and decimals are set whatever their value. Example: dataType "numc" with
                // length 8 expects NUMC, "8" and "0".
                properties.put("content/typeInformation/datatype",
                        dataType != null && !dataType.isEmpty() ? dataType.toUpperCase() : "CHAR");
                properties.put("content/typeInformation/length", String.valueOf(dataTypeLength));
                properties.put("content/typeInformation/decimals", String.valueOf(dataTypeDecimals));
                if (valueTable != null && !valueTable.isEmpty()) {
                    // The write after the create decides on the presence of the name key.
                    properties.put(VALUE_TABLE_NAME_PATH, valueTable.toUpperCase());
                }
                // Example: the second element {"low":"A"} gives fixValue[2]/low = A, with empty
                // high and text, because absent keys become empty strings.
                for (int i = 0; i < fixedValues.size(); i++) {
                    JsonObject fv = fixedValues.get(i).getAsJsonObject();
                    String pathPrefix = "content/valueInformation/fixValues/fixValue[" + (i + 1) + "]/";
                    properties.put(pathPrefix + "low", fv.has("low") ? fv.get("low").getAsString() : "");
                    properties.put(pathPrefix + "high", fv.has("high") ? fv.get("high").getAsString() : "");
                    properties.put(pathPrefix + "text", fv.has("text") ? fv.get("text").getAsString() : "");
                }
                return properties;
            case "TTYP":
                properties.put("@description", description);
                // Only the exact value predefinedAbapType selects the built-in branch; any other
                // kind is stored as given and expects a rowType/typeName.
                String kind = rowTypeKind != null && !rowTypeKind.isEmpty()
                        ? rowTypeKind : "dictionaryType";
                properties.put("rowType/typeKind", kind);
                if ("predefinedAbapType".equals(kind)) {
                    properties.put("rowType/builtInType/dataType",
                            dataType != null && !dataType.isEmpty() ? dataType.toUpperCase() : "STRING");
                    properties.put("rowType/builtInType/length", String.valueOf(dataTypeLength));
                    properties.put("rowType/builtInType/decimals", String.valueOf(dataTypeDecimals));
                } else {
                    // A null rowType expects an empty type name.
                    properties.put("rowType/typeName", rowType != null ? rowType.toUpperCase() : "");
                }
                // The access type is stored as given, without uppercasing, and standard is the
                // default.
                properties.put("accessType",
                        accessType != null && !accessType.isEmpty() ? accessType : "standard");
                return properties;
            case "MESSAGE_CLASS":
            case "MSAG":
            case "STRU":
            case "TABL":
                // For these types the read-back checks only the description.
                properties.put("@description", description);
                return properties;
            default:
                // Null tells execute to use verifyCreatedObject instead of createWithFields.
                return null;
        }
    }

    private static void putIfPresent(Map<String, String> properties, String key, String value) {
        // Only a null value is skipped, so an empty string still becomes an expected value.
        if (value != null) {
            properties.put(key, value);
        }
    }

    /** Values match in ABAP terms: the number 5 is the field value 0000000005 of a DDIC field. */
    static boolean sameValue(String remote, String given) {
        // A field the read lacks never matches, so it lands in the unmatched set.
        if (remote == null) {
            return false;
        }
        // Digit-only strings are compared as integers of any size: "0000000005" and "5" match.
        // Anything else must match exactly and with the same case, which is why buildPropertyMap
        // uppercases type names.
        if (remote.matches("\\d+") && given.matches("\\d+")) {
            return new BigInteger(remote).equals(new BigInteger(given));
        }
        return remote.equals(given);
    }

    /**
     * Reads the created object and compares it with the given fields. For a form-based type,
     * fields the read does not show are written after the create (LOCK, PUT, UNLOCK, no
     * activation), and the object is read again.
     */
    private String createWithFields(AdtClient client, String systemId, String type, String name, String packageName,
            String description, String transport, Map<String, String> properties) {
        // The kind decides the read endpoint, the content and media types, and whether a write
        // after the create is allowed.
        ObjectTypes.ObjectKind kind = resolveObjectKind(type);
        // The header fields are set before any read, so every exit below reports them.
        JsonObject result = new JsonObject();
        result.addProperty("objectType", type);
        result.addProperty("objectName", name);
        result.addProperty("packageName", packageName);
        result.addProperty("description", description);
        if (transport != null && !transport.isEmpty()) {
            result.addProperty("transport", transport);
        }

        // The read decides whether the create set the given fields.
        XmlParser.DdicVersion current = fetchObjectState(client, systemId, kind, name);
        Map<String, String> missing = unmatchedFields(current, properties);
        String note = null;
        // Only FORM-category kinds get the write. Other kinds go straight to the report below,
        // where any mismatch makes the call fail.
        if (!missing.isEmpty() && kind.category == ObjectTypes.Category.FORM) {
            // Each spec has the form "path = value", for example "content/typeInformation/length =
            // 8".
            List<String> specs = new ArrayList<>();
            for (Map.Entry<String, String> field : missing.entrySet()) {
                specs.add(field.getKey() + " = " + field.getValue());
            }
            // Example: a value table ZTAB adds the specs valueTableRef/@name = ZTAB and
            // valueTableRef/@type = TABL/DT.
            if (missing.containsKey(VALUE_TABLE_NAME_PATH)) {
                // The value table reference also needs its type.
                specs.add(VALUE_TABLE_TYPE_PATH + " = TABL/DT");
            }
            String endpoint = kind.pathFor(name);
            String contentType = DdicReader.contentTypeFor(client, systemId, kind);
            XmlParser.FieldChangeSet changes;
            try {
                // The changes are worked out against the first read. A parse failure stops before
                // any lock or write and reports the version that was read.
                changes = XmlParser.applyChanges(current, specs, name);
            } catch (XmlParser.DdicParseException e) {
                result.addProperty("success", false);
                result.addProperty("version", current.version());
                result.addProperty("error", "The object " + name
                        + " exists, but the read does not show the given fields, and the tool cannot write them: "
                        + e.getMessage());
                return result.toString();
            }
            String mediaType = DdicReader.mediaTypeOf(kind);
            // SourceWriter gets a supplier, not a finished document, so the same changes can be
            // applied to a fresh fetch made during the write. A parse failure there is reported as
            // SourceChangedException.
            SourceWriter.SourceSupplier baseline = () -> {
                NamedValue raw = client.fetchValue(endpoint, mediaType);
                try {
                    return XmlParser.writeFields(
                            XmlParser.parseVersion(raw.getName(), kind), changes);
                } catch (XmlParser.DdicParseException e) {
                    throw new SourceWriter.SourceChangedException(e.getMessage());
                }
            };
            // The false flag goes to SourceWriter with the resolved transport. Its answer is a
            // JSON string in which an "error" key means the write failed.
            String response = new SourceWriter(client).write(endpoint, name, transport, false,
                    contentType, mediaType, baseline);
            JsonObject writeResult = JsonParser.parseString(response).getAsJsonObject();
            if (writeResult.has("error")) {
                result.addProperty("success", false);
                result.addProperty("version", current.version());
                result.addProperty("error", "The object " + name
                        + " exists. The create sent the header only, as the Eclipse wizard does. The write of "
                        + String.join(", ", missing.keySet()) + " after the create failed: "
                        + writeResult.get("error").getAsString());
                return result.toString();
            }
            // The note names the written paths, so a caller can see which fields did not come from
            // the create itself.
            note = "The create sent the header only, as the Eclipse wizard does. The tool wrote "
                    + String.join(", ", missing.keySet())
                    + " after the create (LOCK, PUT, UNLOCK, no activation).";
            // Second read: a field that still differs after a successful write makes the call fail
            // below.
            current = fetchObjectState(client, systemId, kind, name);
            missing = unmatchedFields(current, properties);
        }

        result.addProperty("version", current.version());
        JsonArray filledFields = new JsonArray();
        // Every expected path is listed with the value the read shows, for example
        // "dataElement/dataType = CHAR", or "(missing)" when the read has no such field.
        for (String path : properties.keySet()) {
            String value = current.value(path);
            filledFields.add(path + " = " + (value == null ? "(missing)" : value));
        }
        result.add("fields", filledFields);
        if (note != null) {
            result.addProperty("note", note);
        }
        // Example entry: "dataElement/dataType = CHAR (given NUMC)"; the call then reports failure
        // even though the object exists.
        if (!missing.isEmpty()) {
            List<String> differing = new ArrayList<>();
            for (Map.Entry<String, String> field : missing.entrySet()) {
                String value = current.value(field.getKey());
                differing.add(field.getKey() + " = " + (value == null ? "(missing)" : value)
                        + " (given " + field.getValue() + ")");
            }
            result.addProperty("success", false);
            result.addProperty("error", "The object " + name
                    + " exists, but the read shows other values: " + String.join("; ", differing) + ".");
            return result.toString();
        }
        result.addProperty("success", true);
        result.addProperty("message", "The object " + name + " exists in version " + current.version()
                + ". The read shows the given fields.");
        return result.toString();
    }

    /** Reads a created object and parses its type-specific version state. */
    private static XmlParser.DdicVersion fetchObjectState(AdtClient client, String systemId,
            ObjectTypes.ObjectKind kind, String name) {
        // A message class is read with a plain GET and its own media type; every other kind goes
        // through DdicReader.
        if (kind.category == ObjectTypes.Category.MESSAGE_CLASS) {
            String response = client.get(kind.pathFor(name), "application/vnd.sap.adt.mc.messageclass+xml");
            return XmlParser.parseVersion(response, kind);
        }
        return DdicReader.fetchDdicObject(client, systemId, kind, name, null).versionInfo;
    }

    /** The given fields the read does not show, path to given value, ABAP-typed comparison. */
    private static Map<String, String> unmatchedFields(XmlParser.DdicVersion current,
            Map<String, String> properties) {
        // Keeps the order of the property map, so reports and write specs list fields in the same
        // order.
        Map<String, String> missing = new LinkedHashMap<>();
        for (Map.Entry<String, String> field : properties.entrySet()) {
            if (!sameValue(current.value(field.getKey()), field.getValue())) {
                missing.put(field.getKey(), field.getValue());
            }
        }
        return missing;
    }

    /**
     * TABL and STRU use a separate properties kind; DOMAIN and MESSAGE_CLASS map onto the same
     * kinds as DOMA and MSAG.
     */
    private static ObjectTypes.ObjectKind resolveObjectKind(String type) {
        switch (type) {
            case "DOMAIN":
                return ObjectTypes.kindOf("DOMA");
            case "MESSAGE_CLASS":
            case "MSAG":
                return ObjectTypes.messageClassKind();
            case "TABL":
            case "STRU":
                return ObjectTypes.propertiesKind(type);
            default:
                return ObjectTypes.kindOf(type);
        }
    }

    /**
     * The program header carries only the name, description and package, with type code PROG/P.
     */
    private static String programXml(AdtClient client, String name, String packageName, String description) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
                "<program:abapProgram xmlns:program=\"http://www.sap.com/adt/programs/programs\" " +
                "xmlns:adtcore=\"http://www.sap.com/adt/core\"" +
                ObjectCreateSupport.describeObject(client, description, name, "PROG/P") +
                "><adtcore:packageRef adtcore:name=\"" + escapeXml(packageName) +
                "\"/></program:abapProgram>";
    }

    /**
     * Every class is created final and public, with an empty superclass reference and a
     * testclasses include element. That element is why the success result mentions the test
     * classes include.
     */
    private static String classXml(AdtClient client, String name, String packageName, String description) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
                "<class:abapClass xmlns:class=\"http://www.sap.com/adt/oo/classes\" " +
                "xmlns:adtcore=\"http://www.sap.com/adt/core\"" +
                ObjectCreateSupport.describeObject(client, description, name, "CLAS/OC") +
                " class:final=\"true\" class:visibility=\"public\">" +
                "<adtcore:packageRef adtcore:name=\"" + escapeXml(packageName) + "\"/>" +
                "<class:include adtcore:name=\"CLAS/OC\" adtcore:type=\"CLAS/OC\" class:includeType=\"testclasses\"/>" +
                "<class:superClassRef/>" +
                "</class:abapClass>";
    }

    /**
     * Same header shape as a program, with type code INTF/OI.
     */
    private static String interfaceXml(AdtClient client, String name, String packageName, String description) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
                "<intf:abapInterface xmlns:intf=\"http://www.sap.com/adt/oo/interfaces\" " +
                "xmlns:adtcore=\"http://www.sap.com/adt/core\"" +
                ObjectCreateSupport.describeObject(client, description, name, "INTF/OI") +
                "><adtcore:packageRef adtcore:name=\"" + escapeXml(packageName) +
                "\"/></intf:abapInterface>";
    }

    /**
     * Same header shape as a program, with type code FUGR/F. A function module later needs this
     * group to exist.
     */
    private static String functionGroupXml(AdtClient client, String name, String packageName, String description) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
                "<group:abapFunctionGroup xmlns:group=\"http://www.sap.com/adt/functions/groups\" " +
                "xmlns:adtcore=\"http://www.sap.com/adt/core\"" +
                ObjectCreateSupport.describeObject(client, description, name, "FUGR/F") +
                "><adtcore:packageRef adtcore:name=\"" + escapeXml(packageName) +
                "\"/></group:abapFunctionGroup>";
    }

}
