package com.brivarex;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.toasts.ToastManager;

/**
 * Convenience façade for pushing {@link BrivaRexToast}s into the game's toast
 * stack. The actual add is always scheduled via {@code mc.execute}, so the
 * methods may be called from any thread.
 */
public final class BrivaRexToasts {

    private BrivaRexToasts() {}

    private static final long DEFAULT_DISPLAY_MS = 5000;

    /** Show an info toast with the default duration (5 s). */
    public static void show(String title, String message) {
        show(BrivaRexToast.Type.INFO, title, message, DEFAULT_DISPLAY_MS);
    }

    /** Show an info toast with caller-specified duration in milliseconds. */
    public static void show(String title, String message, long displayMs) {
        show(BrivaRexToast.Type.INFO, title, message, displayMs);
    }

    /** Show a toast with explicit type and the default duration (5 s). */
    public static void show(BrivaRexToast.Type type, String title, String message) {
        show(type, title, message, DEFAULT_DISPLAY_MS);
    }

    /**
     * Show a toast with explicit type + duration. Does nothing for a null or
     * blank title; the add is scheduled via {@code Minecraft.execute}.
     *
     * @param type       controls the accent color (info / success / warning / error / promo)
     * @param title      header text
     * @param message    optional second line — may be {@code null} or empty
     * @param displayMs  on-screen duration in ms (clamped to ≥ 1000)
     */
    public static void show(BrivaRexToast.Type type, String title, String message, long displayMs) {
        // A blank title creates no toast at all, not even one with an empty header.
        if (title == null || title.isBlank()) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc == null) return;

        // A blank message is turned into null so the toast draws only a title line.
        String safeMessage = (message == null || message.isBlank()) ? null : message;

        // The add is posted to the client thread, so it is safe to call from sync or network
        // threads; the toast manager is fetched inside the task.
        mc.execute(() -> {
            ToastManager toasts = mc.gui.toastManager();
            if (toasts == null) return;
            toasts.addToast(new BrivaRexToast(type, title, safeMessage, displayMs));
        });
    }
}
