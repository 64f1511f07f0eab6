/*
 * Exercises linking the install to a website account in three ways: unlinking by command, a
 * one-time link code, and the browser flow, in which the game opens a link page and notices the
 * approval. Each test first unlinks through the shared game. The AfterEach hook calls
 * Game.ready(), which links again with a fresh code whenever the backend reports the install
 * unlinked, so later tests start linked.
 */
package com.brivarex;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import net.fabricmc.loader.impl.launch.HostOutput;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LinkTest {

    /**
     * Runs even when a test fails partway, so a failed assertion cannot leave the shared game
     * unlinked.
     */
    @AfterEach
    void relink() throws Exception {
        Game.ready();
    }

    /** "/brivarex unlink": the toast, the website forgets the install, the BrivaRex screen offers linking. */
    private static void unlink() throws Exception {
        Game.ready();
        Game.input("/brivarex unlink");
        Game.await(() -> Game.shown("[toast] Unlinked"), "the unlinked toast");
        assertFalse(Game.backend.isLinked(token()), "unlinked on the website");
    }

    /**
     * Read fresh on each call; the backend's linked state is looked up by this token.
     */
    private static String token() {
        return BrivaRexClient.getSyncManager().getInstallToken();
    }

    @Test
    void unlinkCommandUnlinks() throws Exception {
        unlink();
        Game.input("esc");
        Game.input("click BrivaRex");
        assertTrue(Game.shows("[widget] Link Account", "screen"));
        Game.input("esc");
    }

    @Test
    void linkCodeLinksOnceThenIsInvalid() throws Exception {
        unlink();
        String code = Game.backend.newLinkCode();
        Game.input("/brivarex link " + code);
        Game.await(() -> Game.shown("[toast] Account linked"), "the linked toast");
        assertTrue(Game.backend.isLinked(token()));
        // The same code used a second time, after it has already succeeded, must be refused.
        Game.input("/brivarex link " + code);
        Game.await(() -> Game.shown("[toast] Link failed | Invalid or expired code"), "the used code refused");
    }

    @Test
    void browserLinkOpensThePageAndNoticesTheApproval() throws Exception {
        unlink();
        Game.input("/brivarex link");
        Game.await(() -> Game.shown("[open] "), "the link page opened");
        // The "[open] " prefix is seven characters long, so substring(7) leaves the bare URL the
        // game asked to open.
        String url = HostOutput.lines().stream().filter(l -> l.startsWith("[open] ")).findFirst().orElseThrow().substring(7);
        assertTrue(url.startsWith("https://modsite.example:" + Game.backend.port() + "/link?request="), url);
        // Fetching the link page stands in for the player approving in the browser, and the game
        // must then notice the approval without another command. The default client accepts the
        // backend's certificate through the trust store properties set in Game.launch.
        assertEquals(200, HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url)).build(),
                HttpResponse.BodyHandlers.ofString()).statusCode());
        Game.await(() -> Game.shown("[toast] Account linked"), "the approval noticed");
        assertTrue(Game.backend.isLinked(token()));
    }
}
