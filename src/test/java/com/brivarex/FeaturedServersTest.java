/*
 * Checks through the harness that featured servers from the site appear on the multiplayer screen,
 * that one sharing an address with a saved server is listed only once, and that servers.dat is
 * never changed; the finally block restores the file and empties the registry.
 */
package com.brivarex;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class FeaturedServersTest {

    @Test
    void featuredServersAreListedNeverSavedAndSavedAddressesNotDoubled() throws Exception {
        Game.ready();
        Path featured = Game.site.resolve("featured.json"), dat = Game.gameDir.resolve("servers.dat");
        // The old servers.dat is kept for restoring, or deleted afterwards when there was none.
        byte[] oldDat = Files.exists(dat) ? Files.readAllBytes(dat) : null;
        try {
            Files.writeString(dat, "Home\thome.example:25565\n");
            Files.writeString(featured, "[{\"id\":\"f1\",\"name\":\"Featured One\",\"address\":\"one.example:25565\","
                    + "\"motd\":\"Come play\"},"
                    + "{\"id\":\"f2\",\"name\":\"Featured Home\",\"address\":\"home.example:25565\"}]");
            Game.input("multiplayer"); // none known yet: the screen asks for a heartbeat
            Game.await(() -> FeaturedServerRegistry.get().snapshot().size() == 2, "the featured servers");
            Game.input("esc");
            Game.input("multiplayer");
            List<String> shown = Game.input("screen");
            assertTrue(shown.contains("[text] §6⭐ §fFeatured One"), String.join("\n", shown));
            // Both the saved entry and the second featured one contain "Home", so a count of one
            // shows the shared address is listed once.
            assertEquals(1, shown.stream().filter(l -> l.contains("Home")).count(), String.join("\n", shown));
            Game.input("esc");
            assertEquals(List.of("Home\thome.example:25565"), Files.readAllLines(dat));
        } finally {
            if (Game.mc.gui.screen() != null) Game.input("esc");
            if (oldDat == null) Files.deleteIfExists(dat);
            else Files.write(dat, oldDat);
            // Publishing an empty list and refreshing clears the registry before the site file is
            // removed, so later tests start with no featured servers.
            Files.writeString(featured, "[]");
            BrivaRexClient.getSyncManager().refreshFeaturedServers();
            Game.await(() -> FeaturedServerRegistry.get().snapshot().isEmpty(), "the featured servers cleared");
            Files.delete(featured);
        }
    }
}
