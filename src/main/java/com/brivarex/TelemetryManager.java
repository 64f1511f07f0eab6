/*
 * Collects usage events on the client and sends them from a background thread. Each public
 * recorder builds its event through event(), which checks consent and assigns the next id, and
 * enqueue() appends it to a bounded deque. tick() counts client ticks and, every 600, hands
 * flush() to a single daemon thread; the flushing flag allows at most one flush to be queued or
 * running at a time. flush() sends the oldest events, then drops what the backend acknowledges and
 * advances both the in-memory id counter and the persisted cursor.
 */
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
import java.util.ArrayDeque;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.client.Minecraft;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Consented usage events, queued and POSTed in batches to {apiBase}/api/mod/telemetry.
 * Request: {"events":[{"id":N,"type":T,"ts":epochMs,...}]}, ids increasing past the persisted cursor; type feature_use {name},
 * pack_event {name,packId,source}, error {name,detail,context?}, plus_drop_time {packId,seconds,trial}. Null fields are omitted.
 * Response 200: {"lastEventId":"N"} = highest id the backend holds; events up to N are dropped, later ones are sent again.
 */
public final class TelemetryManager {

    private static final Logger LOGGER = LoggerFactory.getLogger("brivarex-telemetry");
    private static final Gson GSON = new Gson();
    /** Flush at most every 30 s of client ticks. */
    private static final int FLUSH_TICKS = 600;
    /**
     * One flush sends at most 100 events; the rest wait for later flushes.
     */
    private static final int MAX_BATCH = 100;
    /**
     * When the queue is full, enqueue drops the oldest event to make room for the newest.
     */
    private static final int MAX_QUEUE = 1000;

    private static volatile TelemetryManager INSTANCE;

    public static TelemetryManager get() {
        TelemetryManager t = INSTANCE;
        if (t == null) {
            synchronized (TelemetryManager.class) {
                t = INSTANCE;
                if (t == null) INSTANCE = t = new TelemetryManager();
            }
        }
        return t;
    }

    private final HttpClient http = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();
    /** Pending events, oldest first; guarded by itself. */
    private final ArrayDeque<JsonObject> queue = new ArrayDeque<>();
    /**
     * Highest id handed out or acknowledged; combined with the persisted cursor so ids keep rising
     * across restarts.
     */
    private final AtomicLong lastId = new AtomicLong();
    private final AtomicBoolean flushing = new AtomicBoolean();
    private volatile ExecutorService executor;
    /**
     * Touched only by tick(), so it is read and written without a lock.
     */
    private int ticks;

