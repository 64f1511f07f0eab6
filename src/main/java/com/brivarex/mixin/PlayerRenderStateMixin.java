package com.brivarex.mixin;

import com.brivarex.PacksPlusStateExtension;

import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10055;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

@Environment(EnvType.CLIENT)
@Mixin(class_10055.class)
public class PlayerRenderStateMixin implements PacksPlusStateExtension {
	/**
	 * Per-instance slot added to the render state. It stays null until the renderer mixin sets it,
	 * so readers must handle null.
	 */
	@Unique
	private UUID brivarex$uuid;

	@Override
	public UUID brivarex$getUUID() {
		return this.brivarex$uuid;
	}

	@Override
	public void brivarex$setUUID(UUID uuid) {
		this.brivarex$uuid = uuid;
	}
}
