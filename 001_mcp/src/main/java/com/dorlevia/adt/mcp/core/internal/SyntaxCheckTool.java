package com.dorlevia.adt.mcp.core.internal;

import com.dorlevia.adt.mcp.tools.BridgeRegistry;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Runs a syntax check for an ABAP object and returns the check messages with
 * their line numbers.
 *
 * <p>Without {@code source} the tool checks the object itself. When no inactive
 * version exists, it checks the active version, names that decision, and gives a
 * note.</p>
 *
 * <p>With {@code source} the tool sends a text to check in place of the saved
 * text. The server checks the sent text and writes nothing into the system.
 * Optional parameters send more includes of a class, one method block, an
 * include of a function group or a program, or the XML of a DDIC object.</p>
 */
public class SyntaxCheckTool extends BaseTool {

    /**
     * Object types with includes: they allow the parameters {@code includeType},
     * {@code moreSources}, and {@code element}.
     */
    private static final Set<String> classTypes = Set.of("CLAS", "CLASS");

    /**
     * Object types of a function group: they allow the parameter {@code include}
     * with {@code source}.
     */
    private static final Set<String> functionGroupTypes = Set.of("FUGR", "FUNCTION_GROUP");

    /**
     * Object types without a text that the tool can send: a call with
     * {@code source} is refused.
     */
    private static final Set<String> noTextTypes = Set.of("SRVB", "ENQU");

    /**
     * The content type for reading a saved source.
     */
    private static final String plainTextContentType = "text/plain";

    public SyntaxCheckTool(BridgeRegistry registry) {
        super(registry);
    }

    @Override
    public String getName() {
        return "sap_syntax_check";
    }

    @Override
    public String getDescription() {
        return "Run a syntax check on an ABAP object. The result holds errors, warnings, "
                + "and their line numbers. 'source' checks a text that is not saved: the "
                + "tool writes nothing, and the line numbers point into the sent text. "
                + "sap_check_object runs a syntax check, ATC, and unit tests in one call "
                + "with a compact result.";
    }

    @Override
    protected JsonObject buildInputSchema() {
        JsonObject schema = new JsonObject();
        schema.addProperty("type", "object");
        JsonObject props = new JsonObject();
        props.add("objectType", AdtUris.objectTypeSchema());
        props.add("objectName", AdtUris.objectNameSchema());
        props.add("functionGroup", AdtUris.functionGroupProperty());
        props.add("version", versionSchema());
        props.add("source",
                stringProperty("A text to check in place of the saved text: the complete "
                        + "main source, one class include with 'includeType', the main program of "
                        + "a FUGR, one FUGR include with 'include', or the XML of a DTEL, DOMA, "
                        + "or TTYP. For TABL and STRU the tool also sends the saved properties. "
                        + "The tool saves nothing and sets no lock. The object must exist. The "
                        + "tool checks a type only when the reporters list of the system names "
                        + "it."));
        JsonObject includeType = stringProperty("For CLAS with 'source': the include that 'source' replaces. Default main.");
        JsonArray includeTypes = new JsonArray();
        for (String include : ClassIncludes.INCLUDE_TYPES) {
            includeTypes.add(include);
        }
        includeType.add("enum", includeTypes);
        props.add("includeType", includeType);
        JsonObject moreSources = new JsonObject();
        moreSources.addProperty("type", "object");
        moreSources.addProperty("description",
                "For CLAS with 'source': more includes for the same check, for example "
                        + "{\"testclasses\": \"...\"}. The server checks all sent includes together.");
        JsonObject moreValue = new JsonObject();
        moreValue.addProperty("type", "string");
        moreSources.add("additionalProperties", moreValue);
        props.add("moreSources", moreSources);
        props.add("include",
                stringProperty("PROG: a program include. The check runs in the context "
                        + "of its main program, with or without 'source'. FUGR with 'source': "
                        + "one include of the group, for example LZMCP_DP_FGTOP, and 'source' "
                        + "is the complete text of that include. Without 'include', 'source' is "
                        + "the main program of the group."));
        props.add("mainProgram",
                stringProperty("The main program (a program or a function group) of a "
                        + "program include that has several main programs. Without it the tool "
                        + "lists the main programs."));
        props.add("element",
                stringProperty("For CLAS with 'source': the name of one method. 'source' "
                        + "is then the METHOD ... ENDMETHOD block. The tool puts the block into "
                        + "the saved main source and gives the line numbers in the sent block."));
        schema.add("properties", props);
        JsonArray required = new JsonArray();
        required.add("objectType");
        required.add("objectName");
        schema.add("required", required);
        return schema;
    }

