/*
 * Sends GET requests to a local listener to check /add. A pack named by its https site address is
 * saved byte for byte into resourcepacks by default, or into the datapack folder with
 * type=datapack. Plain http, another host and a missing url are each answered 400. Cleanup deletes
 * the copies and site files, then syncs until no synced copy remains.
 */
package com.brivarex;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

class WebsiteAddTest {

    private static int add(String query) throws Exception {
        // The listener is on loopback at a fixed port. Only the status code is checked, so the
        // body is discarded.
        HttpRequest get = HttpRequest.newBuilder(URI.create("http://127.0.0.1:35565/add?" + query)).build();
        return HttpClient.newHttpClient().send(get, HttpResponse.BodyHandlers.discarding()).statusCode();
    }

    private static String url(String url) {
        return "url=" + URLEncoder.encode(url, StandardCharsets.UTF_8);
    }

    @Test
    void addSavesModsitePacksAndRefusesOtherUrls() throws Exception {
        Game.ready();
        Path rp = Game.gameDir.resolve("resourcepacks"), dp = Game.gameDir.resolve("BrivaRex-Datapacks");
        // The site's datapack is added as a resource pack and its resource pack as a datapack: the
        // pack sync puts each only into its own folder, so these copies can come only from /add.
        Path res = Game.sitePack("packs/resource", "WebAdd-res.zip", "r");
        Path dat = Game.sitePack("packs/datapack", "WebAdd-dat.zip", "d");
        // The modsite.example host is paired with the backend's own port.
        String packs = "https://modsite.example:" + Game.backend.port() + "/packs/";
        try {
            assertEquals(200, add(url(packs + "datapack/WebAdd-dat.zip")));
            Game.await(() -> Files.exists(rp.resolve("WebAdd-dat.zip")), "the pack saved in resourcepacks/");
            assertEquals(200, add(url(packs + "resource/WebAdd-res.zip") + "&type=datapack"));
            Game.await(() -> Files.exists(dp.resolve("WebAdd-res.zip")), "the pack saved in BrivaRex-Datapacks/");
            assertArrayEquals(Files.readAllBytes(dat), Files.readAllBytes(rp.resolve("WebAdd-dat.zip")));
            assertArrayEquals(Files.readAllBytes(res), Files.readAllBytes(dp.resolve("WebAdd-res.zip")));

            // Same path over plain http is refused.
            assertEquals(400, add(url("http://modsite.example:" + Game.backend.port() + "/packs/resource/WebAdd-res.zip")));
            // A host that only ends in the site's name is refused too.
            assertEquals(400, add(url("https://evilmodsite.example/packs/resource/WebAdd-res.zip")));
            // A request with no url parameter at all.
            assertEquals(400, add("type=datapack"));
        } finally {
            Files.deleteIfExists(rp.resolve("WebAdd-dat.zip"));
            Files.deleteIfExists(dp.resolve("WebAdd-res.zip"));
            // Files.delete rather than deleteIfExists: the site files were made before the try and
            // must still exist here.
            Files.delete(res);
            Files.delete(dat);
            BrivaRexClient.getSyncManager().requestSync();
            Game.await(() -> !Files.exists(rp.resolve("WebAdd-res.zip")) && !Files.exists(dp.resolve("WebAdd-dat.zip")),
                    "the synced copies removed");
        }
    }
}
