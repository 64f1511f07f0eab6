// Stand-in for Minecraft's Avatar: a player-shaped entity with a UUID and a name.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.network.chat.Component;

public abstract class Avatar {
    private final UUID uuid;
    private final String name;

    protected Avatar(UUID uuid, String name) {
        this.uuid = uuid;
        this.name = name;
    }

    public UUID getUUID() {
        return uuid;
    }

    public Component getName() {
        return Component.literal(name);
    }
}
