// Stand-in for Minecraft's multiplayer screen: loads the saved servers, lists them, and saves the list
// again when it closes.
package net.minecraft.client.gui.screens.multiplayer;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ServerList;
import net.minecraft.network.chat.Component;

public class JoinMultiplayerScreen extends Screen {
    private final Screen lastScreen;
    private ServerList servers;

    public JoinMultiplayerScreen(Screen lastScreen) {
        super(Component.literal("Play Multiplayer"));
        this.lastScreen = lastScreen;
    }

    @Override
    protected void init() {
        servers = new ServerList(minecraft);
        servers.load();
        ServerSelectionList list = new ServerSelectionList(this, 0, 32, width, height - 64);
        list.updateOnlineServers(servers);
        addRenderableWidget(list);
        // Only Back is offered; the game's screen also has buttons to join, add, edit, delete and
        // refresh servers.
        addRenderableWidget(new Button(width / 2 - 100, height - 28, 200, 20, Component.literal("Back"), this::onClose));
    }

    @Override
    public void onClose() {
        servers.save();
        minecraft.setScreenAndShow(lastScreen);
    }
}
