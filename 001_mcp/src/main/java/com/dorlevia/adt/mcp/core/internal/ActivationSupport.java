/*
 * Sends activation requests for one or more repository objects and turns the server's answer into
 * JSON. Each object is described by an ordered attribute map, built either from a URI and name or
 * from the object's metadata XML, and serialized into an objectReferences XML document.
 * runActivation posts that document straight to the activation path, or, when a background-run
 * collection is passed in, starts a background run, polls its status until it is no longer running
 * and then reads its result. If the answer lists inactive objects, only those are posted a second
 * time with preaudit off, and the second answer is used instead. A caller-supplied postprocess
 * step shapes the JSON, and the retried objects and the status-read count are added to it.
 */
package com.dorlevia.adt.mcp.core.internal;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.LongConsumer;
import java.util.function.LongSupplier;
import java.util.function.UnaryOperator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Holds only static helpers, so the private constructor keeps it from being instantiated.
 */
public final class ActivationSupport {
   public static final String ACTIVATION_PATH = "/sap/bc/adt/activation";
   static final String XML_CONTENT_TYPE = "application/xml";
   static final String XML_ACCEPT = "application/xml";
   static final String BACKGROUND_RUN_ACCEPT = "application/xml, application/vnd.sap.adt.backgroundrun.v1+xml";
   static final String RESULT_RELATION = "http://www.sap.com/adt/relations/runs/result";
   private static final String ADT_CORE_NS = "http://www.sap.com/adt/core";
   private static final String BACKGROUND_RUNS_NS = "http://www.sap.com/adt/backgroundruns";
   private static final String ATOM_NS = "http://www.w3.org/2005/Atom";
   static final long POLL_DELAY_MILLIS = 200L;
   /**
    * Eight hours, which is 28,800,000 ms, measured from the first poll on the CLOCK.
    */
   static final long MAX_WAIT_MILLIS = TimeUnit.HOURS.toMillis(8L);
   /**
    * Package-visible and volatile, so code in this package can swap the wait, and a swap is seen
    * by every thread that polls.
    */
   static volatile LongConsumer SLEEPER = ActivationSupport::sleepMillis;
   /**
    * Takes time from nanoTime, so elapsed times keep growing even if the wall clock is changed;
    * only differences between readings carry meaning.
    */
   static volatile LongSupplier CLOCK = () -> {
      return TimeUnit.NANOSECONDS.toMillis(System.nanoTime());
   };

   private ActivationSupport() {
   }

   /**
    * A null or empty uri or name is left out of the reference by addAttribute.
    */
   public static ActivationSupport.ObjectReference newReference(String uri, String name) {
      return (new ActivationSupport.ObjectReference()).addAttribute("uri", uri).addAttribute("name", name);
   }

   /**
    * Reads type, name and description from the root, the parent URI from the core containerRef
    * child and the package name from the core packageRef child. Any that are missing are left out.
    */
   public static ActivationSupport.ObjectReference parseReference(String uri, String metadataXml) {
      Element root;
      try {
         // A null text is parsed as empty, so it fails inside the parser and surfaces as the same
         // IllegalArgumentException.
         root = XmlParser.parse(metadataXml == null ? "" : metadataXml).getDocumentElement();
      } catch (RuntimeException exception) {
         throw new IllegalArgumentException("The metadata of " + uri + " is not XML.", exception);
      }

      Element containerRef = findCoreChild(root, "containerRef");
      Element packageRef = findCoreChild(root, "packageRef");
      return (new ActivationSupport.ObjectReference()).addAttribute("uri", uri).addAttribute("type", coreAttribute(root, "type")).addAttribute("name", coreAttribute(root, "name")).addAttribute("parentUri", containerRef == null ? null : coreAttribute(containerRef, "uri")).addAttribute("packageName", packageRef == null ? null : coreAttribute(packageRef, "name")).addAttribute("description", coreAttribute(root, "description"));
   }

   /**
    * Looks only at direct children and returns the first match in document order.
    */
   private static Element findCoreChild(Element parent, String localName) {
      for(Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
         if (child instanceof Element && localName.equals(child.getLocalName()) && "http://www.sap.com/adt/core".equals(child.getNamespaceURI())) {
            return (Element)child;
         }
      }

      return null;
   }

