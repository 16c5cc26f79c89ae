package com.dorlevia.adt.mcp.update;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UpdateCheckTest {

    private static final Instant NOW = Instant.parse("2026-06-01T10:00:00Z");

    private static final String LATEST = "{\"version\":\"1.5.0\",\"date\":\"2026-05-30\",\"versions\":["
            + "{\"version\":\"1.5.0\",\"changes\":\"new\"},7,{\"date\":\"x\"},"
            + "{\"version\":\"1.4.3\",\"changes\":\"fix\"},{\"version\":\"1.4.2\",\"changes\":\"old\"}]}";

    /** In-memory state, as the settings keep it. */
    static final class State implements UpdateState {
        Instant last;

        public Instant lastCheck() {
            return last;
        }

        public void setLastCheck(Instant instant) {
            last = instant;
        }

        public String shownVersion() {
            return null;
        }

        public void setShownVersion(String version) {
        }
    }

    private final State state = new State();
    private final List<String> lines = new ArrayList<>();
    private final List<UpdateInfo> updates = new ArrayList<>();

    private UpdateCheck check(UpdateCheck.Fetcher fetcher, String installed) {
        return new UpdateCheck(fetcher, state, () -> installed, version -> DownloadLink.of("https://dl/" + version),
                Clock.fixed(NOW, ZoneOffset.UTC), lines::add, updates::add, (line, e) -> lines.add(line));
    }

    @Test
    void dueOncePerDayOrWhenTheStoredTimeIsInTheFuture() {
        assertTrue(UpdateCheck.due(null, NOW));
        assertTrue(UpdateCheck.due(NOW.plusSeconds(60), NOW));
        assertFalse(UpdateCheck.due(NOW.minus(Duration.ofHours(23)), NOW));
        assertTrue(UpdateCheck.due(NOW.minus(Duration.ofHours(24)), NOW));
    }

    @Test
    void noHandOffWhenNotNewerNotDueUnknownOrUnreachable() {
        check(() -> LatestFile.parse(LATEST), "1.5.0").look();
        assertTrue(updates.isEmpty());
        assertEquals(NOW, state.last);

        state.last = NOW.minusSeconds(60);
        check(() -> { throw new AssertionError("fetched although not due"); }, "1.0.0").look();

        state.last = null;
        check(() -> { throw new AssertionError("fetched without an installed version"); }, "1.0.0.qualifier").look();
        assertEquals(NOW, state.last);

        state.last = null;
        check(() -> { throw new UpdateFailure("HTTP 503"); }, "1.0.0").look();
        assertEquals(NOW, state.last);
        assertTrue(lines.get(lines.size() - 1).contains("HTTP 503"), lines.toString());
        assertTrue(updates.isEmpty());
    }

    @Test
    void latestFileParsingRefusesWhatItCannotCompare() {
        LatestFile file = LatestFile.parse(LATEST);
        assertEquals("2026-05-30", file.date());
        assertEquals(3, file.versions().size());
        assertThrows(UpdateFailure.class, () -> LatestFile.parse("not json {"));
        assertThrows(UpdateFailure.class, () -> LatestFile.parse("[1]"));
        assertThrows(UpdateFailure.class, () -> LatestFile.parse("{\"version\":2}"));
        assertThrows(UpdateFailure.class, () -> LatestFile.parse("{\"version\":\"1.5\"}"));
    }

    @Test
    void versionTextComparesThreeNumericParts() {
        assertTrue(VersionText.newer("1.10.0", "1.9.9"));
        assertFalse(VersionText.newer("1.4.2", "1.4.2"));
        assertFalse(VersionText.comparable("1.4.2.v2026"));
        assertFalse(VersionText.comparable("1.-4.2"));
        assertThrows(IllegalArgumentException.class, () -> VersionText.compare("1.2", "1.2.3"));
    }

    @Test
    void proxyOrderIsEclipseThenJvmThenEnvironmentUnlessExcluded() {
        URI site = URI.create("https://updates.example/latest.json");
        Proxy eclipse = new Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved("eclipse", 1));
        Proxy jvm = new Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved("jvm", 2));
        ProxySelector jvmSelector = ProxySelector.of(InetSocketAddress.createUnresolved("jvm", 2));
        Map<String, String> env = Map.of("HTTPS_PROXY", "socks5://env:1080");

        assertEquals(List.of(eclipse), new UpdateProxy(uri -> List.of(eclipse), jvmSelector, env::get).select(site));
        assertEquals(jvm.address(), new UpdateProxy(uri -> List.of(Proxy.NO_PROXY), jvmSelector, env::get)
                .select(site).get(0).address());
        Proxy fromEnv = new UpdateProxy(null, null, env::get).select(site).get(0);
        assertEquals(Proxy.Type.SOCKS, fromEnv.type());
        assertEquals(List.of(Proxy.NO_PROXY), new UpdateProxy(null, null,
                Map.of("https_proxy", "proxy:3128", "no_proxy", "localhost, .example")::get).select(site));
    }

    @Test
    void siteFolderGivesTheNewestChildAndItsDownloadUrl(@TempDir Path dir) throws Exception {
        assertNull(SiteFolder.read(dir));
        Files.writeString(dir.resolve("compositeContent.xml"), "<children>"
                + "<child location='1.9.0.v1'/><child location=\"1.10.2.v3\"/><child location='bad'/></children>");
        Files.writeString(dir.resolve("epod-site.properties"), "download = https://dl.example/site\n");
        DownloadLink link = SiteFolder.read(dir);
        assertEquals("https://dl.example/site", link.url());
        assertEquals("1.10.2", link.localVersion());
        assertEquals(dir.toString(), link.localSite());
    }

    @Test
    void popupShowsOncePerVersionAndNotWhenP2Reports() {
        assertEquals(PopupDecision.SHOWN_BEFORE, PopupDecision.decide("1.5.0", "1.5.0", () -> false));
        assertEquals(PopupDecision.P2_REPORTS, PopupDecision.decide("1.4.0", "1.5.0", () -> true));
        assertEquals(PopupDecision.SHOW, PopupDecision.decide(null, "1.5.0", () -> false));
    }

    @Test
    void settingPointsTheCheckAtALocalLatestFile() throws Exception {
        HttpServer site = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        site.createContext("/latest.json", exchange -> {
            byte[] body = LATEST.getBytes(java.nio.charset.StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (var out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        site.start();
        System.setProperty(UpdateSource.URL_PROPERTY, "http://127.0.0.1:" + site.getAddress().getPort() + "/latest.json");
        try {
            new UpdateCheck(new UpdateSource(ProxySelector.of(null)), state, () -> "1.4.3", null, lines::add, updates::add,
                    (line, e) -> lines.add(line)).run();
        } finally {
            System.clearProperty(UpdateSource.URL_PROPERTY);
            site.stop(0);
        }
        assertEquals("1.5.0", updates.get(0).latest());
        assertEquals(List.of("1.5.0"), updates.get(0).versions().stream().map(LatestFile.Section::version).toList());
        assertFalse(updates.get(0).link().found());
    }
}
