/*
 * Replaces one member block of an ABAP object source instead of the whole include, and returns a
 * JSON result string. execute checks the arguments, then branches three ways: program types go to
 * writeProgramElement, a section element goes to writeClassSection, and other class or interface
 * members go through a structure probe, an optional method-create path and a supplier lambda. Each
 * write path hands a SourceWriter.SourceSupplier to SourceWriter.write. The supplier reads the
 * source and line ranges again, builds the new text, or throws SourceChangedException to refuse
 * the write. Values computed inside a supplier reach the response through one-element arrays that
 * the lambda captures, and the program and section paths compare an inactive read back against the
 * written text.
 */
package com.dorlevia.adt.mcp.core.internal;

import com.dorlevia.adt.mcp.tools.BridgeRegistry;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

/**
 * Writes one member block of a class or an interface into the main object
 * include. The tool reads the current line range inside its own lock and never
 * rewrites the untouched lines. A FORM or a MODULE of a program or a function
 * group has one block. A missing class section is inserted.
 */
public class SapPushElementTool extends BaseTool {

    /**
     * Identifier returned by getName.
     */
    private static final String TOOL_NAME = "sap_push_element";

    /**
     * connectionResolver, used in execute, is not declared here, so it is inherited from BaseTool.
     */
    public SapPushElementTool(BridgeRegistry registry) {
        super(registry);
    }

    @Override
    public String getName() {
        return TOOL_NAME;
    }

    @Override
    public String getDescription() {
        // descriptionSuffix() from the base class appends its text to the end of this description.
        return "Write one member block of a class or an interface: a method implementation, a method definition, or one " +
                "declaration (attribute, constant, type). Also one FORM or MODULE block of a program, a program " +
                "include, or a function group include. Also one section of a class (element PRIVATE SECTION). A " +
                "missing section goes to its place in the order PUBLIC, PROTECTED, PRIVATE. This is the cheapest write " +
                "for a change to one member. A class method that does not exist and that a call in the class uses: the " +
                "tool creates it with the Eclipse quick fix at the first call, then writes 'signature' and 'source' " +
                "over it. The same for an interface method without implementation (element intf~meth). The tool reads " +
                "the current line range inside its own lock, then writes, unlocks, and activates (activate=true is the " +
                "default). A lock conflict returns the server message with the lock owner. The tool refuses a member " +
                "in a chained declaration (DATA:, TYPES:, CONSTANTS:) or in a BEGIN OF structure. sap_push_source " +
                "rewrites the whole include." + descriptionSuffix();
    }

