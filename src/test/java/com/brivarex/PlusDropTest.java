/*
 * Follows a Packs+ drop from the website's plus folder into the game. A zip with a pack.mcmeta and
 * a language file is placed there first. With no plan, a sync asks for no lease and no drop is
 * listed. With a paid plan and 20 s leases, a sync leases the drop, streams it under the lease
 * token, then decrypts and selects it. Lease heartbeats replace the token and push the expiry
 * later, and once the plan is gone the drop unloads when its lease runs out. A trial with 10 s
 * leases shows a HUD countdown and ends with "Preview over". The finally block resets everything
 * and syncs.
 */
package com.brivarex;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.brivarex.plus.PlusDropManager;
import com.brivarex.plus.PlusLease;

import org.junit.jupiter.api.Test;

import stub.backend.BackendServer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Job 14: the Packs+ drop is leased only for a paying (or trial) account, renewed, and unloaded at expiry. */
class PlusDropTest {
    static final String NAME = "PlusDropTestDrop";
    /**
     * Builds the pack id the game is expected to list: "brivarex_plus/" followed by a name-based
     * UUID of the zip's site path, here "plus/PlusDropTestDrop.zip".
     */
    static final String PACK = "brivarex_plus/" + UUID.nameUUIDFromBytes(("plus/" + NAME + ".zip").getBytes(StandardCharsets.UTF_8));

    /**
     * Returns the backend requests recorded from index from onward.
     */
    static List<String> since(int from) {
        List<String> r = Game.backend.requests();
        return r.subList(from, r.size());
    }

    /** A manual sync, once its cooldown is over; returns when the sync has run (its pack report sent). */
    static int sync() {
        Game.syncCooldownOver();
        int from = Game.backend.requests().size();
        Game.input("/brivarex sync");
        // The pack report is awaited as the sign that the sync has run.
        Game.await(() -> since(from).contains("POST /api/mod/report-packs"), "the sync");
        return from;
    }

    static boolean listed(String text) {
        return Game.input("packs").stream().anyMatch(l -> l.contains(text));
    }

    @Test
    void dropOnlyForPaidOrTrialRenewedByHeartbeatUnloadedAtExpiry() throws Exception {
        Game.ready();
        BackendServer b = Game.backend;
        Path zip = Game.site.resolve("plus/" + NAME + ".zip");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(bytes)) {
            z.putNextEntry(new ZipEntry("pack.mcmeta"));
            z.write("{\"pack\":{\"pack_format\":15,\"description\":\"drop\"}}".getBytes(StandardCharsets.UTF_8));
            // The language file under the "plusdroptest" namespace is what lets the test see
            // decrypted content served once the pack is selected.
            z.putNextEntry(new ZipEntry("assets/plusdroptest/lang/en_us.json"));
            z.write("{}".getBytes(StandardCharsets.UTF_8));
        }
        Files.write(zip, bytes.toByteArray());
        try {
            int from = sync();
            // Extra ticks give any lease request time to appear before the test checks that none
            // did.
            Game.input("tick 20");
            assertFalse(since(from).contains("POST /api/mod/plus/lease"), "an unpaid account asks for no lease");
            assertFalse(listed("brivarex_plus/"));

            b.setPlan(true, "gold", 3, false);
            b.setLeaseMs(20_000);
            Game.syncCooldownOver();
            int paid = b.requests().size();
            Game.input("/brivarex sync");
            PlusLease found = null;
            // Polls about once a millisecond for up to 30 s without ticking the game, reading the
            // first active lease straight from PlusDropManager.
            for (long end = System.currentTimeMillis() + 30_000; found == null && System.currentTimeMillis() < end; Thread.sleep(1))
                found = PlusDropManager.get().getActiveLeases().stream().findFirst().orElse(null);
            assertNotNull(found, "the drop leased");
            PlusLease lease = found;
            // Token and expiry are copied now because the heartbeat later changes these fields on
            // the same lease object.
            String token = lease.leaseToken;
            long expires = lease.expiresAtMs;
            assertTrue(since(paid).contains("GET /api/mod/plus/stream/" + token), "streamed under the lease");
            Game.await(() -> listed(PACK + " | " + NAME + " | selected"), "the drop decrypted and selected");
            // After deselecting, selecting the pack again shows it with "[plusdroptest]", a
            // namespace that exists only inside the decrypted zip.
            Game.input("deselect " + PACK);
            assertTrue(Game.shows(PACK + " [plusdroptest]", "select " + PACK), "the decrypted pack's content is served");

            Game.await(() -> !lease.leaseToken.equals(token), "the lease heartbeat");
            assertTrue(since(paid).contains("POST /api/mod/plus/heartbeat"));
            assertTrue(lease.expiresAtMs > expires, "the heartbeat renews the lease");
            b.setPlan(false, null, 0, false); // a sync meanwhile keeps the lease but asks for no new one
            // No command follows, so the drop has to unload by itself once its lease has expired.
            Game.input("tick 300");
            Game.await(() -> PlusDropManager.get().getActiveLeases().isEmpty(), "the drop unloaded at expiry");
            assertFalse(listed("brivarex_plus/"));

            // This is the trial case, as the countdown and "Preview over" checks below treat it.
            b.setPlan(false, null, 0, true);
            b.setLeaseMs(10_000);
            sync();
            // The pattern matches 0:00 to 0:09 left, which a 10 s lease reaches soon after it
            // starts.
            Game.await(() -> Game.input("hud").stream().anyMatch(l -> l.matches("\\[hud] " + NAME + " · 0:0\\d left")),
                    "the trial countdown on the HUD");
            b.setPlan(false, null, 0, false);
            Game.input("tick 1");
            Game.await(() -> Game.shown("Preview over"), "the trial's end");
            // Once the trial ends, the HUD draws nothing at all.
            assertEquals(List.of("[hud] (nothing drawn)"), Game.input("hud"));
            assertFalse(listed("brivarex_plus/"));
        } finally {
            b.setPlan(false, null, 0, false);
            b.setLeaseMs(0);
            Files.deleteIfExists(zip);
            // unloadAll drops any lease left by a failure before expiry, and the closing sync then
            // runs with the plan cleared and the zip gone.
            PlusDropManager.get().unloadAll();
            sync();
        }
    }
}
