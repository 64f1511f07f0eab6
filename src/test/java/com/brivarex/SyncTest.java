/*
 * Runs pack sync end to end between the game client and the backend's site folder. Packs placed on
 * the site reach the resourcepacks and datapack folders through a pushed sync. A manual sync then
 * restores a deleted copy, cuts the list at the free limit, and a second sync hits the cooldown.
 * After the site changes, a refreshed, removed or still-loaded pack is each checked as reported.
 * Other tests share this game, so the finally block unloads pack b, deletes the site files and
 * syncs until the test's packs are gone.
 */
package com.brivarex;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import stub.backend.BackendServer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SyncTest {

    @Test
    void syncDownloadsRefreshesAndRemovesPacksWithCooldownAndFreeLimit() throws Exception {
        Game.ready();
        // rp receives synced resource packs and dp synced datapacks; each folder also gets a
        // brivarex-manifest.json naming what sync placed there, as checked below.
        Path rp = Game.gameDir.resolve("resourcepacks"), dp = Game.gameDir.resolve("BrivaRex-Datapacks");
        List<Path> site = new ArrayList<>();
        try {
            Game.syncCooldownOver();
            Game.settle();
            for (String n : new String[] {"a", "b", "c"}) {
                site.add(Game.sitePack("packs/resource", "SyncTest-" + n + ".zip", n));
            }
            // One datapack more than the free plan syncs: the last one is cut from the list.
            int limit = BackendServer.FREE_PACK_LIMIT;
            // With a limit of 10 this adds d103 to d110, eight datapacks, so with a, b and c the
            // site holds 11 packs. The 100 offset keeps every number three digits wide.
            for (int i = 3; i <= limit; i++) site.add(Game.sitePack("packs/datapack", "SyncTest-d" + (100 + i) + ".zip", "d"));
            // The site's change is pushed and synced; a manual sync then restores a pack deleted here.
            Game.await(() -> Files.exists(rp.resolve("SyncTest-c.zip")) && Files.exists(dp.resolve("SyncTest-d103.zip")),
                    "the pushed sync");
            Game.settle();
            // Deleting one local copy means the manual sync must download exactly one file, which
            // the toast's "+1 added" checks.
            Files.delete(rp.resolve("SyncTest-a.zip"));
            Game.input("/brivarex sync");
            Game.await(() -> Game.shown("Sync complete") && Game.shown("packs can sync without Packs+"),
                    "the summary and limit line");
            assertTrue(Game.shown("[toast] Sync complete | +1 added"));
            assertArrayEquals(Files.readAllBytes(site.get(0)), Files.readAllBytes(rp.resolve("SyncTest-a.zip")));
            assertTrue(Files.exists(dp.resolve("SyncTest-d103.zip")));
            // 100 + limit names the last datapack made above, the one past the free limit.
            assertFalse(Files.exists(dp.resolve("SyncTest-d" + (100 + limit) + ".zip")), "cut by the limit");
            assertTrue(Files.readString(rp.resolve("brivarex-manifest.json")).contains("SyncTest-c.zip"));
            assertTrue(Files.readString(dp.resolve("brivarex-manifest.json")).contains("SyncTest-d103.zip"));
            Game.input("/brivarex sync");
            // A second manual sync right after the first must be refused.
            Game.await(() -> Game.shown("[toast] BrivaRex | Sync on cooldown"), "the cooldown toast");

            // Having b loaded here is what later stops sync from removing it.
            Game.input("select file/SyncTest-b.zip");
            Game.syncCooldownOver();
            Game.input("esc");
            Game.input("click BrivaRex");
            byte[] changed = Game.packZip("a, changed");
            // Same name, new bytes: only the sha256 in the pack list changes, so sync has to
            // replace a's local copy.
            Files.write(site.get(0), changed);
            // Every site file but a is deleted, so b, c and all datapacks leave the site.
            for (Path p : site.subList(1, site.size())) Files.delete(p);
            // Removed: c and the synced datapacks; b is loaded, so Sync Now reports it kept.
            Game.await(() -> !Files.exists(rp.resolve("SyncTest-c.zip")), "the pushed sync");
            Game.settle();
            Game.input("click Sync Now");
            Game.await(() -> Game.shown("Could not remove §fSyncTest-b.zip§e — it's currently loaded"), "the kept pack");
            assertArrayEquals(changed, Files.readAllBytes(rp.resolve("SyncTest-a.zip")), "refreshed by sha256");
            assertTrue(Files.exists(rp.resolve("SyncTest-b.zip")));
            assertFalse(Files.exists(rp.resolve("SyncTest-c.zip")));
            assertFalse(Files.exists(dp.resolve("SyncTest-d103.zip")));
            // Each sync lists both folders for its report and closes them again.
            try (Stream<Path> fds = Files.list(Path.of("/proc/self/fd"))) {
                assertEquals(0, fds.filter(fd -> {
                    try {
                        Path open = Files.readSymbolicLink(fd);
                        return open.equals(rp.toRealPath()) || open.equals(dp.toRealPath());
                    } catch (IOException e) {
                        // A descriptor can close between the listing and the read; it then counts
                        // as not open.
                        return false;
                    }
                }).count(), "folder handles left open");
            }
        } finally {
            if (Game.mc.gui.screen() != null) Game.input("esc");
            Game.input("deselect file/SyncTest-b.zip");
            // deleteIfExists, because the body may already have deleted all site files but a, or
            // failed before making them.
            for (Path p : site) Files.deleteIfExists(p);
            BrivaRexClient.getSyncManager().requestSync();
            // a and b disappearing locally shows a sync ran after b was deselected.
            Game.await(() -> !Files.exists(rp.resolve("SyncTest-a.zip")) && !Files.exists(rp.resolve("SyncTest-b.zip")),
                    "the test's packs removed");
        }
    }
}
