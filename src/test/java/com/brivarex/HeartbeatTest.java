package com.brivarex;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class HeartbeatTest {

    /**
     * Counts pack-list fetches over the backend's whole run, so callers compare two readings
     * rather than using the number itself.
     */
    private static long packRequests() {
        return Game.backend.requests().stream().filter("GET /api/mod/packs"::equals).count();
    }

    @Test
    void heartbeatShowsTheAnnouncementAndGatesOutdatedAndLockedAccounts() throws Exception {
        Game.ready();
        PackSyncManager sync = BrivaRexClient.getSyncManager();
        Path ann = Game.site.resolve("announcement.txt"), min = Game.site.resolve("min-mod-version.txt"),
                lock = Game.site.resolve("locked.txt");
        try {
            Files.writeString(ann, "HeartbeatTest news");
            Files.writeString(min, "1.10.0"); // above 1.2.2 by number, below it as text
            Files.writeString(lock, "HeartbeatTest lock");
            Game.input("tick");
            // The notices are awaited after this call, and the same call is used below to re-read
            // the status once the files are removed.
            sync.refreshFeaturedServers();
            Game.await(() -> Game.shown("[toast] BrivaRex announcement | HeartbeatTest news")
                    && Game.shown("[toast] Update required | BrivaRex 1.10.0+ is required")
                    && Game.shown("[chat] §7[BrivaRex] §cBrivaRex §f1.10.0+§c is now required")
                    && Game.shown("[toast] Account locked | HeartbeatTest lock"), "the heartbeat's notices");

            // The cooldown must be over first, otherwise "/brivarex sync" could be refused for the
            // cooldown rather than paused by the gate, and an unchanged pack count would then
            // prove nothing.
            Game.syncCooldownOver();
            long asked = packRequests();
            Game.input("/brivarex sync");
            Game.await(() -> Game.shown("[toast] Update required | Install BrivaRex 1.10.0+"), "the paused sync");
            assertEquals(asked, packRequests(), "no pack list fetched while paused");
            Game.input("esc");
            Game.input("click BrivaRex");
            assertTrue(Game.shows("[widget] Update Now", "screen"));
            Game.input("esc");

            Files.delete(lock);
            Files.delete(min);
            sync.refreshFeaturedServers();
            Game.await(() -> !sync.isUpdateRequired(), "the gate cleared");
            Game.input("esc");
            Game.input("click BrivaRex");
            // Seeing the portal.example widget again, instead of Update Now, shows that the screen
            // has left the gated layout.
            assertTrue(Game.shows("[widget] portal.example", "screen"));
        } finally {
            if (Game.mc.gui.screen() != null) Game.input("esc");
            for (Path p : new Path[] {ann, min, lock}) Files.deleteIfExists(p);
            // Refreshes only if the gate is still set, so the await below holds either way.
            if (sync.isUpdateRequired()) sync.refreshFeaturedServers();
            Game.await(() -> !sync.isUpdateRequired(), "the gate cleared");
        }
    }
}
