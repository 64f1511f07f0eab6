package com.brivarex;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FontDescription;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.Identifier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Bulk-query-with-cache for "which players have BrivaRex + a Packs+ subscriber status".
 *
 * <p><b>How it works:</b></p>
 * <ul>
 *   <li>Background thread wakes every {@link #WORKER_INTERVAL_SEC} and grabs up
 *       to {@link #MAX_BATCH_SIZE} pending UUIDs from the queue.</li>
 *   <li>Empty queue → no HTTP call.</li>
 *   <li>Backend's {@code /api/mod/players/status} is asked for the whole batch
 *       at once and returns per-UUID {@code packsPlus} flags.</li>
 *   <li>Results cached for {@link #TTL_MS}. Callers do cheap map lookups;
 *       a UUID that isn't cached gets queued.</li>
 *   <li>Cache uses LRU eviction at {@link #MAX_CACHE_SIZE} so memory stays
 *       bounded. On any error the UUIDs are requeued and retried after a backoff.</li>
 * </ul>
 */
public final class PacksPlusRegistry {

    private static final Logger LOGGER = LoggerFactory.getLogger("brivarex-plus-registry");
    private static final Gson GSON = new Gson();

    /** Cache entries expire after this long; the UUID is then re-queued when seen. */
    private static final long TTL_MS = 5L * 60 * 1000;

    /** How often the worker thread checks the queue. Cheap when empty. */
    private static final long WORKER_INTERVAL_SEC = 2;

    /** Max UUIDs per request. */
    private static final int MAX_BATCH_SIZE = 100;

    /** Max entries the LRU cache will hold. */
    private static final int MAX_CACHE_SIZE = 500;

    /** Exponential backoff bounds when the backend errors. */
    private static final long BACKOFF_MIN_MS = 5_000;
    private static final long BACKOFF_MAX_MS = 60_000;

    /**
     * Volatile is required for the double-checked locking in get() to publish a fully constructed
     * instance.
     */
    private static volatile PacksPlusRegistry INSTANCE;

    public static PacksPlusRegistry get() {
        PacksPlusRegistry r = INSTANCE;
        if (r == null) {
            synchronized (PacksPlusRegistry.class) {
                r = INSTANCE;
                if (r == null) {
                    INSTANCE = r = new PacksPlusRegistry();
                }
            }
        }
        return r;
    }

    /**
     * Redirects are followed, so a base URL that redirects still reaches the status endpoint.
     */
    private final HttpClient http = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();
    /** LRU access-ordered cache; eviction at {@link #MAX_CACHE_SIZE} keeps memory bounded. */
    private final LinkedHashMap<UUID, CacheEntry> cache = new LinkedHashMap<UUID, CacheEntry>(64, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<UUID, CacheEntry> eldest) {
            return size() > MAX_CACHE_SIZE;
        }
    };
    /** UUIDs we want to know about but haven't asked the backend for yet. */
    private final Set<UUID> pending = ConcurrentHashMap.newKeySet();

    /**
     * Volatile because setApiBaseUrl runs on a caller thread while queryBatch reads it on the
     * worker.
     */
    private volatile String apiBaseUrl = "https://catalog.example";
    private ScheduledExecutorService scheduler;

    /** Consecutive-failure tracking for exponential backoff. */
    private final AtomicLong nextAllowedAt = new AtomicLong(0);
    /**
     * Written only by the worker thread; doubles on each failure: 5s, 10s, 20s, 40s, then capped
     * at 60s.
     */
    private volatile long currentBackoffMs = 0;

    public void setApiBaseUrl(String url) {
        if (url != null && !url.isBlank()) this.apiBaseUrl = url;
    }

    public synchronized void start() {
        // Idempotent: repeated start() calls keep the single existing scheduler.
        if (scheduler != null) return;
        scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "BrivaRex-PlusRegistry");
            t.setDaemon(true);
            return t;
        });
        // Fixed delay means a slow request postpones the next tick instead of overlapping it.
        scheduler.scheduleWithFixedDelay(this::tick, WORKER_INTERVAL_SEC, WORKER_INTERVAL_SEC, TimeUnit.SECONDS);
        LOGGER.info("PacksPlusRegistry started (TTL {}m, batch {}, cap {} entries).",
                TTL_MS / 60_000, MAX_BATCH_SIZE, MAX_CACHE_SIZE);
    }

    /**
     * Describe the cached state for {@code uuid} — what the client currently
     * thinks about this player. Useful for debugging.
     */
    public String describeStatus(UUID uuid) {
        if (uuid == null) return "unknown";
        CacheEntry e;
        synchronized (cache) { e = cache.get(uuid); }
        if (e == null) return "unknown (no cache entry)";
        long ageSec = (System.currentTimeMillis() - e.fetchedAt) / 1000;
        String s = e.packsPlus
                ? ("Packs+ [" + e.tier + "]")
                : (e.hasMod ? "BrivaRex user" : "no BrivaRex");
        return s + " (cached " + ageSec + "s ago)";
    }

    /**
     * Force the registry to re-check a UUID on the next tick, without
     * waiting for the TTL.
     */
    public void forceRefresh(UUID uuid) {
        if (uuid == null) return;
        synchronized (cache) { cache.remove(uuid); }
        pending.add(uuid);
    }

    /**
     * Mark a UUID as visible. Cheap: if already cached + fresh, no-op. If not
     * cached or TTL-expired, enqueues it for the next batch tick.
     */
    public void noteVisible(UUID uuid) {
        if (uuid == null) return;
        CacheEntry e;
        synchronized (cache) { e = cache.get(uuid); }
        // Entries seeded by setKnown with fetchedAt 0 always count as expired here, so they get
        // re-queued.
        if (e == null || System.currentTimeMillis() - e.fetchedAt > TTL_MS) {
            pending.add(uuid);
        }
    }

    /** True iff a cached entry exists with {@code packsPlus == true}. No side effects. */
    public boolean isPacksPlus(UUID uuid) {
        if (uuid == null) return false;
        CacheEntry e;
        synchronized (cache) { e = cache.get(uuid); }
        return e != null && e.packsPlus;
    }

    /**
     * Cached tier slug for a UUID, or {@code null} when there is no cache
     * entry yet.
     */
    public String getTier(UUID uuid) {
        // Unlike its siblings, this has no null guard before the map lookup.
        CacheEntry e;
        synchronized (cache) { e = cache.get(uuid); }
        return e != null ? e.tier : null;
    }

    /** Cached subscription months, or {@code -1} when unknown. */
    public int getMonths(UUID uuid) {
        CacheEntry e;
        synchronized (cache) { e = cache.get(uuid); }
        return e != null ? e.months : -1;
    }

    /**
     * Tier slug of the LOCAL player, or null if no UUID is known or it
     * hasn't been fetched yet.
     */
    public String localTier() {
        Minecraft mc = Minecraft.getInstance();
        // Before joining a world there is no player entity, so the session profile id is used
        // instead.
        UUID id = mc.player != null
                ? mc.player.getUUID()
                : (mc.getUser() != null ? mc.getUser().getProfileId() : null);
        return id != null ? getTier(id) : null;
    }

    /** Months subscribed for the LOCAL player. {@code -1} if not cached / unknown. */
    public int localMonths() {
        Minecraft mc = Minecraft.getInstance();
        UUID id = mc.player != null
                ? mc.player.getUUID()
                : (mc.getUser() != null ? mc.getUser().getProfileId() : null);
        return id != null ? getMonths(id) : -1;
    }

    /** True if a cached entry says the player has the BrivaRex mod. */
    public boolean hasMod(UUID uuid) {
        if (uuid == null) return false;
        CacheEntry e;
        synchronized (cache) { e = cache.get(uuid); }
        return e != null && e.hasMod;
    }

    /**
     * Decorate a player-name {@link Component} with BrivaRex's identity icon.
     *
     * <ul>
     *   <li>Subscriber: the tier icon, then the name.</li>
     *   <li>Non-subscriber mod user: the mod icon, then the name.</li>
     *   <li>Non-mod user or unknown / not yet fetched: the original component,
     *       unchanged.</li>
     * </ul>
     *
     * <p>Returns the name unchanged when the {@code decorateNames} setting is off.
     * Must stay cheap: just a cache lookup.</p>
     */
    public Component decorate(Component name, UUID uuid) {
        if (name == null) return null;
        // Opt-in setting gate.
        if (!BrivaRexClient.getSyncManager().isDecorateNames()) return name;
        CacheEntry e;
        synchronized (cache) { e = cache.get(uuid); }
        // Only hasMod gates decoration; a packsPlus flag alone without hasMod shows nothing.
        if (e == null || !e.hasMod) return name;
        // Subscribers get the tier-specific rank icon; plain mod users get the mod icon.
        // Both come from static Components so we don't allocate per render.
        return Component.empty()
                .append(e.packsPlus ? tierPrefix(e.tier) : MOD_PREFIX)
                .append(name);
    }

    /** Icon font: U+E001 marks mod users, U+E002-U+E006 the bronze/silver/gem/emerald/gold tiers. */
    private static final Style ICON_STYLE =
            Style.EMPTY
                    .withFont(new FontDescription.Resource(
                            Identifier.fromNamespaceAndPath("brivarex", "packsplus")));

    /** Pre-built static components so rendering doesn't allocate. */
    private static final Component BRONZE_PREFIX = Component.literal("\ue002\ue00f").setStyle(ICON_STYLE);
    private static final Component SILVER_PREFIX = Component.literal("\ue003\ue00f").setStyle(ICON_STYLE);
    private static final Component GEM_PREFIX = Component.literal("\ue004\ue00f").setStyle(ICON_STYLE);
    private static final Component EMERALD_PREFIX = Component.literal("\ue005\ue00f").setStyle(ICON_STYLE);
    private static final Component GOLD_PREFIX = Component.literal("\ue006\ue00f").setStyle(ICON_STYLE);

    /** Map a tier slug to the right Packs+ rank icon. Falls back to bronze for
     * unknown, missing or trial tiers. */
    private static Component tierPrefix(String tier) {
        // CacheEntry stores "trial" for a missing tier, so the trial check covers most
        // unknown-tier subscribers.
        if (tier == null || tier.isBlank() || "trial".equalsIgnoreCase(tier)) return BRONZE_PREFIX;
        return switch (tier.toLowerCase()) {
            case "bronze" -> BRONZE_PREFIX;
            case "silver" -> SILVER_PREFIX;
            case "gem" -> GEM_PREFIX;
            case "emerald" -> EMERALD_PREFIX;
            case "gold" -> GOLD_PREFIX;
            default -> BRONZE_PREFIX;
        };
    }

    /** Mod user without Packs+. */
    private static final Component MOD_PREFIX = Component.literal("\ue001\ue00f").setStyle(ICON_STYLE);

    /** Seed / update a cache entry from a non-registry path; queues the UUID
     * if its tier data is still missing. */
    public void setKnown(UUID uuid, boolean packsPlus) {
        if (uuid == null) return;
        boolean needsTier;
        synchronized (cache) {
            CacheEntry prev = cache.get(uuid);
            String tier = prev != null ? prev.tier : null;
            int months = prev != null ? prev.months : -1;
            // Months below zero means this entry never came from a backend response, so a full
            // fetch is still needed.
            needsTier = prev == null || prev.months < 0;
            // Keeps the earlier fetchedAt; a new entry gets 0 so noteVisible treats it as stale.
            cache.put(uuid, new CacheEntry(true, packsPlus, tier, months, prev != null ? prev.fetchedAt : 0));
        }
        if (needsTier) pending.add(uuid);
    }

    private void tick() {
        // Respect exponential backoff from prior failures.
        if (System.currentTimeMillis() < nextAllowedAt.get()) return;

        // Snapshot up to MAX_BATCH_SIZE pending UUIDs, remove from queue.
        if (pending.isEmpty()) return;
        // Iterator removal moves UUIDs out of pending; any added during the loop will wait for a
        // later tick.
        Set<UUID> snapshot = new HashSet<>();
        Iterator<UUID> it = pending.iterator();
        while (it.hasNext() && snapshot.size() < MAX_BATCH_SIZE) {
            snapshot.add(it.next());
            it.remove();
        }
        // pending may drain between isEmpty() and iteration; this guards that race.
        if (snapshot.isEmpty()) return;

        try {
            queryBatch(snapshot);
            currentBackoffMs = 0; // success resets backoff
        } catch (Exception ex) {
            // Failures of any kind, including 429 and parse errors, share the same backoff and
            // requeue path.
            currentBackoffMs = Math.min(BACKOFF_MAX_MS, currentBackoffMs == 0 ? BACKOFF_MIN_MS : currentBackoffMs * 2);
            nextAllowedAt.set(System.currentTimeMillis() + currentBackoffMs);
            // Requeue so we retry later.
            pending.addAll(snapshot);
            LOGGER.debug("PacksPlusRegistry: batch query failed, backing off {}ms: {}",
                    currentBackoffMs, ex.getMessage());
        }
    }

    private void queryBatch(Set<UUID> uuids) throws Exception {
        JsonArray arr = new JsonArray();
        for (UUID u : uuids) arr.add(normalize(u));
        JsonObject body = new JsonObject();
        body.add("uuids", arr);

        String url = apiBaseUrl.replaceAll("/$", "") + "/api/mod/players/status";
        HttpRequest req = HttpRequest.newBuilder()
                .uri(URI.create(url))
                .header("Content-Type", "application/json")
                .header("User-Agent", BrivaRexClient.getSyncManager().userAgent())
                .timeout(Duration.ofSeconds(10))
                .POST(HttpRequest.BodyPublishers.ofString(GSON.toJson(body)))
                .build();

        HttpResponse<String> resp = http.send(req, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        if (resp.statusCode() == 429) {
            throw new RuntimeException("rate limited");
        }
        if (resp.statusCode() != 200) {
            LOGGER.warn("PacksPlusRegistry: {} returned HTTP {} (body: {})",
                    url, resp.statusCode(),
                    resp.body() != null && resp.body().length() < 200 ? resp.body() : "<long>");
            throw new RuntimeException("HTTP " + resp.statusCode());
        }

        JsonObject root = GSON.fromJson(resp.body(), JsonObject.class);
        JsonObject players = root != null && root.has("players") && root.get("players").isJsonObject()
                ? root.getAsJsonObject("players") : new JsonObject();

        // Backend may return UUIDs normalized (no dashes) or in the canonical
        // UUID.toString() form (with dashes). Normalize both sides for the lookup.
        Map<String, UUID> normalizedToUuid = new HashMap<>();
        Map<String, UUID> dashedToUuid = new HashMap<>();
        for (UUID u : uuids) {
            normalizedToUuid.put(normalize(u), u);
            dashedToUuid.put(u.toString().toLowerCase(), u);
        }

        long now = System.currentTimeMillis();
        int matched = 0, plusCount = 0;

        synchronized (cache) {
            // Default every requested UUID to "no mod", then overwrite with
            // whatever the backend reported.
            for (UUID u : uuids) cache.put(u, new CacheEntry(false, false, null, -1, now));
            for (Map.Entry<String, JsonElement> entry : players.entrySet()) {
                // Match against both dashed and undashed key forms.
                String key = entry.getKey() == null ? "" : entry.getKey().toLowerCase();
                // Dashes removed so both key forms reduce to the normalized 32-hex form; the
                // dashed map is a fallback lookup.
                String normKey = key.replace("-", "");
                UUID u = normalizedToUuid.get(normKey);
                if (u == null) u = dashedToUuid.get(key);
                if (u == null) continue;
                matched++;
                boolean isPlus = false;
                // Non-object values still count as matched and mark hasMod true, with packsPlus
                // false.
                if (entry.getValue().isJsonObject()) {
                    JsonObject p = entry.getValue().getAsJsonObject();
                    if (p.has("packsPlus") && !p.get("packsPlus").isJsonNull()) {
                        isPlus = p.get("packsPlus").getAsBoolean();
                    }
                }
                if (isPlus) plusCount++;
                // Tier + months are optional, so guard both reads.
                String tier = null;
                int months = -1;
                if (entry.getValue().isJsonObject()) {
                    JsonObject tp = entry.getValue().getAsJsonObject();
                    if (tp.has("tier") && !tp.get("tier").isJsonNull()) tier = tp.get("tier").getAsString();
                    // A non-numeric months value throws here, failing the whole batch and
                    // triggering backoff and requeue.
                    if (tp.has("months") && !tp.get("months").isJsonNull()) months = tp.get("months").getAsInt();
                }
                cache.put(u, new CacheEntry(true, isPlus, tier, months, now));
            }
        }

        LOGGER.info("PacksPlusRegistry: queried {} UUID(s), backend matched {}, {} subscriber(s).",
                uuids.size(), matched, plusCount);
    }

    /** UUID → hex without dashes, lowercase. */
    private static String normalize(UUID u) {
        return u.toString().replace("-", "").toLowerCase();
    }

    private static final class CacheEntry {
        final boolean hasMod;
        final boolean packsPlus;
        /** Tier slug from backend. Defaults to {@code trial} when missing. */
        final String tier;
        /** Subscription months as reported by backend. {@code -1} when unknown. */
        final int months;
        final long fetchedAt;

        CacheEntry(boolean hasMod, boolean packsPlus, String tier, int months, long fetchedAt) {
            this.hasMod = hasMod;
            this.packsPlus = packsPlus;
            // Blank or missing tier is stored as "trial", so getTier returns null only when no
            // entry exists.
            this.tier = tier == null || tier.isBlank() ? "trial" : tier;
            this.months = months;
            this.fetchedAt = fetchedAt;
        }
    }
}
