/*
 * Serves the sap_pull_source tool: it builds the tool's JSON input schema and sends each call down
 * one of several read paths. execute sends a non-empty 'entries' array to readEntries. Otherwise
 * it checks the element, part and include arguments with lookupPartText and tries readObject, the
 * structured read for message classes and DDIC types. It then reads a class include selected by
 * 'includeType', then a single element block, and finally the plain text source. readElementBlock
 * is shared by the single and the multi-entry reads and decides between a section, a program block
 * and a member block.
 */
package com.dorlevia.adt.mcp.core.internal;

import com.dorlevia.adt.mcp.tools.BridgeRegistry;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Read the source of an ABAP object. One block of a class or an interface,
 * a FORM or a MODULE of a program or a function group, several blocks in
 * one call, or the whole source. Message classes and DDIC types are read
 * as structured text.
 */
public class ReadSourceTool extends BaseTool {

    /**
     * Description of the 'element' schema property. It is package-visible, so the same text can
     * serve wherever this property is described.
     */
    static final String ELEMENT_DOC =
            "Member to read. CLAS and INTF: a member of the main include, or PUBLIC SECTION, "
                    + "PROTECTED SECTION, or PRIVATE SECTION (the section block). A member in another include "
                    + "gives an error that names the include. PROG and FUGR: a FORM (NAME) or a MODULE "
                    + "(NAME, NAME OUTPUT, or NAME INPUT). sap_object_structure of the main program names "
                    + "the include of the block.";
    /**
     * Description of the 'include' schema property. In execute an 'include' without 'element'
     * switches the text read from the source URL to includeSourcePath.
     */
    static final String INCLUDE_DOC =
            "PROG: a program include (objectName: a main program of it, or the include itself). "
                    + "FUGR: an include of the group in objectName, for example LSTXDTOP. "
                    + "With 'element' the block is in this include, else the tool reads the include.";
    /**
     * Description of the 'mainProgram' schema property, which is passed with 'include' to
     * checkIncludeArguments and locateBlock.
     */
    static final String MAIN_PROGRAM_DOC =
            "The main program (a program or a function group) of a program include that has several "
                    + "main programs. Without it the tool lists the main programs.";
    /**
     * Upper bound on 'entries'. readEntries enforces it before any request, and buildEntriesSchema
     * puts the same constant into its description, so the text and the check cannot drift apart.
     */
    static final int MAX_ENTRIES = 20;

    public ReadSourceTool(BridgeRegistry registry) {
        super(registry);
    }

    @Override
    public String getName() {
        return "sap_pull_source";
    }

    @Override
    public String getDescription() {
        return "Read the source of an ABAP object. 'element' reads one member block of CLAS or INTF, "
                + "or one FORM or MODULE block of a program or a function group include, as plain text. "
                + "This is the cheapest read. sap_object_members lists the member names. Without 'element' "
                + "the tool returns the full main source. For a class 'includeType' selects another include. "
                + "sap_pull_source_to_file writes the source to a local file for an edit. "
                + "DTEL, DOMA, TTYP, and the 'ddicPart' values properties and technicalSettings give "
                + "one 'path = value' line per field and the read version. sap_push_fields takes these "
                + "lines. MSAG gives one line per message. "
                + "SRVB and ENQU have no text source.";
    }