    @Override
    protected JsonObject buildInputSchema() {
        // Only objectType, objectName, element and source are required. Part, signature, include,
        // mainProgram, transport and activate may be absent, and execute supplies defaults for
        // part (empty) and activate (true).
        JsonObject schema = new JsonObject();
        schema.addProperty("type", "object");

        JsonObject properties = new JsonObject();

        JsonObject typeProp = new JsonObject();
        typeProp.addProperty("type", "string");
        typeProp.addProperty("description", "ABAP object type.");
        JsonArray typeEnum = new JsonArray();
        typeEnum.add("CLAS");
        typeEnum.add("INTF");
        typeEnum.add("PROG");
        typeEnum.add("FUGR");
        // The enum only limits what clients send. execute checks the type again through
        // AbapElementSupport and ObjectStructureReader.classTypes.
        typeProp.add("enum", typeEnum);
        properties.add("objectType", typeProp);

        JsonObject nameProp = new JsonObject();
        nameProp.addProperty("type", "string");
        nameProp.addProperty("description", "ABAP object name, for example ZCL_EXAMPLE. The case does not matter.");
        properties.add("objectName", nameProp);

        JsonObject elementProp = new JsonObject();
        elementProp.addProperty("type", "string");
        elementProp.addProperty("description", "Member to write. "
                + "CLAS and INTF: a member of the main include (a method name, or intf~meth), or PUBLIC SECTION, "
                + "PROTECTED SECTION, or PRIVATE SECTION. A member in another include gives an error that names the "
                + "include. PROG and FUGR: a FORM (NAME) or a MODULE (NAME, NAME OUTPUT, or NAME INPUT).");
        properties.add("element", elementProp);

        // include and mainProgram are read only by writeProgramElement. The class and section
        // paths ignore them.
        properties.add("include", stringProperty("PROG: a program include (objectName: a main program of it, or the include itself). "
                + "FUGR: an include of the group in objectName, for example LSTXDTOP. With 'element' the block is in "
                + "this include, else the tool reads the include."));
        properties.add("mainProgram", stringProperty("The main program (a program or a function group) of a program include that "
                + "has several main programs. Without it the tool lists the main programs."));

        JsonObject sourceProp = new JsonObject();
        sourceProp.addProperty("type", "string");
        sourceProp.addProperty("description", "The complete block of the element: from METHOD <name>. to ENDMETHOD., "
                + "from FORM <name> to ENDFORM., from MODULE <name> OUTPUT. or INPUT. to ENDMODULE., or a section from "
                + "its statement to the last statement before the next section. The tool replaces the whole block that "
                + "'part' selects.");
        properties.add("source", sourceProp);

        JsonObject partProp = new JsonObject();
        partProp.addProperty("type", "string");
        partProp.addProperty("description", "The block that 'source' replaces: 'implementation' or 'definition'. "
                + "Default: implementation for a method, definition for a declaration. CLAS and INTF only. Another "
                + "value is refused.");
        // execute compares part case-insensitively, and any value other than 'definition' counts
        // there as an implementation edit.
        JsonArray partEnum = new JsonArray();
        partEnum.add("implementation");
        partEnum.add("definition");
        partProp.add("enum", partEnum);
        properties.add("part", partProp);

        JsonObject signatureProp = new JsonObject();
        signatureProp.addProperty("type", "string");
        signatureProp.addProperty("description", "A new definition block. With an implementation edit the tool also "
                + "replaces the member declaration. For a method that does not exist: one METHODS or CLASS-METHODS "
                + "statement, with an optional section statement before it (PUBLIC SECTION., PROTECTED SECTION., or "
                + "PRIVATE SECTION.) for the visibility. Without the section statement the method gets the visibility "
                + "that the server derives from the call.");
        properties.add("signature", signatureProp);

        // Both helpers come from the base class. execute reads activate with a default of true.
        properties.add("transport", transportProperty());
        properties.add("activate", activateProperty());

        schema.add("properties", properties);
        JsonArray required = new JsonArray();
        required.add("objectType");
        required.add("objectName");
        required.add("element");
        required.add("source");
        schema.add("required", required);
        return schema;
    }

    /** Refusal text of a stale line range. Equal for all stale paths. */
    private static final String STALE_RANGE_MESSAGE =
            "The object structure line range is stale. It points past the source. A new call reads the "
                    + "range again. The tool wrote nothing.";

