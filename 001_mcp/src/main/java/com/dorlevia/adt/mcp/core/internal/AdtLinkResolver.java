package com.dorlevia.adt.mcp.core.internal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Finds the ADT collections a system offers in its discovery document, and keeps per-system facts
 * that are read once. Both are cached per system until {@link #release(String)}.
 */
public final class AdtLinkResolver {

    private static final Pattern TEMPLATE_EXPRESSION = Pattern.compile("\\{([?&]?)([^}]*)\\}");

    static final String DISCOVERY_PATH = "/sap/bc/adt/discovery";
    private static final String DISCOVERY_ACCEPT = "application/atomsvc+xml";
    static final String GRAPH_PATH = "/sap/bc/adt/compatibility/graph";

    /** Per system: its collections, or empty when it offers no discovery document. */
    private static final Map<String, Optional<List<AdtFeed>>> DISCOVERY = new ConcurrentHashMap<>();
    private static final Map<String, Map<String, String>> FACTS = new ConcurrentHashMap<>();

    private AdtLinkResolver() {
    }

    /** A link of a collection: a relation and its href (or URI template). */
    public static final class AdtLink {
        public final String rel;
        public final String href;

        AdtLink(String rel, String href) {
            this.rel = rel;
            this.href = href;
        }
    }

    /** A collection: its category, its href and its links. */
    public static final class AdtFeed {
        public final String scheme;
        public final String term;
        public final String href;
        /** The first media type the collection accepts, or null. */
        final String accept;
        /** Every media type the collection accepts. */
        public final List<String> offered;
        private final List<AdtLink> links;

        AdtFeed(String scheme, String term, String href, List<String> offered, List<AdtLink> links) {
            this.scheme = scheme;
            this.term = term;
            this.href = href;
            this.offered = offered;
            this.accept = offered.isEmpty() ? null : offered.get(0);
            this.links = links;
        }

        /** Whether the collection accepts the media type. */
        public boolean offers(String mediaType) {
            return offered.contains(mediaType);
        }

        /** The first link of the relation, or null. */
        public AdtLink link(String rel) {
            return links.stream().filter(link -> rel.equals(link.rel)).findFirst().orElse(null);
        }
    }

    /** Forgets what was read about the system. */
    public static void release(String systemId) {
        if (systemId != null) {
            DISCOVERY.remove(systemId);
            FACTS.remove(systemId);
        }
    }

    /** Whether the system offers a discovery document. */
    public static boolean usesDiscovery(AdtClient client, String systemId) {
        return discovery(client).isPresent();
    }

    /** The collection of the category and term, or null when the system does not list it. */
    public static AdtFeed findCollection(AdtClient client, String systemId, String category, String term) {
        return discovery(client).orElse(List.of()).stream()
                .filter(feed -> category.equals(feed.scheme) && term.equals(feed.term))
                .findFirst().orElse(null);
    }

    /**
     * The collection of the category and term. A system without discovery gets the fixed
     * {@code path}; a system whose discovery lacks the collection fails, with no request sent.
     */
    public static AdtFeed requireCollection(AdtClient client, String systemId, String category, String term,
            String path, String purpose) {
        if (!usesDiscovery(client, systemId)) {
            return new AdtFeed(category, term, path, List.of(), List.of());
        }
        AdtFeed feed = findCollection(client, systemId, category, term);
        if (feed == null) {
            throw new IllegalStateException("The system " + systemId + " offers no ADT collection " + term
                    + " (" + category + ") for " + purpose + ".");
        }
        return feed;
    }

    /**
     * The media type the system accepts for the collection at {@code collectionPath}: the first
     * {@code app:accept} of that collection in its discovery, else {@code defaultType}.
     */
    public static String locateCollection(AdtClient client, String systemId, String label, String collectionPath,
            String defaultType) {
        return discovery(client).orElse(List.of()).stream()
                .filter(feed -> collectionPath.equals(feed.href) && feed.accept != null)
                .map(feed -> feed.accept).findFirst().orElse(defaultType);
    }

    /**
     * The collection at {@code path}: from the discovery when the system has one (its absence
     * fails with IllegalStateException), else the path itself.
     */
    public static AdtFeed resolveLink(AdtClient client, String systemId, String path, String purpose) {
        if (!usesDiscovery(client, systemId)) {
            return new AdtFeed("", "", path, List.of(), List.of());
        }
        return discovery(client).orElse(List.of()).stream().filter(feed -> path.equals(feed.href))
                .findFirst().orElseThrow(() -> new IllegalStateException("The system " + systemId
                        + " offers no ADT collection " + path + " for " + purpose + "."));
    }

    /** The collection whose href is the URL, or null when the discovery does not list it. */
    public static AdtFeed findCollectionByUrl(AdtClient client, String systemId, String url) {
        return discovery(client).orElse(List.of()).stream().filter(feed -> url.equals(feed.href)).findFirst()
                .orElse(null);
    }

    /** The first of the candidates the collection accepts, else the default; a null feed gives the default. */
    public static String chooseContentType(AdtFeed feed, List<String> candidates, String defaultType) {
        if (feed != null) {
            for (String candidate : candidates) {
                if (feed.offers(candidate)) {
                    return candidate;
                }
            }
        }
        return defaultType;
    }

    /** The first of the candidates the collection at the URL accepts; none fails with IllegalStateException. */
    public static String requireContentType(AdtClient client, String systemId, String type, String url,
            List<String> candidates) {
        AdtFeed feed = resolveLink(client, systemId, url, type + " objects");
        String chosen = chooseContentType(feed, candidates,
                usesDiscovery(client, systemId) || candidates.isEmpty() ? null : candidates.get(0));
        if (chosen == null) {
            throw new IllegalStateException("The system " + systemId + " accepts none of " + candidates + " for "
                    + type + " (" + url + " offers " + feed.offered + ").");
        }
        return chosen;
    }

    /** Whether an expression of the URI template ({@code {name}}, {@code {?a,name}}) names the variable. */
    public static boolean hasVariable(String template, String name) {
        Matcher expression = TEMPLATE_EXPRESSION.matcher(template);
        while (expression.find()) {
            if (Arrays.asList(expression.group(2).split(",")).contains(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The URI template expanded (RFC 6570 level 3 as far as ADT uses it): {@code {name}} takes the
     * percent-encoded value, {@code {?a,b}} and {@code {&a,b}} the query pairs of the given names;
     * names without a value are left out.
     */
    public static String expand(String template, Map<String, String> values) {
        Matcher expression = TEMPLATE_EXPRESSION.matcher(template);
        StringBuilder expanded = new StringBuilder();
        while (expression.find()) {
            String operator = expression.group(1);
            StringBuilder part = new StringBuilder();
            for (String name : expression.group(2).split(",")) {
                String value = values.get(name);
                if (value != null) {
                    part.append(part.length() == 0 ? ("?".equals(operator) ? "?" : operator) : operator.isEmpty() ? "," : "&")
                            .append(operator.isEmpty() ? "" : name + "=").append(AdtUris.encode(value));
                }
            }
            expression.appendReplacement(expanded, Matcher.quoteReplacement(part.toString()));
        }
        return expression.appendTail(expanded).toString();
    }

    /** A fact of the client's system, read once through {@code reader}. */
    public static String cachedFact(AdtClient client, String systemId, String key, Supplier<String> reader) {
        Map<String, String> facts = FACTS.computeIfAbsent(client.systemId(), id -> new ConcurrentHashMap<>());
        String known = facts.get(key);
        if (known == null) {
            known = reader.get();
            facts.put(key, known);
        }
        return known;
    }

    /**
     * Whether the system's compatibility graph has the node with the feature; a system without a
     * graph has none. Read once per system.
     */
    public static boolean hasNode(AdtClient client, String systemId, String node, String feature, String purpose) {
        String graph = cachedFact(client, systemId, "compatibility:graph", () -> {
            try {
                return client.get(GRAPH_PATH, "application/xml");
            } catch (AdtHttpException e) {
                return "";
            }
        });
        if (graph.isEmpty()) {
            return false;
        }
        NodeList nodes = XmlParser.parse(graph).getElementsByTagNameNS("*", "node");
        for (int i = 0; i < nodes.getLength(); i++) {
            Element candidate = (Element) nodes.item(i);
            if (node.equals(candidate.getAttribute("id"))) {
                NodeList features = candidate.getElementsByTagNameNS("*", "feature");
                for (int f = 0; f < features.getLength(); f++) {
                    if (feature.equals(((Element) features.item(f)).getAttribute("name"))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /** A server message made fit for one line of an answer: no line breaks or runs of spaces. */
    public static String cleanMessage(String message) {
        return message == null ? "(no message)" : message.replaceAll("\\s+", " ").trim();
    }

    /** The system's collections, kept under the client's system, whatever name the caller gives. */
    private static Optional<List<AdtFeed>> discovery(AdtClient client) {
        Optional<List<AdtFeed>> known = DISCOVERY.get(client.systemId());
        if (known != null) {
            return known;
        }
        String xml;
        try {
            xml = client.get(DISCOVERY_PATH, DISCOVERY_ACCEPT);
        } catch (AdtHttpException e) {
            // no discovery document on this system
            DISCOVERY.put(client.systemId(), Optional.empty());
            return Optional.empty();
        }
        List<AdtFeed> feeds = new ArrayList<>();
        NodeList collections = XmlParser.parse(xml).getElementsByTagNameNS("*", "collection");
        for (int i = 0; i < collections.getLength(); i++) {
            Element collection = (Element) collections.item(i);
            Element category = firstChild(collection, "category");
            List<AdtLink> links = new ArrayList<>();
            NodeList templates = collection.getElementsByTagNameNS("*", "templateLink");
            for (int t = 0; t < templates.getLength(); t++) {
                Element template = (Element) templates.item(t);
                links.add(new AdtLink(template.getAttribute("rel"), template.getAttribute("template")));
            }
            NodeList plain = collection.getElementsByTagNameNS("*", "link");
            for (int l = 0; l < plain.getLength(); l++) {
                Element link = (Element) plain.item(l);
                links.add(new AdtLink(link.getAttribute("rel"), link.getAttribute("href")));
            }
            List<String> accepts = new ArrayList<>();
            for (Node child = collection.getFirstChild(); child != null; child = child.getNextSibling()) {
                if (child instanceof Element && "accept".equals(child.getLocalName())) {
                    accepts.add(child.getTextContent().trim());
                }
            }
            feeds.add(new AdtFeed(category == null ? "" : category.getAttribute("scheme"),
                    category == null ? "" : category.getAttribute("term"), collection.getAttribute("href"), accepts, links));
        }
        Optional<List<AdtFeed>> read = Optional.of(feeds);
        DISCOVERY.put(client.systemId(), read);
        return read;
    }

    private static Element firstChild(Element parent, String localName) {
        for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element && localName.equals(child.getLocalName())) {
                return (Element) child;
            }
        }
        return null;
    }
}
