package com.brivarex.plus;

import java.util.Optional;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;

/**
 * Trial preview countdown, drawn as a small pill in the top-right corner while
 * a trial drop is loaded; renders only on the in-game HUD (not behind GUIs).
 */
public final class PlusHud {
    private static final int TEXT_COLOR = 0xFFF5F7F7;
    private static final int URGENT_COLOR = 0xFFEF4444; // red when under a minute left
    private static final int BG_COLOR = 0xB00E1013;
    private static final int MARGIN = 6;

    private PlusHud() {
    }

    public static void register() {
        HudElementRegistry.addLast(Identifier.fromNamespaceAndPath("brivarex", "plus_trial_countdown"),
                (GuiGraphicsExtractor gui, DeltaTracker tickCounter) -> {
                    try {
                        render(gui);
                    } catch (Throwable ignored) {
                    }
                });
    }

    private static void render(GuiGraphicsExtractor gui) {
        Minecraft mc = Minecraft.getInstance();
        if (mc == null || mc.player == null) return;
        // The countdown is skipped while any screen is open.
        if (mc.gui.screen() != null) return; // HUD elements are hidden behind GUIs

        // Only the first loaded trial lease is shown; there is no set order if several trial
        // leases exist.
        Optional<PlusLease> trial = PlusDropManager.get().getTrialLease();
        if (trial.isEmpty()) return;
        PlusLease lease = trial.get();

        String text = lease.packName + " · " + lease.remainingClock() + " left";
        int width = mc.font.width(text);
        // Right-aligned: the text ends 2 × MARGIN (12 px) from the right edge, and the pill adds 4
        // px of padding on each side.
        int x = gui.guiWidth() - width - MARGIN * 2;
        int y = MARGIN;

        // Background pill behind the text so it reads over any world/sky.
        gui.fill(x - 4, y - 3, x + width + 4, y + 12, BG_COLOR);
        // The colour turns red at 60 000 ms (one minute) left or less.
        int color = lease.remainingMs() <= 60_000L ? URGENT_COLOR : TEXT_COLOR;
        gui.text(mc.font, text, x, y, color, true);
    }
}
