/*
 * Checks that a change made only on the site gets a pack installed through the event stream, with
 * no command or heartbeat. Each attempt uses a new pack name and is repeated when a status
 * heartbeat falls inside it.
 */
package com.brivarex;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTrue;

class EventStreamTest {

    @Test
    void siteChangeBringsASyncWithoutACommand() throws Exception {
        Game.ready();
        // Waits until the client has opened the stream, so the site change below can reach it.
        Game.await(() -> Game.backend.requests().contains("GET /api/mod/events"), "the event stream");
        for (int attempt = 1; ; attempt++) {
            Path local = Game.gameDir.resolve("resourcepacks/EventStream-" + attempt + ".zip");
            int before = Game.backend.requests().size();
            Path site = Game.sitePack("packs/resource", local.getFileName().toString(), "e");
            try {
                Game.await(() -> Files.exists(local), "the pack synced");
            } finally {
                Files.delete(site);
                // Cleanup asks for a sync directly instead of waiting for another event.
                BrivaRexClient.getSyncManager().requestSync();
                Game.await(() -> !Files.exists(local), "the pack removed");
            }
            // A heartbeat in between could have asked for the sync too; then try again.
            List<String> requests = Game.backend.requests();
            if (!requests.subList(before, requests.size()).contains("POST /api/mod/status")) return;
            assertTrue(attempt < 3, "each sync came with a heartbeat");
        }
    }
}
