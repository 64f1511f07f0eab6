// Stand-in for Minecraft's pause screen: Back to Game and, as disconnectButton, Disconnect (on a server)
// or Save and Quit to Title.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public class PauseScreen extends Screen {
    private final boolean showPauseMenu;
    private Button disconnectButton;

    public PauseScreen(boolean showPauseMenu) {
        super(Component.literal(showPauseMenu ? "Game Menu" : "Game Paused"));
        this.showPauseMenu = showPauseMenu;
    }

    public boolean showsPauseMenu() {
        return showPauseMenu;
    }

    @Override
    protected void init() {
        if (showPauseMenu) {
            int x = width / 2 - 102;
            int y = height / 4 + 8;
            addRenderableWidget(new Button(x, y, 204, 20, Component.literal("Back to Game"), () -> minecraft.setScreenAndShow(null)));
            Component quit = Component.literal(minecraft.getCurrentServer() != null ? "Disconnect" : "Save and Quit to Title");
            disconnectButton = addRenderableWidget(new Button(x, y + 48, 204, 20, quit, minecraft::disconnect));
        }
    }
}
