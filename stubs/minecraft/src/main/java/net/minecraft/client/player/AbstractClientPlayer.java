// Stand-in for Minecraft's client-side player entity.
package net.minecraft.client.player;

import java.util.UUID;

import net.minecraft.world.entity.Avatar;

public class AbstractClientPlayer extends Avatar {
    public AbstractClientPlayer(UUID uuid, String name) {
        super(uuid, name);
    }
}
