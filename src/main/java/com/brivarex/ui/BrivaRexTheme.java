/*
 * Holds the palette and sizes for the custom UI and draws rounded shapes out of one-pixel-high
 * fills, one per row. Each row's horizontal inset comes from cornerInset, a circle-based indent
 * for the top and bottom r rows, after clampRadius limits the radius to half the shorter side.
 * Rectangles, outlines, left accents, pills and shadows all use that row loop. card layers shadow,
 * fill, outline and an edge line, in that order.
 */
package com.brivarex.ui;

import net.minecraft.client.gui.GuiGraphicsExtractor;

public final class BrivaRexTheme {
    private BrivaRexTheme() {}

    // Surfaces
    public static final int BG = 0xF0131417;
    public static final int SURFACE = 0xD91B1C1F;
    public static final int SURFACE_HI = 0xFF242528;
    public static final int SURFACE_HI_2 = 0xFF2A2C2F;
    public static final int CARD = 0xFF1D1F22;

    // Hairlines / controls
    public static final int SECONDARY = 0xFF27282B;
    public static final int BORDER = 0xFF34373B;
    public static final int BORDER_HI = 0xFF42454B;

    // Text
    public static final int TEXT = 0xFFF5F7F9;
    public static final int TEXT_MUTED = 0xFFA4A8AF;

    // Accents
    public static final int GREEN = 0xFF00B830;
    public static final int GREEN_DEEP = 0xFF00AD2D;
    public static final int GREEN_HOVER = 0xFF00D138;
    public static final int GREEN_TEXT = 0xFF041107;
    public static final int AMBER = 0xFFE49E22;
    public static final int RED = 0xFFEA3C3F;
    public static final int INDIGO = 0xFF6A6BD6;

    // Effects
    public static final int EDGE_HIGHLIGHT = 0x1FFFFFFF;

    public static final int RADIUS = 6;
    public static final int RADIUS_CARD = 8;

    public static void roundedRect(GuiGraphicsExtractor gui, int x, int y, int w, int h, int radius, int color) {
        // Zero or negative sizes draw nothing.
        if (w <= 0 || h <= 0) return;
        int r = clampRadius(radius, w, h);
        for (int row = 0; row < h; row++) {
            int inset = cornerInset(row, h, r);
            gui.fill(x + inset, y + row, x + w - inset, y + row + 1, color);
        }
    }

    public static void roundedOutline(GuiGraphicsExtractor gui, int x, int y, int w, int h, int radius, int color) {
        if (w <= 0 || h <= 0) return;
        int r = clampRadius(radius, w, h);
        int prevInset = -1;
        for (int row = 0; row < h; row++) {
            int inset = cornerInset(row, h, r);
            // The first and last rows are drawn as full lines between the insets.
            if (row == 0 || row == h - 1) {
                gui.fill(x + inset, y + row, x + w - inset, y + row + 1, color);
            } else {
                // Each side gets a run as wide as the change in inset from the row above, plus
                // one, so steep parts of the curve have no gaps. With r=6 the top insets are
                // 3,2,1,0,0,0, so row 1 draws 2 pixels per side.
                int run = prevInset >= 0 ? Math.max(1, Math.abs(prevInset - inset) + 1) : 1;
                // Caps the run at half the inner width so the left and right segments do not cross
                // on narrow shapes.
                run = Math.min(run, Math.max(1, (w - inset * 2) / 2));
                gui.fill(x + inset, y + row, x + inset + run, y + row + 1, color);
                gui.fill(x + w - inset - run, y + row, x + w - inset, y + row + 1, color);
            }
            prevInset = inset;
        }
    }

    /**
     * Follows the rounded left edge row by row, so a strip thickness pixels wide stays inside the
     * curve.
     */
    public static void leftAccent(GuiGraphicsExtractor gui, int x, int y, int w, int h, int radius, int thickness, int color) {
        if (w <= 0 || h <= 0) return;
        int r = clampRadius(radius, w, h);
        for (int row = 0; row < h; row++) {
            int inset = cornerInset(row, h, r);
            gui.fill(x + inset, y + row, x + inset + thickness, y + row + 1, color);
        }
    }

    public static void pill(GuiGraphicsExtractor gui, int x, int y, int w, int h, int color) {
        // Half the height as radius gives fully round ends; clampRadius also limits it to half the
        // width.
        roundedRect(gui, x, y, w, h, h / 2, color);
    }

    public static void card(GuiGraphicsExtractor gui, int x, int y, int w, int h) {
        card(gui, x, y, w, h, SURFACE, BORDER);
    }

    public static void card(GuiGraphicsExtractor gui, int x, int y, int w, int h, int fill, int border) {
        if (w <= 0 || h <= 0) return;
        shadow(gui, x, y, w, h, RADIUS_CARD);
        roundedRect(gui, x, y, w, h, RADIUS_CARD, fill);
        roundedOutline(gui, x, y, w, h, RADIUS_CARD, border);

        // Top highlight line to fake a glass edge.
        int inset = cornerInset(1, h, clampRadius(RADIUS_CARD, w, h));
        gui.fill(x + inset + 1, y + 1, x + w - inset - 1, y + 2, EDGE_HIGHLIGHT);
    }

    public static void shadow(GuiGraphicsExtractor gui, int x, int y, int w, int h, int radius) {
        // The same shape shifted two pixels down in translucent black, drawn first so the fill
        // covers all of it except the bottom strip.
        roundedRect(gui, x, y + 2, w, h, radius, 0x33000000);
    }

    private static int clampRadius(int radius, int w, int h) {
        // For example, radius 8 on a 10-pixel-high shape becomes 5.
        return Math.max(0, Math.min(radius, Math.min(w, h) / 2));
    }

    private static int cornerInset(int row, int h, int r) {
        if (r <= 0) return 0;
        int dy;
        if (row < r) {
            // Top rows count down toward 0 at the straight section and bottom rows count up from
            // it, so both ends get the same indents, mirrored.
            dy = r - row - 1;
        } else if (row >= h - r) {
            dy = row - (h - r);
        } else {
            return 0;
        }
        // The inset is r minus the circle's half-width at height dy, rounded. For r=6 and dy=5
        // that is 6-√11≈2.68, giving 3.
        double dx = r - Math.sqrt(Math.max(0, (double) r * r - (double) dy * dy));
        return (int) Math.round(dx);
    }
}