    @Override
    protected JsonObject buildInputSchema() {
        JsonObject schema = new JsonObject();
        schema.addProperty("type", "object");
        JsonObject props = new JsonObject();

        props.add("objectType", AdtUris.objectTypeSchema());
        props.add("objectName", AdtUris.objectNameSchema());
        props.add("functionGroup", AdtUris.functionGroupProperty());

        JsonObject sourceUrl = new JsonObject();
        sourceUrl.addProperty("type", "string");
        sourceUrl.addProperty("description",
                "Direct ADT source URL that ends with /source/main, for example "
                        + "/sap/bc/adt/oo/classes/zcl_example/source/main (the 'uri' of sap_search_object "
                        + "plus /source/main). With it the tool ignores objectType and objectName. "
                        + "Ignored with 'element'.");
        // The 'ignored with element' rule holds because execute returns from the element branch
        // before it ever calls resolveSourceUrl.
        props.add("objectSourceUrl", sourceUrl);

        JsonObject version = new JsonObject();
        version.addProperty("type", "string");
        version.addProperty("description",
                "'active' or 'inactive'. Default: the inactive version when one exists, else the active "
                        + "version. Ignored with 'element'.");
        JsonArray versionEnum = new JsonArray();
        versionEnum.add("active");
        versionEnum.add("inactive");
        version.add("enum", versionEnum);
        props.add("version", version);

        JsonObject element = new JsonObject();
        element.addProperty("type", "string");
        element.addProperty("description", ELEMENT_DOC);
        props.add("element", element);

        props.add("include", stringProperty(INCLUDE_DOC));
        props.add("mainProgram", stringProperty(MAIN_PROGRAM_DOC));

        JsonObject part = new JsonObject();
        part.addProperty("type", "string");
        part.addProperty("description",
                "With 'element', CLAS and INTF only: 'implementation' or 'definition'. Default: "
                        + "implementation for a method with an implementation, else definition. "
                        + "Another value is refused.");
        JsonArray partEnum = new JsonArray();
        partEnum.add("implementation");
        partEnum.add("definition");
        part.add("enum", partEnum);
        props.add("part", part);

        // The include type schema comes from ClassIncludes. readSource treats any value other than
        // 'main' (case-insensitive) as a request for another include.
        props.add("includeType", ClassIncludes.includeTypeSchema(true));

        props.add("entries", buildEntriesSchema());
        props.add("ddicPart", buildDdicPartSchema(
                "For TABL, STRU, and TYPE: 'source' (default), 'properties', or "
                        + "'technicalSettings' (TABL only). Other types ignore this value."));
        props.add("messages", buildMessagesSchema(
                "MSAG: the message numbers to read, for example ['001', '002']. "
                        + "Default: the first 50 messages and the message count."));

        schema.add("properties", props);
        return schema;
    }

    /**
     * Each item requires only 'element'. readEntries first copies objectType, objectName,
     * functionGroup, include and mainProgram from the call, so an entry may leave those out.
     */
    private static JsonObject buildEntriesSchema() {
        JsonObject entries = new JsonObject();
        entries.addProperty("type", "array");
        entries.addProperty("description",
                "Several element reads in one call, at most " + MAX_ENTRIES + ". An entry without "
                        + "objectType or objectName takes the value of the call. Each block gets the header "
                        + "line == <OBJECT> <element> (<kind>) ==. A failed entry gives its error line under "
                        + "its header.");
        JsonObject item = new JsonObject();
        item.addProperty("type", "object");
        JsonObject itemProps = new JsonObject();
        for (String key : new String[]{"objectType", "objectName", "element",
                "part", "include", "mainProgram"}) {
            JsonObject p = new JsonObject();
            p.addProperty("type", "string");
            itemProps.add(key, p);
        }
        item.add("properties", itemProps);
        JsonArray req = new JsonArray();
        req.add("element");
        item.add("required", req);
        entries.add("items", item);
        return entries;
    }

    /**
     * The description is a parameter so that each caller can word it for its own tool, while the
     * three allowed values stay fixed.
     */
    static JsonObject buildDdicPartSchema(String description) {
        JsonObject part = new JsonObject();
        part.addProperty("type", "string");
        part.addProperty("description", description);
        JsonArray values = new JsonArray();
        values.add("source");
        values.add("properties");
        values.add("technicalSettings");
        part.add("enum", values);
        return part;
    }

    /**
     * The schema declares an array of strings, but parseMessages also accepts a single
     * comma-separated string.
     */
    static JsonObject buildMessagesSchema(String description) {
        JsonObject messages = new JsonObject();
        messages.addProperty("type", "array");
        JsonObject messageItem = new JsonObject();
        messageItem.addProperty("type", "string");
        messages.add("items", messageItem);
        messages.addProperty("description", description);
        return messages;
    }

