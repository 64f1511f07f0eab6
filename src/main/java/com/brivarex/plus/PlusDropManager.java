/*
 * Runs the client side of time-limited pack leases. A sync hands the advertised drops to
 * onDropsAdvertised, which queues lease requests on one daemon scheduler thread. Each request
 * POSTs for a lease, GETs the encrypted pack, unwraps the content key, decrypts the ZIP and
 * registers a PlusPackResources with the client pack repository. A fixed-delay tick checks loaded
 * leases for expiry and heartbeats renewable ones, and unload removes the pack and destroys its
 * reader once the resource reload finishes. The concurrent maps and sets are shared by the public
 * methods, the scheduler thread and client-thread tasks, and start must run first, because
 * requestAndLoad does nothing while the scheduler is null.
 */
package com.brivarex.plus;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.brivarex.PackSyncManager;
import com.brivarex.BrivaRexClient;
import com.brivarex.BrivaRexToast;
import com.brivarex.BrivaRexToasts;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.server.packs.repository.PackSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * BrivaRex Plus — the lease lifecycle: request → stream → decrypt →
 * register → heartbeat → unload. One instance, one scheduler.
 *
 * <p>The memory discipline lives here: content keys are zeroed, decrypted ZIP
 * bytes are zeroed, and a drop's bytes are only reachable through its reader
 * while the lease is loaded. Auto-load is driven by the {@code drops} block of
 * the pack sync response.
 */
public final class PlusDropManager {
    private static final Logger LOGGER = LoggerFactory.getLogger("brivarex-plus");
    private static final Gson GSON = new Gson();
    /**
     * Seconds; tick multiplies this by 1000 (300 s = 300,000 ms) before comparing it with the time
     * since lastHeartbeatMs.
     */
    private static final long HEARTBEAT_INTERVAL_SEC = 300;
    /**
     * Used as both the initial delay after start and the gap between the end of one tick and the
     * start of the next.
     */
    private static final long TICK_INTERVAL_SEC = 15;
    /**
     * Prepended to the server pack id to form the repository id, so pack "abc" becomes
     * "brivarex_plus/abc"; unload, loadedResources, loadedNames and validRepositoryIds all use
     * this prefixed form.
     */
    private static final String PACK_ID_PREFIX = "brivarex_plus/";

    /**
     * Volatile so the double-checked locking in get publishes a fully constructed instance to
     * other threads.
     */
    private static volatile PlusDropManager INSTANCE;

    /**
     * Lazily creates the instance; the second null check inside the lock stops two threads that
     * both saw null from each building a manager.
     */
    public static PlusDropManager get() {
        PlusDropManager i = INSTANCE;
        if (i == null) {
            synchronized (PlusDropManager.class) {
                i = INSTANCE;
                if (i == null) INSTANCE = i = new PlusDropManager();
            }
        }
        return i;
    }

    /**
     * Shared by the lease, stream and heartbeat calls; each request sets its own overall timeout
     * on top of this 10 s connect limit.
     */
    private final HttpClient http = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();

    /** Active leases keyed by pack id. */
    private final Map<String, PlusLease> leases = new ConcurrentHashMap<>();
    /** Drops My Packs advertised, available to auto-load. */
    private final Map<String, String> availableDrops = new ConcurrentHashMap<>();
    /** Pack ids the server refused for this account — not retried this session. */
    private final Set<String> refusedPacks = ConcurrentHashMap.newKeySet();
    /** Trial preview not started yet — retry after it starts. */
    private final Set<String> unstartedPacks = ConcurrentHashMap.newKeySet();
    /** For trial accounts we enforce exactly one drop at a time. */
    private volatile boolean trialAccount;

    /**
     * Assigned once by start under the instance lock; requestAndLoad reads it without the lock and
     * gives up while it is still null.
     */
    private ScheduledExecutorService scheduler;
    /**
     * Ensures the "endpoint not available" 404 message is logged only once per manager.
     */
    private volatile boolean endpointsMissingLogged;
    /**
     * Epoch milliseconds before which queued lease tasks return without contacting the server; set
     * by 429, 500 and 503 lease responses.
     */
    private volatile long backoffUntilMs;
    /**
     * Epoch milliseconds, rewritten at the end of every tick that finds at least one lease.
     */
    private volatile long lastHeartbeatMs;