    /**
     * Adds the check run service to the endpoints that the call needs.
     */
    @Override
    protected List<EndpointSpec> describeEndpoints(JsonObject arguments) {
        List<EndpointSpec> base = super.describeEndpoints(arguments);
        // The check run service is needed in addition to the endpoints of the base tool.
        base.add(new EndpointSpec("/sap/bc/adt/checkruns", "the check run"));
        return base;
    }

    @Override
    public String execute(JsonObject arguments) {
        return checkRequest(arguments, null);
    }

    /**
     * Checks one object. {@code sharedLocator} is a locator that a caller passes
     * in; with {@code null} the tool builds its own where a check without a sent
     * text needs one.
     */
    String checkRequest(JsonObject arguments, AdtMemberLocator sharedLocator) {
        String source = stringArg(arguments, "source");
        String includeType = stringArg(arguments, "includeType");
        String element = stringArg(arguments, "element");
        String include = stringArg(arguments, "include");
        JsonObject moreSources = arguments.has("moreSources") && arguments.get("moreSources").isJsonObject()
                ? arguments.getAsJsonObject("moreSources") : null;
        // An empty 'moreSources' object is handled like a missing one. A value that is not an
        // object is ignored.
        boolean hasMoreSources = moreSources != null && moreSources.size() > 0;
        boolean hasIncludeType = includeType != null && !includeType.isEmpty();
        boolean hasElement = element != null && !element.isEmpty();
        boolean hasInclude = include != null && !include.isEmpty();

        String objectType = stringArg(arguments, "objectType");
        String mainProgram = stringArg(arguments, "mainProgram");
        boolean isProgram = objectType != null
                && ("PROG".equalsIgnoreCase(objectType) || "PROGRAM".equalsIgnoreCase(objectType));
        // 'mainProgram' names the context of a program include; any other call
        // with it is refused.
        if (mainProgram != null && !mainProgram.isEmpty() && (!isProgram || !hasInclude)) {
            throw new IllegalArgumentException("'mainProgram' applies to PROG with 'include'. "
                    + "The tool checked nothing.");
        }

        // A program include is checked in the context of its main program. This
        // holds with and without 'source', so it runs before the include paths of
        // a function group and before the plain branch below.
        if (isProgram && hasInclude) {
            if (hasIncludeType || hasMoreSources || hasElement) {
                throw new IllegalArgumentException("'includeType', 'moreSources', and 'element' apply to CLAS only. "
                        + "The tool checked nothing.");
            }
            return checkProgramInclude(arguments, source, include, mainProgram, sharedLocator);
        }

        if (source == null) {
            // Without a text the parameters that choose or replace an include
            // make no sense.
            if (hasIncludeType || hasMoreSources || hasElement || hasInclude) {
                throw new IllegalArgumentException(
                        "'includeType', 'moreSources', 'element', and 'include' need 'source'. "
                                + "The tool checked nothing.");
            }
            return checkSavedObject(arguments, sharedLocator);
        }

        // The type is upper-cased here, so the match with FUGR or FUNCTION_GROUP ignores case.
        boolean isFunctionGroup = objectType != null && functionGroupTypes.contains(objectType.toUpperCase(Locale.ROOT));

        // With 'source', 'include' is an FUGR include: the include is never
        // combined with includeType or moreSources.
        if (hasInclude && !isFunctionGroup) {
            throw new IllegalArgumentException("'include' applies to FUGR only. "
                    + "The tool checked nothing.");
        }
        if (hasInclude) {
            if (hasIncludeType || hasMoreSources || hasElement) {
                throw new IllegalArgumentException("'includeType', 'moreSources', and 'element' apply to CLAS only. "
                        + "The tool checked nothing.");
            }
            return checkFunctionGroupInclude(arguments, source, include);
        }

        // The include name is lowercased here because ClassIncludes.INCLUDE_TYPES and the include
        // map are compared in lowercase. Without 'includeType' the text replaces 'main'.
        return checkSourceText(arguments, source, hasIncludeType ? includeType.toLowerCase(Locale.ROOT) : "main",
                hasMoreSources ? moreSources : null, hasElement ? element : null);
    }

