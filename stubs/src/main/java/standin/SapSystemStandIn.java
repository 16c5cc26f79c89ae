/*
 * Every request runs under the instance's lock, so calls are answered one at a time. Nothing is
 * written back to the data file, so each start begins again from the seed, whereas on an SAP
 * system created objects, drafts and versions persist.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for an SAP ABAP application server with its ADT services (a host program that cannot be
 * had here): an HTTP server on loopback, in memory, seeded from its data file
 * {@code standin/sap-system.json}. It answers the ADT endpoints the plug-in's tools call with the
 * XML their parsers read: the discovery document, the system's facts, object metadata, sources and
 * DDIC documents, locks (one holder, the session that took it), create, and activation (which
 * records a version).
 */
public final class SapSystemStandIn {

    static final String ADT = "/sap/bc/adt";
    private static final String SESSION_COOKIE = "SAP_SESSIONID";
    private static final Map<String, String> SKELETONS = Map.of(
            ADT + "/programs/programs", "REPORT %s.\n",
            ADT + "/oo/interfaces", "INTERFACE %s PUBLIC.\nENDINTERFACE.\n",
            ADT + "/oo/classes", "CLASS %s DEFINITION PUBLIC FINAL CREATE PUBLIC.\n  PUBLIC SECTION.\n"
                    + "  PROTECTED SECTION.\n  PRIVATE SECTION.\nENDCLASS.\n\nCLASS %1$s IMPLEMENTATION.\nENDCLASS.\n",
            ADT + "/functions/groups", "FUNCTION-POOL %s.\n",
            ADT + "/ddic/ddl/sources", "",
            ADT + "/ddic/tables", "define table %s {\n}\n",
            ADT + "/ddic/structures", "define structure %s {\n}\n");
    /** The empty fields of a created DDIC document, by collection; a message class starts without messages. */
    private static final Map<String, String> DOCUMENTS = Map.of(
            ADT + "/ddic/dataelements", "<dataElement><typeKind/><typeName/><dataType/><dataTypeLength/><dataTypeDecimals/>"
                    + "<shortFieldLabel/><mediumFieldLabel/><longFieldLabel/><headingFieldLabel/></dataElement>",
            ADT + "/ddic/domains", "<content><typeInformation><datatype/><length/><decimals/></typeInformation></content>",
            ADT + "/ddic/tabletypes", "<rowType><typeKind/><typeName/><builtInType><dataType/><length/><decimals/>"
                    + "</builtInType></rowType><accessType/>",
            ADT + "/messageclass", "");
    private static final Pattern REFERENCE_URI = Pattern.compile("\\buri=\"([^\"]+)\"");

    /** One repository object: its sources (active and inactive), lock and versions. */
    static final class SapObject {
        final JsonObject data;
        final String uri;
        final Map<String, String> active = new LinkedHashMap<>();
        final Map<String, String> inactive = new LinkedHashMap<>();
        final List<Map<String, String>> versions = new ArrayList<>();
        String lockHandle;
        String lockSession;

        SapObject(JsonObject data) {
            this.data = data;
            this.uri = data.get("uri").getAsString();
        }

        String text(String field) {
            JsonElement value = data.get(field);
            return value == null || value.isJsonNull() ? "" : value.getAsString();
        }
    }

    private final JsonObject seed;
    private final Map<String, SapObject> objects = new LinkedHashMap<>();
    private final Database database;
    private final Checks checks = new Checks(this::objectOf);
    private HttpServer server;

    private SapSystemStandIn(JsonObject seed) {
        this.seed = seed;
        for (JsonElement element : seed.getAsJsonArray("objects")) {
            SapObject object = new SapObject(element.getAsJsonObject());
            JsonObject sources = object.data.getAsJsonObject("sources");
            if (sources != null) {
                sources.entrySet().forEach(source -> object.active.put(source.getKey(), source.getValue().getAsString()));
            }
            for (String part : new String[] {"document", "properties"}) {
                if (object.data.has(part)) {
                    object.active.put(part, ddic(object, object.data.getAsJsonObject(part)));
                }
            }
            object.versions.add(version(object.active, "SAP", "2026-01-01T00:00:00Z"));
            objects.put(object.uri, object);
        }
        database = new Database(seed.getAsJsonArray("objects"));
    }