    public synchronized void start() {
        if (executor != null) return;
        executor = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "BrivaRex-Telemetry");
            t.setDaemon(true);
            return t;
        });
    }

    /** Called every client tick; only paces the background flush. */
    public void tick(Minecraft client) {
        // Ticks are not counted until start() has created the executor; the flush fires on the
        // 600th counted call, and the counter then starts again from zero.
        if (executor == null || ++ticks < FLUSH_TICKS) return;
        ticks = 0;
        synchronized (queue) {
            if (queue.isEmpty()) return;
        }
        // If the previous flush is still queued or running, this round is skipped; flush() clears
        // the flag in its finally block, early returns included.
        if (flushing.compareAndSet(false, true)) executor.execute(this::flush);
    }

    public void featureUse(String name) {
        JsonObject e = event("feature_use", name);
        if (e != null) enqueue(e);
    }

    public void packEvent(String event, String packId, String source) {
        JsonObject e = event("pack_event", event);
        if (e == null) return;
        e.addProperty("packId", packId);
        e.addProperty("source", source);
        enqueue(e);
    }

    public void error(String kind, String detail, String context) {
        JsonObject e = event("error", kind);
        if (e == null) return;
        // Detail is cut to its first 256 characters; a null detail stays null.
        e.addProperty("detail", detail != null && detail.length() > 256 ? detail.substring(0, 256) : detail);
        e.addProperty("context", context);
        enqueue(e);
    }

    public void plusDropTime(String packId, long seconds, boolean trial) {
        JsonObject e = event("plus_drop_time", null);
        if (e == null) return;
        e.addProperty("packId", packId);
        e.addProperty("seconds", seconds);
        e.addProperty("trial", trial);
        enqueue(e);
    }

    /** A new event with the next id, or null without consent. */
    private JsonObject event(String type, String name) {
        PackSyncManager sync = BrivaRexClient.getSyncManager();
        if (!sync.isTelemetryEnabled()) return null;
        long cursor = parseId(sync.getLastEventId());
        JsonObject e = new JsonObject();
        // Example: counter 0 and cursor "41" give id 42; the next event gets max(42, 41) + 1 = 43.
        // An unreadable cursor counts as 0.
        e.addProperty("id", lastId.updateAndGet(v -> Math.max(v, cursor) + 1));
        e.addProperty("type", type);
        e.addProperty("name", name);
        e.addProperty("ts", System.currentTimeMillis());
        return e;
    }

    private void enqueue(JsonObject e) {
        synchronized (queue) {
            if (queue.size() >= MAX_QUEUE) queue.pollFirst();
            queue.addLast(e);
        }
    }

    private void flush() {
        try {
            PackSyncManager sync = BrivaRexClient.getSyncManager();
            JsonArray batch = new JsonArray();
            synchronized (queue) {
                // Consent withdrawn: what was queued is never sent.
                if (!sync.isTelemetryEnabled()) {
                    queue.clear();
                    return;
                }
                // The deque iterates oldest first, so the batch is the oldest 100 events; they
                // stay in the queue until acknowledged.
                for (JsonObject e : queue) {
                    if (batch.size() >= MAX_BATCH) break;
                    batch.add(e);
                }
            }
            if (batch.isEmpty()) return;
            JsonObject body = new JsonObject();
            body.add("events", batch);
            HttpRequest req = HttpRequest.newBuilder()
                    .uri(URI.create(sync.apiBase() + "/api/mod/telemetry"))
                    .header("Content-Type", "application/json")
                    .header("X-Install-Token", sync.getInstallToken())
                    .header("User-Agent", sync.userAgent())
                    .timeout(Duration.ofSeconds(10))
                    .POST(HttpRequest.BodyPublishers.ofString(GSON.toJson(body)))
                    .build();
            HttpResponse<String> res = http.send(req, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            if (res.statusCode() != 200) {
                LOGGER.debug("BrivaRex telemetry: HTTP {}", res.statusCode());
                return;
            }
            JsonObject json = GSON.fromJson(res.body(), JsonObject.class);
            JsonElement last = json != null ? json.get("lastEventId") : null;
            long accepted = last != null && !last.isJsonNull() ? parseId(last.getAsString()) : -1;
            // A missing, null, zero or unparsable lastEventId leaves the queue unchanged, so the
            // same events go out again on the next flush.
            if (accepted <= 0) return;
            synchronized (queue) {
                // Example: the queue holds ids 43 to 150, the batch carried 43 to 142, and the
                // answer is "120": ids 43 to 120 are dropped and 121 to 150 remain.
                queue.removeIf(e -> e.get("id").getAsLong() <= accepted);
            }
            // Raising the counter keeps every id issued after this point above all acknowledged
            // ids.
            lastId.accumulateAndGet(accepted, Math::max);
            // The cursor only moves forward.
            if (accepted > parseId(sync.getLastEventId())) sync.setLastEventId(Long.toString(accepted));
        } catch (Exception e) {
            // Any failure, including a body that is not a JSON object, is only logged; queued
            // events are kept for the next flush.
            LOGGER.debug("BrivaRex telemetry flush failed: {}", e.getMessage());
        } finally {
            flushing.set(false);
        }
    }

    /**
     * Null, blank or non-numeric ids read as 0, which the callers treat as no cursor.
     */
    private static long parseId(String id) {
        try {
            return id == null ? 0 : Long.parseLong(id.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
