// Stand-in for the mod's web service (modportal.example): a small HTTPS backend over a site folder, state in memory.
package stub.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The one website account's backend: link codes/requests, My Packs from the site folder, Packs+ leases,
 * telemetry and the pack event stream. Every account answers unpaid; only {@link #setPlan} (in-process) changes that.
 */
public final class BackendServer {
    public static final String STORE_PASSWORD = "brivarex-stub";
    /** Packs the free plan syncs; the rest of My Packs is held back with a promo. */
    public static final int FREE_PACK_LIMIT = 10;
    static final long LEASE_MS = 3_600_000L, TRIAL_LEASE_MS = 1_800_000L, LINK_REQUEST_MS = 600_000L;
    private static final String CODE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    private record LinkRequest(String install, long created, boolean[] approved) {}

    private static final class Lease {
        final String install, packId;
        final byte[] key;
        final boolean trial;
        volatile long expiresAt;

        Lease(String install, String packId, byte[] key, boolean trial, long expiresAt) {
            this.install = install;
            this.packId = packId;
            this.key = key;
            this.trial = trial;
            this.expiresAt = expiresAt;
        }
    }

    private final Site site;
    private final Path data;
    private HttpsServer server;
    private ExecutorService pool;
    private ScheduledExecutorService timer;
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private final Set<String> codes = ConcurrentHashMap.newKeySet();
    private final Set<String> linked = ConcurrentHashMap.newKeySet();
    private final Map<String, LinkRequest> linkRequests = new ConcurrentHashMap<>();
    /** Player UUID (32 hex) that reported status → its install token. */
    private final Map<String, String> modPlayers = new ConcurrentHashMap<>();
    /** Install → site fingerprint at its last pack list. */
    private final Map<String, String> listed = new ConcurrentHashMap<>();
    private final Map<String, Map<String, Object>> reports = new ConcurrentHashMap<>();
    private final List<Map<String, Object>> telemetry = new CopyOnWriteArrayList<>();
    private final Map<String, Long> lastEventIds = new ConcurrentHashMap<>();
    private final Map<String, Lease> leases = new ConcurrentHashMap<>();
    private final List<OutputStream> streams = new CopyOnWriteArrayList<>();
    private String fingerprint;
    private volatile boolean packsPlus, trial;
    private volatile String tier;
    private volatile int months;
    private volatile long leaseMs;
    private final List<Integer> playerBatches = new CopyOnWriteArrayList<>();
    private volatile Map<String, Object> lastStatus = Map.of();

    private BackendServer(Path siteDir, Path dataDir) {
        site = new Site(siteDir);
        data = dataDir;
    }

    /** Start on loopback; port 0 picks a free one. Makes the key and trust stores in dataDir on first start. */
    public static BackendServer start(Path siteDir, Path dataDir, int port) throws Exception {
        BackendServer b = new BackendServer(siteDir, dataDir);
        b.site.create();
        b.fingerprint = b.site.fingerprint();
        b.ensureStores();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(dataDir.resolve("keystore.p12"))) {
            ks.load(in, STORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, STORE_PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        AtomicInteger n = new AtomicInteger();
        b.pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "BrivaRex-Backend-" + n.incrementAndGet());
            t.setDaemon(true);
            return t;
        });
        b.server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        b.server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        b.server.setExecutor(b.pool);
        b.server.createContext("/", b::handle);
        b.server.start();
        b.timer = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "BrivaRex-Backend-Watch");
            t.setDaemon(true);
            return t;
        });
        b.timer.scheduleWithFixedDelay(b::checkSite, 1, 1, TimeUnit.SECONDS);
        b.timer.scheduleWithFixedDelay(() -> b.push(": keep-alive\n\n"), 15, 15, TimeUnit.SECONDS);
        return b;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        return "https://localhost:" + port();
    }

    /** PKCS12 trust store holding the self-signed certificate; password {@link #STORE_PASSWORD}. */
    public Path trustStore() {
        return data.resolve("truststore.p12");
    }

    /** The same certificate as PEM, e.g. for curl --cacert. */
    public Path certificatePem() {
        return data.resolve("cert.pem");
    }

    public void stop() {
        server.stop(0);
        timer.shutdownNow();
        for (OutputStream s : streams) close(s);
        pool.shutdownNow();
    }

    /** A fresh single-use link code, as GET /link shows it. */
    public String newLinkCode() {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < 8; i++) b.append(CODE_CHARS.charAt(RANDOM.nextInt(CODE_CHARS.length())));
        codes.add(b.toString());
        return b.toString();
    }

    /** Test-only billing switch for the one account; nothing over HTTP, flags, files or env reaches it. */
    public void setPlan(boolean packsPlus, String tier, int months, boolean trial) {
        this.packsPlus = packsPlus;
        this.tier = tier;
        this.months = months;
        this.trial = trial;
    }

    /** Test-only: Packs+ leases last this long (ms; 0 = the normal hour / half hour). Billing is unchanged. */
    public void setLeaseMs(long ms) {
        leaseMs = ms;
    }

    /** UUID count of each POST /api/mod/players/status so far. */
    public List<Integer> playerBatches() {
        return List.copyOf(playerBatches);
    }

    /** "METHOD /path" of every request so far. */
    public List<String> requests() {
        return List.copyOf(requests);
    }

    /** Telemetry events accepted so far, oldest first. */
    public List<Map<String, Object>> telemetryEvents() {
        return List.copyOf(telemetry);
    }

    /** Last report-packs body per install token. */
    public Map<String, Map<String, Object>> reportedPacks() {
        return Map.copyOf(reports);
    }

    /** Body of the last POST /api/mod/status (empty before the first). */
    public Map<String, Object> lastStatus() {
        return lastStatus;
    }

    public boolean isLinked(String installToken) {
        return installToken != null && linked.contains(installToken);
    }

    // ── HTTP ───────────────────────────────────────────────────────────────

    private void handle(HttpExchange ex) throws IOException {
        String m = ex.getRequestMethod(), p = ex.getRequestURI().getPath();
        requests.add(m + " " + p);
        try {
            checkSite();
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, Object> in = Json.object(body);
            String install = ex.getRequestHeaders().getFirst("X-Install-Token");
            if (install == null && in.get("installToken") instanceof String s) install = s;
            boolean post = m.equals("POST"), get = m.equals("GET");
            if (get && p.equals("/link")) link(ex);
            else if (post && p.equals("/api/mod/status")) status(ex, in, install);
            else if (get && p.equals("/api/mod/packs")) packs(ex, install);
            else if (get && p.startsWith("/packs/")) download(ex, p.substring(7));
            else if (post && p.equals("/api/mod/report-packs")) report(ex, in, install);
            else if (post && p.equals("/api/mod/link")) linkCode(ex, in, install);
            else if (post && p.equals("/api/mod/link-request")) linkRequest(ex, install);
            else if (get && p.startsWith("/api/mod/link-request/")) linkStatus(ex, p.substring(22));
            else if (post && p.equals("/api/mod/unlink")) {
                if (install != null) linked.remove(install);
                json(ex, 200, Map.of("linked", false));
            } else if (post && p.equals("/api/mod/players/status")) players(ex, in);
            else if (post && p.equals("/api/mod/plus/lease")) lease(ex, in, install);
            else if (get && p.startsWith("/api/mod/plus/stream/")) stream(ex, p.substring(21), install);
            else if (post && p.equals("/api/mod/plus/heartbeat")) heartbeat(ex, in, install);
            else if (post && p.equals("/api/mod/telemetry")) telemetry(ex, in, install);
            else if (get && p.equals("/api/mod/events")) events(ex);
            else json(ex, 404, Map.of("detail", "not found"));
        } catch (Exception e) {
            log(m + " " + p + " failed: " + e);
            try {
                json(ex, 500, Map.of("detail", "internal error"));
            } catch (Exception ignored) {
            }
        } finally {
            ex.close();
        }
    }

    private void link(HttpExchange ex) throws IOException {
        String q = ex.getRequestURI().getQuery();
        if (q != null && q.startsWith("request=")) {
            LinkRequest r = linkRequests.get(q.substring(8));
            boolean ok = r != null && !r.approved[0] && System.currentTimeMillis() - r.created < LINK_REQUEST_MS;
            if (ok) {
                r.approved[0] = true;
                linked.add(r.install);
            }
            html(ex, ok ? 200 : 404, ok ? "<h1>Game linked</h1><p>You can return to Minecraft.</p>"
                    : "<h1>Link request unknown or expired</h1>");
            return;
        }
        String code = newLinkCode();
        html(ex, 200, "<h1>Link your game</h1><p>Run <code>/brivarex link " + code
                + "</code> in Minecraft.</p><p>Code: <b id=\"code\">" + code + "</b></p>");
    }

    private void linkCode(HttpExchange ex, Map<String, Object> in, String install) throws IOException {
        String code = in.get("code") instanceof String s ? s.trim().toUpperCase() : "";
        if (install == null || !codes.remove(code)) {
            json(ex, 404, Map.of("detail", "Invalid or expired code"));
            return;
        }
        linked.add(install);
        json(ex, 200, Map.of("linked", true));
    }

    private void linkRequest(HttpExchange ex, String install) throws IOException {
        if (install == null) {
            json(ex, 400, Map.of("detail", "installToken required"));
            return;
        }
        String id = UUID.randomUUID().toString();
        linkRequests.put(id, new LinkRequest(install, System.currentTimeMillis(), new boolean[1]));
        json(ex, 200, Map.of("requestId", id, "linkUrl", base(ex) + "/link?request=" + id, "status", "pending"));
    }

    private void linkStatus(HttpExchange ex, String id) throws IOException {
        LinkRequest r = linkRequests.get(id);
        if (r == null) {
            json(ex, 404, Map.of("detail", "unknown request"));
            return;
        }
        String st = r.approved[0] ? "approved"
                : System.currentTimeMillis() - r.created >= LINK_REQUEST_MS ? "expired" : "pending";
        json(ex, 200, Map.of("requestId", id, "status", st));
    }

    private void status(HttpExchange ex, Map<String, Object> in, String install) throws IOException {
        lastStatus = in;
        if (in.get("uuid") instanceof String u && !u.isBlank()) modPlayers.put(norm(u), install == null ? "" : install);
        Map<String, Object> out = new LinkedHashMap<>();
        String ann = site.text("announcement.txt"), min = site.text("min-mod-version.txt"), lock = site.text("locked.txt");
        if (ann != null && !ann.isEmpty()) out.put("announcement", ann);
        if (min != null && !min.isEmpty()) out.put("minModVersion", min);
        out.put("locked", lock != null);
        if (lock != null) out.put("lockReason", lock);
        String featured = site.text("featured.json");
        if (featured != null) {
            try {
                out.put("featuredServers", (List<?>) Json.parse(featured));
            } catch (RuntimeException e) {
                log("featured.json ignored: not a JSON array");
            }
        }
        String last = install == null ? null : listed.get(install);
        out.put("syncRequested", isLinked(install) && last != null && !last.equals(currentFingerprint()));
        json(ex, 200, out);
    }

    private void packs(HttpExchange ex, String install) throws IOException {
        if (!isLinked(install)) {
            json(ex, 401, Map.of("detail", "No account linked"));
            return;
        }
        String fp = currentFingerprint();
        List<Site.Pack> all = site.packs();
        List<Site.Pack> mine = all.stream().filter(p -> !p.drop()).toList();
        boolean plus = packsPlus, limited = !plus && mine.size() > FREE_PACK_LIMIT;
        String lock = site.text("locked.txt");
        List<Object> list = new ArrayList<>();
        if (lock == null) {
            for (Site.Pack p : limited ? mine.subList(0, FREE_PACK_LIMIT) : mine) list.add(entry(ex, p));
            for (Site.Pack p : all) if (p.drop()) list.add(entry(ex, p));
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("packs", list);
        out.put("isPacksPlus", plus || trial); // a trial member has Packs+ active, in trial mode
        out.put("plusTrial", !plus && trial);
        out.put("packLimit", plus ? null : FREE_PACK_LIMIT);
        out.put("totalPacks", mine.size());
        if (limited) {
            out.put("packsLimited", true);
            out.put("promo", Map.of("title", "Packs+", "url", "https://modsite.example/packs-plus", "message",
                    "Sync all " + mine.size() + " of your packs with Packs+."));
        }
        if (lock != null) out.put("locked", true);
        listed.put(install, fp);
        json(ex, 200, out);
    }

    private Map<String, Object> entry(HttpExchange ex, Site.Pack p) throws IOException {
        Map<String, Object> e = new LinkedHashMap<>();
        e.put("id", p.id());
        e.put("type", p.drop() ? "resource" : p.type());
        e.put("filename", p.filename());
        e.put("name", p.name());
        if (p.gameVersion() != null) e.put("gameVersion", p.gameVersion());
        if (p.drop()) {
            e.put("plusDeliveryMode", "mod_only");
            e.put("exclusive", true);
        } else {
            e.put("sha256", site.sha256(p.file()));
            e.put("sizeBytes", Files.size(p.file()));
            e.put("downloadUrl", base(ex) + "/packs/" + p.type() + "/"
                    + URLEncoder.encode(p.filename(), StandardCharsets.UTF_8).replace("+", "%20"));
        }
        e.put("available", true);
        return e;
    }

    private void download(HttpExchange ex, String rest) throws IOException {
        int slash = rest.indexOf('/');
        Site.Pack pack = site.packs().stream()
                .filter(p -> !p.drop() && slash > 0 && p.type().equals(rest.substring(0, slash))
                        && p.filename().equals(rest.substring(slash + 1)))
                .findFirst().orElse(null);
        if (pack == null) {
            json(ex, 404, Map.of("detail", "pack not found"));
            return;
        }
        byte[] zip = Files.readAllBytes(pack.file());
        ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + pack.filename().replace("\"", "") + "\"");
        send(ex, 200, "application/zip", zip);
    }

    private void report(HttpExchange ex, Map<String, Object> in, String install) throws IOException {
        reports.put(install == null ? "" : install, in);
        log("report-packs " + in.get("username") + ": resource=" + in.get("resourcePacks") + " datapacks=" + in.get("datapacks")
                + " other=" + in.get("otherResourcePacks") + "/" + in.get("otherDatapacks"));
        json(ex, 200, Map.of("ok", true));
    }

    private void players(HttpExchange ex, Map<String, Object> in) throws IOException {
        Map<String, Object> players = new LinkedHashMap<>();
        if (in.get("uuids") instanceof List<?> uuids) {
            playerBatches.add(uuids.size());
            for (Object o : uuids) {
                String inst = o instanceof String s ? modPlayers.get(norm(s)) : null;
                if (inst == null) continue;
                boolean plus = packsPlus && isLinked(inst);
                Map<String, Object> p = new LinkedHashMap<>();
                p.put("packsPlus", plus);
                p.put("tier", plus ? tier : null);
                p.put("months", plus ? months : 0);
                players.put((String) o, p);
            }
        }
        json(ex, 200, Map.of("players", players));
    }

    // ── Packs+ ─────────────────────────────────────────────────────────────

    private void lease(HttpExchange ex, Map<String, Object> in, String install) throws Exception {
        if (!isLinked(install)) {
            json(ex, 401, Map.of("reason", "not_linked"));
            return;
        }
        if (!packsPlus && !trial) {
            json(ex, 403, Map.of("reason", "not_member"));
            return;
        }
        String packId = in.get("packId") instanceof String s ? s : "";
        Site.Pack drop = drop(packId);
        if (drop == null) {
            json(ex, 404, Map.of("reason", "not_picked"));
            return;
        }
        PublicKey installKey;
        try {
            installKey = KeyFactory.getInstance("X25519").generatePublic(
                    new X509EncodedKeySpec(Base64.getDecoder().decode(String.valueOf(in.get("publicKey")))));
        } catch (Exception e) {
            json(ex, 400, Map.of("detail", "bad publicKey"));
            return;
        }
        byte[] key = new byte[32];
        RANDOM.nextBytes(key);
        KeyPair eph = KeyPairGenerator.getInstance("X25519").generateKeyPair();
        KeyAgreement ka = KeyAgreement.getInstance("X25519");
        ka.init(eph.getPrivate());
        ka.doPhase(installKey, true);
        byte[] kek = hkdf(ka.generateSecret(), ("brivarex-plus|" + install + "|" + packId).getBytes(StandardCharsets.UTF_8));
        boolean isTrial = !packsPlus;
        Lease l = new Lease(install, packId, key, isTrial, System.currentTimeMillis() + (leaseMs > 0 ? leaseMs : isTrial ? TRIAL_LEASE_MS : LEASE_MS));
        String token = token();
        leases.put(token, l);
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("leaseToken", token);
        out.put("expiresAt", Instant.ofEpochMilli(l.expiresAt).toString());
        out.put("renewable", !isTrial);
        out.put("trial", isTrial);
        out.put("fingerprint", site.sha256(drop.file()).substring(0, 16));
        out.put("wrappedKey", Base64.getEncoder().encodeToString(seal(key, kek)));
        out.put("ephemeralPublicKey", Base64.getEncoder().encodeToString(eph.getPublic().getEncoded()));
        json(ex, 200, out);
    }

    private void stream(HttpExchange ex, String token, String install) throws Exception {
        if (!isLinked(install)) {
            json(ex, 401, Map.of("reason", "not_linked"));
            return;
        }
        Lease l = validLease(token, install);
        Site.Pack drop = l == null ? null : drop(l.packId);
        if (drop == null) {
            json(ex, 409, Map.of("reason", "revoked"));
            return;
        }
        send(ex, 200, "application/octet-stream", seal(Files.readAllBytes(drop.file()), l.key));
    }

    private void heartbeat(HttpExchange ex, Map<String, Object> in, String install) throws IOException {
        if (!isLinked(install)) {
            json(ex, 401, Map.of("reason", "not_linked"));
            return;
        }
        String old = in.get("leaseToken") instanceof String s ? s : "";
        Lease l = validLease(old, install);
        if (l == null || drop(l.packId) == null || !leases.remove(old, l)) {
            json(ex, 409, Map.of("reason", "revoked"));
            return;
        }
        if (!l.trial) l.expiresAt = System.currentTimeMillis() + (leaseMs > 0 ? leaseMs : LEASE_MS);
        String token = token();
        leases.put(token, l);
        json(ex, 200, Map.of("leaseToken", token, "expiresAt", Instant.ofEpochMilli(l.expiresAt).toString(),
                "renewable", !l.trial));
    }

    /** The lease if it is this install's, unexpired, and the account may still hold it; a dead lease is dropped. */
    private Lease validLease(String token, String install) {
        Lease l = leases.get(token);
        if (l == null) return null;
        boolean ok = l.install.equals(install) && isLinked(l.install) && (l.trial ? trial || packsPlus : packsPlus)
                && System.currentTimeMillis() < l.expiresAt;
        if (!ok) leases.remove(token);
        return ok ? l : null;
    }

    private Site.Pack drop(String id) {
        return site.packs().stream().filter(p -> p.drop() && p.id().equals(id)).findFirst().orElse(null);
    }

    /** PlusCrypto's GCM blob: 12-byte nonce || AES-256-GCM ciphertext || 16-byte tag, no AAD. */
    static byte[] seal(byte[] plain, byte[] key) throws Exception {
        byte[] out = new byte[12 + plain.length + 16];
        RANDOM.nextBytes(out);
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, out, 0, 12));
        c.doFinal(plain, 0, plain.length, out, 12);
        return out;
    }

    /** HKDF-SHA256 with a zero salt and one 32-byte output block. */
    static byte[] hkdf(byte[] ikm, byte[] info) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(new byte[32], "HmacSHA256"));
        mac.init(new SecretKeySpec(mac.doFinal(ikm), "HmacSHA256"));
        mac.update(info);
        mac.update((byte) 1);
        return mac.doFinal();
    }

    // ── Telemetry and events ───────────────────────────────────────────────

    private void telemetry(HttpExchange ex, Map<String, Object> in, String install) throws IOException {
        String key = install == null ? "" : install;
        long last = lastEventIds.getOrDefault(key, 0L);
        if (in.get("events") instanceof List<?> events) {
            for (Object o : events) {
                if (!(o instanceof Map<?, ?> e) || !(e.get("id") instanceof Number id) || id.longValue() <= last) continue;
                last = id.longValue();
                @SuppressWarnings("unchecked") Map<String, Object> ev = (Map<String, Object>) e;
                telemetry.add(ev);
                log("telemetry #" + last + " " + ev.get("type") + " " + ev.get("name"));
            }
        }
        lastEventIds.put(key, last);
        json(ex, 200, Map.of("lastEventId", Long.toString(last)));
    }

    private void events(HttpExchange ex) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "text/event-stream");
        ex.getResponseHeaders().set("Cache-Control", "no-cache");
        ex.sendResponseHeaders(200, 0);
        log("GET /api/mod/events -> 200 (stream open)");
        OutputStream out = ex.getResponseBody();
        out.write(": connected\n\n".getBytes(StandardCharsets.UTF_8));
        out.flush();
        streams.add(out);
        try {
            synchronized (out) {
                while (streams.contains(out)) out.wait(5000);
            }
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        } finally {
            streams.remove(out);
        }
    }

    /** Re-read the site; a changed My Packs is announced to open event streams. */
    private void checkSite() {
        String fp = site.fingerprint();
        synchronized (this) {
            if (fp.equals(fingerprint)) return;
            fingerprint = fp;
        }
        log("My Packs changed; notifying " + streams.size() + " event stream(s)");
        push("event: packs_changed\ndata: {}\n\n");
    }

    private synchronized String currentFingerprint() {
        return fingerprint;
    }

    private void push(String text) {
        for (OutputStream s : streams) {
            try {
                synchronized (s) {
                    s.write(text.getBytes(StandardCharsets.UTF_8));
                    s.flush();
                }
            } catch (IOException e) {
                close(s);
            }
        }
    }

    private void close(OutputStream s) {
        streams.remove(s);
        synchronized (s) {
            s.notifyAll();
        }
    }

    // ── Helpers ────────────────────────────────────────────────────────────

    private void ensureStores() throws Exception {
        Files.createDirectories(data);
        if (Files.exists(data.resolve("truststore.p12")) && Files.exists(data.resolve("keystore.p12"))) return;
        for (String f : new String[] {"keystore.p12", "truststore.p12", "cert.pem"}) Files.deleteIfExists(data.resolve(f));
        String kt = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
        keytool(kt, "-genkeypair", "-alias", "backend", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,dns:modsite.example,ip:127.0.0.1",
                "-storetype", "PKCS12", "-keystore", "keystore.p12", "-storepass", STORE_PASSWORD, "-keypass", STORE_PASSWORD);
        keytool(kt, "-exportcert", "-rfc", "-alias", "backend", "-keystore", "keystore.p12",
                "-storepass", STORE_PASSWORD, "-file", "cert.pem");
        keytool(kt, "-importcert", "-noprompt", "-alias", "backend", "-file", "cert.pem",
                "-storetype", "PKCS12", "-keystore", "truststore.p12", "-storepass", STORE_PASSWORD);
        log("made a self-signed certificate and trust store in " + data);
    }

    private void keytool(String... cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).directory(data.toFile()).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) throw new IOException("keytool failed: " + out);
    }

    private String base(HttpExchange ex) {
        String host = ex.getRequestHeaders().getFirst("Host");
        return "https://" + (host == null || host.isBlank() ? "localhost:" + port() : host);
    }

    private static String norm(String uuid) {
        return uuid.replace("-", "").toLowerCase();
    }

    private static String token() {
        byte[] b = new byte[24];
        RANDOM.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    private static void html(HttpExchange ex, int code, String body) throws IOException {
        send(ex, code, "text/html; charset=utf-8", ("<!doctype html><title>modportal.example</title>" + body)
                .getBytes(StandardCharsets.UTF_8));
    }

    private static void json(HttpExchange ex, int code, Object body) throws IOException {
        send(ex, code, "application/json", Json.write(body).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
        log(ex.getRequestMethod() + " " + ex.getRequestURI().getPath() + " -> " + code);
    }

    private static void log(String line) {
        System.out.println("[backend] " + line);
    }

    public static void main(String[] args) throws Exception {
        Path siteDir = Path.of("site"), dataDir = Path.of("data");
        int port = 8443;
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--site" -> siteDir = Path.of(args[i + 1]);
                case "--data" -> dataDir = Path.of(args[i + 1]);
                case "--port" -> port = Integer.parseInt(args[i + 1]);
                default -> throw new IllegalArgumentException("usage: --site DIR --data DIR --port N");
            }
        }
        BackendServer b = start(siteDir.toAbsolutePath(), dataDir.toAbsolutePath(), port);
        System.out.println("Backend: " + b.baseUrl() + " (also https://modsite.example:" + b.port() + ")");
        System.out.println("Trust store: " + b.trustStore() + " (PKCS12, password " + STORE_PASSWORD + "); PEM: " + b.certificatePem());
        Thread.currentThread().join();
    }
}