    /**
     * Checks the saved version of the object and reads the result.
     *
     * @param arguments the arguments of the original call
     * @param locator the shared locator, or null
     * @return the JSON result naming the checked version
     */
    private String checkSavedObject(JsonObject arguments, AdtMemberLocator locator) {
        // Without a sent text the server checks the saved version, so no artifacts are passed.
        AdtClient client = connectionResolver.resolve(arguments);
        String objectUrl = objectUri(arguments);
        String requested = stringArg(arguments, "version");
        boolean explicitVersion = requested != null && !requested.isBlank();
        String version;
        String note = null;
        // A blank 'version' counts as absent. The inactive version is preferred when one exists,
        // and the note explains a fall back to the active one.
        if (explicitVersion) {
            version = requested;
        } else if (ObjectStatus.isObjectInactive(client, objectUrl)) {
            version = "inactive";
        } else {
            version = "active";
            note = "The object has no inactive version.";
        }

        String checkBody = CheckRuns.runCheck(client, objectUrl, version, null);

        JsonObject result = new JsonObject();
        result.addProperty("version", version);
        if (note != null) {
            result.addProperty("note", note);
        }
        return finishResult(result, checkBody, false, 0, 0,
                locator != null ? locator : new AdtMemberLocator(client, connectionResolver.resolveName(arguments)));
    }

