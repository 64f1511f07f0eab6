/*
 * Shows the data-use question as a centred card of wrapped paragraphs above three buttons anchored
 * to the bottom edge. Either answer stores the choice through the shared sync manager and returns
 * to the parent screen. Button positions are set in init and text layout is rebuilt every frame,
 * both from the same width, height and compact-mode helpers, so they agree after a resize. Text
 * that does not fit above the buttons is cut at the card's bottom.
 */
package com.brivarex;

import com.brivarex.ui.BrivaRexButton;
import com.brivarex.ui.BrivaRexTheme;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Util;

/**
 * Prompt asking whether the player is okay with sharing anonymous usage data.
 * The choice is saved and closes the screen.
 */
public class BrivaRexConsentScreen extends Screen {

    private final Screen parent;

    public BrivaRexConsentScreen(Screen parent) {
        super(Component.literal("BrivaRex — Quick heads-up"));
        this.parent = parent;
    }

    private static final int LINE_HEIGHT = 12;
    private static final int BUTTON_HEIGHT = 20;
    private static final int CARD_MAX_WIDTH = 340;
    private static final int PARAGRAPH_GAP = 5;
    private static final int TITLE_COLOR = 0xFFF5F7F9;
    private static final int BODY_COLOR = 0xFFA4A8AF;

    private static final String[] PARAGRAPHS = {
            "BrivaRex collects a little anonymous usage info — session, device, pack stats, and your mod list — to improve the mod and build new versions and features.",
            "It's never sold or shared. Pack syncing itself always sends just the basics it needs: your username, UUID, and synced packs.",
            "Change this anytime in Esc → BrivaRex."
    };

    /**
     * Windows under 300 scaled pixels high switch to tighter padding and row gaps.
     */
    private boolean compact() { return height < 300; }
    private int pad() { return compact() ? 8 : 20; }
    private int rowGap() { return compact() ? 3 : 6; }
    /**
     * At most 340 wide, and always at least 8 px from each side on narrow windows.
     */
    private int cardWidth() { return Math.min(CARD_MAX_WIDTH, width - 16); }

    @Override
    protected void init() {
        super.init();
        int cardW = cardWidth();
        int left = width / 2 - cardW / 2;
        int gap = 6;
        // For a 340 wide card, halfW is (340 - 6) / 2 = 167, so the two halves plus the gap fill
        // the card.
        int halfW = (cardW - gap) / 2;

        // Row B is the full-width privacy button at the very bottom; row A, with the two answer
        // buttons, sits one button height plus a row gap above it.
        int rowBY = height - pad() - BUTTON_HEIGHT;
        int rowAY = rowBY - BUTTON_HEIGHT - rowGap();

        addRenderableWidget(BrivaRexButton.primary(left, rowAY, halfW, BUTTON_HEIGHT,
                "Sounds good!", () -> choose(true)));
        addRenderableWidget(BrivaRexButton.secondary(left + halfW + gap, rowAY, halfW, BUTTON_HEIGHT,
                "Nah, improve without me", () -> choose(false)));
        addRenderableWidget(BrivaRexButton.secondary(left, rowBY, cardW, BUTTON_HEIGHT,
                "Privacy policy", () -> Util.getPlatform().openUri("https://modsite.example/privacy")));
    }

    /**
     * Only the two answer buttons save a choice; closing with Esc goes through onClose alone and
     * leaves consent unchanged.
     */
    private void choose(boolean granted) {
        BrivaRexClient.getSyncManager().setTelemetryConsent(granted);
        onClose();
    }

    @Override
    public void onClose() {
        // The parent is null when the tick handler opens this screen, so closing returns straight
        // to the game.
        if (minecraft != null) minecraft.setScreenAndShow(parent);
    }

    @Override
    public boolean shouldCloseOnEsc() { return true; }

    @Override
    public void extractRenderState(GuiGraphicsExtractor gui, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(gui, mouseX, mouseY, partialTick);
        int cx = width / 2;
        int cardW = cardWidth();
        int left = cx - cardW / 2;
        int wrapW = cardW - 20;

        // A null entry marks the gap between paragraphs.
        List<FormattedCharSequence> lines = new ArrayList<>();
        for (int i = 0; i < PARAGRAPHS.length; i++) {
            if (i > 0) lines.add(null);
            lines.addAll(font.split(Component.literal(PARAGRAPHS[i]), wrapW));
        }
        int textH = 0;
        // Each paragraph gap adds 5 and each wrapped line adds 12, so three paragraphs of 2 lines
        // each total 6 * 12 + 2 * 5 = 82.
        for (var seq : lines) textH += (seq == null) ? PARAGRAPH_GAP : LINE_HEIGHT;

        int y = pad();
        drawCentered(gui, Component.literal("BrivaRex — Quick heads-up"), cx, y, TITLE_COLOR);
        y += LINE_HEIGHT + rowGap() + 2;

        int buttonsTop = height - pad() - BUTTON_HEIGHT * 2 - rowGap();
        int cardTop = y;
        // The card grows with the text but always ends one row gap above the top of the button
        // rows.
        int cardBottom = Math.min(cardTop + textH + 16, buttonsTop - rowGap());
        BrivaRexTheme.card(gui, left, cardTop, cardW, cardBottom - cardTop);

        int ty = cardTop + 8;
        for (var seq : lines) {
            if (seq == null) { ty += PARAGRAPH_GAP; continue; }
            // Stops once the next line would pass 6 px above the card bottom; remaining lines are
            // not drawn.
            if (ty + LINE_HEIGHT > cardBottom - 6) break;
            gui.text(font, seq, left + 10, ty, BODY_COLOR, false);
            ty += LINE_HEIGHT;
        }
    }

    private void drawCentered(GuiGraphicsExtractor gui, Component text, int centerX, int y, int color) {
        int w = font.width(text);
        gui.text(font, text, centerX - w / 2, y, color, true);
    }
}
