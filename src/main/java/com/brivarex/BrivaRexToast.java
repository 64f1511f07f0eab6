package com.brivarex;

import com.brivarex.ui.BrivaRexTheme;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.toasts.Toast;
import net.minecraft.client.gui.components.toasts.ToastManager;

/**
 * In-game toast notification. Shown via {@link BrivaRexToasts}; see that
 * class for the public entry points.
 */
public class BrivaRexToast implements Toast {

    // ── Layout ──────────────────────────────────────────
    private static final int WIDTH         = 220;
    private static final int HEIGHT        = 36;
    private static final int ACCENT_WIDTH  = 3;
    private static final int CONTENT_X     = 11;
    private static final int TITLE_Y       = 7;
    private static final int MESSAGE_Y     = 19;
    private static final int RADIUS        = 6;

    // ── Colors ──────────────────────────────────────────
    private static final int BG_COLOR      = 0xF21B1C1F;
    private static final int BORDER_COLOR  = 0xFF34373B;
    private static final int TITLE_COLOR   = 0xFFF5F7F9; // near white
    private static final int MESSAGE_COLOR = 0xFFA4A8AF; // grey

    /** Visual category driving the accent color. */
    public enum Type {
        INFO(0xFF00949B),
        SUCCESS(0xFF00B830),
        WARNING(0xFFE49E22),
        ERROR(0xFFEA3C3F),
        /** Announcement / promotion. */
        PROMO(0xFF6A6BD6);

        final int accentColor;
        Type(int accentColor) { this.accentColor = accentColor; }
    }

    private final Type type;
    private final String title;
    private final String message;
    private final long displayMs;

    // Shown until the display time runs out.
    private Toast.Visibility visibility = Toast.Visibility.SHOW;
    // The game's notification time multiplier, taken on each update.
    private double displayMultiplier = 1.0;

    /**
     * @param type      accent category (drives the left-edge stripe color)
     * @param title     header text
     * @param message   optional second line — may be {@code null} or empty
     * @param displayMs on-screen duration in milliseconds (clamped to ≥ 1000)
     */
    public BrivaRexToast(Type type, String title, String message, long displayMs) {
        this.type = type != null ? type : Type.INFO;
        this.title = title != null ? title : "";
        this.message = message;
        // Durations under one second are raised to 1000 ms, so even 0 or negative values still
        // show briefly.
        this.displayMs = Math.max(1000, displayMs);
    }

    @Override
    public int width() {
        return WIDTH;
    }

    @Override
    public int height() {
        return HEIGHT;
    }

    @Override
    public Toast.Visibility getWantedVisibility() {
        return visibility;
    }

    @Override
    public void update(ToastManager toastManager, long elapsedMs) {
        // Elapsed time is divided by the game's notification time multiplier, so a larger
        // multiplier keeps the toast up longer.
        displayMultiplier = toastManager.getNotificationDisplayTimeMultiplier();
        double displayed = elapsedMs / displayMultiplier;
        // Once hidden, the toast never switches back to SHOW.
        if (displayed >= displayMs) {
            visibility = Toast.Visibility.HIDE;
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor gui,
                                   Font font,
                                   long elapsedMs) {
        // 1) Card background at origin (0,0).
        BrivaRexTheme.roundedRect(gui, 0, 0, WIDTH, HEIGHT, RADIUS, BG_COLOR);
        BrivaRexTheme.roundedOutline(gui, 0, 0, WIDTH, HEIGHT, RADIUS, BORDER_COLOR);

        // 2) Top highlight line.
        gui.fill(RADIUS, 1, WIDTH - RADIUS, 2, BrivaRexTheme.EDGE_HIGHLIGHT);

        // 3) Left-edge accent stripe in the type color.
        BrivaRexTheme.leftAccent(gui, 0, 0, WIDTH, HEIGHT, RADIUS, ACCENT_WIDTH, type.accentColor);

        // 4) Text.
        String safeTitle = font.plainSubstrByWidth(title, WIDTH - CONTENT_X - RADIUS);
        gui.text(font, safeTitle, CONTENT_X, TITLE_Y, TITLE_COLOR, false);
        if (message != null && !message.isEmpty()) {
            String safeMsg = font.plainSubstrByWidth(message, WIDTH - CONTENT_X - RADIUS);
            gui.text(font, safeMsg, CONTENT_X, MESSAGE_Y, MESSAGE_COLOR, false);
        }

        // 5) Progress bar at the bottom — shows remaining display time.
        double progress = Math.min(1.0, elapsedMs / (displayMs * displayMultiplier));
        int barLeft = ACCENT_WIDTH + 1;
        int barRight = WIDTH - RADIUS;
        // The bar shrinks from its right end; at half the time it spans about (214 - 4) / 2 = 105
        // px.
        int barEnd = barLeft + (int) ((barRight - barLeft) * (1.0 - progress));
        // Keeps the accent RGB and sets alpha to 0x99 so the bar is dimmer than the stripe.
        int barColor = (type.accentColor & 0x00FFFFFF) | 0x99000000;
        gui.fill(barLeft, HEIGHT - 3, barEnd, HEIGHT - 2, barColor);
    }
}