    /**
     * Builds the list of artifacts with the sent text and runs the check.
     *
     * @param arguments the arguments of the original call
     * @param source the sent text
     * @param sourceInclude the include that the text replaces
     * @param moreSources more sent includes, or null
     * @param element the name of the member whose block the sent text is
     * @return the JSON result
     */
    private String checkSourceText(JsonObject arguments, String source, String sourceInclude, JsonObject moreSources,
            String element) {
        String objectType = stringArg(arguments, "objectType");
        String objectName = stringArg(arguments, "objectName");
        String adtType = AdtUris.normalizeType(objectType);
        if (adtType == null) {
            throw new IllegalArgumentException("Unsupported object type: " + objectType + ". "
                    + "The tool checked nothing.");
        }
        if (noTextTypes.contains(adtType)) {
            throw new IllegalArgumentException("EPOD has no text of " + adtType + " to send. "
                    + "The tool checked nothing.");
        }

        boolean isClassType = classTypes.contains(adtType);
        // A type other than CLAS can only replace its main source. Any include choice, extra
        // include or method block is therefore refused.
        if (!isClassType && (!"main".equals(sourceInclude) || moreSources != null || element != null)) {
            throw new IllegalArgumentException("'includeType', 'moreSources', and 'element' apply to CLAS only. "
                    + "The tool checked nothing.");
        }
        List<String> includeNames = ClassIncludes.INCLUDE_TYPES;
        if (!includeNames.contains(sourceInclude)) {
            throw new IllegalArgumentException("Unknown includeType '" + sourceInclude + "'. "
                    + "Includes: " + String.join(", ", includeNames) + ". The tool checked nothing.");
        }
        // 'element' replaces one method of the main include only.
        if (element != null && !"main".equals(sourceInclude)) {
            throw new IllegalArgumentException("'element' replaces a method of the main include. "
                    + "A call with includeType and element is refused. The tool checked nothing.");
        }

        // The includes whose text is sent; 'source' always replaces sourceInclude.
        List<String> sentIncludes = new ArrayList<String>();
        sentIncludes.add(sourceInclude);
        if (moreSources != null) {
            for (String name : moreSources.keySet()) {
                String lower = name.toLowerCase(Locale.ROOT);
                if (!includeNames.contains(lower)) {
                    throw new IllegalArgumentException("Unknown include '" + name + "' in 'moreSources'. "
                            + "Includes: " + String.join(", ", includeNames) + ". The tool checked nothing.");
                }
                // The keys are compared after lowercasing. A key that names the include already
                // sent in 'source' is refused. So is a second key that differs from an earlier key
                // only in case.
                if (sentIncludes.contains(lower)) {
                    throw new IllegalArgumentException("The include '" + lower + "' is in 'source' and in "
                            + "'moreSources'. The tool checked nothing.");
                }
                JsonElement value = moreSources.get(name);
                // The value must be a primitive because getAsString reads it when the artifacts
                // are built. An array or object is refused before anything is read.
                if (!value.isJsonPrimitive()) {
                    throw new IllegalArgumentException("The value of '" + name + "' in 'moreSources' must be a text. "
                            + "The tool checked nothing.");
                }
                sentIncludes.add(lower);
            }
        }

        AdtClient client = connectionResolver.resolve(arguments);
        String sid = connectionResolver.resolveName(arguments);
        String objectUrl = objectUri(arguments);
        String normalizedName = objectName.toUpperCase(Locale.ROOT);

        // A type without a check reporter gets a "no check" result before
        // anything else is read.
        String reporterType = JsonResponses.reporterTypeOf(adtType);
        // This runs before any read of the object, so an unsupported type returns a "no check"
        // result even when the object does not exist.
        String unsupportedResult = noCheckResult(client, sid, adtType, reporterType);
        if (unsupportedResult != null) {
            return unsupportedResult;
        }

        // The include list of a class is read only when a sent include other
        // than 'main' has to be mapped. A 404 means the object does not exist.
        Map<String, String> knownIncludes = null;
        // The include list is read only when a class sends an include other than 'main'. Otherwise
        // knownIncludes stays null, which resolveIncludeUri accepts because it answers 'main'
        // without the map.
        boolean classIncludesRead = false;
        if (isClassType) {
            for (String include : sentIncludes) {
                if (!"main".equals(include)) {
                    classIncludesRead = true;
                    break;
                }
            }
        }
        if (classIncludesRead) {
            String includesText;
            try {
                // A 404 on the include list is the first sign that the class does not exist, and
                // it gives the "missing" result instead of an exception.
                includesText = client.get(objectUrl, ContentTypes.acceptFor(objectUrl));
            } catch (RuntimeException ex) {
                if (AdtClient.statusOf(ex) == 404) {
                    return missingObjectResult(normalizedName, sid);
                }
                throw ex;
            }
            // Every sent include other than 'main' must be in the class's include list. An unknown
            // one is refused before any check runs.
            knownIncludes = ClassIncludes.readIncludes(objectUrl, JsonResponses.parse(includesText, objectUrl));
            // An include that the class does not have is refused before the check.
            for (String include : sentIncludes) {
                if (!"main".equals(include) && !knownIncludes.containsKey(include)) {
                    throw new IllegalArgumentException(
                            ClassIncludes.noIncludeMessage(normalizedName, include, knownIncludes.keySet())
                                    + " The tool checked nothing.");
                }
            }
        }

        String requested = stringArg(arguments, "version");
        boolean explicitVersion = requested != null && !requested.isBlank();
        String version;
        String versionNote = null;
        if (explicitVersion) {
            version = requested;
        } else {
            try {
                // A 404 from the status lookup means the object does not exist. Other errors pass
                // on to the caller.
                if (ObjectStatus.isObjectInactive(client, objectUrl)) {
                    version = "inactive";
                } else {
                    version = "active";
                    versionNote = "The object has no inactive version.";
                }
            } catch (RuntimeException ex) {
                if (AdtClient.statusOf(ex) == 404) {
                    return missingObjectResult(normalizedName,
                            connectionResolver.resolveName(arguments));
                }
                throw ex;
            }
        }

        // With 'element' the sent text is the METHOD ... ENDMETHOD block, not a
        // whole include: the tool splices the block into the saved main source
        // and checks the merged text; the block lines are mapped back later.
        String text = source;
        int blockStartLine = 0;
        int blockLineCount = 0;
        if (element != null) {
            ObjectStructureReader.StructureResult target = ObjectStructureReader.resolveElement(client, objectType, objectName,
                    stringArg(arguments, "functionGroup"), element);
            // Without an implementation start the member has no METHOD ... ENDMETHOD block that
            // the sent text could replace.
            if (!target.object.has("implStart")) {
                throw new IllegalArgumentException("Member '" + element + "' has no implementation block. "
                        + "'element' with 'source' takes one METHOD ... ENDMETHOD block. "
                        + "The tool checked nothing.");
            }
            // The block may be spliced only into the saved main source. A member whose
            // implementation lives in another include is refused, because finishResult maps back
            // only findings of the main include.
            String implUri = ObjectStructureReader.sourcePath(target.type, LineEditor.readIncludePath(target.object, "impl"));
            // The comparison is an exact string match with the object URL plus "/source/main".
            if (!implUri.equals(objectUrl + "/source/main")) {
                throw new IllegalArgumentException("The block of '" + element + "' lives in '" + implUri
                        + "', not in the main source. The tool checked nothing.");
            }
            List<String> sourceLines = LineEditor.splitLines(ObjectStructureReader.readSource(client, implUri));
            LineEditor.LineEdit replacement = LineEditor.readRange(target.object, "impl", source, sourceLines.size());
            // A null edit means the range from the structure does not fit the saved source, whose
            // line count is passed in. The check stops rather than splice the block at a wrong
            // place.
            if (replacement == null) {
                throw new IllegalArgumentException("The object structure and the saved source of '" + normalizedName
                        + "' do not match. The tool checked nothing.");
            }
            // From here on 'text' is the whole merged main source, not the sent block.
            // blockStartLine keeps the block position for the mapping back.
            text = LineEditor.applyEdits(sourceLines, List.of(replacement));
            blockStartLine = replacement.start;
            // The split drops trailing empty strings as applyEdits does, so
            // "METHOD m.\n  x = 1.\nENDMETHOD." gives 3 lines with or without a trailing "\n".
            // This count bounds the range that finishResult maps back into the block.
            blockLineCount = source.split("\n").length;
        }

        List<CheckRuns.Artifact> artifacts = new ArrayList<CheckRuns.Artifact>();
        String checkedLabel;
        // For a DDIC type the artifact takes its URI and content type from the DDIC read, not from
        // the main source URI.
        if (ObjectTypes.isDdicObject(adtType)) {
            // For a DDIC type the sent text is the XML of the object.
            DdicReader.DdicFetch ddic = DdicReader.fetchDdicObject(client, sid, ObjectTypes.kindOf(adtType), objectName, version);
            artifacts.add(new CheckRuns.Artifact(ddic.sourceUri, text, ddic.response.getValue()));
            checkedLabel = "sent text: XML of " + adtType + " " + normalizedName;
        } else {
            String mainUri = resolveIncludeUri(objectUrl, sourceInclude, isClassType, knownIncludes);
            // Whatever fetchPlainText returns for this URI becomes the third artifact value. A 404
            // gives null, which artifactsArray lists as "no content type".
            String mainText = fetchPlainText(client, mainUri);
            artifacts.add(new CheckRuns.Artifact(mainUri, text, mainText));

            if (moreSources != null) {
                // The keys were validated in the loop above, so each one maps to a known include
                // and a text value.
                for (String name : moreSources.keySet()) {
                    String lower = name.toLowerCase(Locale.ROOT);
                    String uri = resolveIncludeUri(objectUrl, lower, isClassType, knownIncludes);
                    String includeText = fetchPlainText(client, uri);
                    artifacts.add(new CheckRuns.Artifact(uri, moreSources.get(name).getAsString(), includeText));
                }
            }
            checkedLabel = "sent text: " + String.join(", ", sentIncludes)
                    + (element != null ? " (method " + element.toLowerCase(Locale.ROOT)
                    + " in the saved main source)" : "");

            // For TABL and STRU the saved properties are sent along with the text.
            if ("TABL".equals(adtType) || "STRU".equals(adtType)) {
                DdicReader.DdicFetch ddic = DdicReader.fetchDdicObject(client, sid, ObjectTypes.propertiesKind(adtType), objectName, version);
                artifacts.add(new CheckRuns.Artifact(ddic.sourceUri, ddic.response.getName(), ddic.response.getValue()));
                checkedLabel += "; the saved properties of " + normalizedName;
            }
        }

        // The artifacts make the server check the sent texts in place of the saved ones. Nothing
        // is written.
        String checkBody = CheckRuns.runCheck(client, objectUrl, version, artifacts);

        JsonObject result = new JsonObject();
        result.addProperty("version", version);
        if (versionNote != null) {
            result.addProperty("note", versionNote);
        }
        result.addProperty("checked", checkedLabel);
        result.add("artifacts", artifactsArray(artifacts));
        // No locator is passed, because its locations come from the saved source and not from the
        // sent text.
        return finishResult(result, checkBody, true, blockStartLine, blockLineCount, null);
    }