    /**
     * Message numbers in the 'messages' argument, comma-separated string
     * or a JSON array.
     */
    static List<String> parseMessages(JsonObject args) {
        // An empty list is returned when the argument is absent or JSON null. The message
        // formatter then gets no explicit numbers to select.
        List<String> result = new ArrayList<>();
        if (args == null || !args.has("messages") || args.get("messages").isJsonNull()) {
            return result;
        }
        JsonElement value = args.get("messages");
        // Array elements are trimmed but kept even when blank. For example [' 001 ', '002'] gives
        // ['001', '002'].
        if (value.isJsonArray()) {
            for (JsonElement e : value.getAsJsonArray()) {
                result.add(e.getAsString().trim());
            }
            return result;
        }
        // In the string form, blank pieces are dropped. For example "001, ,002" gives ['001',
        // '002'].
        for (String part : value.getAsString().split(",")) {
            if (!part.trim().isEmpty()) {
                result.add(part.trim());
            }
        }
        return result;
    }

    /**
     * Read an MSAG message class or a DDIC type as structured text.
     * Null when the arguments name no such object; the source branches
     * read the object text.
     */
    static ReadResult readObject(BridgeRegistry registry, AdtClient client,
                                 JsonObject args, boolean lineNumbers) {
        String objectType = stringArg(args, "objectType");
        String objectName = stringArg(args, "objectName");
        String ddicPart = stringArg(args, "ddicPart");
        // Returning null, rather than failing, lets execute fall through to the text read. A call
        // that gives only objectSourceUrl takes this route.
        if (objectType == null || objectName == null || objectName.isEmpty()) {
            return null;
        }
        // A null kind means the type is neither a message class nor a DDIC type that resolves for
        // this ddicPart. The object is then read as text.
        boolean messageClass = ObjectTypes.isMessageClass(objectType);
        ObjectTypes.ObjectKind kind = messageClass
                ? ObjectTypes.messageClassKind()
                : DdicReader.resolveDdicObject(objectType, ddicPart);
        if (kind == null) {
            return null;
        }
        // These three refusals run before any request, so an invalid combination reads nothing.
        // The error text names the resolved kind through DdicReader.displayName.
        String element = stringArg(args, "element");
        if (element != null && !element.isEmpty()) {
            throw new IllegalArgumentException("'element' supports CLAS, INTF, PROG, and FUGR. "
                    + DdicReader.displayName(kind) + " has no member block. The tool read nothing.");
        }
        String sourceUrl = stringArg(args, "objectSourceUrl");
        if (sourceUrl != null && !sourceUrl.isEmpty()) {
            throw new IllegalArgumentException("'objectSourceUrl' needs a text source. "
                    + DdicReader.displayName(kind) + " has no text source. The tool read nothing.");
        }
        String includeType = stringArg(args, "includeType");
        if (includeType != null && !includeType.isEmpty() && !"main".equalsIgnoreCase(includeType)) {
            throw new IllegalArgumentException("'includeType' applies to CLAS only. The tool read nothing.");
        }

        // The system name is used only by the DDIC fetch below.
        String systemName = registry.resolveName(args);
        String version = stringArg(args, "version");

        // The message class is fetched as message-class XML, parsed, and formatted with the
        // requested numbers. A 'version' argument does not fail here; it only adds a trailing
        // note.
        if (messageClass) {
            String xml = client.get(kind.objectUrl(objectName), "application/vnd.sap.adt.mc.messageclass+xml");
            MessageClassReader.MessageClassText content = MessageClassReader.parseMessageClass(xml);
            String text = MessageClassReader.formatMessages(objectName, content,
                    parseMessages(args), lineNumbers);
            if (version != null && !version.isEmpty()) {
                text += "\nnote: A message class has no inactive version. The tool ignored 'version'.";
            }
            // For a message class, count is the number of parsed messages and name is the name
            // found in the XML.
            return new ReadResult(text, content.name, content.messages.size());
        }

        // Only the DDIC fetch takes 'version'. Its version info supplies the formatted text, the
        // name and the message count.
        DdicReader.DdicFetch fetched = DdicReader.fetchDdicObject(client, systemName, kind, objectName, version);
        String text = XmlParser.formatSource(objectName, fetched.versionInfo);
        return new ReadResult(text, fetched.versionInfo.name(),
                fetched.versionInfo.messages().size());
    }

