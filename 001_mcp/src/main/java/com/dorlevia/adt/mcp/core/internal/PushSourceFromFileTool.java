package com.dorlevia.adt.mcp.core.internal;

import com.dorlevia.adt.mcp.tools.BridgeRegistry;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/**
 * {@code sap_push_source_from_file}: Write the complete main source of an ABAP object
 * from a local file instead of the {@code source} tool argument.
 *
 * One call locks, writes, unlocks and activates (activate=true is the default).
 * A lock conflict returns the server message with the lock owner.
 *
 * The file holds the source of one include. The default include is "main".
 *
 * The tool refuses a member block file of {@code sap_pull_source_to_file}, recognized by
 * its first line. Such a file does not hold the complete source of the object.
 */
public class PushSourceFromFileTool extends BaseTool {

    private static final String NAME = "sap_push_source_from_file";
    private static final String DESCRIPTION = "Write the complete main source of an ABAP object from a " +
            "local file. The source does not go through the tool arguments. The file holds the " +
            "complete source of one include (default main). The tool refuses a file from " +
            "includeType=all and a member-block file of sap_pull_source_to_file. One call locks, " +
            "writes, unlocks, and activates (activate=true is the default). A lock conflict " +
            "returns the server message with the lock owner." +
            " sap_push_element writes one member block.";

    /** Maximum accepted source file size in bytes. */
    private static final long MAX_SOURCE_BYTES = 10L * 1024L * 1024L; // 10 MB

