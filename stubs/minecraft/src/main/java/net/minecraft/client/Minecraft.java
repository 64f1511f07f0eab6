// Stand-in for Minecraft's client: the game state the mod reads (player, world, screen, toasts, packs,
// game directory) and the game thread's loop: 20 ticks a second, running queued tasks, ticking the open
// screen, firing END_CLIENT_TICK and drawing the toasts.
package net.minecraft.client;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.TreeSet;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.LockSupport;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.loader.impl.launch.HostOutput;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.FolderRepositorySource;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.server.packs.repository.PackSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Minecraft {
    /** The GUI size screens and the HUD are laid out in. */
    public static final int GUI_WIDTH = 427;
    public static final int GUI_HEIGHT = 240;
    private static final Logger LOGGER = LoggerFactory.getLogger("Minecraft");
    private static Minecraft instance;

    public final File gameDirectory;
    public final Font font = new Font();
    public final Options options = new Options();
    public final Gui gui = new Gui(this);
    public Screen screen;
    public LocalPlayer player;
    public ClientLevel level;
    private final User user;
    private final PackRepository resourcePackRepository;
    private ServerData currentServer;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private volatile Thread gameThread;
    private volatile boolean running = true;

    public Minecraft(File gameDirectory, User user) {
        this.gameDirectory = gameDirectory;
        this.user = user;
        this.resourcePackRepository = new PackRepository(new FolderRepositorySource(
                gameDirectory.toPath().resolve("resourcepacks"), PackType.CLIENT_RESOURCES, PackSource.DEFAULT));
        resourcePackRepository.reload();
        instance = this;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public User getUser() {
        return user;
    }

    public ServerData getCurrentServer() {
        return currentServer;
    }

    public PackRepository getResourcePackRepository() {
        return resourcePackRepository;
    }

    /** Runs the task now when called on the game thread, otherwise queues it for the next tick. */
    public void execute(Runnable task) {
        if (Thread.currentThread() == gameThread) task.run();
        else tasks.add(task);
    }

    /** Shows the screen; null closes the open one (back to the title screen outside a world). */
    public void setScreenAndShow(Screen screen) {
        if (screen == null && level == null) screen = new TitleScreen();
        // The old screen gets no removed() call here, unlike Minecraft's setScreen.
        this.screen = screen;
        if (screen != null) screen.init(this, GUI_WIDTH, GUI_HEIGHT);
    }

    /** Reloads resources from the selected packs, at once, and shows which packs were used. */
    public CompletableFuture<Void> reloadResourcePacks() {
        List<String> used = new ArrayList<>();
        for (Pack pack : resourcePackRepository.getSelectedPacks()) {
            try (PackResources resources = pack.open()) {
                used.add(pack.getId() + " " + new TreeSet<>(resources.getNamespaces(PackType.CLIENT_RESOURCES)));
            }
        }
        HostOutput.show("reload", used.isEmpty() ? "(no packs)" : String.join(", ", used));
        return CompletableFuture.completedFuture(null);
    }

    /** Joins a world as the user; with a server, the world is that server's. */
    public void joinWorld(ServerData server) {
        currentServer = server;
        level = new ClientLevel();
        player = new LocalPlayer(user.getProfileId(), user.getName());
        level.players().add(player);
        setScreenAndShow(null);
    }

    public void disconnect() {
        level = null;
        player = null;
        currentServer = null;
        setScreenAndShow(new TitleScreen());
    }

    /** The game thread's loop; returns after stop(). Tasks queued during a tick wait for the next one. */
    public void run() {
        gameThread = Thread.currentThread();
        while (running) {
            long next = System.nanoTime() + 50_000_000L;
            for (int n = tasks.size(); n > 0; n--) guarded(tasks.poll());
            guarded(this::tick);
            LockSupport.parkNanos(next - System.nanoTime());
        }
    }

    public void stop() {
        running = false;
    }

    public boolean isRunning() {
        return running;
    }

    private void tick() {
        if (screen != null) screen.tick();
        // Only END_CLIENT_TICK fires here; Fabric also fires START_CLIENT_TICK before each tick.
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
        gui.toastManager().render(font);
    }

    private static void guarded(Runnable r) {
        try {
            r.run();
        } catch (Throwable t) {
            LOGGER.error("Game thread task failed", t);
            HostOutput.show("error", t.toString());
        }
    }
}