    /** Starts a stand-in on a free loopback port, seeded from its data file. */
    public static SapSystemStandIn start() throws IOException {
        String json;
        try (InputStream in = SapSystemStandIn.class.getResourceAsStream("/standin/sap-system.json")) {
            json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        SapSystemStandIn standIn = new SapSystemStandIn(JsonParser.parseString(json).getAsJsonObject());
        standIn.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        standIn.server.setExecutor(Executors.newCachedThreadPool(work -> {
            Thread thread = new Thread(work, "sap-stand-in");
            thread.setDaemon(true);
            return thread;
        }));
        standIn.server.createContext("/", standIn::handle);
        standIn.server.start();
        return standIn;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        ((java.util.concurrent.ExecutorService) server.getExecutor()).shutdownNow();
    }

    /** What one request asks, and what the stand-in answers. */
    static final class Call {
        final String method;
        final String path;
        final Map<String, String> query = new LinkedHashMap<>();
        final String body;
        final String session;
        int status = 200;
        String contentType = "application/xml";
        String answer = "";
        final Map<String, String> headers = new LinkedHashMap<>();

        Call(String method, String path, String rawQuery, String body, String session) {
            this.method = method;
            this.path = path;
            this.body = body;
            this.session = session;
            if (rawQuery != null) {
                for (String pair : rawQuery.split("&")) {
                    int eq = pair.indexOf('=');
                    query.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
                }
            }
        }

        void reply(int code, String type, String text) {
            status = code;
            contentType = type;
            answer = text;
        }

        void fail(int code, String type, String message) {
            reply(code, "application/xml", "<?xml version=\"1.0\" encoding=\"utf-8\"?><exc:exception"
                    + " xmlns:exc=\"http://www.sap.com/abapxml/types/communicationframework\">"
                    + "<namespace id=\"com.sap.adt\"/><type id=\"" + type + "\"/><message lang=\"EN\">"
                    + xml(message) + "</message></exc:exception>");
        }
    }

    /**
     * Only the session cookie is read here: no credentials are checked and no x-csrf-token is
     * asked for or compared. An SAP system requires a logon and refuses a modifying request that
     * lacks a valid CSRF token.
     */
    private void handle(HttpExchange exchange) throws IOException {
        String session = null;
        String cookies = exchange.getRequestHeaders().getFirst("Cookie");
        if (cookies != null) {
            Matcher found = Pattern.compile(SESSION_COOKIE + "=([^;]+)").matcher(cookies);
            session = found.find() ? found.group(1) : null;
        }
        if (session == null) {
            session = UUID.randomUUID().toString();
            exchange.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=" + session + "; Path=/");
        }
        Call call = new Call(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                exchange.getRequestURI().getRawQuery(),
                new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), session);
        try {
            synchronized (this) {
                route(call);
            }
        } catch (Database.QueryException e) {
            call.fail(400, "ExceptionFreeStyleSql", e.getMessage());
        } catch (RuntimeException e) {
            call.fail(500, "ExceptionInternal", String.valueOf(e));
        }
        byte[] bytes = call.answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", call.contentType);
        call.headers.forEach((name, value) -> exchange.getResponseHeaders().set(name, value));
        exchange.sendResponseHeaders(call.status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private void route(Call call) {
        String path = call.path;
        if (path.equals(ADT + "/discovery")) {
            call.reply(200, "application/atomsvc+xml", discovery());
        } else if (path.equals(ADT + "/core/http/systeminformation")) {
            call.reply(200, "application/json", seed.getAsJsonObject("system").toString());
        } else if (path.equals(ADT + "/compatibility/graph")) {
            call.reply(200, "application/xml", "<?xml version=\"1.0\" encoding=\"utf-8\"?><graph>"
                    + "<node id=\"COM.SAP.ADT.CORE\"><feature name=\"xmlNameSpace\"/></node>"
                    + "<node id=\"COM.SAP.ADT.QUICKFIXES\"><feature name=\"quickfixes\"/></node>"
                    + "<node id=\"COM.SAP.CTS\"><feature name=\"service\"/><feature name=\"resource\"/></node></graph>");
        } else if (path.equals(ADT + "/repository/informationsystem/search")) {
            call.reply(200, "application/xml", search(call.query));
        } else if (path.equals(ADT + "/repository/informationsystem/elementinfo")) {
            elementInfo(call);
        } else if (path.startsWith(ADT + "/runtime/dump")) {
            Dumps.call(seed.getAsJsonArray("dumps"), this::activeSource, this::packageOf, call);
        } else if (path.equals(ADT + "/datapreview/freestyle") && "POST".equals(call.method)) {
            call.reply(200, "application/vnd.sap.adt.datapreview.table.v1+xml",
                    database.query(call.body, Integer.parseInt(call.query.getOrDefault("rowNumber", "100"))));
        } else if (path.startsWith(ADT + "/cts/transportrequests")) {
            Transports.call(seed.getAsJsonArray("transports"), seed.getAsJsonObject("system"), call);
        } else if (path.equals(ADT + "/repository/informationsystem/objectproperties/transports")) {
            call.reply(200, "application/vnd.sap.adt.repository.trproperties.result.v1+xml",
                    Transports.ofObject(seed.getAsJsonArray("transports"), call.query.getOrDefault("uri", "")));
        } else if (path.equals(ADT + "/activation/inactiveobjects")) {
            call.reply(200, "application/vnd.sap.adt.inactivectsobjects.v1+xml", inactiveObjects());
        } else if (path.equals(ADT + "/abapsource/prettyprinter") && "POST".equals(call.method)) {
            call.reply(200, "text/plain", prettyPrint(call.body));
        } else if (path.startsWith(ADT + "/oo/classrun/") && "POST".equals(call.method)) {
            classRun(path.substring((ADT + "/oo/classrun/").length()), call);
        } else if (path.equals(ADT + "/navigation/target") && "POST".equals(call.method)) {
            // the identifier a position names is its own target
            call.reply(200, "application/vnd.sap.adt.objectreference.v1+xml", "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                    + "<adtcore:objectReference xmlns:adtcore=\"http://www.sap.com/adt/core\" adtcore:uri=\""
                    + xml(call.query.getOrDefault("uri", "")) + "\"/>");
        } else if (path.equals(ADT + "/activation") && "POST".equals(call.method)) {
            activate(call);
        } else if (path.equals(ADT + "/cts/transportchecks") && "POST".equals(call.method)) {
            call.reply(200, "application/vnd.sap.as+xml", Transports.check(seed.getAsJsonArray("transports"), call.body));
        } else if ((path.endsWith("/validation") || path.equals(ADT + "/oo/validation/objectname"))
                && "POST".equals(call.method)) {
            validate(call);
        } else if ((SKELETONS.containsKey(path) || DOCUMENTS.containsKey(path)) && "POST".equals(call.method)) {
            create(path, call);
        } else if (!checks.call(call)) {
            SapObject object = objectOf(path);
            if (object == null) {
                call.fail(404, "ExceptionResourceNotFound", "Resource " + path + " does not exist.");
            } else {
                objectCall(object, path.substring(object.uri.length()), call);
            }
        }
    }

    /** The object whose URI is the path or a prefix of it at a slash. */
    SapObject objectOf(String path) {
        SapObject best = null;
        for (SapObject object : objects.values()) {
            if ((path.equals(object.uri) || path.startsWith(object.uri + "/"))
                    && (best == null || object.uri.length() > best.uri.length())) {
                best = object;
            }
        }
        return best;
    }

    private void objectCall(SapObject object, String rest, Call call) {
        String action = call.query.get("_action");
        if ("POST".equals(call.method) && "LOCK".equals(action)) {
            if (object.lockHandle != null && !object.lockHandle.isEmpty() && !call.session.equals(object.lockSession)) {
                // The lock holder is always named DEVELOPER. Several answers below, such as
                // CORRUSER, the responsible in the metadata, the draft and active entries of the
                // version feed and the user of inactive objects, are also fixed to DEVELOPER,
                // whereas the SAP system names the actual user.
                call.fail(403, "ExceptionResourceNoAccess", "User DEVELOPER is currently editing " + object.text("name") + ".");
                return;
            }
            if (object.lockHandle == null) {
                object.lockHandle = UUID.randomUUID().toString().replace("-", "").toUpperCase();
                object.lockSession = call.session;
            }
            boolean local = object.text("package").startsWith("$");
            String transport = local ? "" : transportOf(object.uri);
            call.reply(200, "application/vnd.sap.as+xml", "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                    + "<asx:abap xmlns:asx=\"http://www.sap.com/abapxml\" version=\"1.0\"><asx:values><DATA>"
                    + "<LOCK_HANDLE>" + object.lockHandle + "</LOCK_HANDLE><CORRNR>" + transport + "</CORRNR>"
                    + "<CORRUSER>" + (transport.isEmpty() ? "" : "DEVELOPER") + "</CORRUSER>"
                    + "<IS_LOCAL>" + (local ? "X" : "") + "</IS_LOCAL></DATA></asx:values></asx:abap>");
        } else if ("POST".equals(call.method) && "UNLOCK".equals(action)) {
            if (call.session.equals(object.lockSession) && call.query.getOrDefault("lockHandle", "").equals(object.lockHandle)) {
                object.lockHandle = null;
                object.lockSession = null;
            }
            call.reply(200, "text/plain", "");
        } else if (rest.equals("/includes") && "POST".equals(call.method)) {
            Matcher type = Pattern.compile("includeType=\"([^\"]+)\"").matcher(call.body);
            if (!call.session.equals(object.lockSession) || !call.query.getOrDefault("lockHandle", "").equals(object.lockHandle)) {
                call.fail(423, "ExceptionResourceInvalidLockHandle", "The object " + object.text("name") + " is not locked by this session.");
            } else if (type.find()) {
                object.active.putIfAbsent(type.group(1), "");
                call.reply(201, "application/xml", "");
            } else {
                call.fail(400, "ExceptionInvalidData", "The include creation names no includeType.");
            }
        } else if ((rest.isEmpty() || rest.equals("/properties")) && "PUT".equals(call.method)) {
            if (!locked(object, call) || !recorded(object.uri, call)) {
                return;
            }
            if (object.data.has("messages")) {
                JsonArray messages = new JsonArray();
                Matcher message = Pattern.compile("<mc:messages\\b([^>]*)>").matcher(call.body);
                while (message.find()) {
                    JsonObject entry = new JsonObject();
                    entry.addProperty("number", attribute(message.group(1), "msgno"));
                    entry.addProperty("text", attribute(message.group(1), "msgtext"));
                    entry.addProperty("selfExplanatory", "true".equals(attribute(message.group(1), "selfexplainatory")));
                    entry.addProperty("documented", "true".equals(attribute(message.group(1), "documented")));
                    messages.add(entry);
                }
                object.data.add("messages", messages);
            } else {
                object.inactive.put(rest.isEmpty() ? "document" : "properties", call.body);
            }
            call.reply(200, "application/xml", "");
        } else if (rest.isEmpty() && "GET".equals(call.method) && object.data.has("messages")) {
            call.reply(200, "application/vnd.sap.adt.mc.messageclass+xml", messageClass(object));
        } else if ((rest.isEmpty() || rest.equals("/properties")) && "GET".equals(call.method)
                && holds(object, rest.isEmpty() ? "document" : "properties")) {
            call.reply(200, "application/xml", document(object, rest.isEmpty() ? "document" : "properties",
                    call.query.get("version")));
        } else if (rest.isEmpty() && "GET".equals(call.method)) {
            call.reply(200, "application/xml", metadata(object, call.query.get("version")));
        } else if (rest.equals("/objectstructure") && "GET".equals(call.method)) {
            call.reply(200, "application/vnd.sap.adt.objectstructure.v2+xml", ObjectStructure.of(object.uri,
                    object.text("name"), object.text("type"),
                    object.inactive.getOrDefault("main", object.active.getOrDefault("main", ""))));
        } else if (rest.matches("(/source/main|/includes/\\w+)?/versions(/\\d{5})?") && "GET".equals(call.method)) {
            versions(object, rest, call);
        } else if (rest.equals("/source/main") || rest.startsWith("/includes/")) {
            String part = rest.equals("/source/main") ? "main" : rest.substring("/includes/".length());
            source(object, part, call);
        } else {
            call.fail(404, "ExceptionResourceNotFound", "Resource " + call.path + " does not exist.");
        }
    }

    /** Records the object with the call's request (corrNr); a request the system doesn't hold is refused. */
    private boolean recorded(String uri, Call call) {
        String number = call.query.get("corrNr");
        if (Transports.record(seed.getAsJsonArray("transports"), number, uri)) {
            return true;
        }
        call.fail(400, "ExceptionInvalidData", "The transport request " + number + " does not exist.");
        return false;
    }

    private static boolean holds(SapObject object, String part) {
        return object.active.containsKey(part) || object.inactive.containsKey(part);
    }

    /** A stored DDIC document: the inactive one unless the active one is asked for, with its version. */
    private static String document(SapObject object, String part, String version) {
        boolean inactive = object.inactive.containsKey(part) && !"active".equals(version);
        return (inactive ? object.inactive : object.active).get(part).replaceFirst("adtcore:version=\"[^\"]*\"",
                "adtcore:version=\"" + (inactive ? "inactive" : "active") + "\"");
    }

    /** Whether the call holds the object's lock with its handle; answers 423 otherwise. */
    private static boolean locked(SapObject object, Call call) {
        if (object.lockHandle == null || !object.lockHandle.equals(call.query.get("lockHandle"))
                || !call.session.equals(object.lockSession)) {
            call.fail(423, "ExceptionResourceInvalidLockHandle", "The object " + object.text("name") + " is not locked by this session.");
            return false;
        }
        return true;
    }

    static String attribute(String attributes, String name) {
        Matcher value = Pattern.compile("(?:\\w+:)?" + name + "=\"([^\"]*)\"").matcher(attributes);
        return value.find() ? value.group(1).replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&amp;", "&") : "";
    }

    /**
     * The version feed of a source part, newest first: 99999 the inactive draft, 00000 the active
     * source, then the activated versions from the last one down to 00001; or the text of one version.
     */
    private void versions(SapObject object, String rest, Call call) {
        String part = rest.startsWith("/includes/") ? rest.split("/")[2] : "main";
        String feed = rest.substring(0, rest.indexOf("/versions") + "/versions".length());
        Matcher id = Pattern.compile("/versions/(\\d{5})$").matcher(rest);
        List<String[]> entries = new ArrayList<>();
        if (object.inactive.containsKey(part)) {
            entries.add(new String[] {"99999", object.inactive.get(part), "DEVELOPER", ""});
        }
        entries.add(new String[] {"00000", object.active.get(part), "DEVELOPER", ""});
        for (int i = object.versions.size() - 1; i >= 0; i--) {
            Map<String, String> version = object.versions.get(i);
            entries.add(new String[] {String.format("%05d", i + 1), version.get(part), version.get("@author"), version.get("@time")});
        }
        if (id.find()) {
            String wanted = id.group(1);
            String text = entries.stream().filter(entry -> entry[0].equals(wanted) && entry[1] != null).map(entry -> entry[1])
                    .findFirst().orElse(null);
            if (text == null) {
                call.fail(404, "ExceptionResourceNotFound", "Version " + wanted + " of " + object.text("name") + " does not exist.");
            } else {
                call.reply(200, "text/plain", text);
            }
            return;
        }
        StringBuilder out = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><atom:feed"
                + " xmlns:atom=\"http://www.w3.org/2005/Atom\">");
        for (String[] entry : entries) {
            if (entry[1] == null) {
                continue;
            }
            out.append("<atom:entry><atom:id>").append(entry[0]).append("</atom:id><atom:title>Version ").append(entry[0])
                    .append("</atom:title><atom:updated>").append(entry[3]).append("</atom:updated><atom:author><atom:name>")
                    .append(entry[2]).append("</atom:name></atom:author><atom:content type=\"text/plain\" src=\"")
                    .append(object.uri).append(feed).append('/').append(entry[0]).append("\"/></atom:entry>");
        }
        call.reply(200, "application/atom+xml;type=feed", out.append("</atom:feed>").toString());
    }

    private void source(SapObject object, String part, Call call) {
        if ("GET".equals(call.method)) {
            String text = "active".equals(call.query.get("version")) ? object.active.get(part)
                    : object.inactive.getOrDefault(part, object.active.get(part));
            if (text == null) {
                call.fail(404, "ExceptionResourceNotFound", "Source " + part + " of " + object.text("name") + " does not exist.");
            } else {
                call.reply(200, "text/plain", text);
            }
        } else if ("PUT".equals(call.method)) {
            if (!locked(object, call) || !recorded(object.uri, call)) {
                return;
            }
            object.inactive.put(part, call.body);
            call.reply(200, "text/plain", "");
        } else {
            call.fail(405, "ExceptionMethodNotSupported", call.method + " is not supported on " + call.path + ".");
        }
    }

    /** The name check of the create wizard: a customer name (Y or Z, at most 30 characters) not yet taken. */
    private void validate(Call call) {
        String name = call.query.getOrDefault("objname", "").toUpperCase();
        // Only plain Y and Z names pass here, so a name in a namespace such as /ABC/NAME is
        // refused. The SAP system also accepts names in a namespace it has registered.
        String problem = !name.matches("[YZ][A-Z0-9_]{0,29}") ? name + " is not a name of the customer namespace (Y*, Z*; 30 characters)."
                : objects.values().stream().anyMatch(object -> object.text("name").equals(name)) ? name + " already exists." : null;
        if (problem != null) {
            call.fail(400, "ExceptionInvalidObjectName", problem);
        } else {
            call.reply(200, "application/vnd.sap.as+xml", "<?xml version=\"1.0\" encoding=\"utf-8\"?><asx:abap"
                    + " xmlns:asx=\"http://www.sap.com/abapxml\"><asx:values><DATA><SEVERITY>OK</SEVERITY>"
                    + "<SHORT_TEXT/></DATA></asx:values></asx:abap>");
        }
    }

    /**
     * Creates the object the header names in the collection, inactive: a skeleton source, or the
     * DDIC document of the header with empty fields (a table also gets its properties), or a
     * message class without messages.
     */
    private void create(String collection, Call call) {
        Matcher header = Pattern.compile("adtcore:description=\"([^\"]*)\".*?adtcore:name=\"([^\"]+)\" adtcore:type=\"([^\"]+)\"")
                .matcher(call.body);
        Matcher packageRef = Pattern.compile("packageRef adtcore:name=\"([^\"]+)\"").matcher(call.body);
        if (!header.find() || !packageRef.find()) {
            call.fail(400, "ExceptionBadRequest", "The object header names no object or package.");
            return;
        }
        String uri = collection + "/" + header.group(2).toLowerCase();
        if (objects.containsKey(uri)) {
            call.fail(400, "ExceptionResourceAlreadyExists", header.group(2) + " already exists.");
            return;
        }
        if (!recorded(uri, call)) {
            return;
        }
        JsonObject data = new JsonObject();
        data.addProperty("type", header.group(3));
        data.addProperty("name", header.group(2));
        data.addProperty("uri", uri);
        data.addProperty("package", unescape(packageRef.group(1)));
        data.addProperty("description", unescape(header.group(1)));
        SapObject object = new SapObject(data);
        if (SKELETONS.containsKey(collection)) {
            object.inactive.put("main", String.format(SKELETONS.get(collection), header.group(2).toLowerCase()));
        }
        if (collection.endsWith("/messageclass")) {
            data.add("messages", new JsonArray());
        } else if (DOCUMENTS.containsKey(collection)) {
            Matcher root = Pattern.compile("<([\\w:]+)\\b([^>]*?)/?>").matcher(call.body.replaceFirst("^<\\?xml[^>]*\\?>", ""));
            root.find();
            object.inactive.put("document", "<?xml version=\"1.0\" encoding=\"utf-8\"?><" + root.group(1)
                    + root.group(2).replaceAll(" adtcore:version=\"[^\"]*\"", "") + " adtcore:version=\"inactive\">"
                    + DOCUMENTS.get(collection) + "</" + root.group(1) + ">");
        } else if (collection.endsWith("/tables") || collection.endsWith("/structures")) {
            object.inactive.put("properties", ddic(object, JsonParser.parseString(
                    "{\"content\":{\"deliveryClass\":\"A\",\"dataMaintenance\":\"RESTRICTED\"}}").getAsJsonObject()));
        }
        objects.put(uri, object);
        call.headers.put("Location", uri);
        call.reply(201, "application/xml", "");
    }

    /**
     * Activates the inactive parts of each referenced object. The source of a program, class,
     * interface or function group goes through the check rules first: with errors, the answer
     * carries them and the active version stays as it was.
     */
    private void activate(Call call) {
        Matcher uris = REFERENCE_URI.matcher(call.body);
        boolean activated = false;
        StringBuilder messages = new StringBuilder();
        while (uris.find()) {
            SapObject object = objectOf(uris.group(1));
            if (object == null || object.inactive.isEmpty()) {
                continue;
            }
            int before = messages.length();
            // Objects of any other type, such as tables or data elements, are activated here
            // without any check. The SAP system checks dictionary objects on activation too and
            // can refuse them.
            if (object.text("type").matches("(PROG|CLAS|INTF|FUGR)/.*")) {
                object.inactive.forEach((part, source) -> {
                    for (String[] error : Checks.syntaxErrors(source)) {
                        String at = object.uri + ("main".equals(part) ? "/source/main" : "/includes/" + part);
                        messages.append("<msg objDescr=\"").append(xml(object.text("name"))).append("\" type=\"E\" line=\"")
                                .append(error[0]).append("\" href=\"").append(xml(at)).append("#start=").append(error[0])
                                .append(',').append(error[1]).append("\"><shortText><txt>").append(xml(error[2]))
                                .append("</txt></shortText></msg>");
                    }
                });
            }
            if (messages.length() == before) {
                activated = true;
                object.active.putAll(object.inactive);
                object.inactive.clear();
                object.versions.add(version(object.active, seed.getAsJsonObject("system").get("userName").getAsString(),
                        Instant.now().toString()));
            }
        }
        call.reply(200, "application/xml", "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<chkl:messages xmlns:chkl=\"http://www.sap.com/abapxml/checklist\">" + messages + "<chkl:properties"
                + " checkExecuted=\"true\" activationExecuted=\"" + activated + "\" generationExecuted=\""
                + activated + "\"/></chkl:messages>");
    }

    private static Map<String, String> version(Map<String, String> sources, String author, String time) {
        Map<String, String> version = new LinkedHashMap<>(sources);
        version.put("@author", author);
        version.put("@time", time);
        return version;
    }

    private String transportOf(String uri) {
        for (JsonElement element : seed.getAsJsonArray("transports")) {
            JsonObject transport = element.getAsJsonObject();
            if ("D".equals(transport.get("status").getAsString())) {
                for (JsonElement object : transport.getAsJsonArray("objects")) {
                    if (uri.equals(object.getAsString())) {
                        return transport.get("number").getAsString();
                    }
                }
            }
        }
        return "";
    }

    private String metadata(SapObject object, String version) {
        StringBuilder out = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<adtcore:mainObject xmlns:adtcore=\"http://www.sap.com/adt/core\" xmlns:atom=\"http://www.w3.org/2005/Atom\"");
        out.append(" adtcore:uri=\"").append(xml(object.uri)).append("\" adtcore:type=\"").append(xml(object.text("type")))
                .append("\" adtcore:name=\"").append(xml(object.text("name"))).append("\" adtcore:description=\"")
                .append(xml(object.text("description"))).append("\" adtcore:version=\"")
                .append(object.inactive.isEmpty() || "active".equals(version) ? "active" : "inactive").append("\" adtcore:responsible=\"DEVELOPER\">");
        out.append("<adtcore:packageRef adtcore:name=\"").append(xml(object.text("package"))).append("\"/>");
        out.append("<atom:link href=\"source/main\" rel=\"http://www.sap.com/adt/relations/source\" type=\"text/plain\"/>");
        if (!object.text("type").startsWith("CLAS")) {
            out.append("<atom:link href=\"versions\" rel=\"http://www.sap.com/adt/relations/versions\"/>");
        }
        out.append("<atom:link href=\"objectstructure\" rel=\"http://www.sap.com/adt/relations/objectstructure\""
                + " type=\"application/vnd.sap.adt.objectstructure.v2+xml\"/>");
        if (object.text("type").startsWith("CLAS")) {
            for (String part : object.active.keySet()) {
                out.append("<class:include xmlns:class=\"http://www.sap.com/adt/oo/classes\" class:includeType=\"")
                        .append(part).append("\" class:sourceUri=\"").append("main".equals(part) ? "source/main" : "includes/" + part)
                        .append("\"/><atom:link href=\"").append("main".equals(part) ? "source/main" : "includes/" + part)
                        .append("/versions\" rel=\"http://www.sap.com/adt/relations/versions\"/>");
            }
        }
        return out.append("</adtcore:mainObject>").toString();
    }