    /** Result of a structured read. */
    static final class ReadResult {
        final String text;
        final String name;
        final int count;

        ReadResult(String text, String name, int count) {
            this.text = text;
            this.name = name;
            this.count = count;
        }
    }

    /**
     * Validate 'element', 'part', 'include', and 'mainProgram' and return
     * an error message, {@code null} when valid. A section name is checked
     * against the object type and is refused with 'part'. Then 'part' and
     * the include arguments are checked.
     */
    static String lookupPartText(JsonObject args, String action) {
        // 'action' is put into each error sentence. execute and readEntries pass "read", which
        // yields messages such as "The tool read nothing."
        String objectType = stringArg(args, "objectType");
        String element = stringArg(args, "element");
        String sectionName = ClassSectionEditor.sectionNameOf(element);
        // For a section name the checks run in a fixed order: type must be a class or interface,
        // the section name must be valid, and 'part' must be absent. The first error found is
        // returned.
        if (sectionName != null) {
            String err = ClassSectionEditor.checkClassOnly(objectType, action);
            if (err == null) {
                err = ClassSectionEditor.sectionNameError(sectionName, action);
            }
            String part = stringArg(args, "part");
            if (err == null && part != null && !part.isEmpty()) {
                err = "'part' applies to members of CLAS and INTF. A section has one block. The tool "
                        + action + " nothing.";
            }
            if (err != null) {
                return err;
            }
        }
        // The 'part' and include checks run for every element, sections included, once the section
        // checks have passed.
        String error = AbapElementSupport.checkPartValue(objectType, stringArg(args, "part"), action);
        if (error == null) {
            error = AbapElementSupport.checkIncludeArguments(objectType,
                    stringArg(args, "include"), stringArg(args, "mainProgram"), action);
        }
        return error;
    }

    @Override
    public String execute(JsonObject args) {
        // 'entries' takes priority over the single-object arguments only when it is a non-empty
        // array. An empty array falls through to the single read.
        if (args.has("entries") && args.get("entries").isJsonArray()
                && args.getAsJsonArray("entries").size() > 0) {
            return readEntries(args, args.getAsJsonArray("entries"));
        }
        // Argument errors are raised before a connection is resolved, so a bad call makes no
        // request.
        String partError = lookupPartText(args, "read");
        if (partError != null) {
            throw new IllegalArgumentException(partError);
        }
        AdtClient client = connectionResolver.resolve(args);
        // Line numbers are off for this tool's structured read.
        ReadResult structured = readObject(connectionResolver, client, args, false);
        if (structured != null) {
            return structured.text;
        }
        // The includeType branch runs before the element branch. That is why readSource, not
        // readElement, refuses a call that has both arguments.
        String includeType = stringArg(args, "includeType");
        boolean usingIncludeType = includeType != null && !includeType.isEmpty()
                && !"main".equalsIgnoreCase(includeType);
        if (usingIncludeType) {
            return readSource(client, args, includeType);
        }
        String element = stringArg(args, "element");
        if (element != null && !element.isEmpty()) {
            return readElement(client, args, element);
        }
        // An explicit include builds the path from type, name and include. Otherwise
        // resolveSourceUrl supplies the URI.
        String include = stringArg(args, "include");
        String uri = include != null && !include.isEmpty()
                ? AbapElementSupport.includeSourcePath(stringArg(args, "objectType"),
                        stringArg(args, "objectName"), include)
                : resolveSourceUrl(args);
        String version = stringArg(args, "version");
        // The version is added as a new query or an extra parameter. For example '/source/main'
        // becomes '/source/main?version=inactive', and 'x?a=1' becomes 'x?a=1&version=inactive'.
        if (version != null && !version.isEmpty()) {
            uri += (uri.contains("?") ? "&" : "?") + "version=" + urlEncode(version);
        }
        String result = client.get(uri, "text/plain");
        // A response that starts with '<' after trimming is taken as XML and turned into text by
        // xmlText. Any other response is returned unchanged.
        if (result != null && result.trim().startsWith("<")) {
            result = xmlText(result);
        }
        return result;
    }