    /**
     * Checks one program include in the context of its main program, with or
     * without a sent text. The context is the main program that the tool finds
     * for the include, or {@code mainProgram} when it is given.
     */
    private String checkProgramInclude(JsonObject arguments, String source, String include, String mainProgram,
            AdtMemberLocator locator) {
        AdtClient client = connectionResolver.resolve(arguments);
        String includeName = include.toUpperCase(Locale.ROOT);

        String unsupportedResult = noCheckResult(client, connectionResolver.resolveName(arguments), "PROG include",
                "PROG/I");
        if (unsupportedResult != null) {
            return unsupportedResult;
        }

        String[] context;
        try {
            // context[0] is used as the context URI and context[1] as the name shown in the
            // "checked" label.
            context = AbapElementSupport.resolveIncludeMainProgram(client, include,
                    mainProgram != null && !mainProgram.isEmpty() ? mainProgram : null);
        } catch (IllegalArgumentException e) {
            // The error of the lookup is reworded, because this tool checks rather than reads.
            throw new IllegalArgumentException(e.getMessage().replace("The tool read nothing.",
                    "The tool checked nothing."));
        }

        // The include name is lowercased and encoded for the include URI. The upper-case form is
        // used only in the result text.
        String objectUrl = "/sap/bc/adt/programs/includes/" + AdtUris.encodeName(include.toLowerCase(Locale.ROOT));
        String contextQuery = "?context=" + urlEncode(context[0]);

        String requested = stringArg(arguments, "version");
        boolean explicitVersion = requested != null && !requested.isBlank();
        String version;
        String versionNote = null;
        if (explicitVersion) {
            version = requested;
        } else if (ObjectStatus.isObjectInactive(client, objectUrl)) {
            version = "inactive";
        } else {
            version = "active";
            versionNote = "The object has no inactive version.";
        }

        List<CheckRuns.Artifact> artifacts = null;
        if (source != null) {
            String textUri = objectUrl + "/source/main";
            // The artifact URI carries the context query, so the sent text is checked in the
            // chosen main program. The read of the saved include uses the URI without the query.
            artifacts = List.of(new CheckRuns.Artifact(textUri + contextQuery, source, fetchPlainText(client, textUri)));
        }
        String checkBody = CheckRuns.runCheck(client, objectUrl + contextQuery, version, artifacts);

        JsonObject result = new JsonObject();
        result.addProperty("version", version);
        if (versionNote != null) {
            result.addProperty("note", versionNote);
        }
        result.addProperty("checked",
                (source != null ? "sent text: " : "") + "include " + includeName + " in the context of " + context[1]);
        result.addProperty("context", context[0]);
        if (artifacts != null) {
            result.add("artifacts", artifactsArray(artifacts));
        }
        // A locator is passed only for a check of the saved include, because with a sent text its
        // locations would not match.
        return finishResult(result, checkBody, source != null, 0, 0,
                source != null ? null : locator != null ? locator : new AdtMemberLocator(client, connectionResolver.resolveName(arguments)));
    }

