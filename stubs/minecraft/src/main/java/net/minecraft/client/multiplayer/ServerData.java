// Stand-in for Minecraft's ServerData: one entry of the server list.
package net.minecraft.client.multiplayer;

import net.minecraft.network.chat.Component;

public class ServerData {
    public String name;
    public String ip;
    public Component motd = Component.empty();
    private byte[] iconBytes;

    /**
     * The type is dropped here; the game keeps it.
     */
    public ServerData(String name, String ip, Type type) {
        this.name = name;
        this.ip = ip;
    }

    public enum Type {
        OTHER
    }
}
