package com.brivarex.mixin;

import com.brivarex.PacksPlusRegistry;
import com.brivarex.PacksPlusStateExtension;

import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.world.entity.Avatar;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(AvatarRenderer.class)
public class PlayerRendererMixin {
	/**
	 * Runs at TAIL so the state is fully extracted before the UUID is attached and nameTag is
	 * replaced.
	 */
	@Inject(method = "extractRenderState(Lnet/minecraft/world/entity/Avatar;Lnet/minecraft/client/renderer/entity/state/AvatarRenderState;F)V", at = @At("TAIL"))
	private void brivarex$captureUUID(Avatar avatar, AvatarRenderState state, float partialTick, CallbackInfo ci) {
		UUID uuid = avatar.getUUID();
		if (state instanceof PacksPlusStateExtension ext) {
			ext.brivarex$setUUID(uuid);
		}
		// Noted for every extracted player, even when the state lacks the extension.
		PacksPlusRegistry.get().noteVisible(uuid);
		// Only an existing value is decorated. A null nameTag stays null.
		if (state.nameTag != null) {
			state.nameTag = PacksPlusRegistry.get().decorate(state.nameTag, uuid);
		}
	}
}