    /**
     * Inputs are checked in order before any server work: the read-only gate, the language
     * lookup, then the required fields. Program types branch off before any class logic.
     * Each refusal returns before a lock is taken.
     */
    @Override
    public String execute(JsonObject args) {
        // Any non-null string is already a finished error result and is returned as it is.
        String schemaError = checkWriteAllowed(args);
        if (schemaError != null) {
            return schemaError;
        }
        // The permission check gets the resolved connection name and the raw objectName argument,
        // before the required-field checks below.
        String approvalError = checkWritePermission(args, connectionResolver.resolveName(args), stringArg(args, "objectName"));
        if (approvalError != null) {
            return approvalError;
        }
        // lookupPartText returns an error text or null. Unlike the two checks above, its text
        // still has to be wrapped by errorResult.
        String langError = ReadSourceTool.lookupPartText(args, "wrote");
        if (langError != null) {
            return errorResult(langError);
        }

        // The client is resolved before the field checks, so every branch below receives the same
        // client.
        AdtClient client = connectionResolver.resolve(args);
        String objectType = stringArg(args, "objectType");
        String objectName = stringArg(args, "objectName");
        // functionGroup feeds AdtUris.objectUri and the ObjectStructureReader lookups. A path that
        // still holds the {group} placeholder is refused below.
        String functionGroup = stringArg(args, "functionGroup");
        String element = stringArg(args, "element");
        String source = stringArg(args, "source");
        String signature = stringArg(args, "signature");
        String transport = stringArg(args, "transport");
        // An absent activate argument means activate.
        boolean activate = booleanArg(args, "activate", true);

        // Required fields are checked in this order, so the first missing one names the error. An
        // empty string counts as missing.
        if (objectType == null || objectType.isEmpty()) {
            return errorResult("'objectType' is required. Supported types: CLAS, INTF, PROG, and FUGR.");
        }
        if (objectName == null || objectName.isEmpty()) {
            return errorResult("'objectName' is required.");
        }
        if (element == null || element.isEmpty()) {
            return errorResult("'element' is required. The call needs the member name.");
        }
        if (source == null || source.isEmpty()) {
            return errorResult("'source' is required and must not be empty.");
        }

        // Types that AbapElementSupport.isProgramType accepts leave here. The class type check,
        // the part argument and the signature parsing below never run for them.
        if (AbapElementSupport.isProgramType(objectType)) {
            return writeProgramElement(client, args, objectType, objectName, element, source,
                    signature, transport, activate);
        }

        // The type is upper-cased before the lookup in classTypes, so the letter case of
        // objectType does not matter here.
        if (!ObjectStructureReader.classTypes.contains(objectType.toUpperCase())) {
            return errorResult("The element write supports CLAS, INTF, PROG, and FUGR. Type '"
                    + objectType + "' is not supported. sap_push_source writes the full source.");
        }

        // A non-null section name sends the call to the section path. That path edits the class
        // definition text directly instead of a member line range.
        String classSection = ClassSectionEditor.sectionNameOf(element);
        if (classSection != null) {
            return writeClassSection(client, objectName, classSection, source, signature,
                    transport, activate);
        }

        // Only a class parses the signature, for the create path of a
        // missing method.
        CreateMethodSupport.Signature methodSignature = null;
        // Both CLAS and CLASS count as a class, case-insensitively. An interface never parses the
        // signature and never takes the create path.
        boolean isMethodType = "CLAS".equalsIgnoreCase(objectType)
                || "CLASS".equalsIgnoreCase(objectType);
        if (isMethodType) {
            try {
                // parseSignature also receives a null or empty signature. Its
                // IllegalArgumentException becomes the error result, and its result may be null,
                // which the visibility check below allows for.
                methodSignature = CreateMethodSupport.parseSignature(signature);
            } catch (IllegalArgumentException ex) {
                return errorResult(ex.getMessage());
            }
        }

        // An absent part becomes the empty string, so partGiven separates an explicit choice from
        // the default that the structure decides later.
        String partName = getPart(args);
        boolean partGiven = !partName.isEmpty();
        // A signature applies to an implementation edit only.
        boolean signatureGiven = signature != null && !signature.isEmpty();
        // Early refusal before any server call. The supplier repeats the check for the case where
        // the default, not the argument, picks the definition.
        if (signatureGiven && partGiven && "definition".equalsIgnoreCase(partName)) {
            return errorResult("'signature' applies to an implementation edit only. "
                    + "The 'part' is 'definition'.");
        }

        // objectUri returns null for a type it does not map. A path that still contains {group}
        // shows that the group name was needed and not given.
        String objectPath = AdtUris.objectUri(objectType, objectName, functionGroup);
        if (objectPath == null) {
            return errorResult("Unsupported object type: " + objectType);
        }
        if (objectPath.contains("{group}")) {
            return errorResult("Function group objects require a 'functionGroup' argument.");
        }
        // The class write targets only this path. The supplier refuses a member whose block
        // resolves to any other include.
        String mainSourcePath = objectPath + "/source/main";

        // A first look at the member structure before the lock.
        ObjectStructureReader.StructureResult probe = null;
        // The probe runs before the lock, only to choose the create path and to check the source
        // text early. The supplier resolves the element again before it writes.
        try {
            probe = ObjectStructureReader.resolveElement(client, objectType, objectName,
                    functionGroup, element);
        } catch (ObjectStructureReader.ElementNotFoundException notFound) {
            // A missing class method is created, unless the call writes the
            // definition part.
            if (isMethodType && !partGiven || isMethodType && "implementation".equalsIgnoreCase(partName)) {
                // createMethod runs the whole create-and-write flow and its result is returned
                // directly, so neither the supplier nor the response fields below apply to a new
                // method. With part=definition, or for an interface, execution falls through with
                // probe left null.
                return CreateMethodSupport.createMethod(client,
                        connectionResolver.resolveName(args), objectName, element, source,
                        methodSignature, transport, activate, notFound.getMessage());
            }
        } catch (IllegalArgumentException structureUnusable) {
            // A structure the reader cannot use leaves probe null, which skips the early presence
            // check. The supplier resolves the element again and turns the same kind of failure
            // into a refusal.
            probe = null;
        }

        // A section statement in the signature applies to a missing method
        // only.
        if (methodSignature != null && methodSignature.visibility != null) {
            return errorResult("'signature' starts with " + methodSignature.visibility
                    + " SECTION. A section statement applies to a method that does not exist. "
                    + "Member '" + element + "' exists; its definition stays in its section. "
                    + "The tool wrote nothing.");
        }
        // Without a probe there is nothing to check the source against, so the presence check is
        // skipped.
        String presenceError = probe == null ? null : checkBlockPresence(probe,
                element, source, partName, partGiven);
        if (presenceError != null) {
            return errorResult(presenceError);
        }

        // One-element array, because the lambda can only capture effectively final locals. It
        // carries the part the supplier chose back to the response code.
        String[] writtenPart = new String[1];

        // SourceWriter.write calls this supplier to get the new source. Every check is repeated
        // here on structure data read again, and a SourceChangedException refuses the write with
        // its message.
        SourceWriter.SourceSupplier supplier = () -> {
            ObjectStructureReader.StructureResult result;
            try {
                result = ObjectStructureReader.resolveElement(client, objectType, objectName,
                        functionGroup, element);
            } catch (IllegalArgumentException ex) {
                throw new SourceWriter.SourceChangedException(ex.getMessage());
            }

            JsonObject structure = result.object;
            String methodKind = ObjectMembersTool.kindFromType(
                    structure.has("type") ? structure.get("type").getAsString() : "");
            boolean hasImplementation = structure.has("implStart");
            boolean hasDefinition = structure.has("defStart");
            // Example: no part and a member with implStart gives an implementation write. No part
            // and only defStart, as for a declaration, gives a definition write. part=definition
            // always writes the definition.
            boolean writeImplementation = partGiven
                    ? !"definition".equalsIgnoreCase(partName)
                    : hasImplementation;
            writtenPart[0] = writeImplementation ? "implementation" : "definition";

            if (signatureGiven && !writeImplementation) {
                throw new SourceWriter.SourceChangedException(
                        "'signature' applies to an implementation edit only. "
                                + "The 'part' is 'definition'.");
            }
            if (writeImplementation && !hasImplementation) {
                throw new SourceWriter.SourceChangedException(
                        "Member '" + element + "' (kind: " + methodKind + ") has a declaration only. "
                                + "It has no implementation block. A call without 'part' or with part=definition "
                                + "writes the declaration. The tool wrote nothing.");
            }
            if (!writeImplementation && !hasDefinition) {
                throw new SourceWriter.SourceChangedException(
                        "Member '" + element + "' has no definition block in the object structure. "
                                + "The tool wrote nothing.");
            }
            // Even with an implementation target, the signature replaces the definition range, so
            // that range must exist.
            if (signatureGiven && !hasDefinition) {
                throw new SourceWriter.SourceChangedException(
                        "The 'signature' needs a definition block. Member '" + element + "' has none. "
                                + "The tool wrote nothing.");
            }

            // bodyKey selects the structure keys: implStart, implEnd and implIdStart, or their def
            // counterparts.
            String bodyKey = writeImplementation ? "impl" : "def";
            String chainError = checkChainOverlap(structure, result.members, bodyKey, element, methodKind);
            if (chainError != null) {
                throw new SourceWriter.SourceChangedException(chainError);
            }
            // The definition signature belongs to the declaration. A chain or
            // a structured block around the declaration is refused too.
            if (signatureGiven) {
                String defChainError = checkChainOverlap(structure, result.members, "def", element,
                        methodKind);
                if (defChainError != null) {
                    throw new SourceWriter.SourceChangedException(defChainError);
                }
            }

            // Both include paths are mapped to full source paths and compared with mainSourcePath,
            // because the line edits below apply to the main source only.
            String bodyInclude = LineEditor.readIncludePath(structure, bodyKey);
            String bodySourcePath = ObjectStructureReader.sourcePath(result.type, bodyInclude);
            if (!bodySourcePath.equals(mainSourcePath)) {
                throw new SourceWriter.SourceChangedException(
                        "The member block lives in the '" + bodySourcePath + "' include, not in the main source. "
                                + "sap_push_source writes that include. The tool wrote nothing.");
            }
            // The definition signature is written in the same line array as
            // the body, a split over two includes is refused.
            if (signatureGiven) {
                String defInclude = LineEditor.readIncludePath(structure, "def");
                if (!ObjectStructureReader.sourcePath(result.type, defInclude).equals(bodySourcePath)) {
                    throw new SourceWriter.SourceChangedException(
                            "The definition block and the implementation block live in different includes. "
                                    + "sap_push_source writes the full source.");
                }
            }

            // The current text is read inside the lock. The tool swaps lines
            // of the current text, it never rewrites untouched lines.
            String currentSource = ObjectStructureReader.readSource(client, bodySourcePath);
            // A null read is treated as an empty source, so readRange then gets a line count of
            // zero.
            if (currentSource == null) {
                currentSource = "";
            }
            List<String> lines = LineEditor.splitLines(currentSource);
            int lineCount = lines.size();

            // Both edits (definition signature and implementation body) are
            // cut from one snapshot.
            List<LineEditor.LineEdit> lineEdits = new ArrayList<>();
            // readRange checks the range against lineCount. A null result means the range does not
            // fit the current text and refuses the write with the stale message.
            LineEditor.LineEdit bodyEdit = LineEditor.readRange(structure, bodyKey, source, lineCount);
            if (bodyEdit == null) {
                throw new SourceWriter.SourceChangedException(STALE_RANGE_MESSAGE);
            }
            lineEdits.add(bodyEdit);
            if (signatureGiven) {
                LineEditor.LineEdit defEdit = LineEditor.readRange(structure, "def", signature, lineCount);
                if (defEdit == null) {
                    throw new SourceWriter.SourceChangedException(STALE_RANGE_MESSAGE);
                }
                lineEdits.add(defEdit);
            }
            // Two edits cut from one snapshot must not share lines, because both are applied to
            // the same line list.
            if (lineEdits.size() == 2 && LineEditor.overlaps(lineEdits.get(0), lineEdits.get(1))) {
                throw new SourceWriter.SourceChangedException(
                        "The definition block and the implementation block overlap in the object structure. "
                                + "The tool wrote nothing.");
            }
            String newSource = LineEditor.applyEdits(lines, lineEdits);

            String normalizedNew = normalizeLineEndings(newSource);
            String normalizedCurrent = normalizeLineEndings(currentSource);
            // Text that matches after line-ending normalization is still written when the object
            // is inactive. Otherwise the supplier stops with 'Source unchanged' and uses the
            // two-argument form of the exception.
            if (normalizedNew.equals(normalizedCurrent)
                    && !ObjectStatus.isObjectInactive(client, result.type)) {
                throw new SourceWriter.SourceChangedException("Source unchanged. Nothing to write.", true);
            }

            return newSource;
        };

        SourceWriter writer = new SourceWriter(client);
        // The object name is sent upper-cased. write returns JSON text, which is parsed and then
        // extended below.
        String responseJson = writer.write(mainSourcePath, objectName.toUpperCase(),
                transport, activate, supplier);

        JsonObject response = JsonParser.parseString(responseJson).getAsJsonObject();
        // Only a successful write gets the object, element, part and signatureUpdated fields. A
        // failure is returned as the writer produced it.
        if (response.has("success") && response.get("success").getAsBoolean()) {
            response.addProperty("object", objectName.toUpperCase());
            response.addProperty("element", element);
            response.addProperty("part", writtenPart[0]);
            response.addProperty("signatureUpdated", signatureGiven);
        }
        return response.toString();
    }