   /**
    * Prefers the namespaced attribute and falls back to the unprefixed one. When both are absent
    * the result is "", which addAttribute then drops.
    */
   private static String coreAttribute(Element element, String name) {
      String value = element.getAttributeNS("http://www.sap.com/adt/core", name);
      return value.isEmpty() ? element.getAttribute(name) : value;
   }

   /**
    * Each reference becomes one self-closing objectReference element whose attributes keep the
    * map's insertion order. An empty list gives an objectReferences element with no children.
    */
   static String toReferencesXml(List<ActivationSupport.ObjectReference> references, boolean withDefaultNamespace) {
      StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<adtcore:objectReferences xmlns:adtcore=\"http://www.sap.com/adt/core\">\n");
      Iterator<ActivationSupport.ObjectReference> referenceIterator = references.iterator();

      while(referenceIterator.hasNext()) {
         ActivationSupport.ObjectReference reference = referenceIterator.next();
         xml.append("  <adtcore:objectReference");
         Iterator<Map.Entry<String, String>> attributeIterator = reference.attributes.entrySet().iterator();

         while(attributeIterator.hasNext()) {
            Map.Entry<String, String> attribute = attributeIterator.next();
            // With the flag on, attribute uri is written as adtcore:uri, which the adtcore prefix
            // declared on the root resolves. Values sit in double quotes, so escapeXml escapes the
            // double quote character.
            xml.append(' ').append(withDefaultNamespace ? "adtcore:" : "").append(attribute.getKey()).append("=\"").append(escapeXml(attribute.getValue())).append('"');
         }

         xml.append("/>\n");
      }

