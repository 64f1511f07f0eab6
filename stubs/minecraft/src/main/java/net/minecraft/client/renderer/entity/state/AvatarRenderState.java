// Stand-in for Minecraft's AvatarRenderState: what a player's renderer extracted for one frame.
package net.minecraft.client.renderer.entity.state;

import net.minecraft.network.chat.Component;

public class AvatarRenderState {
    public Component nameTag;
}