    /**
     * Writes one FORM or MODULE block.
     */
    private String writeProgramElement(AdtClient client, JsonObject args, String objectType,
                                       String objectName, String element, String source,
                                       String signature, String transport, boolean activate) {
        // This check comes before findBlock, so a signature argument causes no server call on this
        // path.
        if (signature != null && !signature.isEmpty()) {
            return errorResult("'signature' applies to members of CLAS and INTF. "
                    + "A FORM or a MODULE has one block. The tool wrote nothing.");
        }
        String systemName = connectionResolver.resolveName(args);
        String includeHint = stringArg(args, "include");
        String mainProgramHint = stringArg(args, "mainProgram");

        AbapElementSupport.BlockInfo block;
        try {
            // findBlock locates the FORM or MODULE from the object and the include and mainProgram
            // hints. Its IllegalArgumentException messages are reworded from read wording to write
            // wording.
            block = AbapElementSupport.findBlock(client, objectType, objectName, includeHint,
                    mainProgramHint, element);
        } catch (IllegalArgumentException ex) {
            return errorResult(normalizeWording(ex.getMessage()));
        }
        // The given source is compared with the block that was found, before any lock is taken.
        String sourceError = AbapElementSupport.checkBlockSource(block, source);
        if (sourceError != null) {
            return errorResult(sourceError);
        }

        // A trailing empty line (the block written with a final linebreak)
        // is dropped.
        List<String> sourceLines = AbapSource.splitLines(source);
        // Example: if 'FORM a.\nENDFORM.\n' splits into three lines with an empty last one,
        // dropping it leaves two lines, so the written range counts two lines. A lone empty line
        // is kept because the size test needs more than one line.
        if (sourceLines.size() > 1 && sourceLines.get(sourceLines.size() - 1).isEmpty()) {
            sourceLines.remove(sourceLines.size() - 1);
        }

        // Holds the first and last written line, counted from one. A zero end value means the
        // supplier did not reach the splice.
        int[] writtenRange = new int[2];
        SourceWriter.SourceSupplier supplier = () -> {
            // The source is read again inside the supplier, and the block is located on that text,
            // so the range fits the current source and not the one findBlock saw.
            String currentSource = ObjectStructureReader.readSource(client, block.defIdPath);
            if (currentSource == null) {
                currentSource = "";
            }
            AbapElementSupport.BlockRange range;
            try {
                range = AbapElementSupport.navigateToBlock(client, systemName, block, currentSource);
            } catch (IllegalArgumentException ex) {
                throw new SourceWriter.SourceChangedException(normalizeWording(ex.getMessage()));
            }
            // The separator of the current text is kept: CRLF if any CRLF occurs, else LF.
            String endOfLine = currentSource.contains("\r\n") ? "\r\n" : "\n";
            List<String> lines = AbapSource.splitLines(currentSource);
            List<String> updated = new ArrayList<>(lines.subList(0, range.startLine - 1));
            updated.addAll(sourceLines);
            updated.addAll(lines.subList(range.endLine, lines.size()));
            String newSource = String.join(endOfLine, updated);
            writtenRange[0] = range.startLine;
            // With a three-line source at startLine 5, the recorded range is 5-7.
            writtenRange[1] = range.startLine + sourceLines.size() - 1;
            String normalizedNew = normalizeLineEndings(newSource);
            String normalizedCurrent = normalizeLineEndings(currentSource);
            if (normalizedNew.equals(normalizedCurrent)
                    && !ObjectStatus.isObjectInactive(client, AdtUris.normalizePath(block.defIdPath))) {
                throw new SourceWriter.SourceChangedException("Source unchanged. Nothing to write.", true);
            }
            return newSource;
        };

        SourceWriter writer = new SourceWriter(client);
        // An include is written with a context URI that adds the source base as the context query
        // parameter. It is set before write is called.
        if (block.includePath != null) {
            String contextUri = block.includePath + "?context=" + block.sourceBase;
            writer.setContextUri(contextUri);
        }

        // The write targets the block's defIdPath under the owner name of the block.
        String responseJson = writer.write(block.defIdPath, block.ownerName(), transport, activate, supplier);
        JsonObject response = JsonParser.parseString(responseJson).getAsJsonObject();
        // Because && binds tighter than ||, changed holds when the write succeeded after the
        // splice, or when the message starts with 'Source written'.
        boolean changed = response.has("success") && response.get("success").getAsBoolean() && writtenRange[1] > 0
                || response.has("message") && response.get("message").getAsString().startsWith("Source written");
        // Unlike the class path, these fields are added whether the write succeeded or not.
        response.addProperty("object", block.mainProgram);
        response.addProperty("element", block.describe());
        response.addProperty("source", block.ownerName());
        if (block.includePath != null) {
            response.addProperty("mainProgram", block.mainProgram);
        }
        if (changed && writtenRange[1] > 0) {
            response.addProperty("lines", writtenRange[0] + "-" + writtenRange[1]);
            // The read back shows the server saw exactly the written text at
            // the written lines.
            String readBack = ObjectStructureReader.readSource(client, block.defIdPath + "?version=inactive");
            List<String> readBackLines = AbapSource.splitLines(readBack == null ? "" : readBack);
            // The size test runs first, so subList never reads past a shorter read back. Both
            // sides are joined with LF, so line-ending differences do not count.
            boolean matches = writtenRange[1] <= readBackLines.size()
                    && String.join("\n", readBackLines.subList(writtenRange[0] - 1, writtenRange[1]))
                    .equals(String.join("\n", sourceLines));
            response.addProperty("readBack", matches ? "equal" : "differs");
            if (!matches) {
                // A mismatch turns the result into a failure even though the server accepted the
                // write.
                response.addProperty("success", false);
                response.addProperty("error", "The read after the write shows another text at lines "
                        + writtenRange[0] + "-" + writtenRange[1] + " of " + block.ownerName() + ".");
            }
        }
        return response.toString();
    }

