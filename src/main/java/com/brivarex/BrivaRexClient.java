/*
 * Client-side setup that starts the sync, Packs+, telemetry, event-stream and drop managers,
 * registers the /brivarex command tree and a per-tick handler, and runs a loopback HTTP server so
 * a web page can queue a pack download. The /add handler checks the request and parks the URL and
 * type in two atomic slots. The next client tick takes them and runs the download off the game
 * thread, writing the file under the game directory. Commands never open screens themselves: they
 * set flags, and the tick handler acts on them once a player exists and no screen is open. The
 * PackSyncManager is a lazily created static shared with the screens.
 */
package com.brivarex;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.brivarex.plus.PlusDropManager;
import com.brivarex.plus.PlusHud;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.ClientCommands;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BrivaRexClient implements ClientModInitializer {

    public static final Logger LOGGER = LoggerFactory.getLogger("brivarex-client");
    /**
     * Fixed loopback port the web page probes; if another process already holds it, server startup
     * fails and only the HTTP add path is lost.
     */
    private static final int PORT = 35565;
    private HttpServer server;
    /**
     * Single-slot handoff from the HTTP thread to the tick thread; a second /add before the next
     * tick overwrites the first, so at most one download starts per tick.
     */
    private final AtomicReference<String> pendingAddUrl = new AtomicReference<>();
    /**
     * Filled by handleAdd before the URL, so the tick that takes a URL finds its type already set.
     */
    private final AtomicReference<String> pendingAddType = new AtomicReference<>();
    // Telemetry/data-use consent prompt state.
    private boolean consentShownThisSession;
    /**
     * Counts consecutive ticks spent in a world with no screen open; it resets to zero when that
     * stops holding, so the prompt needs 100 uninterrupted ticks.
     */
    private int consentDelayTicks;
    // Set by the consent command; the screen is opened on the next client tick,
    // when the client accepts opening a new screen.
    private volatile boolean openConsentRequested;
    // First-run welcome screen state.
    private boolean onboardingShownThisSession;
    /**
     * Same scheme as the consent counter, with a threshold of 160 ticks.
     */
    private int onboardingDelayTicks;

    /**
     * Created on the first call to getSyncManager; onInitializeClient makes that call first, so
     * later callers get the started instance.
     */
    private static PackSyncManager syncManager;

    /** Shared, lazily created sync manager. */
    public static PackSyncManager getSyncManager() {
        if (syncManager == null) syncManager = new PackSyncManager();
        return syncManager;
    }

    @Override
    public void onInitializeClient() {
        getSyncManager().start();
        PacksPlusRegistry.get().start();
        TelemetryManager.get().start();
        PackEventStream.get().start();
        PlusDropManager.get().start();
        PlusHud.register();
        // Bare /brivarex prints help; the subcommands are sync, consent, link with an optional
        // code, unlink, and plus with a player name, and each returns 1.
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) ->
                dispatcher.register(
                        ClientCommands.literal("brivarex")
                                .then(ClientCommands.literal("sync")
                                        .executes(ctx -> {
                                            PackSyncManager mgr = getSyncManager();
                                            // When the cooldown blocks a sync, only a toast with
                                            // the remaining seconds appears, and telemetry records
                                            // sync_manual only for syncs that actually ran.
                                            if (mgr.canSyncNow()) {
                                                mgr.runSyncNow();
                                                TelemetryManager.get().featureUse("sync_manual");
                                                BrivaRexToasts.show(BrivaRexToast.Type.INFO, "BrivaRex", "Syncing packs…", 3000L);
                                            } else {
                                                int sec = mgr.getSyncCooldownRemainingSeconds();
                                                BrivaRexToasts.show(BrivaRexToast.Type.WARNING, "BrivaRex", "Sync on cooldown — " + sec + "s", 3000L);
                                            }
                                            return 1;
                                        }))
                                .then(ClientCommands.literal("consent")
                                        .executes(ctx -> {
                                            // Opened from the client-command thread — set the flag only;
                                            // the tick handler opens the screen.
                                            openConsentRequested = true;
                                            return 1;
                                        }))
                                .then(ClientCommands.literal("link")
                                        .executes(ctx -> {
                                            // With no code given, linking goes through the browser
                                            // flow instead.
                                            getSyncManager().runBrowserLink();
                                            return 1;
                                        })
                                        .then(ClientCommands.argument("code", StringArgumentType.word())
                                                .executes(ctx -> {
                                                    String code = StringArgumentType.getString(ctx, "code");
                                                    // StringArgumentType.word takes a single token
                                                    // without spaces, and it is trimmed and upper-cased,
                                                    // so "ab12cd" is sent as "AB12CD".
                                                    getSyncManager().runLink(code.trim().toUpperCase());
                                                    TelemetryManager.get().featureUse("link_used");
                                                    BrivaRexToasts.show(BrivaRexToast.Type.INFO, "BrivaRex", "Linking your account…", 3000L);
                                                    return 1;
                                                })))
                                .then(ClientCommands.literal("unlink")
                                        .executes(ctx -> {
                                            getSyncManager().runUnlink();
                                            return 1;
                                        }))
                                .then(ClientCommands.literal("plus")
                                        .then(ClientCommands.argument("name", StringArgumentType.word())
                                                .executes(ctx -> {
                                                    String name = StringArgumentType.getString(ctx, "name");
                                                    Minecraft mc = Minecraft.getInstance();
                                                    java.util.UUID target = null;
                                                    String resolvedName = null;
                                                    // Only players loaded in the client world are
                                                    // searched; the match ignores case, the first hit
                                                    // wins, and resolvedName keeps the player's real
                                                    // casing.
                                                    if (mc.level != null) {
                                                        for (net.minecraft.client.player.AbstractClientPlayer p : mc.level.players()) {
                                                            if (p.getName().getString().equalsIgnoreCase(name)) {
                                                                target = p.getUUID();
                                                                resolvedName = p.getName().getString();
                                                                break;
                                                            }
                                                        }
                                                    }
                                                    if (target == null) {
                                                        ctx.getSource().sendFeedback(net.minecraft.network.chat.Component.literal(
                                                                "§7[BrivaRex] §cNo player §f" + name + "§c in view. They must be loaded in the world."));
                                                        return 1;
                                                    }
                                                    // The status is read and printed before forceRefresh
                                                    // is requested for the same UUID.
                                                    String status = PacksPlusRegistry.get().describeStatus(target);
                                                    ctx.getSource().sendFeedback(net.minecraft.network.chat.Component.literal(
                                                            "§7[BrivaRex] §f" + resolvedName + " §7(§f" + target + "§7): §a" + status));
                                                    PacksPlusRegistry.get().forceRefresh(target);
                                                    return 1;
                                                })))
                                .executes(ctx -> {
                                    ctx.getSource().sendFeedback(net.minecraft.network.chat.Component.literal(
                                            "§7[BrivaRex] §fPress §aEsc §f→ §aBrivaRex §for use §a/brivarex sync §fto pull your packs. Link at §bmodsite.example§f."));
                                    return 1;
                                })
                ));

        // Each tick: run pending pack adds, tick telemetry, and open the consent/welcome screens when due.
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // getAndSet clears the slot so each queued URL is taken exactly once; the type slot is
            // only taken when a URL was present.
            String url = pendingAddUrl.getAndSet(null);
            String type = url != null ? pendingAddType.getAndSet(null) : null;
            if (url != null && type != null) {
                // Runs on the common pool so network and disk I/O never stall the client tick.
                CompletableFuture.runAsync(() -> downloadAndAddPack(client, url, type));
            }
            TelemetryManager.get().tick(client);
            // Open the consent screen if the command asked for it.
            if (openConsentRequested && client.player != null && client.gui.screen() == null) {
                openConsentRequested = false;
                client.setScreenAndShow(new BrivaRexConsentScreen(null));
            }
            // First run: open the welcome screen (after the data-use step, once we're in a world).
            if (!onboardingShownThisSession
                    && !getSyncManager().needsConsentPrompt()
                    && !getSyncManager().isOnboardingShown()
                    && !getSyncManager().isAccountLinked()) {
                if (client.player != null && client.gui.screen() == null) {
                    onboardingDelayTicks++;
                    if (onboardingDelayTicks >= 160) {
                        onboardingShownThisSession = true;
                        client.setScreenAndShow(new BrivaRexWelcomeScreen(null));
                    }
                } else onboardingDelayTicks = 0;
            }
            // Show the first-run data-use prompt once per session, after a short grace period
            // once a player is in a world with no other screen open.
            if (!consentShownThisSession && getSyncManager().needsConsentPrompt()) {
                if (client.player != null && client.gui.screen() == null) {
                    consentDelayTicks++;
                    if (consentDelayTicks >= 100) {
                        consentShownThisSession = true;
                        client.setScreenAndShow(new BrivaRexConsentScreen(null));
                    }
                } else {
                    consentDelayTicks = 0;
                }
            }
        });

        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
            // One daemon thread serves requests one at a time and does not keep the JVM alive on
            // exit.
            server.setExecutor(Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "BrivaRex-HTTP");
                t.setDaemon(true);
                return t;
            }));
            server.createContext("/ping", this::handlePing);
            server.createContext("/add", this::handleAdd);
            server.start();
            LOGGER.info("BrivaRex is ready. Add packs at modsite.example and run /brivarex sync in-game.");
        } catch (IOException e) {
            // The failure is logged and startup continues, so commands and the tick handler still
            // work without the server.
            LOGGER.error("Failed to start BrivaRex local server on port {} (another instance running?). Sync still works; the website Add button needs the first instance.", PORT, e);
        }
    }

    /**
     * Answers GET only, with JSON that names the mod and echoes the port, so a page can detect
     * that the mod is listening.
     */
    private void handlePing(HttpExchange exchange) throws IOException {
        if (!"GET".equalsIgnoreCase(exchange.getRequestMethod())) {
            sendResponse(exchange, 405, "{\"error\":\"Method Not Allowed\"}");
            return;
        }
        sendJson(exchange, 200, "{\"mod\":\"packsmc\",\"version\":\"1.2.2\",\"port\":" + PORT + "}");
    }

    /**
     * Checks the method, the url parameter and the host, normalises the type, then queues the job.
     * The reply says "queued" before any download happens, and the outcome shows up only in the
     * log. For example, type=DataPack passes the case-insensitive check unchanged, and
     * downloadAndAddPack also compares ignoring case, so it goes to the datapack folder.
     */
    private void handleAdd(HttpExchange exchange) throws IOException {
        if (!"GET".equalsIgnoreCase(exchange.getRequestMethod())) {
            sendResponse(exchange, 405, "{\"error\":\"Method Not Allowed\"}");
            return;
        }
        URI uri = exchange.getRequestURI();
        Map<String, String> params = parseQuery(uri.getQuery());
        String url = params.get("url");
        String type = params.getOrDefault("type", "resource");
        if (url == null || url.isBlank()) {
            sendJson(exchange, 400, "{\"error\":\"Missing 'url' parameter\"}");
            return;
        }
        if (!isAllowedPackUrl(url)) {
            sendJson(exchange, 400, "{\"error\":\"URL not allowed. Only HTTPS from modsite.example (or subdomains) is accepted.\"}");
            return;
        }
        if (!type.equalsIgnoreCase("resource") && !type.equalsIgnoreCase("datapack")) {
            // An unknown type falls back to resource instead of being rejected.
            type = "resource";
        }
        // The type is stored before the URL because the tick handler reads the URL first and only
        // then the type.
        pendingAddType.set(type);
        pendingAddUrl.set(url);
        sendJson(exchange, 200, "{\"status\":\"queued\",\"message\":\"Pack download queued. Check Minecraft for result.\"}");
    }

    /**
     * Accepts only the https scheme with a host that equals the site name or ends with a dot
     * followed by it, so files.<site> passes but a host that only ends in the site name without
     * the dot fails. A URI that cannot be parsed yields false.
     */
    private static boolean isAllowedPackUrl(String url) {
        try {
            URI u = URI.create(url);
            String scheme = u.getScheme();
            String host = u.getHost();
            if (scheme == null || !scheme.equalsIgnoreCase("https")) return false;
            if (host == null || host.isBlank()) return false;
            return host.equalsIgnoreCase("modsite.example") || host.toLowerCase().endsWith(".modsite.example");
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The target folder comes from the type: datapacks go to BrivaRex-Datapacks, everything else
     * to resourcepacks. The file name starts from the URL path and may be replaced by a
     * Content-Disposition name. Every failure is logged and returns without writing.
     */
    private void downloadAndAddPack(Minecraft client, String packUrl, String type) {
        Path gameDir = client.gameDirectory.toPath();
        Path targetDir;
        if (type.equalsIgnoreCase("datapack")) {
            // Datapacks: drop into a visible folder in the instance.
            targetDir = gameDir.resolve("BrivaRex-Datapacks");
        } else {
            targetDir = gameDir.resolve("resourcepacks");
        }
        try {
            Files.createDirectories(targetDir);
        } catch (IOException e) {
            LOGGER.error("Could not create target directory {}", targetDir, e);
            return;
        }
        String fileName = sanitizeDownloadFilename(fileNameFromUrl(packUrl));
        // The resolved path must stay inside targetDir after normalisation, otherwise nothing is
        // downloaded.
        Path destFile = targetDir.resolve(fileName).normalize();
        if (!destFile.startsWith(targetDir.toAbsolutePath().normalize())) {
            LOGGER.error("Rejected path escape for download: {}", fileName);
            return;
        }
        LOGGER.info("Downloading pack from {} to {}", packUrl, destFile);
        try {
            // NORMAL follows redirects except from HTTPS to HTTP.
            HttpClient http = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).build();
            HttpRequest request = HttpRequest.newBuilder().uri(URI.create(packUrl)).GET().build();
            HttpResponse<byte[]> response = http.send(request, HttpResponse.BodyHandlers.ofByteArray());
            // Only a 200 status is saved; any other code, including other 2xx codes, is logged and
            // dropped.
            if (response.statusCode() != 200) {
                LOGGER.error("Download failed: HTTP {}", response.statusCode());
                return;
            }
            // Only the first header containing filename= is used. A quoted value keeps the text up
            // to the closing quote, so attachment; filename="My Pack.zip" gives "My Pack.zip". An
            // unquoted value is cut at the first semicolon. Any directory part before the last
            // slash or backslash is removed, and a blank result keeps the URL-derived name.
            List<String> contentDispositions = response.headers().allValues("Content-Disposition");
            for (String header : contentDispositions) {
                if (header.contains("filename=")) {
                    String name = header.substring(header.indexOf("filename=") + 9).trim();
                    if (name.startsWith("\"")) {
                        int end = name.indexOf("\"", 1);
                        if (end > 1) name = name.substring(1, end);
                    } else if (name.contains(";")) name = name.substring(0, name.indexOf(";")).trim();
                    if (!name.isBlank()) {
                        String safe = sanitizeDownloadFilename(name.replaceAll(".*[/\\\\]", "").trim());
                        if (!safe.isBlank()) fileName = safe;
                    }
                    break;
                }
            }
            // The name may have changed since the first check, so the inside-targetDir check runs
            // again.
            destFile = targetDir.resolve(fileName).normalize();
            if (!destFile.startsWith(targetDir.toAbsolutePath().normalize())) {
                LOGGER.error("Rejected path escape for download: {}", fileName);
                return;
            }
            // Overwrites any existing file of the same name in the target folder.
            Files.write(destFile, response.body());
            LOGGER.info("Pack saved to {}. You can enable it in-game.", destFile);
        } catch (Exception e) {
            LOGGER.error("Failed to download pack", e);
        }
    }

    /**
     * Uses the last segment of the decoded path, so "/packs/cool%20pack" becomes "cool pack.zip".
     * An empty path, a path ending in a slash, or a parse error gives a timestamped fallback name.
     */
    private static String fileNameFromUrl(String url) {
        try {
            String path = URI.create(url).getPath();
            if (path != null && path.contains("/")) {
                String last = path.substring(path.lastIndexOf('/') + 1);
                if (!last.isBlank()) return sanitizeDownloadFilename(last);
            }
        } catch (Exception ignored) {
        }
        return "brivarex-pack-" + System.currentTimeMillis() + ".zip";
    }

    /** Avoid path traversal like ../../mods/evil.jar from URLs (e.g. %2e%2e in path). */
    private static String sanitizeDownloadFilename(String name) {
        if (name == null || name.isBlank()) return "brivarex-pack.zip";
        String s = name.replaceAll("[:\\\\/*?\"<>|]", "_").replaceAll("\\.\\.", "_").trim();
        if (s.isEmpty()) return "brivarex-pack.zip";
        return s.endsWith(".zip") ? s : s + ".zip";
    }

    /**
     * Pieces without '=' are dropped, the split limit of 2 keeps "a=b=c" as key a with value
     * "b=c", and a repeated key keeps its last value. A null or blank query gives an empty
     * immutable map.
     */
    private static Map<String, String> parseQuery(String query) {
        if (query == null || query.isBlank()) return Map.of();
        return Arrays.stream(query.split("&"))
                .map(s -> s.split("=", 2))
                .filter(parts -> parts.length == 2)
                .collect(Collectors.toMap(
                        parts -> decode(parts[0]),
                        parts -> decode(parts[1]),
                        (a, b) -> b));
    }

    /**
     * Decodes as UTF-8; if the input has a malformed escape such as "%zz", the decoder throws and
     * the raw text is returned.
     */
    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (Exception e) {
            return s;
        }
    }

    private static void sendJson(HttpExchange exchange, int code, String body) throws IOException {
        // Set before sendResponse because headers can no longer change once sendResponseHeaders
        // has run.
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        sendResponse(exchange, code, body);
    }

    private static void sendResponse(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // The declared length is the UTF-8 byte count, not the char count, so non-ASCII text is
        // not cut off; closing the stream ends the exchange.
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }
}