    private String checkFunctionGroupInclude(JsonObject arguments, String source, String include) {
        String functionGroup = stringArg(arguments, "objectName");
        // A FUGR include needs the group from 'objectName' to build the include URI.
        if (functionGroup == null || functionGroup.isEmpty()) {
            throw new IllegalArgumentException("Parameter 'objectName' (the function group) is required.");
        }
        AdtClient client = connectionResolver.resolve(arguments);
        String objectUrl = AdtUris.objectUri("FUGR", functionGroup, null);
        String memberUrl = objectUrl + "/includes/" + AdtUris.encodeName(include);
        String includeName = include.toUpperCase(Locale.ROOT);
        String unsupportedResult = noCheckResult(client, connectionResolver.resolveName(arguments), "FUGR include",
                "FUGR/I");
        if (unsupportedResult != null) {
            return unsupportedResult;
        }

        String requested = stringArg(arguments, "version");
        boolean explicitVersion = requested != null && !requested.isBlank();
        String version;
        String versionNote = null;
        if (explicitVersion) {
            version = requested;
        } else {
            try {
                // The status is read on the include, not on the group, so a 404 here means the
                // include itself is missing.
                if (ObjectStatus.isObjectInactive(client, memberUrl)) {
                    version = "inactive";
                } else {
                    version = "active";
                    versionNote = "The object has no inactive version.";
                }
            } catch (RuntimeException ex) {
                // A 404 means the include does not exist.
                if (AdtClient.statusOf(ex) == 404) {
                    return missingObjectResult(includeName, connectionResolver.resolveName(arguments));
                }
                throw ex;
            }
        }

        String sourceUri = memberUrl + "/source/main";
        List<CheckRuns.Artifact> artifacts = List.of(new CheckRuns.Artifact(sourceUri, source, fetchPlainText(client, sourceUri)));
        String checkBody = CheckRuns.runCheck(client, memberUrl, version, artifacts);

        JsonObject result = new JsonObject();
        result.addProperty("version", version);
        if (versionNote != null) {
            result.addProperty("note", versionNote);
        }
        result.addProperty("checked", "sent text: include " + includeName);
        result.add("artifacts", artifactsArray(artifacts));
        return finishResult(result, checkBody, true, 0, 0, null);
    }

