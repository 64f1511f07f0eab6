/*
 * A square widget that draws a rounded background and outline, the mod icon inset by 2 px, and a
 * small red dot whenever the shared sync manager reports that something needs attention. Hover or
 * focus switches the fill and outline colours. The tooltip text is chosen once when the button is
 * built, while the dot is checked again every frame. A click runs the supplied callback.
 */
package com.brivarex;

import com.brivarex.ui.BrivaRexTheme;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/**
 * Small square button carrying the BrivaRex mark (from gui/menu_button.png), for
 * spots where a text button won't fit. The tooltip reflects whether setup needs attention.
 */
public class BrivaRexIconButton extends AbstractWidget {

    private static final Identifier ICON =
            Identifier.fromNamespaceAndPath("brivarex", "textures/gui/menu_button.png");
    private static final int TEX_SIZE = 256;
    private final Runnable onPress;

    public BrivaRexIconButton(int x, int y, int size, Runnable onPress) {
        super(x, y, size, size, Component.literal("BrivaRex"));
        this.onPress = onPress;
        // Evaluated only at construction, so the tooltip text can lag behind the dot until the
        // button is created again.
        setTooltip(Tooltip.create(Component.literal(
                BrivaRexClient.getSyncManager().needsAttention()
                        ? "BrivaRex — setup needs attention"
                        : "BrivaRex — packs, Packs+ and settings")));
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor gui, int mouseX, int mouseY, float partialTick) {
        boolean hot = isHoveredOrFocused();
        int radius = BrivaRexTheme.RADIUS;
        BrivaRexTheme.roundedRect(gui, getX(), getY(), getWidth(), getHeight(), radius,
                hot ? BrivaRexTheme.SURFACE_HI_2 : BrivaRexTheme.SECONDARY);
        BrivaRexTheme.roundedOutline(gui, getX(), getY(), getWidth(), getHeight(), radius,
                hot ? BrivaRexTheme.GREEN : BrivaRexTheme.BORDER);
        int inset = 2;
        // A 20 px button draws a 16 px icon, leaving a 2 px border on each side.
        int iconSize = getWidth() - inset * 2;
        gui.blit(RenderPipelines.GUI_TEXTURED, ICON,
                getX() + inset, getY() + inset, 0.0F, 0.0F,
                iconSize, iconSize, TEX_SIZE, TEX_SIZE, TEX_SIZE, TEX_SIZE);
        // Unread dot when something needs attention.
        if (BrivaRexClient.getSyncManager().needsAttention()) {
            // The dot sits at the top-right corner: a 3x3 red square inside a 5x5 dark square that
            // acts as a 1 px border.
            int dx = getX() + getWidth() - 4;
            int dy = getY() + 1;
            gui.fill(dx - 1, dy - 1, dx + 4, dy + 4, 0xFF131417);
            gui.fill(dx, dy, dx + 3, dy + 3, BrivaRexTheme.RED);
        }
    }

    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        // A null callback makes the click do nothing.
        if (onPress != null) onPress.run();
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        this.defaultButtonNarrationText(output);
    }
}
