/*
 * Shows a centred onboarding card with a logo-and-title header, three numbered setup steps and two
 * button rows pinned to the bottom of the screen. init places the buttons from the current width
 * and height. extractRenderState works out the same geometry again on every frame and shrinks the
 * steps card so it ends above those rows, dropping any step lines that no longer fit. Every close
 * path records onboarding as shown on the sync manager and then returns to the parent screen.
 */
package com.brivarex;

import com.brivarex.ui.BrivaRexButton;
import com.brivarex.ui.BrivaRexTheme;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Util;

/** Post-install onboarding: a centred card walking the link-based setup path. */
public class BrivaRexWelcomeScreen extends Screen {
    private static final int LINE_HEIGHT = 12;
    private static final int BUTTON_HEIGHT = 20;
    private static final int CARD_MAX_WIDTH = 340;
    private static final int LOGO_TEX_W = 192, LOGO_TEX_H = 160;
    private static final int LOGO_W = 22, LOGO_H = 18; // display size — aspect 192:160 = 1.2:1
    private static final int TITLE_COLOR = 0xFFF5F7F9;
    private static final int BODY_COLOR = 0xFFF5F7F9;
    private static final int MUTED_COLOR = 0xFFA4A8AF;
    private static final int STEP_COLOR = 0xFF00B830;
    private static final Identifier LOGO_TEXTURE =
            Identifier.fromNamespaceAndPath("brivarex", "textures/gui/logo.png");

    /**
     * Each row holds the step number, its heading and its body text; only the body is wrapped to
     * the card width.
     */
    private static final String[][] STEPS = {
            {"1", "Link your game", "One click below, then approve in your browser. Works without a Microsoft account."},
            {"2", "Add packs on catalog.example", "Browse the catalogue and hit Add to Minecraft on anything you like."},
            {"3", "That's it", "Packs appear in game within seconds. Enable them in Options → Resource Packs."}
    };

    private final Screen parent;
    private BrivaRexButton linkButton;

    public BrivaRexWelcomeScreen(Screen parent) {
        super(Component.literal("Welcome to BrivaRex"));
        this.parent = parent;
    }

    // --- Responsive vertical rhythm ---
    private boolean compact() { return this.height < 300; }
    /**
     * Screens under 300 pixels tall use tighter spacing: a height of 280 gives pad 8 and rowGap 3,
     * while 400 gives 18 and 6.
     */
    private int pad() { return compact() ? 8 : 18; }
    private int rowGap() { return compact() ? 3 : 6; }
    /**
     * Keeps at least 8 pixels clear on each side: a screen 200 wide gives a 184-pixel card.
     */
    private int cardWidth() { return Math.min(CARD_MAX_WIDTH, this.width - 16); }

    @Override
    protected void init() {
        super.init();
        int cardW = this.cardWidth();
        int left = this.width / 2 - cardW / 2;
        int gap = 6;
        // The two secondary buttons split the card width around a 6-pixel gap, so cardW 340 gives
        // 167 each.
        int halfW = (cardW - gap) / 2;

        // Row B sits pad above the bottom edge and row A stacks above it, so at height 400 rowBY
        // is 362 and rowAY is 336.
        int rowBY = this.height - this.pad() - BUTTON_HEIGHT;
        int rowAY = rowBY - BUTTON_HEIGHT - this.rowGap();

        this.linkButton = BrivaRexButton.primary(left, rowAY, cardW, BUTTON_HEIGHT, "Link my game", () -> {
            BrivaRexClient.getSyncManager().runBrowserLink();
            TelemetryManager.get().featureUse("onboarding_link");
            // The relabel is the only feedback after the browser link starts, and the screen stays
            // open.
            this.linkButton.setText("Check your browser…");
        });
        this.addRenderableWidget(this.linkButton);
        this.addRenderableWidget(BrivaRexButton.secondary(left, rowBY, halfW, BUTTON_HEIGHT, "Browse packs",
                () -> Util.getPlatform().openUri("https://catalog.example")));
        this.addRenderableWidget(BrivaRexButton.secondary(left + halfW + gap, rowBY, halfW, BUTTON_HEIGHT, "Later", this::onClose));
    }

    @Override
    public void onClose() {
        // Because Later calls this method, it records onboarding as shown just like any other
        // close.
        BrivaRexClient.getSyncManager().setOnboardingShown(true);
        if (this.minecraft != null) this.minecraft.setScreenAndShow(this.parent);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor gui, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(gui, mouseX, mouseY, partialTick);

        int cx = this.width / 2;
        int cardW = this.cardWidth();
        int left = cx - cardW / 2;
        // Reserves 46 pixels for the 26-pixel text indent plus the right margin when wrapping step
        // bodies.
        int wrapW = cardW - 46;

        int y = this.pad();

        // Logo + title, block-centred (logo aspect ~1.2:1).
        String title = "Welcome to BrivaRex";
        int titleW = this.font.width(title);
        // The logo, a 6-pixel space and the title are centred together as one block.
        int total = LOGO_W + 6 + titleW;
        gui.blit(RenderPipelines.GUI_TEXTURED, LOGO_TEXTURE,
                cx - total / 2, y - 5, 0.0F, 0.0F, LOGO_W, LOGO_H, LOGO_TEX_W, LOGO_TEX_H, LOGO_TEX_W, LOGO_TEX_H);
        gui.text(this.font, title, cx - total / 2 + LOGO_W + 6, y, TITLE_COLOR, true);
        y += LINE_HEIGHT + this.rowGap() + 4;

        // Build the steps card, clamped so it never runs into the button row.
        List<List<FormattedCharSequence>> wrapped = new ArrayList<>();
        int textH = 0;
        for (String[] step : STEPS) {
            List<FormattedCharSequence> lines = this.font.split(Component.literal(step[2]), wrapW);
            wrapped.add(lines);
            textH += LINE_HEIGHT + lines.size() * LINE_HEIGHT + this.rowGap();
        }
        // Must equal the rowAY value from init: at height 400 this gives 400 - 18 - 40 - 6 = 336.
        int buttonsTop = this.height - this.pad() - BUTTON_HEIGHT * 2 - this.rowGap();
        int cardTop = y;
        // The card takes its natural height unless that would reach within rowGap of the buttons;
        // then it is cut short.
        int cardBottom = Math.min(cardTop + textH + 12, buttonsTop - this.rowGap());
        BrivaRexTheme.card(gui, left, cardTop, cardW, cardBottom - cardTop);

        int ty = cardTop + 7;
        // Stops drawing once the next line would cross the card's 6-pixel bottom inset, and the
        // inner break truncates a body part-way.
        for (int i = 0; i < STEPS.length && ty + LINE_HEIGHT <= cardBottom - 6; i++) {
            gui.text(this.font, STEPS[i][0] + ".", left + 12, ty, STEP_COLOR, false);
            gui.text(this.font, STEPS[i][1], left + 26, ty, BODY_COLOR, false);
            ty += LINE_HEIGHT;
            for (FormattedCharSequence line : wrapped.get(i)) {
                if (ty + LINE_HEIGHT > cardBottom - 6) break;
                gui.text(this.font, line, left + 26, ty, MUTED_COLOR, false);
                ty += LINE_HEIGHT;
            }
            ty += this.rowGap();
        }
    }
}
