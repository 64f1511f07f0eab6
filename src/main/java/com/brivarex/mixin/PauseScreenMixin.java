/*
 * After the pause screen builds its widgets, adds a 20-pixel icon button that opens
 * BrivaRexScreen. It goes to the right of the highest button at least 150 pixels wide. With no
 * such button it goes to the right of the disconnect button, and failing that in the bottom-right
 * corner, 8 pixels from each edge.
 */
package com.brivarex.mixin;

import com.brivarex.BrivaRexIconButton;
import com.brivarex.BrivaRexScreen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.PauseScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(PauseScreen.class)
public class PauseScreenMixin {
    @Shadow private Button disconnectButton;

    @Inject(method = "init", at = @At("TAIL"))
    private void brivarex$addButton(CallbackInfo ci) {
        PauseScreen self = (PauseScreen) (Object) this;
        // Adds nothing when the screen is not showing the pause menu.
        if (!self.showsPauseMenu()) return;
        // Anchor next to the topmost wide button
        Button anchor = null;
        for (GuiEventListener child : self.children()) {
            if (child instanceof Button b) {
                // Strict less-than keeps the first button found when two share the same Y.
                if (b.getWidth() >= 150 && (anchor == null || b.getY() < anchor.getY())) anchor = b;
            }
        }
        int size = 20;
        int x;
        int y;
        if (anchor != null) {
            // A 4-pixel gap separates the icon from the anchor, e.g. an anchor at x 102 and 200
            // wide puts the icon at x 306, level with the anchor's top.
            x = anchor.getX() + anchor.getWidth() + 4;
            y = anchor.getY();
        } else if (disconnectButton != null) {
            x = disconnectButton.getX() + disconnectButton.getWidth() + 4;
            y = disconnectButton.getY();
        } else {
            // Fallback corner: on a 320 by 240 screen this gives x 292 and y 212.
            x = self.width - size - 8;
            y = self.height - size - 8;
        }
        BrivaRexIconButton btn = new BrivaRexIconButton(x, y, size, () -> {
            Minecraft mc = Minecraft.getInstance();
            if (mc != null) mc.setScreenAndShow(new BrivaRexScreen());
        });
        ((ScreenAccessor) self).invokeAddRenderableWidget(btn);
    }
}