    public PushSourceFromFileTool(BridgeRegistry registry) {
        super(registry);
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getDescription() {
        return DESCRIPTION + descriptionSuffix();
    }

    @Override
    protected JsonObject buildInputSchema() {
        JsonObject schema = new JsonObject();
        schema.addProperty("type", "object");

        JsonObject properties = new JsonObject();

        JsonObject sourcePath = new JsonObject();
        sourcePath.addProperty("type", "string");
        // Integer division gives whole megabytes, so 10 * 1024 * 1024 bytes renders as "10 MB".
        sourcePath.addProperty("description", "Absolute path of a UTF-8 file of "
                + MAX_SOURCE_BYTES / (1024 * 1024) + " MB or less.");
        properties.add("sourcePath", sourcePath);

        JsonObject objectName = new JsonObject();
        objectName.addProperty("type", "string");
        objectName.addProperty("description",
                "ABAP object name, for example ZCL_EXAMPLE. The case does not matter.");
        properties.add("objectName", objectName);

        JsonObject objectType = new JsonObject();
        objectType.addProperty("type", "string");
        objectType.addProperty("description",
                "ABAP object type. Required together with objectName unless objectSourceUrl is set.");
        objectType.add("enum", AdtUris.objectTypes());
        properties.add("objectType", objectType);

        properties.add("functionGroup", AdtUris.functionGroupProperty());

        JsonObject objectSourceUrl = new JsonObject();
        objectSourceUrl.addProperty("type", "string");
        objectSourceUrl.addProperty("description",
                "Direct ADT source URL. It must end with /source/main. "
                        + "Alternative to objectType and objectName for the URL. "
                        + "objectName is still required.");
        properties.add("objectSourceUrl", objectSourceUrl);

        properties.add("transport", transportProperty());
        properties.add("includeType", ClassIncludes.includeTypeSchema(false));
        properties.add("activate", activateProperty());

        schema.add("properties", properties);

        JsonArray required = new JsonArray();
        required.add("sourcePath");
        required.add("objectName");
        schema.add("required", required);

        return schema;
    }

    @Override
    public String execute(JsonObject args) {
        String connectionCheck = checkWriteAllowed(args);
        if (connectionCheck != null) return connectionCheck;

        // The URL check runs before the objectName check below, so it can receive a null or empty
        // objectName.
        String urlError = checkSourceUrl(args, stringArg(args, "objectSourceUrl"), stringArg(args, "objectName"));
        if (urlError != null) return urlError;

        AdtClient client = registry.resolve(args);
        String sourcePath = stringArg(args, "sourcePath");
        String objectName = stringArg(args, "objectName");

        if (objectName == null || objectName.isEmpty()) {
            return errorResponse("objectName is required. "
                    + "The call needs the ABAP object name.");
        }

        String includeType = stringArg(args, "includeType");
        String sourceUrl = stringArg(args, "objectSourceUrl");
        // The target is validated before the file is read, so a bad target fails without touching
        // the file.
        String targetError = ClassIncludes.validateIncludeType(
                stringArg(args, "objectType"),
                objectName,
                includeType,
                sourceUrl != null && !sourceUrl.isEmpty(),
                false,
                "wrote");
        if (targetError != null) return errorResponse(targetError);
        // Only a non-empty includeType other than "main", compared ignoring case, takes the
        // include path. Null, "" and "MAIN" write the main source.
        boolean classIncludePath = includeType != null
                && !includeType.isEmpty()
                && !"main".equalsIgnoreCase(includeType);

        // read source from file (fail-safe: fail BEFORE any write - no lock without valid source)
        String rawSource;
        long fileSize;
        try {
            // Every failure in this block returns before any lock or write.
            rawSource = readSourceFile(sourcePath);
            // fileSize feeds only the log line below. It is measured after the content was read.
            fileSize = java.nio.file.Files.size(java.nio.file.Path.of(sourcePath));
        } catch (IllegalArgumentException e) {
            log("sap_push_source_from_file validation failed: " + e.getMessage());
            return errorResponse(e.getMessage());
        } catch (java.io.IOException e) {
            log("sap_push_source_from_file I/O error reading: " + sourcePath);
            return errorResponse("Failed to read source file: " + sourcePath + ". " + e.getMessage());
        }

        log("sap_push_source_from_file: sourcePath=" + sourcePath
                + ", objectName=" + objectName + ", size=" + fileSize + " bytes");

        // Guard: a member-block file (from sap_pull_source_to_file) is not the
        // complete source and must never be pushed as source.
        String firstLine = rawSource.lines().findFirst().orElse("");
        // lines() splits on \n, \r or \r\n. An empty file yields "" here and passes. The match is
        // exact and case-sensitive. readString keeps a byte order mark as U+FEFF, so a file
        // starting with one is not recognized.
        if (firstLine.startsWith("* EPOD-MCP member block:")) {
            return errorResponse("The file holds one member block, not the complete source. "
                    + "sap_push_element takes the member source.");
        }

        String transport = stringArg(args, "transport");
        boolean activate = booleanArg(args, "activate", true);

        // The include path writes rawSource unchanged. prepareSource applies only on the
        // main-source path.
        if (classIncludePath) {
            String includeResult = ClassIncludes.writeInclude(
                    client, objectName, includeType, rawSource, transport, activate);
            // The test matches only the compact form "success":true. Any other form is logged as
            // error, while the result itself is returned unchanged.
            log("sap_push_source_from_file: outcome="
                    + (includeResult.contains("\"success\":true")
                            ? "success" : "error"));
            return includeResult;
        }

        // Resolved only on the main-source path, after the file has passed all checks.
        String lockHandle = resolveSourceUrl(args);
        String fileContent = ObjectTypes.needsSourcePreparation(lockHandle)
                ? prepareSource(rawSource) : rawSource;

        SourceWriter writer = new SourceWriter(client);
        // Upper-casing the name lets callers give any case for the same object.
        String result = writer.writeSource(
                lockHandle, objectName.toUpperCase(),
                fileContent, transport, activate);
        log("sap_push_source_from_file: outcome="
                + (result.contains("\"success\":true") ? "success" : "error"));
        return result;
    }

    /**
     * Read and validate the source from a file.
     *
     * Fail-safe: the tool checks all parameters before any write.
     *
     * Checks: path must be absolute, regular file, readable, and size at most
     * {@link #MAX_SOURCE_BYTES}. Invalid UTF-8 raises
     * {@link java.nio.charset.MalformedInputException} while reading; the tool converts
     * that into {@link IllegalArgumentException}.
     *
     * @throws IllegalArgumentException when the source cannot be accepted (no write happens).
     * @throws java.io.IOException when reading fails despite valid parameters.
     */
    private static String readSourceFile(String sourcePath) throws java.io.IOException {
        // Checked first because Path.of(null) throws NullPointerException, which execute does not
        // catch.
        if (sourcePath == null || sourcePath.isEmpty()) {
            throw new IllegalArgumentException("'sourcePath' is required.");
        }
        // Path.of throws InvalidPathException for a malformed string. That exception extends
        // IllegalArgumentException, so execute reports it like the checks below.
        java.nio.file.Path path = java.nio.file.Path.of(sourcePath);
        if (!path.isAbsolute()) {
            throw new IllegalArgumentException(
                    "sourcePath must be absolute, got: " + sourcePath
                    + ". The tool wrote nothing.");
        }
        // exists comes before isRegularFile, so a missing path and a directory get different
        // messages.
        if (!java.nio.file.Files.exists(path)) {
            throw new IllegalArgumentException(
                    "Source file not found: " + sourcePath
                    + ". The tool wrote nothing.");
        }
        if (!java.nio.file.Files.isRegularFile(path)) {
            throw new IllegalArgumentException(
                    "Path exists but is not a regular file: " + sourcePath
                    + ". The tool reads a regular file only.");
        }
        if (!java.nio.file.Files.isReadable(path)) {
            throw new IllegalArgumentException(
                    "Source file is not readable (permissions): " + sourcePath
                    + ". The tool wrote nothing.");
        }

        long fileSize = java.nio.file.Files.size(path);
        // Checked before reading, so a file over 10485760 bytes is never loaded. A file of exactly
        // 10485760 bytes passes.
        if (fileSize > MAX_SOURCE_BYTES) {
            throw new IllegalArgumentException(
                    "Source file exceeds maximum size of " + MAX_SOURCE_BYTES + " bytes"
                    + " (got " + fileSize + "): " + sourcePath
                    + ". The limit is a constant of the tool. A smaller file fits.");
        }

        // MalformedInputException is an IOException. Catching it here makes execute report invalid
        // UTF-8 as a validation error, not as a read failure.
        try {
            // Invalid UTF-8 raises MalformedInputException
            return java.nio.file.Files.readString(path, java.nio.charset.StandardCharsets.UTF_8);
        } catch (java.nio.charset.MalformedInputException e) {
            throw new IllegalArgumentException(
                    "Source file is not valid UTF-8: " + sourcePath
                    + ". The tool reads UTF-8 only.");
        }
    }

    /**
     * Same shape as a failed write: success false plus the error text.
     */
    private static String errorResponse(String message) {
        JsonObject response = new JsonObject();
        response.addProperty("success", false);
        response.addProperty("error", message);
        return response.toString();
    }
}
