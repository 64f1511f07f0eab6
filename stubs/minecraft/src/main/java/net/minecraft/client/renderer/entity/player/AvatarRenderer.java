// Stand-in for Minecraft's AvatarRenderer: extracts a player's nametag into its render state.
package net.minecraft.client.renderer.entity.player;

import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.world.entity.Avatar;

public class AvatarRenderer {
    public void extractRenderState(Avatar avatar, AvatarRenderState state, float partialTick) {
        // Always set here; the game sets it only when the name should show.
        state.nameTag = avatar.getName();
    }
}
