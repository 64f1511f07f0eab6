/*
 * Checks the icons the mod puts before player names in the tab list and on nametags. Three fake
 * players come into view: one whose own install sent a status report, one reported under this
 * game's install token with a paid plan set on the backend, and one unknown to the backend. The
 * test waits for the icons, turns the Nametag Icon setting off to see plain names, and then checks
 * the "/brivarex plus" command's replies. The finally block resets the plan and the setting and
 * rejoins.
 */
package com.brivarex;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class NamesTest {
    static final UUID MODDER = UUID.fromString("1f0c6a52-3d1e-4b7a-9c01-5e2f8a7b6c01");
    static final UUID MEMBER = UUID.fromString("2e1d7b63-4e2f-4c8b-8d12-6f3a9b8c7d02");
    static final UUID STRANGER = UUID.fromString("3d2e8c74-5f3a-4d9c-9e23-7a4b0c9d8e03");

    /** That player's own game reports its status to the backend, as the mod's heartbeat does. */
    static void heartbeat(UUID player, String install) throws Exception {
        HttpRequest req = HttpRequest.newBuilder(URI.create(Game.backend.baseUrl() + "/api/mod/status"))
                .POST(HttpRequest.BodyPublishers.ofString("{\"uuid\":\"" + player + "\",\"installToken\":\"" + install + "\"}"))
                .build();
        assertEquals(200, HttpClient.newHttpClient().send(req, HttpResponse.BodyHandlers.discarding()).statusCode());
    }

    /**
     * Both lists must hold all three names with the given prefixes, and the stranger never gets
     * one; passing two empty prefixes checks the plain names.
     */
    static void bothShow(String modder, String member) {
        List<String> tab = Game.input("tab"), tags = Game.input("nametags");
        assertTrue(tab.contains("[tab] " + modder + "Modder") && tab.contains("[tab] " + member + "Member")
                && tab.contains("[tab] Stranger"), tab.toString());
        assertTrue(tags.contains("[nametag] " + modder + "Modder") && tags.contains("[nametag] " + member + "Member")
                && tags.contains("[nametag] Stranger"), tags.toString());
    }

    @Test
    void modUsersAndMembersGetTheirIconUnlessTurnedOff() throws Exception {
        Game.ready();
        heartbeat(MODDER, "another-install");
        heartbeat(MEMBER, BrivaRexClient.getSyncManager().getInstallToken()); // a second player of the account
        Game.backend.setPlan(true, "gold", 24, false);
        try {
            Game.input("player Modder " + MODDER);
            Game.input("player Member " + MEMBER);
            Game.input("player Stranger " + STRANGER);
            // Waits on the member's tab line alone, and once it shows, bothShow checks the other
            // five entries at once.
            Game.await(() -> Game.shows("[tab] \ue006\ue00fMember", "tab"), "the tier icon in the tab list");
            bothShow("\ue001\ue00f", "\ue006\ue00f");
            // The plan is cleared before the command checks below, so the member's "Packs+ [gold]"
            // answer there can only come from the cached status.
            Game.backend.setPlan(false, null, 0, false);

            Game.input("esc");
            Game.input("click BrivaRex");
            Game.input("click Nametag Icon");
            Game.input("esc");
            bothShow("", "");

            // The command tells the cached status, then drops it for a fresh look-up.
            assertTrue(Game.shows("§fMember §7(§f" + MEMBER + "§7): §aPacks+ [gold]", "/brivarex plus Member"));
            // Asking for "modder" in lower case still finds Modder, so the name match ignores
            // case.
            assertTrue(Game.shows("§fModder §7(§f" + MODDER + "§7): §aBrivaRex user", "/brivarex plus modder"));
            assertTrue(Game.shows("§cNo player §fGhost§c in view.", "/brivarex plus Ghost"));
        } finally {
            Game.backend.setPlan(false, null, 0, false);
            BrivaRexClient.getSyncManager().setDecorateNames(true);
            if (Game.mc.screen != null) Game.input("esc");
            // Leaving and joining again gives the next test a newly joined world.
            Game.input("leave");
            Game.input("join");
        }
    }
}
