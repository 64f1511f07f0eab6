/*
 * Shows the membership tenure ladder: a card with one row per TIERS entry, each showing its crown
 * texture, display name and required months. The row matching the registry's local tier is
 * highlighted only when the sync manager reports membership. Two buttons open the membership web
 * page, and Back returns to the screen given to the constructor. Geometry comes from compact(),
 * pad() and cardWidth(), which are recomputed from the current size in both init and render, so
 * buttons and card share one column.
 */
package com.brivarex;

import com.brivarex.ui.BrivaRexButton;
import com.brivarex.ui.BrivaRexTheme;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Util;

/**
 * "Packs+ Tenure" — the tier list.
 *
 * A card listing the five tenure tiers with their crown art and the months
 * each one needs. The currently-held tier comes from the
 * {@link PacksPlusRegistry} snapshot and is highlighted.
 */
public class BrivaRexTiersScreen extends Screen {

    // ── Layout constants ────────────────────────────────────────────────
    private static final int LINE_HEIGHT    = 12;
    private static final int BUTTON_HEIGHT  = 20;
    /**
     * Vertical step between tier rows; the card height and the highlight band are both derived
     * from it.
     */
    private static final int ROW_HEIGHT     = 20;

    private static final int CARD_MAX_WIDTH = 340;

    // Tier list geometry.
    private static final int ICON           = 16;
    /**
     * Crown textures are addressed as 128-square images and drawn whole into ICON-sized squares.
     */
    private static final int TEX = 128;

    // ── Colours ─────────────────────────────────────────────────────────
    private static final int TITLE_COLOR    = 0xFFF5F7F9; // near white
    private static final int BODY_COLOR     = 0xFFF5F7F9; // near white
    private static final int MUTED_COLOR    = 0xFFA4A8AF; // grey
    private static final int OK_COLOR       = 0xFF00B830; // green

    /**
     * Translucent fill drawn behind the current tier's row, under its outline.
     */
    private static final int ROW_CURRENT_BG = 0x2B00B830; // faint green wash

    /**
     * Each entry holds a texture key, a display name and the required tenure, listed top to
     * bottom. The key must match both the texture file suffix and the registry's tier strings,
     * which are compared case-insensitively.
     */
    private static final String[][] TIERS = {
        { "bronze",  "Bronze",  "1 month" },
        { "silver",  "Silver",  "3 months" },
        { "gem",     "Gem",     "6 months" },
        { "emerald", "Emerald", "12 months" },
        { "gold",    "Gold",    "24 months" },
    };

    /**
     * The screen that onClose returns to.
     */
    private final Screen parent;

    public BrivaRexTiersScreen(Screen parent) {
        super(Component.literal("Packs+ Tenure"));
        this.parent = parent;
    }

    private static Identifier tierTexture(String tier) {
        // Concatenates the key unchecked; it is only called with keys from TIERS.
        return Identifier.fromNamespaceAndPath("brivarex", "textures/nametag/packsplus_" + tier + ".png");
    }

    /** Short screens use a tighter layout. */
    private boolean compact() {
        // Screens below 300 pixels tall use reduced margins and drop the footnote's second line.
        return this.height < 300;
    }

    private int pad() {
        // Serves as both the title's top margin and the Back button's bottom margin.
        return compact() ? 8 : 20;
    }

    private int cardWidth() {
        return Math.min(CARD_MAX_WIDTH, this.width - 16);
    }

    // ── Init ────────────────────────────────────────────────────────────

    @Override
    protected void init() {
        super.init();

        int cardW = cardWidth();
        int left = this.width / 2 - cardW / 2;

        int gap = 6;
        int halfW = (cardW - gap) / 2;
        // For example, a height of 400 gives pad 20, doneY 360 and actionY 336.
        int doneY = this.height - pad() - BUTTON_HEIGHT;
        int actionY = doneY - BUTTON_HEIGHT - 4;

        // Read once at init, so the first button's label and style stay fixed until the screen is
        // rebuilt.
        boolean member = BrivaRexClient.getSyncManager().isPacksPlus();

        // Get Packs+ / Manage — opens the Packs+ page in the browser.
        addRenderableWidget(new BrivaRexButton(
            left, actionY, halfW, BUTTON_HEIGHT,
            Component.literal(member ? "Manage Packs+" : "Get Packs+"),
            member ? BrivaRexButton.Style.SECONDARY : BrivaRexButton.Style.PRIMARY,
            () -> Util.getPlatform().openUri("https://portal.example/packs-plus")
        ));

        addRenderableWidget(BrivaRexButton.secondary(
            left + halfW + gap, actionY, halfW, BUTTON_HEIGHT, "How it works",
            () -> Util.getPlatform().openUri("https://portal.example/packs-plus")
        ));

        addRenderableWidget(BrivaRexButton.secondary(
            left, doneY, cardW, BUTTON_HEIGHT, "Back", this::onClose
        ));
    }