    public synchronized void start() {
        // Idempotent: a repeat call returns here, so only one scheduler thread and one shutdown
        // hook are created.
        if (scheduler != null) return;
        // A daemon thread, so pending ticks don't keep the JVM alive at exit.
        scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "BrivaRex-Plus");
            t.setDaemon(true);
            return t;
        });
        // Fixed delay, not fixed rate: a slow heartbeat pushes back the next tick instead of
        // letting runs pile up.
        scheduler.scheduleWithFixedDelay(this::tick, TICK_INTERVAL_SEC, TICK_INTERVAL_SEC, TimeUnit.SECONDS);
        // At JVM shutdown every remaining lease goes through unload, which also reports its loaded
        // time to telemetry.
        Runtime.getRuntime().addShutdownHook(new Thread(this::unloadAll, "BrivaRex-Plus-Shutdown"));
    }

    // ── Public API (driven by BrivaRexClient + repository source + screen) ──

    public Map<String, String> getAvailableDrops() {
        // Returns an immutable snapshot, so later syncs don't change what the caller holds.
        return Map.copyOf(availableDrops);
    }

    public List<PlusLease> getActiveLeases() {
        return List.copyOf(leases.values());
    }

    public Optional<PlusLease> getTrialLease() {
        // Only a lease with resources counts, and expiry is not checked, so an expired trial lease
        // still shows until tick unloads it.
        return leases.values().stream().filter(l -> l.trial && l.resources != null).findFirst();
    }

    public boolean isLoaded(String packId) {
        PlusLease l = leases.get(packId);
        // "Loaded" means the lease exists and still has resources; unload clears both.
        return l != null && l.resources != null;
    }

    /**
     * Auto-load trigger from every sync. Paid members get every advertised
     * drop they don't have yet requested; trial accounts get one drop at a
     * time.
     */
    public void onDropsAdvertised(Map<String, String> drops, boolean plusActive, boolean trial) {
        // The advertised set is replaced wholesale, so an empty map clears availability.
        availableDrops.clear();
        availableDrops.putAll(drops);
        trialAccount = trial;

        // Drops the server no longer advertises → unload them.
        for (String zombie : List.copyOf(leases.keySet())) {
            // Runs even when plusActive is false; iterating over a copy of the keys lets unload
            // remove entries from leases during the loop.
            if (!drops.containsKey(zombie)) unload(zombie, "no longer in My Packs");
        }

        // Without an active membership, nothing new is requested, but the unloading above has
        // already happened.
        if (!plusActive) return;
        for (var e : drops.entrySet()) {
            String id = e.getKey();
            if (leases.containsKey(id)) continue;
            // Refused ids are skipped for the whole session; unstarted ones only until
            // clearRetryableRefusals empties that set.
            if (refusedPacks.contains(id) || unstartedPacks.contains(id)) continue;
            if (trial) {
                // Trial: while a leased pack already exists (loaded or loading)
                // auto-load falls silent; otherwise exactly one per call.
                if (hasLiveTrialLease()) return;
                // Reached only when no lease is in flight and no unexpired trial lease is loaded.
                requestAndLoad(id, e.getValue(), true);
                // Returning after the first eligible id means a trial sync queues at most one
                // lease, picked in the map's iteration order.
                return;
            }
            // Paid members get one queued request per eligible id; inFlight drops repeats from
            // overlapping syncs.
            requestAndLoad(id, e.getValue(), true);
        }
    }

    /** A lease being acquired, or a loaded trial lease still within its window. */
    private boolean hasLiveTrialLease() {
        // Any pack in flight counts here, trial or not, so an acquisition in progress blocks a new
        // trial request.
        if (!inFlight.isEmpty()) return true; // a lease is being acquired right now
        for (PlusLease l : leases.values()) {
            // An expired trial lease that tick hasn't unloaded yet does not block the next trial
            // drop.
            if (l.trial && l.resources != null && !l.isExpired()) return true;
        }
        return false;
    }

    public boolean isTrialAccount() {
        return trialAccount;
    }

    /**
     * Forget "unstarted" refusals so trial members can retry after starting a
     * preview. not_picked and key-spent refusals stay for the JVM session.
     */
    public void clearRetryableRefusals() {
        // Only the unstarted set is cleared; refusedPacks keeps its entries until the JVM exits.
        unstartedPacks.clear();
    }

    // ── Lease lifecycle ────────────────────────────────────────────────────

    private void requestAndLoad(String packId, String packName, boolean auto) {
        // Before start, the request is dropped without claiming inFlight, so a later sync can
        // still request this pack.
        if (scheduler == null) return;
        // Claim before queueing, so several concurrent syncs can't queue a
        // lease for the same pack.
        if (!inFlight.add(packId)) {
            LOGGER.debug("BrivaRex Plus: lease already in flight for {} — skipping duplicate request.", packId);
            return;
        }
        scheduler.execute(() -> {
            try {
                // During backoff the task ends without a request; finally releases the id, so a
                // later sync tries again.
                if (System.currentTimeMillis() < backoffUntilMs) return;
                // Checked on every attempt, before any network call is made.
                if (isInstrumented()) {
                    LOGGER.warn("BrivaRex Plus: debugger/agent detected — declining to request a lease.");
                    return;
                }
                PlusLease lease = requestLease(packId, packName, auto);
                if (lease != null) {
                    // A null lease means refusal, error or no player; in those cases nothing is
                    // streamed.
                    streamAndLoad(lease);
                }
            } catch (Throwable t) {
                // Any failure in the request, decryption or registration is logged at debug level
                // here, and the id is still released in finally.
                LOGGER.debug("BrivaRex Plus: lease flow failed for {}: {}", packId, t.getMessage());
            } finally {
                inFlight.remove(packId);
            }
        });
    }

    /** Pack ids with a lease request queued or streaming — dedupes concurrent requests. */
    private final Set<String> inFlight = ConcurrentHashMap.newKeySet();

    private PlusLease requestLease(String packId, String packName, boolean auto) throws Exception {
        // The sync manager supplies the API base, install token, Plus key pair and user agent for
        // every call below.
        PackSyncManager sync = BrivaRexClient.getSyncManager();
        // Prefer the in-world player; fall back to the client user. Dashes are stripped.
        var mc = net.minecraft.client.Minecraft.getInstance();
        // The UUID is sent as lowercase hex with the dashes removed, taken from the in-world
        // player first and otherwise from the signed-in user's profile id.
        String uuid = mc.player != null
                ? mc.player.getUUID().toString().replace("-", "").toLowerCase()
                : (mc.getUser() != null ? mc.getUser().getProfileId().toString().replace("-", "").toLowerCase() : null);
        // Returning null sends no request, and requestAndLoad then skips the stream.
        if (uuid == null) return null; // not joined / signed in — nothing to request for

        JsonObject body = new JsonObject();
        body.addProperty("packId", packId);
        body.addProperty("installToken", sync.getInstallToken());
        body.addProperty("playerUuid", uuid);
        // The public key is sent with the request; streamAndLoad later passes the matching private
        // key to unwrapContentKey.
        body.addProperty("publicKey", sync.getPlusPublicKey());
        // Every call in this class passes true.
        body.addProperty("autoLoad", auto);

        HttpRequest req = HttpRequest.newBuilder()
                .uri(URI.create(sync.apiBase() + "/api/mod/plus/lease"))
                .header("Content-Type", "application/json")
                .header("X-Install-Token", sync.getInstallToken())
                .header("User-Agent", sync.userAgent())
                .timeout(Duration.ofSeconds(15))
                .POST(HttpRequest.BodyPublishers.ofString(GSON.toJson(body)))
                .build();
        // Blocks the scheduler thread, for up to the 15 s request timeout; ticks wait behind it.
        HttpResponse<String> res = http.send(req, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        int code = res.statusCode();
        if (code == 200) {
            JsonObject json = GSON.fromJson(res.body(), JsonObject.class);
            // A missing or unparseable expiresAt falls back to six hours from now (6 × 3,600,000 =
            // 21,600,000 ms).
            long expiresAt = parseInstant(str(json, "expiresAt"), System.currentTimeMillis() + 6 * 3600_000L);
            // renewable and trial default to false when absent; remainingKeys is null when it is
            // absent or JSON null.
            PlusLease lease = new PlusLease(packId, packName, str(json, "leaseToken"), expiresAt,
                    json.has("renewable") && json.get("renewable").getAsBoolean(),
                    json.has("trial") && json.get("trial").getAsBoolean(),
                    json.has("remainingKeys") && !json.get("remainingKeys").isJsonNull()
                            ? json.get("remainingKeys").getAsInt() : null,
                    str(json, "fingerprint"));
            // Stash wrapped key + ephemeral pubkey until the stream arrives.
            lease.resources = null;
            // The wrapped key and ephemeral public key are stashed by pack id; streamAndLoad
            // removes the entry on every path once the stream response arrives.
            pendingWrap.put(packId, new String[] { str(json, "wrappedKey"), str(json, "ephemeralPublicKey") });
            return lease;
        }
        // Every non-200 code goes to handleLeaseError, which only records refusals, backoff,
        // toasts or logs.
        handleLeaseError(code, res.body(), packName, packId);
        return null;
    }

    /** Wrapped-key material awaiting the stream, keyed by pack id. */
    private final Map<String, String[]> pendingWrap = new ConcurrentHashMap<>();

    private void handleLeaseError(int code, String body, String packName, String packId) {
        String reason = "";
        try {
            // A body that is missing, not JSON or has no reason leaves reason as "", which falls
            // through to the default branches below.
            JsonObject json = GSON.fromJson(body, JsonObject.class);
            if (json != null && json.has("reason")) reason = json.get("reason").getAsString();
        } catch (Throwable ignored) {
        }
        switch (code) {
            case 401 -> BrivaRexToasts.show(BrivaRexToast.Type.WARNING, "Link your account",
                    "Run /brivarex link to unlock Packs+ drops.", 8000);
            case 403 -> {
                switch (reason) {
                    // not_started is the only 403 reason that can be retried: it goes to
                    // unstartedPacks, which clearRetryableRefusals empties.
                    case "not_started" -> {
                        unstartedPacks.add(packId);
                        LOGGER.debug("BrivaRex Plus: {} preview not started yet.", packId);
                    }
                    case "not_picked" -> {
                        refusedPacks.add(packId);
                        LOGGER.debug("BrivaRex Plus: {} is not part of this trial selection.", packId);
                    }
                    case "already_spent" -> {
                        refusedPacks.add(packId);
                        BrivaRexToasts.show(BrivaRexToast.Type.PROMO, packName,
                                "Preview over — keep it forever at brivarex.com/packs-plus", 8000);
                    }
                    case "no_keys_left" -> {
                        refusedPacks.add(packId);
                        BrivaRexToasts.show(BrivaRexToast.Type.PROMO, "No previews left",
                                "Keep every drop at brivarex.com/packs-plus", 8000);
                    }
                    // Any other 403 reason, including an empty one, shows the members-only toast
                    // and records nothing, so the next sync asks again.
                    default -> BrivaRexToasts.show(BrivaRexToast.Type.PROMO, "Packs+ members only",
                            "Join at brivarex.com/packs-plus", 8000);
                }
            }
            case 404 -> {
                // "not_picked" means this isn't a weekly drop; otherwise the
                // endpoint isn't available and we log that once.
                if ("not_picked".equals(reason)) {
                    // A 404 with not_picked is a permanent refusal; any other 404 only logs, once,
                    // and leaves the id retryable.
                    refusedPacks.add(packId);
                    LOGGER.debug("BrivaRex Plus: {} is not a weekly drop.", packId);
                } else if (!endpointsMissingLogged) {
                    endpointsMissingLogged = true;
                    LOGGER.info("BrivaRex Plus: lease endpoint not available yet — weekly drops disabled.");
                }
            }
            // Nothing is recorded, so a later sync may request this pack again.
            case 409 -> LOGGER.info("BrivaRex Plus: lease refused (revoked).");
            case 429 -> {
                int reset = 60;
                try {
                    JsonObject json = GSON.fromJson(body, JsonObject.class);
                    if (json != null && json.has("reset_in_seconds")) reset = json.get("reset_in_seconds").getAsInt();
                } catch (Throwable ignored) {
                }
                // The reset is clamped to 5–600 s: 1 becomes 5 s, 3600 becomes 600 s, and a
                // missing value gives 60 s (now + 60,000 ms). The backoff blocks lease tasks for
                // all packs.
                backoffUntilMs = System.currentTimeMillis() + Math.max(5, Math.min(600, reset)) * 1000L;
            }
            case 500 -> {
                // Server-side problem a player can't fix — back off.
                backoffUntilMs = System.currentTimeMillis() + 600_000L;
                // A 600,000 ms backoff, i.e. ten minutes, for every pack.
                LOGGER.warn("BrivaRex Plus: lease returned 500 (server migration/secrets?) — backing off 10m.");
            }
            case 503 -> {
                // Drop not built yet — try again later.
                backoffUntilMs = System.currentTimeMillis() + 300_000L;
                // A 300,000 ms backoff (five minutes) that applies to all packs, not just this
                // one.
                LOGGER.info("BrivaRex Plus: drop {} not built yet — retrying later.", packId);
            }
            default -> LOGGER.debug("BrivaRex Plus: lease HTTP {}", code);
        }
    }

    private void streamAndLoad(PlusLease lease) throws Exception {
        PackSyncManager sync = BrivaRexClient.getSyncManager();
        // The lease token goes in the URL path, and the 120 s timeout covers downloading the whole
        // pack.
        HttpRequest req = HttpRequest.newBuilder()
                .uri(URI.create(sync.apiBase() + "/api/mod/plus/stream/" + lease.leaseToken))
                .header("X-Install-Token", sync.getInstallToken())
                .header("User-Agent", sync.userAgent())
                .timeout(Duration.ofSeconds(120))
                .GET().build();
        // The whole encrypted pack is buffered in memory as one array, which the finally block
        // later zeroes.
        HttpResponse<byte[]> res = http.send(req, HttpResponse.BodyHandlers.ofByteArray());
        if (res.statusCode() != 200) {
            // The stash is removed on every non-200 response, so the wrapped-key material isn't
            // kept after a failed stream.
            pendingWrap.remove(lease.packId);
            if (res.statusCode() == 409) {
                // Lease was revoked server-side — unload.
                LOGGER.info("BrivaRex Plus: stream refused for {} (lease revoked) — unloading.", lease.packId);
                // unload only acts if a lease is already registered under this id; this new lease
                // has not been put in leases yet.
                unload(lease.packId, "revoked");
            } else {
                // Possibly transient: drop the pending stash and log a single line.
                LOGGER.debug("BrivaRex Plus: stream HTTP {} for {}", res.statusCode(), lease.packId);
            }
            return;
        }
        // wrap is null if no stash exists for this id; its two halves are then passed as nulls.
        String[] wrap = pendingWrap.remove(lease.packId);
        byte[] ciphertext = res.body();
        byte[] contentKey = null;
        byte[] plaintext = null;
        try {
            contentKey = PlusCrypto.unwrapContentKey(
                    wrap != null ? wrap[0] : null,
                    wrap != null ? wrap[1] : null,
                    sync.getPlusPrivateKey(), sync.getInstallToken(), lease.packId);
            // If decryption fails it throws, registration is skipped, the finally still wipes the
            // arrays, and requestAndLoad logs the failure.
            plaintext = PlusCrypto.gcmDecrypt(ciphertext, contentKey);

            PackLocationInfo location = new PackLocationInfo(PACK_ID_PREFIX + lease.packId,
                    net.minecraft.network.chat.Component.literal(lease.packName),
                    PackSource.DEFAULT, Optional.empty());
            // plaintext is zeroed in the finally block as soon as this method ends.
            PlusPackResources resources = PlusPackResources.fromZipBytes(location, plaintext);
            // Resources and load time are set before the lease is put in leases, so anything
            // iterating leases sees a lease that is fully loaded.
            lease.resources = resources;
            lease.loadedAtMs = System.currentTimeMillis();
            leases.put(lease.packId, lease);
            // Queues the repository update on the client thread; this scheduler thread does not
            // wait for it.
            applyToRepository();
            LOGGER.info("BrivaRex Plus: loaded drop {} (trial={}, fp={})", lease.packId, lease.trial, lease.fingerprint);

            if (lease.trial) {
                // The trial toast shows the time left on the lease, based on its expiry.
                BrivaRexToasts.show(BrivaRexToast.Type.PROMO, lease.packName,
                        "Preview started — " + lease.remainingClock() + " to explore it", 8000);
            } else {
                BrivaRexToasts.show(BrivaRexToast.Type.SUCCESS, lease.packName, "Packs+ drop loaded");
            }
        } finally {
            // Wipe transient crypto material regardless of outcome.
            PlusCrypto.zero(contentKey);
            // Runs on success and failure alike; contentKey is still null here if unwrapping
            // threw.
            PlusCrypto.zero(plaintext);
            PlusCrypto.zero(ciphertext);
        }
    }

    /** Re-resolve the repository so the Plus pack appears/disappears immediately. */
    private void applyToRepository() {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        // Repository work runs on the client thread through Minecraft.execute.
        mc.execute(() -> {
            try {
                PackRepository repo = mc.getResourcePackRepository();
                // The source must be registered before reload, or reload would not list the Plus
                // packs.
                ensureSourceRegistered(repo);
                repo.reload();
                // Auto-select loaded drops so they are live by the next reload.
                boolean changed = false;
                for (PlusLease l : leases.values()) {
                    if (l.resources == null) continue;
                    String id = PACK_ID_PREFIX + l.packId;
                    if (!repo.getSelectedIds().contains(id)) {
                        // Loaded drops that aren't selected yet are added, and changed records
                        // whether any addPack call succeeded.
                        if (repo.addPack(id)) changed = true;
                    }
                }
                // Resources are only reloaded when the selection actually changed, so repeated
                // applies don't trigger extra reloads.
                if (changed) mc.reloadResourcePacks();
            } catch (Throwable t) {
                LOGGER.debug("BrivaRex Plus: repository apply failed: {}", t.getMessage());
            }
        });
    }

    /**
     * Adds one PlusRepositorySource to the repository's sources through the accessor mixin; the
     * type check makes repeated calls leave a single source.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static void ensureSourceRegistered(PackRepository repo) {
        // Append our source via the accessor mixin so reload() enumerates it.
        try {
            com.brivarex.mixin.PackRepositoryAccessor accessor = (com.brivarex.mixin.PackRepositoryAccessor) repo;
            for (var s : accessor.brivarex$getSources())
                if (s instanceof PlusRepositorySource)
                    return;
            // The source set is copied into an insertion-ordered set so that existing sources keep
            // their order and ours is appended last before the set is replaced.
            Set<net.minecraft.server.packs.repository.RepositorySource> updated = new java.util.LinkedHashSet<>(
                    accessor.brivarex$getSources());
            updated.add(new PlusRepositorySource());
            accessor.brivarex$setSources(updated);
        } catch (Throwable t) {
            // On failure the source is missing, so reload lists no Plus packs until a later apply
            // succeeds.
            LOGGER.warn("BrivaRex Plus: could not register pack source: {}", t.getMessage());
        }
    }

    // ── Heartbeat / expiry ─────────────────────────────────────────────────

    private void tick() {
        try {
            long now = System.currentTimeMillis();
            // Iterates over a copy because onLeaseExpired unloads, which removes entries from
            // leases.
            for (PlusLease l : List.copyOf(leases.values())) {
                if (l.resources == null) continue;
                if (l.isExpired()) {
                    // Expiry is checked first; an expired lease is unloaded and never heartbeated.
                    onLeaseExpired(l);
                    continue;
                }
                // Only renewable leases are heartbeated.
                if (l.renewable && now - lastHeartbeatMs >= HEARTBEAT_INTERVAL_SEC * 1000L) {
                    // The heartbeat is a blocking HTTP call on this same thread.
                    heartbeat(l);
                }
            }
            if (!leases.isEmpty()) lastHeartbeatMs = now;
        } catch (Throwable t) {
            // Any failure is caught, so one bad tick doesn't stop the fixed-delay schedule.
            LOGGER.debug("BrivaRex Plus: tick failed: {}", t.getMessage());
        }
    }

    private void heartbeat(PlusLease lease) {
        try {
            PackSyncManager sync = BrivaRexClient.getSyncManager();
            JsonObject body = new JsonObject();
            body.addProperty("leaseToken", lease.leaseToken);
            HttpRequest req = HttpRequest.newBuilder()
                    .uri(URI.create(sync.apiBase() + "/api/mod/plus/heartbeat"))
                    .header("Content-Type", "application/json")
                    .header("X-Install-Token", sync.getInstallToken())
                    .header("User-Agent", sync.userAgent())
                    .timeout(Duration.ofSeconds(10))
                    .POST(HttpRequest.BodyPublishers.ofString(GSON.toJson(body)))
                    .build();
            HttpResponse<String> res = http.send(req, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            // 409 unloads the lease at once; other non-200 codes change nothing.
            if (res.statusCode() == 409) {
                unload(lease.packId, "revoked");
            } else if (res.statusCode() == 200) {
                JsonObject json = GSON.fromJson(res.body(), JsonObject.class);
                // A missing or bad expiresAt keeps the current expiry.
                lease.expiresAtMs = parseInstant(str(json, "expiresAt"), lease.expiresAtMs);
                // A false here stops future heartbeats, because tick only heartbeats renewable
                // leases.
                if (json != null && json.has("renewable"))
                    lease.renewable = json.get("renewable").getAsBoolean();
                // Adopt the rotated token so the next heartbeat / stream is
                // validated against the server's current token.
                String rotated = str(json, "leaseToken");
                // The token is replaced only by a non-blank value that differs from the current
                // one.
                if (rotated != null && !rotated.isBlank() && !rotated.equals(lease.leaseToken)) {
                    lease.leaseToken = rotated;
                    LOGGER.debug("BrivaRex Plus: lease token rotated for {}", lease.packId);
                }
            }
        } catch (Throwable t) {
            // On failure the old expiry stays, and tick unloads the lease once that time passes.
            LOGGER.debug("BrivaRex Plus: heartbeat failed: {}", t.getMessage());
        }
    }

    private void onLeaseExpired(PlusLease lease) {
        // Trial flag and name are read before unload, which clears the lease's resources.
        boolean trial = lease.trial;
        String name = lease.packName;
        unload(lease.packId, "expired");
        // Once: the preview ended — where to keep it.
        if (trial && !lease.expiryPromptShown) {
            lease.expiryPromptShown = true;
            net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
            mc.execute(() -> {
                // The chat line is sent only while in a world; the toast below shows either way.
                if (mc.player != null) {
                    mc.player.sendSystemMessage(net.minecraft.network.chat.Component.literal(
                            "§7[BrivaRex] §fPreview over. Keep this pack forever → §bpacksmc.com/packs-plus"));
                }
            });
            BrivaRexToasts.show(BrivaRexToast.Type.PROMO, name, "Preview over — keep it at brivarex.com/packs-plus",
                    10000);
        }
    }

    /** Tear a lease down: unregister, unbind the reader, wipe bytes. */
    public void unload(String packId, String reason) {
        // The lease is removed first, so a second unload for the same id returns at once.
        PlusLease lease = leases.remove(packId);
        if (lease == null) return;
        PlusPackResources res = lease.resources;
        // Clearing resources right away makes isLoaded, loadedResources and the other lookups stop
        // reporting the lease before the repository catches up.
        lease.resources = null;
        LOGGER.info("BrivaRex Plus: unloading drop {} ({})", packId, reason);
        long loadedFor = lease.loadedAtMs > 0 ? System.currentTimeMillis() - lease.loadedAtMs : 0;
        // Telemetry is only sent for leases that finished loading, and whole seconds are reported:
        // 125,400 ms becomes 125.
        if (lease.loadedAtMs > 0) {
            com.brivarex.TelemetryManager.get().plusDropTime(packId,
                    loadedFor / 1000L,
                    lease.trial);
        }
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        // Repository changes must run on the client thread; unload itself may be called from the
        // scheduler or the shutdown hook.
        mc.execute(() -> {
            try {
                PackRepository repo = mc.getResourcePackRepository();
                repo.removePack(PACK_ID_PREFIX + packId);
                mc.reloadResourcePacks().whenComplete((v, t) -> {
                    if (res != null) res.destroy(); // after the reload no longer reads from our reader
                });
            } catch (Throwable t) {
                // If removal or the reload call throws, the reader is destroyed right away instead
                // of after the reload.
                if (res != null) res.destroy();
            }
        });
    }

    public void unloadAll() {
        // Iterates over a copy of the keys, since each unload removes its own entry.
        for (String id : List.copyOf(leases.keySet())) unload(id, "shutdown");
    }

    // ── Helpers ────────────────────────────────────────────────────────────

    private static boolean isInstrumented() {
        // The local instrumentation check only runs when enabled in the sync settings.
        if (!BrivaRexClient.getSyncManager().isPlusInstrumentationCheckEnabled()) return false;
        try {
            // Scans the JVM launch arguments for debugging and agent flags.
            for (String a : java.lang.management.ManagementFactory.getRuntimeMXBean().getInputArguments()) {
                String l = a.toLowerCase();
                // Arguments are lowercased first, so "-Xrunjdwp" matches "-xrunjdwp"; any
                // -javaagent or jdwp agentlib counts.
                if (l.startsWith("-agentlib:jdwp") || l.startsWith("-javaagent") || l.contains("-xrunjdwp")) return true;
            }
        } catch (Throwable ignored) {
        }
        // Also returned when reading the arguments throws, so an unreadable argument list never
        // blocks a lease.
        return false;
    }

    private static String str(JsonObject json, String key) {
        // Returns null for a null object, a missing key or a JSON null; a non-primitive value
        // makes getAsString throw.
        return (json != null && json.has(key) && !json.get(key).isJsonNull()) ? json.get(key).getAsString() : null;
    }

    private static long parseInstant(String iso, long fallback) {
        // Instant.parse takes an ISO-8601 UTC instant ending in Z; null, blank or unparseable
        // input returns the fallback.
        if (iso == null || iso.isBlank()) return fallback;
        try {
            return Instant.parse(iso).toEpochMilli();
        } catch (Throwable t) {
            return fallback;
        }
    }

    /** Loaded resources for the repository source (pack id → resources). */
    public Map<String, PlusPackResources> loadedResources() {
        // Builds a new map on each call, keyed by prefixed id. Expired leases that tick hasn't
        // unloaded yet are still included.
        Map<String, PlusPackResources> out = new HashMap<>();
        for (PlusLease l : leases.values())
            if (l.resources != null)
                out.put(PACK_ID_PREFIX + l.packId, l.resources);
        return out;
    }

    public static String packIdPrefix() {
        return PACK_ID_PREFIX;
    }

    public Map<String, String> loadedNames() {
        Map<String, String> out = new HashMap<>();
        for (PlusLease l : leases.values())
            if (l.resources != null)
                out.put(PACK_ID_PREFIX + l.packId, l.packName);
        return out;
    }

    /**
     * Valid (active, loaded, not-expired) Plus repository ids.
     */
    public List<String> validRepositoryIds() {
        // Unlike loadedResources and loadedNames, this list leaves out leases past their expiry.
        List<String> out = new java.util.ArrayList<>();
        for (PlusLease l : leases.values())
            if (l.resources != null && !l.isExpired())
                out.add(PACK_ID_PREFIX + l.packId);
        return out;
    }

}
