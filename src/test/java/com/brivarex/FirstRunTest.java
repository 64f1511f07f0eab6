/*
 * Walks a fresh install through its first session, one ordered step per test method, each starting
 * from the screen and config state the previous one left. Helpers read the saved config file and
 * the current screen line from the harness, and consentIs checks the stored choice before waiting
 * for a status heartbeat whose fields match it.
 */
package com.brivarex;

import java.nio.file.Files;
import java.util.Map;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The fresh install's first run: help line, the data-use prompt, the welcome screen. */
@Order(1)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class FirstRunTest {

    static JsonObject config() throws Exception {
        return JsonParser.parseString(Files.readString(Game.gameDir.resolve("config/brivarex.json"))).getAsJsonObject();
    }

    static String screen() {
        // Only the "[screen]" line matters; an empty string means the harness printed none.
        return Game.input("screen").stream().filter(l -> l.startsWith("[screen]")).findFirst().orElse("");
    }

    /** The choice is saved, and the next heartbeat carries session details only with consent. */
    static void consentIs(boolean granted) throws Exception {
        assertEquals(granted, config().get("telemetryConsent").getAsBoolean());
        // Either answer also stores consent version 3.
        assertEquals(3, config().get("consentVersion").getAsInt());
        // Asks for a fresh featured list so a new heartbeat goes out with the current choice, then
        // polls until the stub backend's latest status matches.
        BrivaRexClient.getSyncManager().refreshFeaturedServers();
        Game.await(() -> {
            Map<String, Object> s = Game.backend.lastStatus();
            // With consent the status carries os, javaVersion and sessionDurationSec; without it,
            // all three are absent.
            return Boolean.valueOf(granted).equals(s.get("telemetryConsent")) && s.containsKey("os") == granted
                    && s.containsKey("javaVersion") == granted && s.containsKey("sessionDurationSec") == granted;
        }, "a heartbeat " + (granted ? "with" : "without") + " session details");
    }

    @Test
    @Order(1)
    void brivarexPrintsTheHelpLine() throws Exception {
        Game.launch();
        assertTrue(Game.shows("[chat] §7[BrivaRex] §fPress §aEsc §f→ §aBrivaRex §for use §a/brivarex sync", "/brivarex"));
    }

    @Test
    @Order(2)
    void consentPromptOpensByItselfInAWorld() throws Exception {
        Game.input("join");
        Game.input("tick 80");
        // 80 ticks in a world still fall inside the grace period, so no prompt yet.
        assertEquals("[screen] (none)", screen(), "no prompt during the grace period");
        Game.await(() -> screen().equals("[screen] BrivaRex — Quick heads-up"), "the consent prompt");
        Game.input("click Sounds good!");
        assertEquals("[screen] (none)", screen());
        consentIs(true);
    }

    @Test
    @Order(3)
    void welcomeScreenWhenNotLinkedAndLaterMarksItShown() throws Exception {
        // Follows straight on from the consent step; Later closes it and records onboardingShown
        // in the config.
        Game.await(() -> screen().equals("[screen] Welcome to BrivaRex"), "the welcome screen");
        Game.input("click Later");
        assertEquals("[screen] (none)", screen());
        assertTrue(config().get("onboardingShown").getAsBoolean());
    }

    @Test
    @Order(4)
    void consentCommandReopensThePromptAndUsageDataToggles() throws Exception {
        Game.input("/brivarex consent");
        Game.await(() -> screen().equals("[screen] BrivaRex — Quick heads-up"), "the prompt from the command");
        Game.input("click Nah");
        consentIs(false);
        Game.input("esc");
        Game.input("click BrivaRex");
        // The Usage Data toggle flips the same stored consent as the prompt, and a new heartbeat
        // confirms each click.
        Game.input("click Usage Data");
        assertTrue(Game.shows("[widget] Usage Data: §aON", "screen"));
        consentIs(true);
        Game.input("click Usage Data");
        assertTrue(Game.shows("[widget] Usage Data: §7OFF", "screen"));
        consentIs(false);
        Game.input("click Done");
        assertEquals("[screen] (none)", screen());
    }
}
