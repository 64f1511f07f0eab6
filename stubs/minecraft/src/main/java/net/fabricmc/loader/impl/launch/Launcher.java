// Stand-in for Fabric Loader's client launcher and the player at the keyboard. It creates the game
// for a game directory and user, starts the mods listed in fabric.mod.json (entrypoints "main", then
// "client"), fires ClientCommandRegistrationCallback, runs the game thread ("Render thread") and shows
// the title screen. Then it takes the player's input, one line at a time:
//   /COMMAND ARGS      run a chat command through the client command dispatcher
//   join [ADDRESS]     join a world as the player (with ADDRESS: on that multiplayer server)
//   leave              leave the world, back to the title screen
//   player NAME UUID   add another player to the world and the tab list
//   esc                press Esc: closes the open screen, or opens the pause screen in a world
//   multiplayer        open the multiplayer screen (saved servers from servers.dat, "name<TAB>address")
//   screen             print the open screen: title, each widget (label, active or not), the text it draws
//   click LABEL        click the widget with that label (colour codes ignored; else the first label
//                      starting with LABEL) at its centre
//   tab                print the tab list
//   nametags           print the nametags of the other players in the world
//   hud                print what the HUD elements draw
//   packs              list the resource packs (zip files in resourcepacks/)
//   select ID          select a resource pack and reload resources
//   deselect ID        deselect a resource pack and reload resources
//   tick N             let N game ticks pass (20 a second)
//   quit               stop the game
// Output lines: [chat] [toast] title | message, [open], [reload], [screen] [widget] [text], [tab],
// [nametag], [hud], [packs], [missing] (a texture not on the class path), [error], [host].
package net.fabricmc.loader.impl.launch;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElement;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.User;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.PlayerTabOverlay;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackRepository;

public final class Launcher {
    private static final CommandDispatcher<FabricClientCommandSource> COMMANDS = new CommandDispatcher<>();
    private static final FabricClientCommandSource SOURCE = new FabricClientCommandSource();
    private static Minecraft minecraft;

    private Launcher() {
    }

