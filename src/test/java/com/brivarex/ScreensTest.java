/*
 * Opens the BrivaRex screen from the title screen and from the pause menu. It toggles the nametag
 * icon, checking both the button label and the decorateNames config value, and walks to the Packs+
 * Tenure screen and back. screen() and config() are FirstRunTest's helpers. The finally block
 * turns the setting back on, rejoins a world if the game left one, and closes open screens.
 */
package com.brivarex;

import org.junit.jupiter.api.Test;

import static com.brivarex.FirstRunTest.config;
import static com.brivarex.FirstRunTest.screen;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ScreensTest {

    @Test
    void brivarexScreenFromBothIconButtonsNametagToggleAndTiers() throws Exception {
        Game.ready();
        try {
            // Leaving puts the game on the title screen, where the first of the two buttons lives.
            Game.input("leave");
            Game.input("click BrivaRex");
            assertEquals("[screen] BrivaRex", screen(), "opened from the title screen");
            Game.input("click Done");
            assertEquals("[screen] Title Screen", screen());

            Game.input("join");
            Game.input("esc");
            Game.input("click BrivaRex");
            assertEquals("[screen] BrivaRex", screen(), "opened from the pause menu");
            Game.input("click Nametag Icon");
            assertTrue(Game.shows("[widget] Nametag Icon: §7OFF", "screen"));
            assertFalse(config().get("decorateNames").getAsBoolean());
            Game.input("click Nametag Icon");
            assertTrue(Game.shows("[widget] Nametag Icon: §aON", "screen"));
            assertTrue(config().get("decorateNames").getAsBoolean());

            Game.input("click Packs+ Tiers");
            assertEquals("[screen] Packs+ Tenure", screen());
            Game.input("click Back");
            assertEquals("[screen] BrivaRex", screen());
        } finally {
            BrivaRexClient.getSyncManager().setDecorateNames(true);
            if (Game.mc.level == null) Game.input("join");
            // Presses esc at most three times and stops as soon as no screen is open.
            for (int i = 0; i < 3 && Game.mc.screen != null; i++) Game.input("esc");
        }
    }
}