    /** Writes one section block of a class definition. */
    private String writeClassSection(AdtClient client, String objectName, String sectionName,
                                     String source, String signature, String transport, boolean activate) {
        if (signature != null && !signature.isEmpty()) {
            return errorResult("'signature' applies to a method. A section has one block. "
                    + "The tool wrote nothing.");
        }
        // The source is checked against the named section before any server call.
        String sectionError = ClassSectionEditor.validateSectionBlock(sectionName, source);
        if (sectionError != null) {
            return errorResult(sectionError);
        }

        String upperName = objectName.toUpperCase();
        // The section write targets the main source of the object under type CLAS.
        String sourceUri = AdtUris.objectUri("CLAS", objectName) + "/source/main";
        // Filled by the supplier. finalSource stays null when the supplier throws, which skips the
        // lines field and the read back below.
        String[] finalSource = new String[1];
        int[] sectionLines = new int[2];
        boolean[] addedSection = new boolean[1];

        SourceWriter.SourceSupplier supplier = () -> {
            String raw = ObjectStructureReader.readSource(client, sourceUri);
            String currentSource = raw == null ? "" : raw;
            ClassSectionEditor.ClassSections sections;
            try {
                // The definition is parsed on the text read inside the supplier. A parse failure
                // refuses the write with its message.
                sections = ClassSectionEditor.parseClassDefinition(currentSource, objectName, "wrote");
            } catch (IllegalArgumentException ex) {
                throw new SourceWriter.SourceChangedException(ex.getMessage());
            }
            // Taken before replaceSection inserts a missing section, so it records whether this
            // call created the section.
            addedSection[0] = sections.findSection(sectionName) == null;
            // sectionLines is passed in and later reported as the line range of the written
            // section.
            String newSource = ClassSectionEditor.replaceSection(currentSource, sections,
                    sectionName, source, sectionLines);
            String normalizedNew = normalizeLineEndings(newSource);
            String normalizedCurrent = normalizeLineEndings(currentSource);
            if (normalizedNew.equals(normalizedCurrent)
                    && !ObjectStatus.isObjectInactive(client, AdtUris.normalizePath(sourceUri))) {
                throw new SourceWriter.SourceChangedException("Source unchanged. Nothing to write.", true);
            }
            // Set only after the unchanged check, so a no-op call reports no line range and no
            // read back.
            finalSource[0] = newSource;
            return newSource;
        };

        SourceWriter writer = new SourceWriter(client);
        JsonObject response = JsonParser.parseString(
                writer.write(sourceUri, upperName, transport, activate, supplier)).getAsJsonObject();
        response.addProperty("object", upperName);
        response.addProperty("element", sectionName + " SECTION");
        if (finalSource[0] != null) {
            response.addProperty("lines", sectionLines[0] + "-" + sectionLines[1]);
            if (addedSection[0]) {
                response.addProperty("created", "The class had no " + sectionName + " SECTION. "
                        + "The tool inserted it at the place that the order PUBLIC, PROTECTED, PRIVATE requires.");
            }
            // The read back confirms the server saw exactly the written class
            // definition.
            String inactive = ObjectStructureReader.readSource(client, sourceUri + "?version=inactive");
            // Here the whole inactive source is compared, not only the section lines, after line
            // endings on both sides are normalized. A null read counts as a mismatch.
            boolean matches = inactive != null
                    && normalizeLineEndings(inactive).equals(normalizeLineEndings(finalSource[0]));
            response.addProperty("readBack", matches ? "equal" : "differs");
            if (!matches) {
                response.addProperty("success", false);
                response.addProperty("error",
                        "The read after the write differs from the written source of " + upperName + ".");
            }
        }
        return response.toString();
    }