    /** Options: --gameDir DIR, --username NAME, --uuid UUID; then reads input lines until end or "quit". */
    public static void main(String[] args) throws IOException {
        System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8));
        Path dir = Path.of(".");
        String name = "Player";
        UUID uuid = null;
        for (int i = 0; i < args.length; i += 2) {
            String value = i + 1 < args.length ? args[i + 1] : "";
            switch (args[i]) {
                case "--gameDir" -> dir = Path.of(value);
                case "--username" -> name = value;
                case "--uuid" -> uuid = parseUuid(value);
                default -> throw new IllegalArgumentException("Unknown option " + args[i]);
            }
        }
        if (uuid == null) uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        launch(dir, name, uuid);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; minecraft.isRunning() && (line = in.readLine()) != null; ) input(line);
        System.exit(0);
    }

    /**
     * Starts the game and the mods and returns once the title screen is shown. Launching again with the
     * same game directory returns the running game.
     */
    public static synchronized Minecraft launch(Path gameDir, String name, UUID uuid) {
        Path dir = gameDir.toAbsolutePath().normalize();
        if (minecraft != null) {
            if (minecraft.gameDirectory.toPath().equals(dir)) return minecraft;
            throw new IllegalStateException("The game already runs in " + minecraft.gameDirectory);
        }
        try {
            Files.createDirectories(dir);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        minecraft = new Minecraft(dir.toFile(), new User(name, uuid));
        FabricLoader loader = FabricLoader.getInstance();
        for (ModInitializer m : loader.getEntrypoints("main", ModInitializer.class)) m.onInitialize();
        for (ClientModInitializer m : loader.getEntrypoints("client", ClientModInitializer.class)) m.onInitializeClient();
        // Fired once at launch with a null registry context; Fabric fires it on joining a world,
        // with a CommandBuildContext.
        ClientCommandRegistrationCallback.EVENT.invoker().register(COMMANDS, null);
        // Minecraft renames its own main thread "Render thread"; here it is a separate daemon
        // thread, and the main thread keeps reading input.
        Thread thread = new Thread(minecraft::run, "Render thread");
        thread.setDaemon(true);
        thread.start();
        onGameThread(() -> minecraft.setScreenAndShow(new TitleScreen()));
        return minecraft;
    }

    /**
     * Handles one input line on the game thread and returns after it, and the frame after it, are done.
     * "tick N" instead waits N ticks; "quit" stops the game.
     */
    public static void input(String line) {
        String[] words = line.trim().split("\\s+", 2);
        String arg = words.length > 1 ? words[1] : "";
        if (words[0].equals("tick")) {
            for (int i = arg.isEmpty() ? 1 : Integer.parseInt(arg); i > 0; i--) onGameThread(() -> { });
        } else if (words[0].equals("quit")) {
            minecraft.stop();
        } else if (!words[0].isEmpty()) {
            onGameThread(() -> handle(words[0], arg));
            onGameThread(() -> { });
        }
    }

    private static void handle(String word, String arg) {
        Minecraft mc = minecraft;
        if (word.startsWith("/")) {
            try {
                COMMANDS.execute((word.substring(1) + " " + arg).trim(), SOURCE);
            } catch (IllegalArgumentException e) {
                HostOutput.show("chat", e.getMessage());
            }
            return;
        }
        switch (word) {
            case "join" -> mc.joinWorld(arg.isEmpty() ? null : new ServerData(arg, arg, ServerData.Type.OTHER));
            case "leave" -> mc.disconnect();
            case "player" -> {
                String[] p = arg.split("\\s+");
                if (mc.level == null || p.length != 2) HostOutput.show("host", "player NAME UUID needs a world");
                else mc.level.players().add(new AbstractClientPlayer(parseUuid(p[1]), p[0]));
            }
            case "esc" -> {
                if (mc.screen != null) {
                    if (mc.screen.shouldCloseOnEsc()) mc.screen.onClose();
                } else if (mc.level != null) {
                    mc.setScreenAndShow(new PauseScreen(true));
                }
            }
            case "multiplayer" -> mc.setScreenAndShow(new JoinMultiplayerScreen(mc.screen));
            case "screen" -> printScreen(mc.screen);
            case "click" -> click(mc.screen, arg);
            case "tab" -> {
                PlayerTabOverlay overlay = new PlayerTabOverlay();
                for (AbstractClientPlayer p : players(mc)) {
                    PlayerInfo info = new PlayerInfo(new GameProfile(p.getUUID(), p.getName().getString()));
                    HostOutput.show("tab", overlay.getNameForDisplay(info).getString());
                }
            }
            case "nametags" -> {
                AvatarRenderer renderer = new AvatarRenderer();
                for (AbstractClientPlayer p : players(mc)) {
                    if (p == mc.player) continue;
                    AvatarRenderState state = new AvatarRenderState();
                    renderer.extractRenderState(p, state, 0.0F);
                    HostOutput.show("nametag", state.nameTag == null ? "(none)" : state.nameTag.getString());
                }
            }
            case "hud" -> {
                GuiGraphicsExtractor gui = new GuiGraphicsExtractor(Minecraft.GUI_WIDTH);
                if (mc.level != null) {
                    for (HudElement e : HudElementRegistry.elements()) e.extractRenderState(gui, new DeltaTracker() { });
                }
                if (gui.texts().isEmpty()) HostOutput.show("hud", "(nothing drawn)");
                for (String t : gui.texts()) HostOutput.show("hud", t);
            }
            case "packs" -> {
                PackRepository repo = mc.getResourcePackRepository();
                repo.reload();
                for (Pack p : repo.getAvailablePacks()) {
                    boolean on = repo.getSelectedIds().contains(p.getId());
                    HostOutput.show("packs", p.getId() + " | " + p.getTitle().getString() + (on ? " | selected" : ""));
                }
            }
            case "select", "deselect" -> {
                PackRepository repo = mc.getResourcePackRepository();
                repo.reload();
                if (word.equals("select") ? repo.addPack(arg) : repo.removePack(arg)) mc.reloadResourcePacks();
                else HostOutput.show("host", "cannot " + word + " pack " + arg);
            }
            default -> HostOutput.show("host", "unknown input: " + word);
        }
    }

    private static List<AbstractClientPlayer> players(Minecraft mc) {
        return mc.level == null ? List.of() : mc.level.players();
    }

    private static void printScreen(Screen screen) {
        if (screen == null) {
            HostOutput.show("screen", "(none)");
            return;
        }
        HostOutput.show("screen", screen.getTitle().getString());
        for (GuiEventListener child : screen.children()) {
            if (child instanceof AbstractWidget w && w.visible) {
                HostOutput.show("widget", w.getMessage().getString() + (w.active ? " | active" : " | inactive")
                        + (w.getTooltip() != null ? " | tooltip: " + w.getTooltip().message().getString() : ""));
            }
        }
        GuiGraphicsExtractor gui = new GuiGraphicsExtractor(screen.width);
        screen.extractRenderState(gui, -1, -1, 0.0F);
        for (String t : gui.texts()) HostOutput.show("text", t);
    }

    private static void click(Screen screen, String label) {
        AbstractWidget target = null;
        String wanted = plain(label);
        for (GuiEventListener child : screen == null ? List.<GuiEventListener>of() : screen.children()) {
            if (child instanceof AbstractWidget w && w.visible) {
                String text = plain(w.getMessage().getString());
                if (text.equalsIgnoreCase(wanted)) {
                    target = w;
                    break;
                }
                if (target == null && text.toLowerCase().startsWith(wanted.toLowerCase())) target = w;
            }
        }
        if (target == null) {
            HostOutput.show("host", "no widget labelled " + label);
        } else if (!screen.mouseClicked(new MouseButtonEvent(target.getX() + target.getWidth() / 2.0,
                target.getY() + target.getHeight() / 2.0, 0), false)) {
            HostOutput.show("host", "click on " + label + " did nothing");
        }
    }

    private static String plain(String text) {
        return text.replaceAll("§.", "").trim();
    }

    private static UUID parseUuid(String s) {
        return UUID.fromString(s.length() == 32 ? s.replaceFirst("(.{8})(.{4})(.{4})(.{4})(.{12})", "$1-$2-$3-$4-$5") : s);
    }

    /** Runs the task on the game thread and waits for it; a failure is shown as [error]. */
    private static void onGameThread(Runnable task) {
        CompletableFuture<Void> done = new CompletableFuture<>();
        minecraft.execute(() -> {
            try {
                task.run();
                done.complete(null);
            } catch (Throwable t) {
                done.completeExceptionally(t);
            }
        });
        while (true) {
            try {
                done.get(1, TimeUnit.SECONDS);
                return;
            } catch (TimeoutException e) {
                if (!minecraft.isRunning()) return;
            } catch (ExecutionException e) {
                HostOutput.show("error", e.getCause().toString());
                return;
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }
}
