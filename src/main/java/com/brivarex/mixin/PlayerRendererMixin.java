package com.brivarex.mixin;

import com.brivarex.PacksPlusRegistry;
import com.brivarex.PacksPlusStateExtension;

import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10055;
import net.minecraft.class_1007;
import net.minecraft.class_1657;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(class_1007.class)
public class PlayerRendererMixin {
	/**
	 * Runs at TAIL so the state is fully extracted before the UUID is attached and field_53337 is
	 * replaced.
	 */
	@Inject(method = "extractRenderState(Lnet/minecraft/world/entity/Player;Lnet/minecraft/client/renderer/entity/state/PlayerRenderState;F)V", at = @At("TAIL"))
	private void brivarex$captureUUID(class_1657 avatar, class_10055 state, float partialTick, CallbackInfo ci) {
		java.util.UUID uuid = avatar.method_5667();
		if (state instanceof PacksPlusStateExtension ext) {
			ext.brivarex$setUUID(uuid);
		}
		// Noted for every extracted player, even when the state lacks the extension.
		PacksPlusRegistry.get().noteVisible(uuid);
		// Only an existing value is decorated. A null field_53337 stays null.
		if (state.field_53337 != null) {
			state.field_53337 = PacksPlusRegistry.get().decorate(state.field_53337, uuid);
		}
	}
}