      xml.append("</adtcore:objectReferences>");
      return xml.toString();
   }

   public static JsonObject activate(AdtClient adt, String operation, String objectUri, String objectName, boolean activateRelatedObjects) {
      return activateObject(adt, operation, newReference(objectUri, objectName), objectUri, activateRelatedObjects);
   }

   /**
    * The single reference is always posted directly, because null is passed for the background-run
    * collection.
    */
   public static JsonObject activateObject(AdtClient adt, String operation, ActivationSupport.ObjectReference reference, String objectUri, boolean activateRelatedObjects) {
      return runActivation(adt, operation, List.of(reference), null, (result) -> {
         return ActivationOutcomes.applyActivationOutcome(adt, objectUri, result, activateRelatedObjects);
      });
   }

   public static JsonObject activateAll(AdtClient adt, String operation, List<ActivationSupport.ObjectReference> references, List<String[]> identity) {
      // Only batches of two or more references look up the background-run collection. A single
      // reference, or a lookup that gives null, takes the direct post.
      AdtLinkResolver.AdtFeed backgroundRuns = references.size() > 1 ? AdtLinkResolver.findCollection(adt, operation, "http://www.sap.com/adt/categories/activation", "activationbackgroundruns") : null;
      return runActivation(adt, operation, references, backgroundRuns, (result) -> {
         return ActivationOutcomes.applyBatchActivationOutcome(adt, identity, result);
      });
   }

   /**
    * postprocess receives the parsed JSON of whichever answer is final, meaning the second
    * activation's answer when a retry happened.
    */
   private static JsonObject runActivation(AdtClient adt, String operation, List<ActivationSupport.ObjectReference> references, AdtLinkResolver.AdtFeed backgroundRuns, UnaryOperator<JsonObject> postprocess) {
      // The result decides whether attribute names in the request XML carry the adtcore prefix.
      boolean preaudit = AdtLinkResolver.hasNode(adt, operation, "COM.SAP.ADT.CORE", "xmlNameSpace", "the activation");
      String query = "?method=activate&preauditRequested=true";
      // A value of -1 marks that no background run happened, so statusReads is added to the JSON
      // only after a background run.
      int statusReads = -1;
      String response;
      if (backgroundRuns == null) {
         response = adt.post("/sap/bc/adt/activation" + query, toReferencesXml(references, preaudit), "application/xml", "application/xml");
      } else {
         ActivationSupport.BackgroundRunResult background = startBackgroundRun(adt, operation, backgroundRuns.href + query, toReferencesXml(references, preaudit));
         response = background.body;
         statusReads = background.statusReads;
      }

      // An answer that is not XML, or whose root is not inactiveObjects, gives an empty list, and
      // then no second post is made.
      List<ActivationSupport.ObjectReference> inactive = parseInactiveObjects(response);
      JsonObject parsed;
      if (!inactive.isEmpty()) {
         // This second call always goes straight to the activation path, even when the first call
         // ran in the background, and it sends only the objects the first answer listed.
         String second = adt.post("/sap/bc/adt/activation?method=activate&preauditRequested=false", toReferencesXml(inactive, preaudit), "application/xml", "application/xml");
         parsed = postprocess.apply(AdtResponses.toJson(second));
         JsonArray retried = new JsonArray();
         Iterator<ActivationSupport.ObjectReference> inactiveIterator = inactive.iterator();

         while(inactiveIterator.hasNext()) {
            ActivationSupport.ObjectReference reference = inactiveIterator.next();
            JsonObject entry = new JsonObject();
            entry.addProperty("name", reference.getName());
            entry.addProperty("type", reference.getType());
            retried.add(entry);
         }

         // Each retried object is recorded by name and type, with "" when the reference lacks that
         // attribute.
         parsed.add("secondActivation", retried);
      } else {
         parsed = postprocess.apply(AdtResponses.toJson(response));
      }

      if (statusReads >= 0) {
         parsed.addProperty("statusReads", statusReads);
      }

      return parsed;
   }

   /**
    * The POST must return a Location header. That URL is polled, after a wait before each read,
    * until the run's status is something other than running. The result link inside the run's
    * result element is then read, and its body is returned together with the number of status
    * reads.
    */
   private static ActivationSupport.BackgroundRunResult startBackgroundRun(AdtClient adt, String operation, String url, String xml) {
      String location = adt.postWithResponse(url, xml, "application/xml", "application/xml").location();
      if (location != null && !location.isEmpty()) {
         // Example: a Location of /runs/7 gives /runs/7?withLongPolling=true, while /runs/7?a=1
         // gives /runs/7?a=1&withLongPolling=true.
         String pollUrl = location + (location.contains("?") ? "&" : "?") + "withLongPolling=true";
         long deadline = CLOCK.getAsLong();
         int statusReads = 0;

         while(true) {
            // The wait also comes before the first read, so at least 200 ms pass before any status
            // is fetched.
            SLEEPER.accept(POLL_DELAY_MILLIS);

            String runXml;
            try {
               runXml = adt.get(pollUrl, "application/xml, application/vnd.sap.adt.backgroundrun.v1+xml");
            } catch (RuntimeException exception) {
               throw new IllegalStateException("The status read of the background run of the activation on " + operation + " failed: " + describeFailure(exception) + " EPOD read no result.", exception);
            }

            ++statusReads;
            Element run = parseRun(runXml);
            if (run == null) {
               throw new IllegalStateException("The status read of the background run of the activation on " + operation + " gave no run. EPOD read no result.");
            }

            String status = attributeByLocalName(run, "status");
            // A missing status attribute gives "", which counts as finished. Without a result
            // element, the error then reports the status as none.
            if (!"running".equals(status)) {
               Element result = findNamespacedChild(run, "http://www.sap.com/adt/backgroundruns", "result");
               if (result == null) {
                  throw new IllegalStateException("The background run of the activation on " + operation + " ended with the status " + (status.isEmpty() ? "none" : status) + " and no result. EPOD read no result.");
               }

               Element failureInfo = findNamespacedChild(result, "http://www.sap.com/adt/backgroundruns", "failureInfo");
               // A failure kind with no failureInfo child does not throw here; it goes on to look
               // for a result link.
               if ("failure".equals(attributeByLocalName(result, "kind")) && failureInfo != null) {
                  throw new IllegalStateException(failureMessage(failureInfo, operation));
               }

               String resultLocation = findResultLink(result);
               if (resultLocation == null) {
                  throw new IllegalStateException("The result of the background run of the activation on " + operation + " has no link http://www.sap.com/adt/relations/runs/result. EPOD read no result.");
               }

               try {
                  return new ActivationSupport.BackgroundRunResult(adt.get(resultLocation, "application/xml"), statusReads);
               } catch (RuntimeException exception) {
                  throw new IllegalStateException("The result read of the background run of the activation on " + operation + " failed: " + describeFailure(exception) + " EPOD read no result.", exception);
               }
            }

            // Checked only after a running status, so a run may overrun by up to one wait plus one
            // read before this throws.
            if (CLOCK.getAsLong() - deadline >= MAX_WAIT_MILLIS) {
               throw new IllegalStateException("The background run of the activation on " + operation + " still runs after 8 hours (" + statusReads + " status reads). EPOD stopped the status reads and read no result.");
            }
         }
      } else {
         throw new IllegalStateException("The background run answer of the activation on " + operation + " has no Location header. EPOD read no status and no result.");
      }
   }

   /**
    * Returns null for an empty body or for a root that is not a run element in the backgroundruns
    * namespace. Text that is not XML throws instead.
    */
   private static Element parseRun(String runXml) {
      if (runXml != null && !runXml.isEmpty()) {
         Element root;
         try {
            root = XmlParser.parse(runXml).getDocumentElement();
         } catch (RuntimeException exception) {
            throw new IllegalStateException("The status of the background run of the activation could not be read: " + AdtLinkResolver.cleanMessage(exception.getMessage()) + " EPOD read no result.", exception);
         }

         return "run".equals(root.getLocalName()) && "http://www.sap.com/adt/backgroundruns".equals(root.getNamespaceURI()) ? root : null;
      } else {
         return null;
      }
   }

   /**
    * Only the first direct Atom link whose rel is the result relation counts. An empty href gives
    * null, just as a missing link does.
    */
   private static String findResultLink(Element result) {
      for(Node child = result.getFirstChild(); child != null; child = child.getNextSibling()) {
         if (child instanceof Element && "link".equals(child.getLocalName()) && "http://www.w3.org/2005/Atom".equals(child.getNamespaceURI()) && "http://www.sap.com/adt/relations/runs/result".equals(((Element)child).getAttribute("rel"))) {
            String href = ((Element)child).getAttribute("href");
            return href.isEmpty() ? null : href;
         }
      }

      return null;
   }

   /**
    * Uses the first non-empty, trimmed message element under the first exception child, in any
    * namespace. Otherwise it builds a text that names the failure's httpStatus when present.
    */
   private static String failureMessage(Element failureInfo, String operation) {
      Element exception = null;

      // The loop stops at the first exception element, so later exception siblings are ignored.
      for(Node child = failureInfo.getFirstChild(); child != null && exception == null; child = child.getNextSibling()) {
         if (child instanceof Element && "exception".equals(child.getLocalName())) {
            exception = (Element)child;
         }
      }

      String message;
      if (exception != null) {
         for(Node child = exception.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element && "message".equals(child.getLocalName())) {
               message = child.getTextContent().trim();
               if (!message.isEmpty()) {
                  return message;
               }
            }
         }
      }

      message = attributeByLocalName(failureInfo, "httpStatus");
      return "The background run of the activation on " + operation + " failed" + (message.isEmpty() ? "" : " (HTTP " + message + ")") + ". The failure info holds no message.";
   }

   /**
    * Example: an error whose status is 404 gives "HTTP 404 " followed by the cleaned message. A
    * status of 0 or less gives only the message.
    */
   private static String describeFailure(RuntimeException exception) {
      int status = AdtClient.statusOf(exception);
      return (status > 0 ? "HTTP " + status + " " : "") + AdtLinkResolver.cleanMessage(exception.getMessage());
   }

   private static Element findNamespacedChild(Element parent, String namespace, String localName) {
      for(Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
         if (child instanceof Element && localName.equals(child.getLocalName()) && namespace.equals(child.getNamespaceURI())) {
            return (Element)child;
         }
      }

      return null;
   }

   /**
    * The first check matches the attribute's full name, such as status. The loop then finds a
    * prefixed one, such as x:status, by its local name. If neither matches, the result is "".
    */
   private static String attributeByLocalName(Element element, String localName) {
      if (element.hasAttribute(localName)) {
         return element.getAttribute(localName);
      } else {
         NamedNodeMap attributes = element.getAttributes();

         for(int index = 0; index < attributes.getLength(); ++index) {
            Node attribute = attributes.item(index);
            if (localName.equals(attribute.getLocalName())) {
               return attribute.getNodeValue();
            }
         }

         return "";
      }
   }

   private static void sleepMillis(long millis) {
      try {
         Thread.sleep(millis);
      } catch (InterruptedException exception) {
         // Sets the interrupt flag again before throwing, so code above this call can still see
         // that the thread was interrupted.
         Thread.currentThread().interrupt();
         throw new IllegalStateException("The wait for the background run of the activation was interrupted. EPOD read no result.", exception);
      }
   }

   /**
    * Never throws on bad input: null, empty or non-XML text, or another root element, all give an
    * empty list.
    */
   static List<ActivationSupport.ObjectReference> parseInactiveObjects(String xml) {
      List<ActivationSupport.ObjectReference> references = new ArrayList<>();
      if (xml != null && !xml.isEmpty()) {
         Document doc;
         try {
            doc = XmlParser.parse(xml);
         } catch (RuntimeException exception) {
            return references;
         }

         Element root = doc.getDocumentElement();
         if (!"inactiveObjects".equals(root.getLocalName())) {
            return references;
         } else {
            // The wildcard namespace matches entry elements at any depth and in any namespace, in
            // document order.
            NodeList entries = root.getElementsByTagNameNS("*", "entry");

            for(int index = 0; index < entries.getLength(); ++index) {
               Element entry = (Element)entries.item(index);
               Element object = firstDescendant(entry, "object");
               Element ref = object != null ? firstDescendant(object, "ref") : null;
               if (ref != null) {
                  ActivationSupport.ObjectReference reference = new ActivationSupport.ObjectReference();
                  // Copies the same six attributes that parseReference fills, preferring the
                  // adtcore-namespaced form, so a retried reference is serialized with that same
                  // order of attributes.
                  String[] attributeNames = new String[]{"uri", "type", "name", "parentUri", "packageName", "description"};
                  int count = attributeNames.length;

                  for(int attributeIndex = 0; attributeIndex < count; ++attributeIndex) {
                     String attribute = attributeNames[attributeIndex];
                     String value = ref.getAttributeNS("http://www.sap.com/adt/core", attribute);
                     reference.addAttribute(attribute, value.isEmpty() ? ref.getAttribute(attribute) : value);
                  }

                  // A ref with none of the six attributes is skipped rather than sent as an empty
                  // objectReference.
                  if (!reference.attributes.isEmpty()) {
                     references.add(reference);
                  }
               }
            }

            return references;
         }
      } else {
         return references;
      }
   }

   /**
    * Searches all depths, not just direct children, and returns the first match in document order.
    */
   private static Element firstDescendant(Element parent, String localName) {
      NodeList elements = parent.getElementsByTagNameNS("*", localName);
      return elements.getLength() > 0 ? (Element)elements.item(0) : null;
   }

   /**
    * The ampersand is replaced first, so the entities added by the later replacements are not
    * escaped a second time.
    */
   private static String escapeXml(String value) {
      return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
   }

   /**
    * Carries the background run's result body back to runActivation, along with how many status
    * reads it took.
    */
   static final class BackgroundRunResult {
      final String body;
      final int statusReads;

      BackgroundRunResult(String body, int statusReads) {
         this.body = body;
         this.statusReads = statusReads;
      }
   }

   /**
    * Attribute maps are built only through addAttribute, so a map never holds a null or empty
    * value.
    */
   public static final class ObjectReference {
      /**
       * A LinkedHashMap keeps insertion order. Putting an existing key again replaces its value
       * but keeps its first position.
       */
      final Map<String, String> attributes = new LinkedHashMap<>();

      /**
       * Returns this so calls can be chained. A null or empty value is dropped and leaves any
       * earlier value for that name in place.
       */
      ActivationSupport.ObjectReference addAttribute(String name, String value) {
         if (value != null && !value.isEmpty()) {
            this.attributes.put(name, value);
         }

         return this;
      }

      String getName() {
         return this.attributes.getOrDefault("name", "");
      }

      String getType() {
         return this.attributes.getOrDefault("type", "");
      }
   }
}
