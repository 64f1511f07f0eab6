// Stand-in for Minecraft's server list widget: one entry per saved server, each drawn as its name and MOTD.
package net.minecraft.client.gui.screens.multiplayer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.ServerList;
import net.minecraft.network.chat.Component;

public class ServerSelectionList extends AbstractWidget {
    private final JoinMultiplayerScreen screen;
    private final List<OnlineServerEntry> onlineServers = new ArrayList<>();
    private final List<OnlineServerEntry> entries = new ArrayList<>();

    public ServerSelectionList(JoinMultiplayerScreen screen, int x, int y, int width, int height) {
        super(x, y, width, height, Component.literal("Servers"));
        this.screen = screen;
    }

    public void updateOnlineServers(ServerList servers) {
        onlineServers.clear();
        for (int i = 0; i < servers.size(); i++) onlineServers.add(new OnlineServerEntry(screen, servers.get(i)));
        refreshEntries();
    }

    private void refreshEntries() {
        entries.clear();
        // The game's list also adds LAN servers after the saved ones; here the entries are just
        // the saved servers.
        entries.addAll(onlineServers);
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor gui, int mouseX, int mouseY, float partialTick) {
        // Nothing scrolls or clips: rows go every 36 pixels, so in a list 100 high, rows at y+2,
        // 38, 74 and 110 are all drawn.
        int y = getY() + 2;
        for (OnlineServerEntry e : entries) {
            e.extractRenderState(gui, getX() + 2, y);
            y += 36;
        }
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
    }

    public class OnlineServerEntry {
        private final JoinMultiplayerScreen screen;
        private final ServerData serverData;

        public OnlineServerEntry(JoinMultiplayerScreen screen, ServerData serverData) {
            this.screen = screen;
            this.serverData = serverData;
        }

        void extractRenderState(GuiGraphicsExtractor gui, int x, int y) {
            Minecraft mc = Minecraft.getInstance();
            gui.text(mc.font, serverData.name, x + 35, y + 1, 0xFFFFFFFF, false);
            // The game's entry also draws the server icon and ping status; an empty MOTD records
            // no text.
            gui.text(mc.font, serverData.motd, x + 35, y + 12, 0xFF808080, false);
        }
    }
}
