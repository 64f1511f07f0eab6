// Stand-in for Minecraft's tab list overlay: the name shown for each listed player.
package net.minecraft.client.gui.components;

import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.network.chat.Component;

public class PlayerTabOverlay {
    /**
     * Always the profile name here; the game prefers a set tab list display name.
     */
    public Component getNameForDisplay(PlayerInfo info) {
        return Component.literal(info.getProfile().name());
    }
}
