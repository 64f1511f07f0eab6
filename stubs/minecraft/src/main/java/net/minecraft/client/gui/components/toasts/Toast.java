// Stand-in for Minecraft's Toast: a notification card in the corner of the screen.
package net.minecraft.client.gui.components.toasts;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

public interface Toast {
    int width();

    int height();

    Visibility getWantedVisibility();

    void update(ToastManager toastManager, long elapsedMs);

    void extractRenderState(GuiGraphicsExtractor gui, Font font, long elapsedMs);

    enum Visibility {
        SHOW, HIDE
    }
}
