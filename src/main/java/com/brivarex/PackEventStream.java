/*
 * Keeps one background listener per client. get() lazily creates the shared instance, start()
 * launches a single daemon thread, and run() alternates a backoff sleep with listen(). listen()
 * reads the API base, install token and user agent from the sync manager on every connect, so
 * changed values apply from the next reconnect, and it passes each completed packs_changed block
 * to that manager's requestSync.
 */
package com.brivarex;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Iterator;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Push path for pack changes: a server-sent-events stream from GET {apiBase}/api/mod/events (X-Install-Token, User-Agent).
 * A block "event: packs_changed" (data optional, blank line ends it) queues a sync; ':' lines are keep-alive comments.
 * On an error or a closed stream it reconnects after 2 s, doubling to 60 s; a connection held 30 s resets the delay.
 */
public final class PackEventStream {

    private static final Logger LOGGER = LoggerFactory.getLogger("brivarex-events");
    private static final long MIN_DELAY_MS = 2_000;
    private static final long MAX_DELAY_MS = 60_000;
    private static final long GOOD_CONNECTION_MS = 30_000;

    private static volatile PackEventStream INSTANCE;

    /**
     * Double-checked locking: the volatile INSTANCE lets the unlocked first read see a fully built
     * object, and the second read under the lock stops two threads from each creating one.
     */
    public static PackEventStream get() {
        PackEventStream s = INSTANCE;
        if (s == null) {
            synchronized (PackEventStream.class) {
                s = INSTANCE;
                if (s == null) INSTANCE = s = new PackEventStream();
            }
        }
        return s;
    }

    private final HttpClient http = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();
    private Thread thread;

    /**
     * Synchronized together with the null check, so repeated calls start at most one listener
     * thread; as a daemon it does not keep the JVM running.
     */
    public synchronized void start() {
        if (thread != null) return;
        thread = new Thread(this::run, "BrivaRex-Events");
        thread.setDaemon(true);
        thread.start();
    }

    private void run() {
        long delay = MIN_DELAY_MS;
        while (true) {
            try {
                // The sleep also runs before the first connection, so the stream opens 2 s after
                // start(); an interrupt during the sleep ends the loop for good.
                Thread.sleep(delay);
            } catch (InterruptedException e) {
                return;
            }
            long started = System.currentTimeMillis();
            try {
                listen();
            } catch (Exception e) {
                LOGGER.debug("BrivaRex event stream: {}", e.getMessage());
            }
            // The delay is judged by how long the connection lasted: one that ends or fails within
            // 30 s doubles it (2, 4, 8, 16, 32 s, then capped at 60 s), while one held 30 s or
            // more drops it back to 2 s. A non-200 answer returns quickly, so it also doubles the
            // delay.
            delay = System.currentTimeMillis() - started >= GOOD_CONNECTION_MS
                    ? MIN_DELAY_MS : Math.min(delay * 2, MAX_DELAY_MS);
        }
    }

    /** One connection: read events until the stream ends or fails. */
    private void listen() throws Exception {
        PackSyncManager sync = BrivaRexClient.getSyncManager();
        HttpRequest req = HttpRequest.newBuilder()
                .uri(URI.create(sync.apiBase() + "/api/mod/events"))
                .header("Accept", "text/event-stream")
                .header("X-Install-Token", sync.getInstallToken())
                .header("User-Agent", sync.userAgent())
                .GET()
                .build();
        HttpResponse<Stream<String>> res = http.send(req, HttpResponse.BodyHandlers.ofLines());
        try (Stream<String> lines = res.body()) {
            if (res.statusCode() != 200) {
                LOGGER.debug("BrivaRex event stream: HTTP {}", res.statusCode());
                return;
            }
            // Name of the block being read; data lines and ':' comments match neither branch and
            // are skipped, and a block cut off by the stream ending before its blank line never
            // triggers a sync.
            String event = null;
            for (Iterator<String> it = lines.iterator(); it.hasNext(); ) {
                String line = it.next();
                if (line.isEmpty()) {
                    if ("packs_changed".equals(event)) {
                        LOGGER.info("BrivaRex: packs changed on the website — syncing.");
                        sync.requestSync();
                    }
                    event = null;
                } else if (line.startsWith("event:")) {
                    event = line.substring(6).trim();
                }
            }
        }
    }
}
