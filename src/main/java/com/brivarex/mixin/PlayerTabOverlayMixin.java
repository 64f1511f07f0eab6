/*
 * Intercepts the name the tab list shows for each player. It records that player's UUID as visible
 * in PacksPlusRegistry and lets the registry replace the displayed text.
 */
package com.brivarex.mixin;

import com.mojang.authlib.GameProfile;
import com.brivarex.PacksPlusRegistry;

import java.util.UUID;

import net.minecraft.client.gui.components.PlayerTabOverlay;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Decorates tablist entries through PacksPlusRegistry. */
@Mixin(PlayerTabOverlay.class)
public class PlayerTabOverlayMixin {

    @Inject(method = "getNameForDisplay", at = @At("RETURN"), cancellable = true)
    private void brivarex$decorateTabName(PlayerInfo info, CallbackInfoReturnable<Component> cir) {
        // A null info, profile or id each leaves the vanilla name untouched and records nothing.
        if (info == null) {
            return;
        }
        GameProfile profile = info.getProfile();
        if (profile == null) {
            return;
        }
        UUID uuid = profile.id();
        if (uuid == null) {
            return;
        }
        // noteVisible runs before decorate for every entry with an id, whether or not its name
        // ends up changed.
        PacksPlusRegistry.get().noteVisible(uuid);
        Component original = cir.getReturnValue();
        Component decorated = PacksPlusRegistry.get().decorate(original, uuid);
        // Reference comparison, so the return value is replaced only when decorate hands back a
        // different object.
        if (decorated != original) {
            cir.setReturnValue(decorated);
        }
    }
}
