package com.brivarex;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.fabricmc.loader.impl.launch.HostOutput;
import net.fabricmc.loader.impl.launch.Launcher;
import net.minecraft.client.Minecraft;

import stub.backend.BackendServer;

import static org.junit.jupiter.api.Assertions.fail;

/**
 * The game as the tests play it: one backend stand-in on a loopback port and one game with the mod,
 * launched once per test JVM through the stand-in loader (mixins applied, entrypoints from fabric.mod.json).
 */
final class Game {
    static final UUID PLAYER = UUID.fromString("8667ba71-b85a-4004-af54-457a9734eed7");
    static BackendServer backend;
    static Path site;
    static Path gameDir;
    static Minecraft mc;

    private Game() {
    }

    /** Launches the backend and the game once; the player is on the title screen of a fresh install. */
    static synchronized Minecraft launch() throws Exception {
        // Launches only once per JVM. Later calls return the same game, so any state a test leaves
        // behind carries into the next test.
        if (mc != null) return mc;
        Path root = Files.createTempDirectory("brivarex-test");
        site = root.resolve("site");
        gameDir = root.resolve("game");
        // Port 0 lets the backend take any free port. The real port is read back through
        // backend.port() for the config and the tests.
        backend = BackendServer.start(site, root.resolve("backend"), 0);
        // The backend serves HTTPS with its own certificate. The JVM-wide trust store is set
        // before the game or any test opens a TLS connection, so every client here accepts that
        // certificate.
        System.setProperty("javax.net.ssl.trustStore", backend.trustStore().toString());
        System.setProperty("javax.net.ssl.trustStorePassword", BackendServer.STORE_PASSWORD);
        Files.createDirectories(gameDir.resolve("config"));
        // Written before launch so the mod starts with the backend's address and port.
        Files.writeString(gameDir.resolve("config/brivarex.json"),
                "{\"apiBaseUrl\": \"https://modsite.example:" + backend.port() + "\"}");
        mc = Launcher.launch(gameDir, "Tester", PLAYER);
        return mc;
    }

    /**
     * Launched, in a world, the first-run prompts answered (consent declined, welcome put off) and
     * the install linked: the state most jobs start from.
     */
    static synchronized Minecraft ready() throws Exception {
        launch();
        // Every step checks the current state first, so tests can call ready() at their start and
        // in cleanup without repeating a step.
        if (mc.player == null) input("join");
        PackSyncManager sync = BrivaRexClient.getSyncManager();
        // The consent prompt is answered before the welcome screen is checked.
        if (sync.needsConsentPrompt()) {
            await(() -> shows("[screen] BrivaRex — Quick heads-up", "screen"), "the consent prompt");
            input("click Nah");
        }
        if (!sync.isOnboardingShown()) {
            await(() -> shows("[screen] Welcome", "screen"), "the welcome screen");
            input("click Later");
        }
        if (!backend.isLinked(sync.getInstallToken())) {
            input("/brivarex link " + backend.newLinkCode());
            await(() -> backend.isLinked(sync.getInstallToken()), "the install linked");
            // Lets the sync that follows linking finish, so its requests don't land in a test's
            // before/after counts.
            settle();
        }
        // Leaves the player in the world with no screen open.
        if (mc.gui.screen() != null) input("esc");
        return mc;
    }

    /** Runs one input line as the player and answers the lines the game showed for it. */
    static List<String> input(String line) {
        // Cleared first so the returned lines belong to this input only. shown() also relies on
        // this and sees just the lines since the last input.
        HostOutput.clear();
        Launcher.input(line);
        return HostOutput.lines();
    }

    /** Whether running the input line shows a line containing the text. */
    static boolean shows(String text, String line) {
        return input(line).stream().anyMatch(l -> l.contains(text));
    }

    /** Whether any line shown since the last input contains the text. */
    static boolean shown(String text) {
        return HostOutput.lines().stream().anyMatch(l -> l.contains(text));
    }

    /** Lets game ticks pass until the condition holds, failing after 30 seconds. */
    static void await(BooleanSupplier condition, String what) {
        // The deadline is wall time, not ticks. A condition that already holds returns without
        // running a tick.
        long end = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            Launcher.input("tick 5");
        }
    }

    /** Lets syncs already under way (e.g. the one after linking) finish: a second without backend requests. */
    static void settle() {
        // quiet counts rounds in a row with an unchanged request count. n starts at -1, so the
        // first round never counts. Four quiet rounds of 5 ticks make 20 ticks, one second at 20
        // ticks per second.
        for (int quiet = 0, n = -1; quiet < 4; ) {
            int m = backend.requests().size();
            quiet = m == n ? quiet + 1 : 0;
            n = m;
            Launcher.input("tick 5");
        }
    }

    /** Waits out the mod's 15 s manual-sync cooldown. */
    static void syncCooldownOver() {
        await(() -> BrivaRexClient.getSyncManager().canSyncNow(), "the sync cooldown");
    }

    /** A small resource pack zip with a pack.mcmeta. */
    static byte[] packZip(String description) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry("pack.mcmeta"));
            // The description is placed into the JSON as is, so callers pass plain text without
            // quotes or backslashes.
            zip.write(("{\"pack\":{\"pack_format\":15,\"description\":\"" + description + "\"}}")
                    .getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return out.toByteArray();
    }

    /** Puts a pack into the website's folder (packs/resource, packs/datapack or plus). */
    static Path sitePack(String folder, String fileName, String description) throws IOException {
        Path file = site.resolve(folder).resolve(fileName);
        Files.createDirectories(file.getParent());
        Files.write(file, packZip(description));
        return file;
    }
}