    /**
     * Read the class include given by 'includeType' after checking the
     * argument combination.
     */
    private String readSource(AdtClient client, JsonObject args, String includeType) {
        String objectType = stringArg(args, "objectType");
        String objectName = stringArg(args, "objectName");
        String sourceUrl = stringArg(args, "objectSourceUrl");

        // The flag tells the validator whether objectSourceUrl was given. Element is checked
        // before version, so a call with both gets the element error.
        String validationError = ClassIncludes.validateIncludeType(objectType, objectName, includeType,
                sourceUrl != null && !sourceUrl.isEmpty(), true, "read");
        if (validationError == null) {
            String element = stringArg(args, "element");
            String version = stringArg(args, "version");
            if (element != null && !element.isEmpty()) {
                validationError = "'element' reads the main include only. A call with includeType and "
                        + "element is refused. The tool read nothing.";
            } else if (version != null && !version.isEmpty()) {
                validationError = "'version' applies to the main source only. A call with includeType and "
                        + "version is refused. The tool read nothing.";
            }
        }
        if (validationError != null) {
            throw new IllegalArgumentException(validationError);
        }

        // 'all' (any case) returns the combined class source. Any other type is passed lowercased,
        // so 'Definitions' is fetched as 'definitions'.
        if ("all".equalsIgnoreCase(includeType)) {
            return ClassIncludes.readClassSource(client, objectType, objectName).source;
        }
        return ClassIncludes.fetchInclude(client, objectType, objectName, includeType.toLowerCase());
    }

    /**
     * Read one member block of a class or an interface, or one FORM or
     * MODULE block of a program or a function group include.
     */
    private String readElement(AdtClient client, JsonObject args, String element) {
        // A note is added on its own line after 'note: '. Sections and program blocks never carry
        // one.
        ElementReadResult result = readElementBlock(client, connectionResolver.resolveName(args),
                args, element);
        if (result.note != null) {
            return result.text + "\nnote: " + result.note;
        }
        return result.text;
    }

    /**
     * Result of reading one element block: its text, its kind, its line
     * bounds, an optional note, and an optional detail.
     */
    static final class ElementReadResult {
        /**
         * Holds what readElementBlock found for one element.
         */
        final String text;
        final String kind;
        /**
         * readElementBlock stores the block's start line here.
         */
        final int count;
        /**
         * readElementBlock stores the block's end line here.
         */
        final int size;
        /**
         * Only the member block path sets a note; the section and program paths pass null.
         */
        final String note;
        /** Program and include of a block of a program or a function group. */
        final String detail;

        ElementReadResult(String text, String kind, int count, int size,
                          String note, String detail) {
            this.text = text;
            this.kind = kind;
            this.count = count;
            this.size = size;
            this.note = note;
            this.detail = detail;
        }
    }

    /**
     * Read one element block with the given client. A section name is
     * read as a section, otherwise the object type decides.
     */
    static ElementReadResult readElementBlock(AdtClient client, String systemName,
                                              JsonObject args, String element) {
        String objectType = stringArg(args, "objectType");
        String objectName = stringArg(args, "objectName");
        String sectionName = ClassSectionEditor.sectionNameOf(element);
        if (sectionName != null) {
            ClassSectionEditor.SectionSpan span = ClassSectionEditor.readSection(client, objectType,
                    objectName, sectionName);
            return new ElementReadResult(span.text, "section", span.startLine, span.endLine, null, null);
        }
        if (AbapElementSupport.isProgramType(objectType)) {
            AbapElementSupport.BlockRange range = AbapElementSupport.locateBlock(client, systemName,
                    objectType, objectName, stringArg(args, "include"),
                    stringArg(args, "mainProgram"), element);
            return new ElementReadResult(range.text, range.block.blockType.toLowerCase(Locale.ROOT),
                    range.startLine, range.endLine, null, range.block.ownerName());
        }
        ObjectStructureReader.SourceBlock block = ObjectStructureReader.readMemberBlock(client,
                objectType, objectName, stringArg(args, "functionGroup"), element,
                stringArg(args, "part"));
        return new ElementReadResult(block.text, block.kind, block.startLine, block.endLine, block.notice, null);
    }

