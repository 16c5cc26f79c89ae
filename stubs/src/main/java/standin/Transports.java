/*
 * Keeps transport requests as JSON objects in a shared array and answers transport organizer calls
 * from it: call creates, lists, reads and releases requests, check builds the transport check sent
 * before a create, record adds an object URI to the named request, and ofObject lists the requests
 * that hold a URI. Number lookups ignore case and surrounding spaces.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Locale;

/**
 * Part of the SAP system stand-in: the transport organizer. Requests have a number, owner,
 * description, status (D modifiable, R released) and the objects written with them; a create
 * hands out the next number, a release changes the status.
 */
final class Transports {

    private static final String TM = "http://www.sap.com/cts/adt/tm";
    private static final String PATH = SapSystemStandIn.ADT + "/cts/transportrequests";

    private Transports() {
    }

    static void call(JsonArray transports, JsonObject system, SapSystemStandIn.Call call) {
        String rest = call.path.substring(PATH.length());
        String[] parts = rest.isEmpty() ? new String[0] : rest.substring(1).split("/");
        if (parts.length == 0 && "POST".equals(call.method)) {
            JsonObject created = new JsonObject();
            // The number is the system ID, then K9, then the request count plus one padded to five
            // digits, so the third request on system A4H is A4HK900003.
            created.addProperty("number", system.get("systemID").getAsString() + "K9" + String.format("%05d", transports.size() + 1));
            created.addProperty("owner", system.get("userName").getAsString());
            created.addProperty("description", SapSystemStandIn.attribute(call.body, "desc"));
            created.addProperty("status", "D");
            created.add("objects", new JsonArray());
            transports.add(created);
            call.reply(200, "application/vnd.sap.adt.transportorganizer.v1+xml", root(request(created)));
        } else if (parts.length == 0) {
            StringBuilder list = new StringBuilder();
            String status = call.query.get("requestStatus");
            String user = call.query.get("user");
            for (JsonElement element : transports) {
                JsonObject transport = element.getAsJsonObject();
                if ((status == null || status.equalsIgnoreCase(transport.get("status").getAsString()))
                        && (user == null || user.equalsIgnoreCase(transport.get("owner").getAsString()))) {
                    list.append(request(transport));
                }
            }
            call.reply(200, "application/vnd.sap.adt.transportorganizertree.v1+xml", root(list.toString()));
        } else {
            JsonObject transport = find(transports, SapSystemStandIn.decode(parts[0]));
            if (transport == null) {
                call.fail(404, "ExceptionResourceNotFound", "Transport request " + parts[0] + " does not exist.");
            } else if (parts.length == 1 && "GET".equals(call.method)) {
                call.reply(200, "application/vnd.sap.adt.transportorganizer.v1+xml", root(request(transport)));
            } else if (parts.length == 2 && "newreleasejobs".equals(parts[1]) && "POST".equals(call.method)) {
                boolean open = "D".equals(transport.get("status").getAsString());
                // Release only flips the status to R, with no export and no object checks, unlike
                // a real SAP release, which exports the recorded objects.
                transport.addProperty("status", "R");
                call.reply(200, "application/xml", "<?xml version=\"1.0\" encoding=\"utf-8\"?><chkrun:checkRunReports"
                        + " xmlns:chkrun=\"http://www.sap.com/adt/checkrun\"><chkrun:checkReport chkrun:status=\""
                        + (open ? "released" : "abortrelapifail") + "\" chkrun:statusText=\""
                        + (open ? "Transport request released" : "The request is already released") + "\"/></chkrun:checkRunReports>");
            } else {
                call.fail(405, "ExceptionMethodNotSupported", call.method + " is not supported on " + call.path + ".");
            }
        }
    }