    /** Quick search: a name pattern (* as wildcard), optionally of one type or package; packages are found too. */
    private String search(Map<String, String> query) {
        Pattern pattern = Pattern.compile(Pattern.quote(query.getOrDefault("query", "*").toUpperCase())
                .replace("*", "\\E.*\\Q"));
        String type = query.get("objectType");
        String packageName = query.get("packageName");
        int max = Integer.parseInt(query.getOrDefault("maxResults", "100"));
        Map<String, String[]> hits = new LinkedHashMap<>();
        for (SapObject object : objects.values()) {
            String pack = object.text("package");
            hits.putIfAbsent("/sap/bc/adt/packages/" + pack.toLowerCase(),
                    new String[] {"DEVC/K", pack, pack.startsWith("$") ? "" : "ZDEMO", "Package " + pack});
            hits.put(object.uri, new String[] {object.text("type"), object.text("name"), pack, object.text("description")});
        }
        StringBuilder out = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><adtcore:objectReferences"
                + " xmlns:adtcore=\"http://www.sap.com/adt/core\">");
        int count = 0;
        for (Map.Entry<String, String[]> hit : hits.entrySet()) {
            String[] fields = hit.getValue();
            if (count < max && pattern.matcher(fields[1].toUpperCase()).matches()
                    && (type == null || type.equalsIgnoreCase(fields[0]))
                    && (packageName == null || (packageName.equalsIgnoreCase(fields[2]) && !fields[0].equals("DEVC/K")))) {
                count++;
                out.append("<adtcore:objectReference adtcore:uri=\"").append(xml(hit.getKey())).append("\" adtcore:type=\"")
                        .append(xml(fields[0])).append("\" adtcore:name=\"").append(xml(fields[1]))
                        .append("\" adtcore:packageName=\"").append(xml(fields[2])).append("\" adtcore:description=\"")
                        .append(xml(fields[3])).append("\"/>");
            }
        }
        return out.append("</adtcore:objectReferences>").toString();
    }

    /** Element info of a class or interface ({@code name}) or of its method ({@code name.method}). */
    private void elementInfo(Call call) {
        String[] path = call.query.getOrDefault("path", "").toLowerCase().split("\\.", 2);
        SapObject object = objects.values().stream().filter(candidate -> candidate.text("name").equalsIgnoreCase(path[0]))
                .findFirst().orElse(null);
        if (object == null) {
            call.fail(404, "ExceptionResourceNotFound", "No element " + call.query.get("path") + ".");
            return;
        }
        String name = object.text("name");
        String text = object.text("description");
        if (path.length > 1) {
            name = path[1].toUpperCase();
            Matcher declaration = Pattern.compile("(?is)METHODS\\s+" + Pattern.quote(path[1]) + "\\b[^.]*\\.")
                    .matcher(object.active.getOrDefault("main", ""));
            if (!declaration.find()) {
                call.fail(404, "ExceptionResourceNotFound", "No element " + call.query.get("path") + ".");
                return;
            }
            text = declaration.group().replaceAll("\\s+", " ");
        }
        call.reply(200, "application/vnd.sap.adt.elementinfo+xml", "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<adtcore:elementInfo xmlns:adtcore=\"http://www.sap.com/adt/core\" adtcore:name=\"" + xml(name)
                + "\" adtcore:type=\"" + xml(call.query.getOrDefault("type", "")) + "\"><adtcore:documentation>"
                + xml(text) + "</adtcore:documentation></adtcore:elementInfo>");
    }

    /** The active main source of the named program or class, "" when there is none. */
    String activeSource(String name) {
        return objects.values().stream().filter(object -> object.text("name").equalsIgnoreCase(name)).findFirst()
                .map(object -> object.active.getOrDefault("main", "")).orElse("");
    }

    private String packageOf(String name) {
        return objects.values().stream().filter(object -> object.text("name").equalsIgnoreCase(name)).findFirst()
                .map(object -> object.text("package")).orElse("");
    }

    private String inactiveObjects() {
        StringBuilder out = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><ioc:inactiveObjects"
                + " xmlns:ioc=\"http://www.sap.com/abapxml/inactiveCtsObjects\" xmlns:adtcore=\"http://www.sap.com/adt/core\">");
        for (SapObject object : objects.values()) {
            if (!object.inactive.isEmpty()) {
                out.append("<ioc:entry><ioc:object ioc:user=\"DEVELOPER\"><ioc:ref adtcore:uri=\"").append(xml(object.uri))
                        .append("\" adtcore:type=\"").append(xml(object.text("type"))).append("\" adtcore:name=\"")
                        .append(xml(object.text("name"))).append("\"/></ioc:object></ioc:entry>");
            }
        }
        return out.append("</ioc:inactiveObjects>").toString();
    }

    /** Keywords at the start of a statement in upper case, each line's trailing blanks removed. */
    static String prettyPrint(String source) {
        // Only this fixed list of keywords is upper-cased, and only where one opens a line;
        // nothing is indented. The SAP system's pretty printer handles every keyword according to
        // its settings and can also indent.
        Pattern keyword = Pattern.compile("^(\\s*)(report|data|write|form|endform|method|endmethod|class|endclass|if|endif|"
                + "loop|endloop|methods|start-of-selection|perform)\\b", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
        Matcher found = keyword.matcher(source.replaceAll("[ \\t]+(\\r?\\n|$)", "$1"));
        StringBuilder out = new StringBuilder();
        while (found.find()) {
            found.appendReplacement(out, Matcher.quoteReplacement(found.group(1) + found.group(2).toUpperCase()));
        }
        found.appendTail(out);
        return out.toString();
    }

    /** Runs a class with if_oo_adt_classrun: its output is what its out->write( ) calls write. */
    private void classRun(String className, Call call) {
        SapObject object = objects.values().stream().filter(candidate -> candidate.text("name").equalsIgnoreCase(decode(className)))
                .findFirst().orElse(null);
        String source = object == null ? "" : object.active.getOrDefault("main", "");
        if (object == null || !source.toLowerCase().contains("if_oo_adt_classrun~main")) {
            call.fail(object == null ? 404 : 400, "ExceptionClassRun", "Class " + decode(className)
                    + (object == null ? " does not exist." : " does not implement if_oo_adt_classrun."));
            return;
        }
        StringBuilder output = new StringBuilder();
        // No ABAP is run here. The output is the text of each out->write( ) whose only argument is
        // a literal, taken in source order whether or not that code would run, so writes of
        // variables give nothing. The SAP system executes the class's main method.
        Matcher write = Pattern.compile("out->write\\(\\s*[|'`]([^|'`]*)[|'`]\\s*\\)").matcher(source);
        while (write.find()) {
            output.append(write.group(1)).append('\n');
        }
        call.reply(200, "text/plain", output.toString());
    }

    /** A DDIC document of the object: its fields as elements, a JSON object as an element holding its fields. */
    private static String ddic(SapObject object, JsonObject fields) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><adtcore:mainObject xmlns:adtcore=\"http://www.sap.com/adt/core\""
                + " adtcore:name=\"" + xml(object.text("name")) + "\" adtcore:type=\"" + xml(object.text("type"))
                + "\" adtcore:version=\"active\" adtcore:description=\"" + xml(object.text("description")) + "\">"
                + elements(fields) + "</adtcore:mainObject>";
    }

    private static String elements(JsonObject fields) {
        StringBuilder out = new StringBuilder();
        fields.entrySet().forEach(field -> out.append('<').append(field.getKey()).append('>')
                .append(field.getValue().isJsonObject() ? elements(field.getValue().getAsJsonObject())
                        : xml(field.getValue().getAsString())).append("</").append(field.getKey()).append('>'));
        return out.toString();
    }

    private String messageClass(SapObject object) {
        StringBuilder out = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><mc:messageClass"
                + " xmlns:mc=\"http://www.sap.com/adt/MessageClass\" xmlns:adtcore=\"http://www.sap.com/adt/core\""
                + " adtcore:version=\"active\" adtcore:name=\"").append(xml(object.text("name"))).append("\" adtcore:description=\"")
                .append(xml(object.text("description"))).append("\">");
        for (JsonElement element : object.data.getAsJsonArray("messages")) {
            JsonObject message = element.getAsJsonObject();
            out.append("<mc:messages mc:msgno=\"").append(xml(message.get("number").getAsString()))
                    .append("\" mc:msgtext=\"").append(xml(message.get("text").getAsString()))
                    .append("\" mc:selfexplainatory=\"").append(message.has("selfExplanatory")
                            && message.get("selfExplanatory").getAsBoolean())
                    .append("\" mc:documented=\"").append(message.has("documented") && message.get("documented").getAsBoolean())
                    .append("\"/>");
        }
        return out.append("</mc:messageClass>").toString();
    }

    private String discovery() {
        StringBuilder out = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<app:service xmlns:app=\"http://www.w3.org/2007/app\" xmlns:atom=\"http://www.w3.org/2005/Atom\">");
        JsonArray collections = seed.getAsJsonArray("discovery");
        for (JsonElement element : collections) {
            JsonObject collection = element.getAsJsonObject();
            out.append("<app:workspace><atom:title>").append(xml(collection.get("term").getAsString()))
                    .append("</atom:title><app:collection href=\"").append(xml(collection.get("href").getAsString()))
                    .append("\"><atom:title>").append(xml(collection.get("term").getAsString()))
                    .append("</atom:title><atom:category term=\"").append(xml(collection.get("term").getAsString()))
                    .append("\" scheme=\"").append(xml(collection.get("scheme").getAsString()))
                    .append("\"/>");
            if (collection.has("accept")) {
                collection.getAsJsonArray("accept").forEach(type -> out.append("<app:accept>")
                        .append(xml(type.getAsString())).append("</app:accept>"));
            }
            if (collection.has("links")) {
                out.append("<adtcomp:templateLinks xmlns:adtcomp=\"http://www.sap.com/adt/compatibility\">");
                collection.getAsJsonObject("links").entrySet().forEach(link -> out.append("<adtcomp:templateLink rel=\"")
                        .append(xml(link.getKey())).append("\" template=\"").append(xml(link.getValue().getAsString()))
                        .append("\"/>"));
                out.append("</adtcomp:templateLinks>");
            }
            out.append("</app:collection></app:workspace>");
        }
        return out.append("</app:service>").toString();
    }

    static String xml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static String unescape(String text) {
        return text.replace("&quot;", "\"").replace("&apos;", "'").replace("&lt;", "<").replace("&gt;", ">")
                .replace("&amp;", "&");
    }

    static String decode(String text) {
        return URLDecoder.decode(text, StandardCharsets.UTF_8);
    }
}
