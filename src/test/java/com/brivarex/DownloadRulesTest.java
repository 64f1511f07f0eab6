/*
 * Drives PackSyncManager and BrivaRexClient against a local HTTPS server whose certificate comes
 * from the stub backend's keystore. The server looks up each request path in ANSWERS and replies
 * with that status and body, and any other path gets a real pack zip. Private methods are reached
 * through call(), download() turns a downloadPack outcome into one line of text, and add() passes
 * a URL to the harness endpoint on port 35565. After the network checks, the same test calls the
 * file-name sanitizers, the folder resolver and the version comparison directly.
 */
package com.brivarex;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.junit.jupiter.api.Test;

import stub.backend.BackendServer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Pack downloads: how answers are classified, which file names are written where, and version compare. */
class DownloadRulesTest {
    /**
     * Each value is "STATUS body": the handler reads the first three characters as the status code
     * and everything after the space as the body.
     */
    static final Map<String, String> ANSWERS = Map.of(
            "/notzip", "200 <html>a sign-in page</html>",
            "/regen", "503 {\"regenerating\":true,\"retryAfterSeconds\":900,\"detail\":\"building\"}",
            "/rate", "429 {\"error\":\"slow down\",\"reset_in_seconds\":1}",
            "/denied", "403 {\"detail\":\"not yours\"}",
            "/gone", "404 {\"detail\":\"gone\"}");

    /** Runs the named private method of the class (static) or object. */
    static Object call(Object on, String name, Object... args) throws Exception {
        // A Class argument means a static method, invoked with a null target; anything else is the
        // receiver. The first declared method with the name is used, so overloads are not told
        // apart and inherited methods are not found.
        Class<?> c = on instanceof Class<?> k ? k : on.getClass();
        for (Method m : c.getDeclaredMethods()) {
            if (!m.getName().equals(name)) continue;
            m.setAccessible(true);
            return m.invoke(on instanceof Class ? null : on, args);
        }
        throw new NoSuchMethodException(name);
    }

    /** "STATUS retryAfterSec reason" of PackSyncManager.downloadPack. */
    static String download(String url, Path dest) throws Exception {
        Object outcome = call(BrivaRexClient.getSyncManager(), "downloadPack", url, dest);
        StringBuilder s = new StringBuilder();
        // Reads the three fields from the outcome by reflection and joins them with single spaces,
        // so an absent reason prints as "null".
        for (String f : new String[] {"status", "retryAfterSec", "reason"}) {
            Field field = outcome.getClass().getDeclaredField(f);
            field.setAccessible(true);
            s.append(s.length() > 0 ? " " : "").append(field.get(outcome));
        }
        return s.toString();
    }

