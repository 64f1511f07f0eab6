/*
 * After the title screen builds its widgets, adds a 20-pixel icon button that opens
 * BrivaRexScreen, starting 6 pixels from the bottom-left corner. If that square overlaps a visible
 * widget, the button moves up in 24-pixel steps, at most four times. It is placed at the last spot
 * tried even if that spot still overlaps.
 */
package com.brivarex.mixin;

import com.brivarex.BrivaRexIconButton;
import com.brivarex.BrivaRexScreen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.TitleScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Adds a BrivaRex shortcut button in the bottom-left corner of the title screen. */
@Mixin(TitleScreen.class)
public class TitleScreenMixin {

    private static final int SIZE = 20;
    private static final int MARGIN = 6;

    @Inject(method = "init", at = @At("TAIL"))
    private void brivarex$addTitleButton(CallbackInfo ci) {
        TitleScreen self = (TitleScreen) (Object) this;
        int x = MARGIN;
        // For example, a screen 240 high gives a first y of 214.
        int y = self.height - SIZE - MARGIN;
        // Move up while the spot overlaps an existing widget
        for (int attempt = 0; attempt < 4 && brivarex$occupied(self, x, y); attempt++) {
            // Each step is the button height plus a 4-pixel gap, so four moves put y 96 pixels
            // above the start.
            y -= SIZE + 4;
        }
        BrivaRexIconButton btn = new BrivaRexIconButton(x, y, SIZE, () -> {
            Minecraft mc = Minecraft.getInstance();
            if (mc != null) mc.setScreenAndShow(new BrivaRexScreen());
        });
        ((ScreenAccessor) self).invokeAddRenderableWidget(btn);
    }

    private static boolean brivarex$occupied(TitleScreen self, int x, int y) {
        for (GuiEventListener child : self.children()) {
            // Only visible widgets count, so hidden ones may be covered.
            if (child instanceof AbstractWidget w && w.visible) {
                // Rectangle overlap with exclusive edges, so a widget that only touches the
                // square's edge does not count as occupied.
                boolean overlapX = x < w.getX() + w.getWidth() && x + SIZE > w.getX();
                boolean overlapY = y < w.getY() + w.getHeight() && y + SIZE > w.getY();
                if (overlapX && overlapY) return true;
            }
        }
        return false;
    }
}
