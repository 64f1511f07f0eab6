// Stand-in for Minecraft's title screen: Singleplayer, Multiplayer, Options (inactive), Quit Game.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen;
import net.minecraft.network.chat.Component;

public class TitleScreen extends Screen {
    public TitleScreen() {
        super(Component.literal("Title Screen"));
    }

    @Override
    protected void init() {
        int x = width / 2 - 100;
        int y = height / 4 + 48;
        addRenderableWidget(new Button(x, y, 200, 20, Component.literal("Singleplayer"), () -> minecraft.joinWorld(null)));
        addRenderableWidget(new Button(x, y + 24, 200, 20, Component.literal("Multiplayer"),
                () -> minecraft.setScreenAndShow(new JoinMultiplayerScreen(this))));
        // This button is inactive with an empty action, unlike the game's Options button, which
        // opens the options screen.
        addRenderableWidget(new Button(x, y + 72, 98, 20, Component.literal("Options..."), () -> { })).active = false;
        addRenderableWidget(new Button(x + 102, y + 72, 98, 20, Component.literal("Quit Game"), minecraft::stop));
    }

    @Override
    public boolean shouldCloseOnEsc() {
        return false;
    }
}