    static void add(String url) throws Exception {
        HttpResponse<String> r = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(
                "http://127.0.0.1:35565/add?url=" + URLEncoder.encode(url, StandardCharsets.UTF_8))).build(),
                HttpResponse.BodyHandlers.ofString());
        // The response body becomes the assertion message, so an error from the endpoint shows in
        // the report.
        assertEquals(200, r.statusCode(), r.body());
    }

    @Test
    void downloadAnswersAreClassifiedAndNamesStayInTheirFolder() throws Exception {
        Game.launch();
        char[] pw = BackendServer.STORE_PASSWORD.toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Game.backend.trustStore().resolveSibling("keystore.p12"))) {
            ks.load(in, pw);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pw);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        // Port 0 picks a free loopback port; base reads the real one below.
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        byte[] zip = Game.packZip("rules");
        CountDownLatch slow = new CountDownLatch(1);
        server.createContext("/", ex -> {
            String answer = ANSWERS.get(ex.getRequestURI().getPath());
            try {
                // Only /slow blocks, for up to 30 s, until the test counts the latch down.
                if (ex.getRequestURI().getPath().equals("/slow")) slow.await(30, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            byte[] body = answer == null ? zip : answer.substring(4).getBytes(StandardCharsets.UTF_8);
            // /cd suggests a file name that climbs out of the folder and ends in .jar, to check
            // that only a bare name is kept.
            if (ex.getRequestURI().getPath().equals("/cd"))
                ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"../../mods/evil.jar\"");
            ex.sendResponseHeaders(answer == null ? 200 : Integer.parseInt(answer.substring(0, 3)), body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        String base = "https://localhost:" + server.getAddress().getPort();
        Path dir = Files.createTempDirectory("downloads"), dest = dir.resolve("p.zip");
        Path packs = Game.gameDir.resolve("resourcepacks");
        try {
            // The plain http URL is refused before any request: FAILED with no retry.
            assertEquals("FAILED 0 non-HTTPS download URL", download(base.replace("https", "http") + "/p.zip", dest));
            assertEquals("FAILED 0 response is not a ZIP file", download(base + "/notzip", dest));
            assertFalse(Files.exists(dest));
            // The expected values show the retry hint being bounded, with 900 s coming back as 300
            // and 1 s as 5, while the detail or error text becomes the reason.
            assertEquals("REGENERATING 300 building", download(base + "/regen", dest));
            assertEquals("REGENERATING 5 slow down", download(base + "/rate", dest));
            assertEquals("FAILED 0 access denied (not yours)", download(base + "/denied", dest));
            assertEquals("FAILED 0 pack not found", download(base + "/gone", dest));
            assertEquals("SUCCESS 0 null", download(base + "/p.zip", dest));

            // A pack changed upstream that can't be fetched now keeps its installed copy.
            Path kept = dir.resolve("kept.zip");
            Files.write(kept, zip);
            Files.writeString(dir.resolve("brivarex-manifest.json"), "{\"kept-1\":\"kept.zip\"}");
            for (String answer : new String[] {"/regen", "/gone"}) {
                PackSyncManager.PackEntry entry = new PackSyncManager.PackEntry();
                entry.id = "kept-1";
                entry.filename = "kept.zip";
                // A hash that does not match the file makes the entry look changed, so the sync
                // tries its download URL.
                entry.sha256 = "00";
                entry.downloadUrl = base + answer;
                call(BrivaRexClient.getSyncManager(), "syncPacksToFolder", dir, List.of(entry));
                assertArrayEquals(zip, Files.readAllBytes(kept), answer);
            }

            add("https://modsite.example:" + server.getAddress().getPort() + "/cd");
            // Expects evil.jar.zip directly in resourcepacks: the directory steps are dropped and
            // .zip is appended.
            Game.await(() -> Files.exists(packs.resolve("evil.jar.zip")), "the added pack saved under its bare name");

            // The game keeps ticking while an added pack downloads.
            add("https://modsite.example:" + server.getAddress().getPort() + "/slow");
            // tick 40 must return within 10 s while /slow is still held, showing that the pending
            // download does not block ticking.
            assertTimeoutPreemptively(Duration.ofSeconds(10), () -> Game.input("tick 40"), "the game froze");
            slow.countDown();
            Game.await(() -> Files.exists(packs.resolve("slow.zip")), "the slow pack saved");
        } finally {
            // Counting down again is harmless and releases a handler still waiting if an assertion
            // failed first.
            slow.countDown();
            server.stop(0);
            Files.deleteIfExists(packs.resolve("slow.zip"));
            Files.deleteIfExists(dest);
            Files.deleteIfExists(packs.resolve("evil.jar.zip"));
        }

        // Unsafe characters become underscores and .zip is appended, as in "a/b:?" to "a_b__.zip";
        // a blank name falls back to a default that differs between the two sanitizers.
        assertEquals("__evil.zip", call(BrivaRexClient.class, "sanitizeDownloadFilename", "..\\evil"));
        assertEquals("brivarex-pack.zip", call(BrivaRexClient.class, "sanitizeDownloadFilename", " "));
        assertEquals("a_b__.zip", call(PackSyncManager.class, "sanitizeFilename", "a/b:?"));
        assertEquals("pack.zip", call(PackSyncManager.class, "sanitizeFilename", "  "));
        assertEquals(dir.resolve("ok.zip"), call(PackSyncManager.class, "resolveInFolder", dir, "ok.zip"));
        // Parent steps, nested escapes, absolute paths and the empty name all resolve to null
        // instead of a path.
        for (String escape : new String[] {"..", "../x.zip", "a/../../x.zip", "/etc/x.zip", ""})
            assertNull(call(PackSyncManager.class, "resolveInFolder", dir, escape), escape);

        // Parts compare as numbers, so 1.2.10 is newer than 1.2.2; a pre-release of a higher
        // version counts as newer, but one of the same version, an older version or unparsable
        // text does not.
        for (String newer : new String[] {"1.2.10", "1.3", "2", "1.2.3-beta"})
            assertTrue((Boolean) call(PackSyncManager.class, "isVersionOlderThan", "1.2.2", newer), newer);
        for (String notNewer : new String[] {"1.2.2", "1.2.2-beta", "1.2.1", "1.1.99", "garbage", ""})
            assertFalse((Boolean) call(PackSyncManager.class, "isVersionOlderThan", "1.2.2", notNewer), notNewer);
    }
}