    /**
     * The transport check before a create: a package whose name starts with $ records no changes;
     * any other records them, offers the modifiable requests and names the one that holds the object.
     */
    static String check(JsonArray transports, String body) {
        String packageName = body.replaceAll("(?s).*<DEVCLASS>([^<]*)</DEVCLASS>.*", "$1");
        String uri = body.replaceAll("(?s).*<URI>([^<]*)</URI>.*", "$1");
        StringBuilder requests = new StringBuilder();
        StringBuilder locks = new StringBuilder();
        for (JsonElement element : transports) {
            JsonObject transport = element.getAsJsonObject();
            if ("D".equals(transport.get("status").getAsString())) {
                String number = "<TRKORR>" + transport.get("number").getAsString() + "</TRKORR>";
                requests.append("<CTS_REQUEST>").append(number).append("<AS4USER>").append(transport.get("owner").getAsString())
                        .append("</AS4USER><AS4TEXT>").append(SapSystemStandIn.xml(transport.get("description").getAsString()))
                        .append("</AS4TEXT></CTS_REQUEST>");
                if (transport.getAsJsonArray("objects").contains(new com.google.gson.JsonPrimitive(uri))) {
                    locks.append("<CTS_OBJECT_LOCK>").append(number).append("</CTS_OBJECT_LOCK>");
                }
            }
        }
        // Recording is decided from the package name alone, where a real system reads it from the
        // package's transport settings.
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><asx:abap xmlns:asx=\"http://www.sap.com/abapxml\" version=\"1.0\">"
                + "<asx:values><DATA><RESULT>S</RESULT><RECORDING>" + (packageName.startsWith("$") ? "" : "X")
                + "</RECORDING><REQUESTS>" + requests + "</REQUESTS><LOCKS>" + locks + "</LOCKS></DATA></asx:values></asx:abap>";
    }

    /** Records the object with the request a write names; false when the system holds no such request. */
    static boolean record(JsonArray transports, String number, String uri) {
        if (number == null || number.isBlank()) {
            return true;
        }
        JsonObject transport = find(transports, number);
        if (transport == null) {
            return false;
        }
        JsonArray objects = transport.getAsJsonArray("objects");
        if (!objects.contains(new com.google.gson.JsonPrimitive(uri))) {
            objects.add(uri);
        }
        return true;
    }

    /** The requests that hold the object at the URI. */
    static String ofObject(JsonArray transports, String uri) {
        StringBuilder list = new StringBuilder();
        for (JsonElement element : transports) {
            for (JsonElement recorded : element.getAsJsonObject().getAsJsonArray("objects")) {
                if (recorded.getAsString().equalsIgnoreCase(uri)) {
                    list.append(request(element.getAsJsonObject()));
                }
            }
        }
        return root(list.toString());
    }

    private static JsonObject find(JsonArray transports, String number) {
        for (JsonElement element : transports) {
            if (element.getAsJsonObject().get("number").getAsString().equalsIgnoreCase(number.trim())) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }

    private static String root(String requests) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><tm:root xmlns:tm=\"" + TM
                + "\" xmlns:atom=\"http://www.w3.org/2005/Atom\">" + requests + "</tm:root>";
    }

    private static String request(JsonObject transport) {
        String number = transport.get("number").getAsString();
        boolean open = "D".equals(transport.get("status").getAsString());
        StringBuilder out = new StringBuilder("<tm:request tm:number=\"" + number + "\" tm:owner=\""
                + SapSystemStandIn.xml(transport.get("owner").getAsString()) + "\" tm:desc=\""
                + SapSystemStandIn.xml(transport.get("description").getAsString()) + "\" tm:status=\""
                + transport.get("status").getAsString() + "\" tm:status_text=\"" + (open ? "Modifiable" : "Released") + "\">");
        if (open) {
            out.append("<atom:link href=\"" + PATH + "/" + number.toLowerCase(Locale.ROOT)
                    + "/newreleasejobs\" rel=\"http://www.sap.com/cts/relations/newreleasejobs\"/>");
        }
        for (JsonElement recorded : transport.getAsJsonArray("objects")) {
            out.append("<tm:abap_object tm:uri=\"").append(SapSystemStandIn.xml(recorded.getAsString())).append("\"/>");
        }
        return out.append("</tm:request>").toString();
    }
}