    /**
     * Returns the result of an object type without a check: a message class,
     * a type without a known ADT type, or a type that the reporter list of the
     * system does not name. Other types open a check run.
     *
     * @param client the acting client
     * @param sid the name of the connected system
     * @param adtType the wire type
     * @param reporterType the ADT type for the reporter lookup, or null
     * @return a one-line result, or null when the check runs
     */
    private static String noCheckResult(AdtClient client, String sid, String adtType, String reporterType) {
        String reason;
        if ("MSAG".equals(adtType)) {
            reason = "a message class has no syntax";
        } else if (reporterType == null) {
            reason = "EPOD knows no ADT type for " + adtType;
        } else {
            reason = CheckReporters.explainMissingReporter(client, sid, reporterType);
        }
        // A null reason means the system has a reporter for the type, so the check goes ahead.
        if (reason == null) {
            return null;
        }
        JsonObject result = new JsonObject();
        result.addProperty("checked", false);
        result.addProperty("status", "no check");
        // Only the first letter of the reason is upper-cased, so that it starts the message as a
        // sentence.
        result.addProperty("message", Character.toUpperCase(reason.charAt(0)) + reason.substring(1)
                + ". The tool checked nothing.");
        return result.toString();
    }

    /**
     * Reads a source with the content type plain text. 404 returns null;
     * other errors become an exception.
     *
     * @param client the acting client
     * @param uri the source URI
     * @return the value of the response, or null
     */
    static String fetchPlainText(AdtClient client, String uri) {
        NamedValue response;
        try {
            response = client.fetchValue(uri, plainTextContentType);
        } catch (RuntimeException ex) {
            if (AdtClient.statusOf(ex) == 404) {
                // A 404 gives null rather than an error, so a missing saved include still leaves
                // the check to the server.
                return null;
            }
            throw ex;
        }
        return response == null ? null : response.getValue();
    }

    /**
     * Lists the artifact URIs and their content types for the result.
     *
     * @param artifacts the artifacts
     * @return the list of URIs
     */
    private static JsonArray artifactsArray(List<CheckRuns.Artifact> artifacts) {
        JsonArray array = new JsonArray();
        for (CheckRuns.Artifact artifact : artifacts) {
            array.add(artifact.uri + " (" + (artifact.contentType == null ? "no content type" : artifact.contentType) + ")");
        }
        return array;
    }

    /**
     * Builds the source URI for one include: the main source for a type other
     * than a class or for the include {@code main}, else the URI from the
     * include list of the class.
     *
     * @param classUrl the wire object URI
     * @param includeName the lowercase include name
     * @param isClassType the type is CLAS or CLASS
     * @param includes include name to include URI from the include list; may be
     *                 null when only the main include is sent
     * @return the source URI
     */
    static String resolveIncludeUri(String classUrl, String includeName, boolean isClassType,
            Map<String, String> includes) {
        // A type other than a class has only a main source, so the include name is ignored for it.
        if (!isClassType || "main".equals(includeName)) {
            return classUrl + "/source/main";
        }
        // This returns null for a name missing from the map. checkSourceText refuses such names
        // before it builds the artifacts, so the lookup succeeds there.
        return includes.get(includeName);
    }

