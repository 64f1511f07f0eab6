/*
 * Draws a clickable widget as a rounded rectangle with a centred, width-trimmed label in one of
 * three colour styles, and runs a supplied action on click. Each frame picks fill, border and text
 * colours from the current style and the hover or focus state. When the widget is inactive, all of
 * those choices are then overridden. The factory methods wrap plain strings as literal components,
 * and style and text can both be changed after creation.
 */
package com.brivarex.ui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * Flat rounded button; the primary style gets a top edge highlight.
 */
public class BrivaRexButton extends AbstractWidget {
    /**
     * PRIMARY is solid green with dark text and a top edge line. DANGER keeps a dark fill with a
     * red border and label. SECONDARY uses neutral greys.
     */
    public enum Style { PRIMARY, SECONDARY, DANGER }

    private final Runnable onPress;
    /**
     * Not final so setStyle can switch it, for example to DANGER; the change shows on the next
     * frame.
     */
    private Style style;

    public BrivaRexButton(int x, int y, int width, int height, Component message, Style style, Runnable onPress) {
        super(x, y, width, height, message);
        this.style = style;
        this.onPress = onPress;
    }

    public static BrivaRexButton primary(int x, int y, int w, int h, String text, Runnable onPress) {
        return new BrivaRexButton(x, y, w, h, Component.literal(text), Style.PRIMARY, onPress);
    }

    public static BrivaRexButton secondary(int x, int y, int w, int h, String text, Runnable onPress) {
        return new BrivaRexButton(x, y, w, h, Component.literal(text), Style.SECONDARY, onPress);
    }

    public static BrivaRexButton danger(int x, int y, int w, int h, String text, Runnable onPress) {
        return new BrivaRexButton(x, y, w, h, Component.literal(text), Style.DANGER, onPress);
    }

    public void setStyle(Style style) {
        this.style = style;
    }

    public void setText(String text) {
        setMessage(Component.literal(text));
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor gui, int mouseX, int mouseY, float partialTick) {
        // Hover only lights the button while it is active, so an inactive button never shows hover
        // colours.
        boolean hot = isHoveredOrFocused() && active;
        int radius = BrivaRexTheme.RADIUS;
        int fill;
        int border;
        int textColor;
        boolean glow = false;

        switch (style) {
            case PRIMARY -> {
                fill = hot ? BrivaRexTheme.GREEN_HOVER : BrivaRexTheme.GREEN;
                border = fill;
                textColor = BrivaRexTheme.GREEN_TEXT;
                glow = true;
            }
            case DANGER -> {
                fill = hot ? 0xFF2E1618 : BrivaRexTheme.SECONDARY;
                border = BrivaRexTheme.RED;
                textColor = BrivaRexTheme.RED;
            }
            // SECONDARY is the only remaining style, so it takes this branch.
            default -> {
                fill = hot ? BrivaRexTheme.SURFACE_HI_2 : BrivaRexTheme.SECONDARY;
                border = hot ? BrivaRexTheme.BORDER_HI : BrivaRexTheme.BORDER;
                textColor = BrivaRexTheme.TEXT;
            }
        }

        // Runs after the switch so it replaces any style's colours and removes the edge line.
        if (!active) {
            fill = BrivaRexTheme.CARD;
            border = BrivaRexTheme.BORDER;
            textColor = BrivaRexTheme.TEXT_MUTED;
            glow = false;
        }

        BrivaRexTheme.roundedRect(gui, getX(), getY(), getWidth(), getHeight(), radius, fill);
        BrivaRexTheme.roundedOutline(gui, getX(), getY(), getWidth(), getHeight(), radius, border);
        if (glow) {
            // The highlight spans the width minus the corner radius on each side and sits one
            // pixel below the top, inside the rounded outline.
            gui.fill(getX() + radius, getY() + 1, getX() + getWidth() - radius, getY() + 2,
                    BrivaRexTheme.EDGE_HIGHLIGHT);
        }

        Minecraft mc = Minecraft.getInstance();
        String label = getMessage().getString();
        // Leaves four pixels of padding per side; a longer label is cut to fit with no ellipsis,
        // so an 80-wide button keeps 72 pixels of text.
        int maxWidth = getWidth() - 8;
        if (mc.font.width(label) > maxWidth) {
            label = mc.font.plainSubstrByWidth(label, maxWidth);
        }
        int textX = getX() + (getWidth() - mc.font.width(label)) / 2;
        // Assumes an 8-pixel text height; on a 20-pixel button the text starts 6 pixels down.
        int textY = getY() + (getHeight() - 8) / 2;
        gui.text(mc.font, label, textX, textY, textColor, false);
    }

    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        if (onPress != null) {
            onPress.run();
        }
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        defaultButtonNarrationText(output);
    }
}