    /** Rewords the read messages for a write. */
    private static String normalizeWording(String message) {
        // Replaces only these two exact sentences with the write sentence. Any other text passes
        // through unchanged.
        return message
                .replace("The tool read nothing and wrote nothing.", "The tool wrote nothing.")
                .replace("The tool read nothing.", "The tool wrote nothing.");
    }

    /**
     * Checks the source against the target block of the part. Returns null
     * when the implementation is the target and the member has none.
     */
    private static String checkBlockPresence(ObjectStructureReader.StructureResult result,
                                             String element, String source, String part, boolean partGiven) {
        // Picks the target part with the same rule as the supplier, then validates the source for
        // that member kind and part. Example: no part and no implStart means a definition target,
        // so the source is validated as a definition block.
        JsonObject structure = result.object;
        String methodKind = ObjectMembersTool.kindFromType(
                structure.has("type") ? structure.get("type").getAsString() : "");
        boolean hasImplementation = structure.has("implStart");
        boolean writeImplementation = partGiven
                ? !"definition".equalsIgnoreCase(part)
                : hasImplementation;
        // This case is left to the supplier, which refuses it with a message that names the member
        // kind.
        if (writeImplementation && !hasImplementation) {
            return null;
        }
        return AbapSourceValidator.validateSource(methodKind, writeImplementation, element, source);
    }