    /**
     * Read several element blocks in one call, each block under its own
     * header. A failing entry gives its error line under its header and
     * the other entries are still read.
     */
    private String readEntries(JsonObject args, JsonArray entries) {
        // The size limit is checked before any request or argument copy. A call with 21 entries
        // therefore reads nothing.
        if (entries.size() > MAX_ENTRIES) {
            throw new IllegalArgumentException("'entries' holds " + entries.size()
                    + " entries. One call reads at most " + MAX_ENTRIES + " entries. The tool read nothing.");
        }
        // These keys describe a single-object read. They are refused at the top level so they
        // cannot be silently ignored for every entry.
        for (String key : new String[]{"element", "objectSourceUrl", "includeType",
                "version", "ddicPart", "messages"}) {
            if (args.has(key) && !args.get(key).isJsonNull()) {
                throw new IllegalArgumentException("'" + key + "' applies to the read of one object. With "
                        + "'entries' each entry names its element. The tool read nothing.");
            }
        }
        // One client and one system name serve all entries, so every entry is read from the same
        // connection.
        AdtClient client = connectionResolver.resolve(args);
        String systemName = connectionResolver.resolveName(args);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < entries.size(); i++) {
            // A non-object entry becomes an empty object. It then has no element and produces an
            // error block instead of stopping the loop.
            JsonObject parsed = entries.get(i).isJsonObject()
                    ? entries.get(i).getAsJsonObject() : new JsonObject();
            JsonObject entry = new JsonObject();
            // The call-level defaults are copied first and the entry's own keys afterwards.
            // Because JsonObject.add replaces an existing key, the entry's values win.
            for (String key : new String[]{"objectType", "objectName", "functionGroup",
                    "include", "mainProgram"}) {
                if (args.has(key) && !args.get(key).isJsonNull()) {
                    entry.add(key, args.get(key));
                }
            }
            for (Map.Entry<String, JsonElement> e : parsed.entrySet()) {
                entry.add(e.getKey(), e.getValue());
            }
            String objectName = stringArg(entry, "objectName");
            String element = stringArg(entry, "element");
            // A missing name or element shows as '?'. For example objectName 'zcl_a' and element
            // 'run' give 'ZCL_A run'.
            String header = (objectName == null ? "?" : objectName.toUpperCase(Locale.ROOT))
                    + " " + (element == null ? "?" : element);
            // A newline goes only between blocks, so the output neither starts nor ends with an
            // extra blank line from here.
            if (sb.length() > 0) {
                sb.append('\n');
            }
            // Each entry gets the same checks as a single read. Any RuntimeException is caught per
            // entry and written as '== HEADER (error) ==' followed by 'error: ' and the message,
            // and the loop goes on to the next entry.
            try {
                if (element == null || element.isEmpty()) {
                    throw new IllegalArgumentException("The entry has no 'element'. Each entry names one element.");
                }
                String partError = lookupPartText(entry, "read");
                if (partError != null) {
                    throw new IllegalArgumentException(partError);
                }
                ElementReadResult result = readElementBlock(client, systemName, entry, element);
                sb.append("== ").append(header).append(" (").append(result.kind).append(") ==\n")
                        .append(result.text);
                if (result.note != null) {
                    sb.append("\nnote: ").append(result.note);
                }
            } catch (RuntimeException e) {
                sb.append("== ").append(header).append(" (error) ==\n")
                        .append("error: ").append(e.getMessage());
            }
        }
        return sb.toString();
    }
}
