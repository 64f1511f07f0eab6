// Stand-in for Minecraft's LocalPlayer: the user's own player; system messages go to the chat.
package net.minecraft.client.player;

import java.util.UUID;

import net.fabricmc.loader.impl.launch.HostOutput;
import net.minecraft.network.chat.Component;

public class LocalPlayer extends AbstractClientPlayer {
    public LocalPlayer(UUID uuid, String name) {
        super(uuid, name);
    }

    public void sendSystemMessage(Component message) {
        HostOutput.show("chat", message.getString());
    }
}