    /** Returns the 'part' argument, or an empty string without one. */
    private static String getPart(JsonObject args) {
        String part = stringArg(args, "part");
        return part == null ? "" : part;
    }

    private static String normalizeLineEndings(String text) {
        // CRLF is replaced before a lone CR, so 'a\r\nb\rc' becomes 'a\nb\nc' without doubled
        // breaks.
        return text.replace("\r\n", "\n").replace("\r", "\n");
    }

    /**
     * Refuses the edit when the target member shares its lines with other
     * members.
     */
    private static String checkChainOverlap(JsonObject method, JsonArray allMembers,
                                            String bodyKey, String element, String methodKind) {
        if (!method.has(bodyKey + "Start")) {
            return null;
        }
        // A missing end key means a one-line block, where end equals start.
        int start = method.get(bodyKey + "Start").getAsInt();
        int end = method.has(bodyKey + "End") ? method.get(bodyKey + "End").getAsInt() : start;
        // Ranges are only comparable within one include. A member of another
        // include does not count.
        String includeName = method.has("include") ? method.get("include").getAsString() : "main";

        boolean overlaps = false;
        // A member name that starts after the block start marks a chain head
        // before the member.
        String headStartKey = bodyKey + "IdStart";
        if (method.has(headStartKey) && method.get(headStartKey).getAsInt() > start) {
            overlaps = true;
        }
        if (!overlaps && allMembers != null) {
            for (int i = 0; i < allMembers.size(); i++) {
                JsonObject candidate = allMembers.get(i).getAsJsonObject();
                // The identity comparison skips the target itself. A member without this part's
                // start key has no range to share.
                if (candidate == method || !candidate.has(bodyKey + "Start")) {
                    continue;
                }
                String candidateInclude = candidate.has("include")
                        ? candidate.get("include").getAsString() : "main";
                // Include names are compared case-insensitively.
                if (!includeName.equalsIgnoreCase(candidateInclude)) {
                    continue;
                }
                int otherStart = candidate.get(bodyKey + "Start").getAsInt();
                int otherEnd = candidate.has(bodyKey + "End")
                        ? candidate.get(bodyKey + "End").getAsInt() : otherStart;
                if (start <= otherEnd && otherStart <= end) {
                    overlaps = true;
                    break;
                }
            }
        }
        if (!overlaps) {
            return null;
        }
        // The message names the shared range to show that it is wider than the one member.
        return "Member '" + element + "' (kind: " + methodKind + ") sits inside a chained or a structured "
                + "declaration. The object structure range (lines " + start + "-" + end + ") covers "
                + "the chain head and the sibling members, not the single member. sap_push_element does not do a "
                + "partial replace inside a chain. sap_push_source or sap_push_source_from_file rewrites the whole include. "
                + "The tool wrote nothing.";
    }

    /**
     * Every refusal built here has this shape: success false plus the error text.
     */
    private static String errorResult(String message) {
        JsonObject json = new JsonObject();
        json.addProperty("success", false);
        json.addProperty("error", message);
        return json.toString();
    }
}