    @Override
    public void onClose() {
        // Does nothing when the screen has no Minecraft instance.
        if (this.minecraft != null) {
            // Returns to the parent screen instead of closing to the game.
            this.minecraft.setScreenAndShow(parent);
        }
    }

    // ── Render ──────────────────────────────────────────────────────────

    @Override
    public void extractRenderState(GuiGraphicsExtractor gui, int mouseX, int mouseY, float partialTick) {
        // Widgets render via super.
        super.extractRenderState(gui, mouseX, mouseY, partialTick);

        int cx = this.width / 2;
        int cardW = cardWidth();
        int left = cx - cardW / 2;
        int y = pad();

        // Title + subtitle.
        drawCentered(gui, Component.literal("Packs+ Tenure"), cx, y, TITLE_COLOR);
        y += LINE_HEIGHT + 2;
        drawCentered(gui, Component.literal("Your crown grows the longer you stay subscribed."), cx, y, MUTED_COLOR);

        // Tier ladder — one row per tier, lighting up the player's current tier.
        y += LINE_HEIGHT + (compact() ? 4 : 8);
        // Left null for non-members, so no row is highlighted even if the registry holds a tier.
        String currentTier = BrivaRexClient.getSyncManager().isPacksPlus()
            ? PacksPlusRegistry.get().localTier()
            : null;
        // Read regardless of membership; a negative value drops the month count from the footnote.
        int months = PacksPlusRegistry.get().localMonths();

        // With five tiers this is 5 × 20 + 10 = 110 pixels, leaving 5 pixels above the first row
        // and below the last.
        int cardH = TIERS.length * ROW_HEIGHT + 10;
        BrivaRexTheme.card(gui, left, y, cardW, cardH);

        int rowY = y + 5;
        for (String[] tier : TIERS) {
            // A registry tier not found in TIERS highlights no row, although prettyTier still
            // names it Bronze in the footnote.
            boolean isCurrent = currentTier != null && tier[0].equalsIgnoreCase(currentTier);

            // Current-tier highlight band across the card.
            if (isCurrent) {
                // The band is inset 4 pixels from each side, starts one pixel above the row and is
                // 18 pixels tall.
                BrivaRexTheme.roundedRect(
                    gui, left + 4, rowY - 1, cardW - 8, ROW_HEIGHT - 2, BrivaRexTheme.RADIUS, ROW_CURRENT_BG);
                BrivaRexTheme.roundedOutline(
                    gui, left + 4, rowY - 1, cardW - 8, ROW_HEIGHT - 2, BrivaRexTheme.RADIUS, 0x8000B830);
            }

            // The tier's crown art.
            gui.blit(RenderPipelines.GUI_TEXTURED, tierTexture(tier[0]),
                left + 10, rowY, 0, 0, ICON, ICON, TEX, TEX, TEX, TEX);

            // Tier name.
            int nameX = left + 10 + ICON + 8;
            // The 4-pixel drop centres the text beside the 16-pixel crown.
            gui.text(font, tier[1], nameX, rowY + 4, isCurrent ? OK_COLOR : BODY_COLOR, false);

            // Required tenure, right-aligned.
            String req = tier[2];
            int reqW = font.width(req);
            gui.text(font, req, left + cardW - 10 - reqW, rowY + 4, MUTED_COLOR, false);

            rowY += ROW_HEIGHT;
        }

        // Footnote: where the player stands.
        y += cardH + (compact() ? 4 : 8);
        String standing;
        int standingColor;
        if (!BrivaRexClient.getSyncManager().isPacksPlus()) {
            standing = "Not a member yet — every crown starts at Bronze.";
            standingColor = MUTED_COLOR;
        } else if (months >= 0) {
            standing = "You: " + prettyTier(currentTier) + " · " + months
                + (months == 1 ? " month" : " months") + " subscribed";
            standingColor = OK_COLOR;
        } else {
            standing = "You: " + prettyTier(currentTier);
            standingColor = OK_COLOR;
        }
        drawCentered(gui, Component.literal(standing), cx, y, standingColor);
        if (!compact()) {
            drawCentered(gui,
                Component.literal("Crowns show on your nametag and in the tab list, to everyone with the mod."),
                cx, y + LINE_HEIGHT + 2, MUTED_COLOR);
        }
    }

    /**
     * Maps a tier key to its display name case-insensitively; null, blank or unknown keys return
     * "Bronze".
     */
    private static String prettyTier(String tier) {
        if (tier == null || tier.isBlank()) return "Bronze";
        for (String[] t : TIERS) {
            if (t[0].equalsIgnoreCase(tier)) return t[1];
        }
        return "Bronze";
    }

    private void drawCentered(GuiGraphicsExtractor gui, Component text, int centerX, int y, int color) {
        gui.text(font, text, centerX - font.width(text) / 2, y, color, true);
    }
}
