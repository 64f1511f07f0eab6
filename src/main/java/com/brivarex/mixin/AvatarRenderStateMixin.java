/*
 * Stores a UUID on each render state through the PacksPlusStateExtension interface. The getter
 * returns null until the setter has been called on that instance.
 */
package com.brivarex.mixin;

import com.brivarex.PacksPlusStateExtension;

import java.util.UUID;

import net.minecraft.client.renderer.entity.state.AvatarRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

/**
 * Adds a UUID slot to Avatar render state.
 */
@Mixin(AvatarRenderState.class)
public class AvatarRenderStateMixin implements PacksPlusStateExtension {
    /**
     * Marked unique so the added field cannot clash with the target class's own fields.
     */
    @Unique
    private UUID brivarex$uuid;

    @Override
    public UUID brivarex$getUUID() {
        return brivarex$uuid;
    }

    @Override
    public void brivarex$setUUID(UUID uuid) {
        brivarex$uuid = uuid;
    }
}
