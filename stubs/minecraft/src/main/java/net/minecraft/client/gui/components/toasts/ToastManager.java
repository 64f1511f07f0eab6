// Stand-in for Minecraft's ToastManager: each frame it updates and draws the active toasts, drops the
// hidden ones, and shows each toast once, the first time it is drawn, as the text it drew.
package net.minecraft.client.gui.components.toasts;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.loader.impl.launch.HostOutput;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

public class ToastManager {
    private final List<Active> toasts = new ArrayList<>();

    public void addToast(Toast toast) {
        toasts.add(new Active(toast, System.currentTimeMillis()));
    }

    public double getNotificationDisplayTimeMultiplier() {
        // Fixed here; the game reads it from the notification display time option.
        return 1.0;
    }

    /** Called by the game once per frame, on the game thread. */
    public void render(Font font) {
        toasts.removeIf(a -> {
            long elapsed = System.currentTimeMillis() - a.start;
            a.toast.update(this, elapsed);
            if (a.toast.getWantedVisibility() == Toast.Visibility.HIDE) return true;
            GuiGraphicsExtractor gui = new GuiGraphicsExtractor(a.toast.width());
            a.toast.extractRenderState(gui, font, elapsed);
            if (!a.shown) {
                a.shown = true;
                HostOutput.show("toast", String.join(" | ", gui.texts()));
            }
            return false;
        });
    }

    private static final class Active {
        final Toast toast;
        final long start;
        boolean shown;

        Active(Toast toast, long start) {
            this.toast = toast;
            this.start = start;
        }
    }
}