    /**
     * Adds the parsed check result to the header fields.
     *
     * <p>A run that the server did not process gives a status and a message
     * instead of findings. With a sent method block, findings of the main
     * include are marked as inside or outside the block, and lines inside it
     * are counted from the start of the block. Without a sent block a locator
     * adds location details to the findings and its note to the result.</p>
     *
     * @param result the header fields (version, note, checked)
     * @param responseBody the check run output
     * @param sourceBlock true when a text was sent
     * @param blockStartLine the line of the block in the saved main source,
     *                       counted from 1
     * @param blockLineCount the number of lines of the sent block; without a
     *                       sent block pass 0
     * @param locator the locator for the finding locations, or null
     * @return the result string
     */
    private static String finishResult(JsonObject result, String responseBody, boolean sourceBlock,
            int blockStartLine, int blockLineCount, AdtMemberLocator locator) {
        String[] status = JsonResponses.statusParts(responseBody);
        // Only a notProcessed status replaces the findings. Any other status, or none, falls
        // through to the parsed findings.
        if (status != null && "notProcessed".equalsIgnoreCase(status[0])) {
            // The server did not process the check: the result says so instead
            // of listing findings.
            result.remove("checked");
            result.addProperty("checked", false);
            result.addProperty("status", status[0]);
            String message = "The server did not check the object: \"" + status[1] + "\"";
            if (sourceBlock) {
                message += " A check of a sent text needs an existing object. sap_create_object "
                        + "creates the object; a check without 'source' then checks the saved "
                        + "inactive version.";
            }
            result.addProperty("message", message);
            return result.toString();
        }

        JsonObject found = JsonResponses.parseFindings(responseBody);
        // Line mapping happens only when a method block was sent. A whole sent include already has
        // line numbers that point into the sent text.
        if (blockLineCount > 0) {
            for (JsonElement element : found.getAsJsonArray("findings")) {
                JsonObject message = element.getAsJsonObject();
                // A finding without an include is taken as one of the main include. Findings of
                // other includes keep their own line numbers.
                String fragment = message.has("include") ? message.get("include").getAsString() : "main";
                if (!"main".equals(fragment)) {
                    continue;
                }
                int line = parseLineNumber(message.get("line").getAsString());
                if (line >= blockStartLine && line < blockStartLine + blockLineCount) {
                    message.addProperty("line", String.valueOf(line - blockStartLine + 1));
                    message.addProperty("in", "sent block");
                } else {
                    message.addProperty("in", "saved main source, outside the sent block");
                }
            }
        }
        // The count is taken before this call adds notes, so notesFrom returns only the notes
        // added here. A shared locator may already hold notes from earlier checks.
        int notesBefore = locator == null ? 0 : locator.noteCount();
        // Location notes come from the saved source. With a spliced block the line numbers no
        // longer match that source, so the locator is skipped.
        if (locator != null && blockLineCount == 0) {
            addLineNotes(found.getAsJsonArray("findings"), JsonResponses.sourceLines(responseBody), locator);
        }
        for (Map.Entry<String, JsonElement> entry : found.entrySet()) {
            result.add(entry.getKey(), entry.getValue());
        }
        String lineNote = locator == null ? null : locator.notesFrom(notesBefore);
        if (lineNote != null) {
            result.addProperty("lineNote", lineNote);
        }
        return result.toString();
    }

    /**
     * Adds the location that the locator finds to every finding whose response
     * line carries a start range.
     *
     * @param findings the findings array; findings are enriched in place
     * @param lines the response lines, one per finding
     * @param locator the locator
     */
    static void addLineNotes(JsonArray findings, List<String> lines, AdtMemberLocator locator) {
        for (int index = 0; index < findings.size(); index++) {
            // A finding without a matching response line gets an empty text, and it gets a
            // location only when a start range parses from that text.
            String message = index < lines.size() ? lines.get(index) : "";
            int[] startRange = CheckRuns.parseStartRange(message);
            if (startRange != null) {
                AdtMemberLocator.writeLocation(findings.get(index).getAsJsonObject(),
                        locator.findLocation(message, startRange[0]));
            }
        }
    }

    /**
     * Returns the result for an object that does not exist.
     *
     * @param objectName the upper-case object name
     * @param sid the name of the connected system
     * @return the result string
     */
    private static String missingObjectResult(String objectName, String sid) {
        JsonObject result = new JsonObject();
        result.addProperty("checked", false);
        result.addProperty("status", "missing");
        result.addProperty("message", objectName + " does not exist in " + sid
                + " (HTTP 404). The server checks a sent text only for an existing object. "
                + "sap_create_object creates the object; a check without 'source' then checks "
                + "the saved inactive version.");
        return result.toString();
    }

    /**
     * Reads the line number of one message as an int; no number gives 0.
     *
     * @param line the line text
     * @return the line number
     */
    private static int parseLineNumber(String line) {
        try {
            return Integer.parseInt(line.trim());
        } catch (NumberFormatException ex) {
            return 0;
        }
    }

    /**
     * Builds the schema fragment for the checked version.
     *
     * @return the JSON fragment
     */
    private static JsonObject versionSchema() {
        JsonObject version = new JsonObject();
        version.addProperty("type", "string");
        JsonArray enumValues = new JsonArray();
        enumValues.add("active");
        enumValues.add("inactive");
        version.add("enum", enumValues);
        version.addProperty("description",
                "The version to check. Default: the inactive version when one exists, "
                        + "else the active version. The result names the checked version.");
        return version;
    }

}
