/*
 * Tests PacksPlusRegistry through the running game and by reflection on its private fields
 * currentBackoffMs and nextAllowedAt. It first checks the icon and status text for a plan with an
 * unexpected tier and for a plan without a tier. It then points the registry at a failing path to
 * watch the backoff grow and block lookups. Finally it restores the URL and checks that 150 queued
 * players are looked up in batches of at most 100. The finally block restores the URL, clears the
 * wait and asks about the test player again, so later tests are not held back.
 */
package com.brivarex;

import java.lang.reflect.Field;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import stub.backend.BackendServer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Player status lookups: batches of at most 100, exponential backoff after a backend error, bronze for unknown tiers. */
class PacksPlusRegistryTest {
    /**
     * Assigned at the start of the test, and the static helpers read it, so they work only after
     * that.
     */
    static PacksPlusRegistry REGISTRY;

    static Field field(String name) throws Exception {
        Field f = PacksPlusRegistry.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /**
     * Wraps the checked reflection errors so that backoff() can be used inside Game.await's
     * BooleanSupplier.
     */
    static long backoff() {
        try {
            return field("currentBackoffMs").getLong(REGISTRY);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static AtomicLong nextAllowedAt() throws Exception {
        return (AtomicLong) field("nextAllowedAt").get(REGISTRY);
    }

    /** After the worker's next failed round (every 2 s) the backoff is {@code ms}, and no lookup before it ends. */
    static void backsOff(long ms) throws Exception {
        Game.await(() -> backoff() == ms, "a backoff of " + ms + " ms");
        long window = nextAllowedAt().get() - System.currentTimeMillis();
        // The window must lie in (ms − 2000, ms]; for ms = 10 000 and a round seen up to 2 s late,
        // any value from 8 001 to 10 000 passes.
        assertTrue(window > ms - 2000 && window <= ms, "window " + window);
    }

    @Test
    void batchesOfAtMostAHundredBackoffAfterErrorsAndBronzeForUnknownTiers() throws Exception {
        Game.ready();
        REGISTRY = PacksPlusRegistry.get();
        BackendServer b = Game.backend;
        String api = BrivaRexClient.getSyncManager().apiBase();
        try {
            // The await below names this case "the bronze icon for an unknown tier", with
            // "platinum" as the tier.
            b.setPlan(true, "platinum", 3, false);
            Game.input("/brivarex plus Tester");
            Game.await(() -> Game.shows("[tab] \ue002\ue00fTester", "tab"), "the bronze icon for an unknown tier");
            // A null tier with the member flag set must give status text starting "Packs+ [trial]"
            // and still the same icon.
            b.setPlan(true, null, 3, false);
            Game.input("/brivarex plus Tester");
            Game.await(() -> REGISTRY.describeStatus(Game.PLAYER).startsWith("Packs+ [trial]"), "a member without a tier");
            assertTrue(Game.shows("[tab] \ue002\ue00fTester", "tab"));
            b.setPlan(false, null, 0, false);

            // The "/nope" path makes lookups fail, and the test expects each failure to start or
            // raise the backoff.
            REGISTRY.setApiBaseUrl(api + "/nope");
            REGISTRY.noteVisible(UUID.randomUUID());
            backsOff(5_000);
            // Zeroing nextAllowedAt lets the next round run at once. The expected values 5 000 and
            // then 10 000 show doubling. Setting 40 000 by hand and then expecting 60 000 rather
            // than 80 000 shows that growth is capped there.
            nextAllowedAt().set(0);
            backsOff(10_000);
            field("currentBackoffMs").setLong(REGISTRY, 40_000);
            nextAllowedAt().set(0);
            backsOff(60_000);
            List<UUID> many = Stream.generate(UUID::randomUUID).limit(150).toList();
            many.forEach(REGISTRY::noteVisible);
            // Takes snapshots here so that only requests made after this point are checked.
            int asked = b.requests().size(), batches = b.playerBatches().size();
            // Sixty ticks pass while the 60 s window is still open, and no request to
            // players/status may appear among them.
            Game.input("tick 60");
            assertTrue(b.requests().subList(asked, b.requests().size()).stream().noneMatch(r -> r.contains("players/status")),
                    "no lookup while backing off");

            REGISTRY.setApiBaseUrl(api);
            nextAllowedAt().set(0);
            // Waits until none of the 150 is still "unknown"; with at most 100 per batch this
            // takes at least two requests, and the first must be full.
            Game.await(() -> many.stream().noneMatch(u -> REGISTRY.describeStatus(u).startsWith("unknown")), "the 150 looked up");
            List<Integer> sizes = b.playerBatches().subList(batches, b.playerBatches().size());
            assertEquals(100, sizes.get(0), sizes.toString());
            assertTrue(sizes.stream().allMatch(n -> n <= 100), sizes.toString());
            assertEquals(0, backoff(), "a good answer ends the backoff");
        } finally {
            b.setPlan(false, null, 0, false);
            REGISTRY.setApiBaseUrl(api);
            nextAllowedAt().set(0);
            // Asks about the test player again after the plan reset, so the cached status is
            // dropped and looked up afresh.
            Game.input("/brivarex plus Tester");
        }
    }
}
