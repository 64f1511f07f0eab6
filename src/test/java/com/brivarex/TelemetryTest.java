/*
 * Checks against the test backend that usage events are sent only once consent is switched on in
 * the menu. The backend's newest accepted id must end up as the client's cursor, both in memory
 * and in config/brivarex.json. The finally block switches consent back off through the consent
 * prompt, so the next run starts declined again.
 */
package com.brivarex;

import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonParser;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Job 15: usage events leave the game only with consent, and the accepted cursor is saved. */
class TelemetryTest {

    /**
     * Test start time in milliseconds, used by sent() to drop events made before this test.
     */
    static long start;

    /** Events the backend accepted since the index that were made during this test, oldest first. */
    static List<Map<String, Object>> sent(int from) {
        List<Map<String, Object>> all = Game.backend.telemetryEvents();
        // An event accepted after index from is still dropped when its ts is older than start.
        return all.subList(from, all.size()).stream().filter(e -> ((Number) e.get("ts")).longValue() >= start).toList();
    }

    @Test
    void eventsAreSentOnlyWithConsentAndTheCursorIsSaved() throws Exception {
        Game.ready();
        PackSyncManager sync = BrivaRexClient.getSyncManager();
        assertFalse(sync.isTelemetryEnabled(), "consent starts declined");
        // Index into the backend's event list; entries before it belong to earlier tests.
        int seen = Game.backend.telemetryEvents().size();
        start = System.currentTimeMillis();
        try {
            Game.input("esc");
            Game.input("click BrivaRex");
            assertTrue(Game.shows("[widget] Usage Data: §7OFF", "screen"));
            Game.input("click Usage Data");
            // Taken right after consent is given; every event sent must carry a ts at or after
            // this, so nothing made while consent was off may appear.
            long consented = System.currentTimeMillis();
            assertTrue(Game.shows("[widget] Usage Data: §aON", "screen"));
            Game.input("esc");
            Game.input("esc");
            // This second menu open, now with consent on, must give the single menu_opened event
            // asserted below; the first open happened before consent.
            Game.input("click BrivaRex");
            Game.input("esc");
            Game.syncCooldownOver();
            Game.input("/brivarex sync");
            Game.input("tick 300");
            Game.await(() -> sent(seen).stream().anyMatch(e -> "sync_manual".equals(e.get("name"))), "the telemetry flush");

            List<Map<String, Object>> sent = sent(seen);
            assertTrue(sent.stream().allMatch(e -> ((Number) e.get("ts")).longValue() >= consented), "nothing made before consent");
            List<Object> names = sent.stream().map(e -> e.get("name")).toList();
            assertEquals(1, Collections.frequency(names, "menu_opened"), names.toString());
            assertEquals(1, Collections.frequency(names, "sync_manual"), names.toString());
            // Highest id over all events the backend has accepted, not only this test's; the
            // client's saved cursor must equal it.
            long last = Game.backend.telemetryEvents().stream().mapToLong(e -> ((Number) e.get("id")).longValue()).max().orElseThrow();
            Game.await(() -> Long.toString(last).equals(sync.getLastEventId()), "the cursor");
            assertEquals(Long.toString(last), JsonParser.parseString(Files.readString(Game.gameDir.resolve("config/brivarex.json")))
                    .getAsJsonObject().get("lastEventId").getAsString());
        } finally {
            if (Game.mc.gui.screen() != null) Game.input("esc");
            // Switching consent off again through the prompt's Nah button restores the declined
            // state the first assertion expects.
            if (sync.isTelemetryEnabled()) {
                Game.input("/brivarex consent");
                Game.await(() -> Game.shows("[screen] BrivaRex — Quick heads-up", "screen"), "the consent prompt");
                Game.input("click Nah");
            }
        }
        assertFalse(sync.isTelemetryEnabled());
    }
}
