// Stand-in for Minecraft's client world: the players in it, the user's own player included.
package net.minecraft.client.multiplayer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.player.AbstractClientPlayer;

public class ClientLevel {
    private final List<AbstractClientPlayer> players = new CopyOnWriteArrayList<>();

    public List<AbstractClientPlayer> players() {
        return players;
    }
}
