/*
 * Builds the mod's main menu. init() lays out the buttons from the bottom edge upward and wires
 * each one to the sync manager from BrivaRexClient.getSyncManager(). extractRenderState() queries
 * that same manager on every frame to draw the title, status badges, stats card, status line and
 * footer from the top down. Most button labels are fixed when init runs; the two toggles and the
 * sync button rewrite their own text after acting, and tick() re-enables the sync button once
 * canSyncNow() is true again. Screens shorter than 300 pixels get tighter spacing in both passes.
 */
package com.brivarex;

import com.brivarex.ui.BrivaRexButton;
import com.brivarex.ui.BrivaRexTheme;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Util;

/**
 * Main menu screen.
 *
 * Layout (top-to-bottom):
 *   [BrivaRex title]
 *   [status badges row]
 *   [stats card: pack counts + last/next sync + free-limit row]
 *   [status line]
 *   [action row 1: Sync Now + Link Account/Open My Packs]
 *   [action row 2: Pack Folder + Packs+ Tiers + website]
 *   [toggle row: Nametag Icon + Usage Data toggles]
 *   [Done]
 */
public class BrivaRexScreen extends Screen {

    // ── Layout constants ────────────────────────────────────────────────
    private static final int LINE_HEIGHT    = 12;
    /**
     * Used for every button's height and, with rowGap, as the vertical step between stacked button
     * rows.
     */
    private static final int BUTTON_HEIGHT  = 20;
    private static final int PADDING        = 24;
    private static final int CARD_MAX_WIDTH = 360;
    /**
     * Insets both the left-aligned label and the right-aligned value of each stat row from the
     * card's side edges.
     */
    private static final int CARD_PAD_X     = 14;
    /**
     * Space above the first and below the last stat row; compact screens use 6 instead, which also
     * feeds into the card height.
     */
    private static final int CARD_PAD_Y     = 12;

    // ── Colours ─────────────────────────────────────────────────────────
    private static final int TITLE_COLOR    = 0xFFF5F7F9; // near white
    private static final int BODY_COLOR     = 0xFFA4A8AF; // grey
    private static final int MUTED_COLOR    = 0xFFA4A8AF;
    private static final int OK_COLOR       = 0xFF00B830; // green
    private static final int WARN_COLOR     = 0xFFE49E22; // amber
    private static final int BAD_COLOR      = 0xFFEA3C3F; // red

    /**
     * The whole 128-square texture region is passed to blit with an 18-pixel target size, so the
     * crown is drawn scaled down beside the title.
     */
    private static final int PACKSPLUS_TEX_SIZE    = 128;
    private static final int PACKSPLUS_RENDER_SIZE = 18;

    // ── Widgets ─────────────────────────────────────────────────────────
    private BrivaRexButton syncButton;
    private BrivaRexButton decorationButton;
    private BrivaRexButton telemetryButton;

    // ────────────────────────────────────────────────────────────────────

    private static Identifier tierIcon(String tier) {
        // Matches the tier case-insensitively against four known names; null, blank or unknown
        // tiers fall back to bronze. For example "GOLD" gives packsplus_gold.png and "platinum"
        // gives packsplus_bronze.png.
        String art = switch (tier == null ? "" : tier.toLowerCase()) {
            case "silver"  -> "silver";
            case "gem"     -> "gem";
            case "emerald" -> "emerald";
            case "gold"    -> "gold";
            default        -> "bronze";
        };
        return Identifier.fromNamespaceAndPath("brivarex", "textures/nametag/packsplus_" + art + ".png");
    }

    public BrivaRexScreen() {
        super(Component.literal("BrivaRex"));
    }

    @Override
    protected void init() {
        super.init();

        // Reports a menu_opened usage event through TelemetryManager each time init runs.
        TelemetryManager.get().featureUse("menu_opened");

        // Shared column metrics for the button rows.
        int cx = this.width / 2;
        // Caps the column at 360 pixels and otherwise leaves 24 pixels on each side; for example,
        // a width of 300 gives cardW 252 and left 24.
        int cardW = Math.min(CARD_MAX_WIDTH, this.width - 48);
        int left = cx - cardW / 2;

        // ── Stack the button rows from the bottom of the screen up.
        //    Compress on short screens.
        int bottomPad  = this.height < 300 ? 10 : 24;
        int rowGap     = this.height < 300 ? 3 : 4;
        // Positions are derived bottom-up so Done stays anchored to the bottom edge. For example,
        // a height of 400 gives bottomPad 24 and rowGap 4, so doneY is 356, toggleRowY 332,
        // actionRow2Y 308 and actionRow1Y 284.
        int doneY      = this.height - bottomPad - BUTTON_HEIGHT;
        int toggleRowY = doneY          - BUTTON_HEIGHT - rowGap;
        int actionRow2Y = toggleRowY    - BUTTON_HEIGHT - rowGap;
        int actionRow1Y = actionRow2Y   - BUTTON_HEIGHT - rowGap;

        int gap      = 6;
        // The gaps are subtracted before dividing, and integer division can leave spare pixels.
        // With cardW 253, halfW is 123, leaving one pixel unused after two halves; thirdW is 80,
        // and the third column of row 2 takes the remainder, 253 - 172 = 81.
        int halfW    = (cardW - gap) / 2;
        int thirdW   = (cardW - gap * 2) / 3;

        // ── Action row 1 ──
        syncButton = BrivaRexButton.primary(left, actionRow1Y, halfW, BUTTON_HEIGHT, "Sync Now",
            () -> onSyncNow(syncButton));
        // The click lambda reads the syncButton field when clicked, after this assignment, so it
        // acts on the button that was just built.
        addRenderableWidget(syncButton);

        // Read once here, so this button's label, style and action stay as built until init runs
        // again, even if linking finishes while the menu is open.
        boolean linked = BrivaRexClient.getSyncManager().isAccountLinked();
        addRenderableWidget(new BrivaRexButton(
            left + halfW + gap, actionRow1Y, halfW, BUTTON_HEIGHT,
            Component.literal(linked ? "Open My Packs" : "Link Account"),
            linked ? BrivaRexButton.Style.SECONDARY : BrivaRexButton.Style.PRIMARY,
            () -> {
                // A linked account opens its packs page in the browser; otherwise the sync manager
                // starts its browser-based link flow.
                if (linked) openUri("https://portal.example/my-packs");
                else BrivaRexClient.getSyncManager().runBrowserLink();
            }
        ));

        // ── Action row 2 (utilities) ──
        addRenderableWidget(BrivaRexButton.secondary(
            left, actionRow2Y, thirdW, BUTTON_HEIGHT, "Pack Folder",
            () -> openFolder(resourcePacksDir())
        ));

        // Passes this screen as the parent so the tiers screen's Back button returns here.
        addRenderableWidget(BrivaRexButton.secondary(
            left + thirdW + gap, actionRow2Y, thirdW, BUTTON_HEIGHT, "Packs+ Tiers",
            () -> minecraft.setScreenAndShow(new BrivaRexTiersScreen(this))
        ));

        // Also read once at init; when true, the third utility button switches to the danger
        // style, a different label and a different page.
        boolean updateRequired = BrivaRexClient.getSyncManager().isUpdateRequired();
        addRenderableWidget(new BrivaRexButton(
            left + (thirdW + gap) * 2, actionRow2Y, cardW - (thirdW + gap) * 2, BUTTON_HEIGHT,
            Component.literal(updateRequired ? "Update Now" : "portal.example"),
            updateRequired ? BrivaRexButton.Style.DANGER : BrivaRexButton.Style.SECONDARY,
            () -> openUri(updateRequired ? "https://portal.example/mods" : "https://portal.example")
        ));

        // ── Toggle rows ──
        decorationButton = BrivaRexButton.secondary(
            left, toggleRowY, halfW, BUTTON_HEIGHT,
            decorationLabel(), () -> onToggleDecoration(decorationButton));
        // Registered after the field is assigned, so the toggle lambda can relabel this same
        // button.
        addRenderableWidget(decorationButton);

        telemetryButton = BrivaRexButton.secondary(
            left + halfW + gap, toggleRowY, halfW, BUTTON_HEIGHT,
            telemetryLabel(), () -> onToggleTelemetry(telemetryButton));
        addRenderableWidget(telemetryButton);

        // ── Done ──
        addRenderableWidget(BrivaRexButton.secondary(
            left, doneY, cardW, BUTTON_HEIGHT, "Done", this::onClose
        ));
    }

    /**
     * Uses § formatting codes, green for ON and gray for OFF, and reads the current flag from the
     * sync manager on each call.
     */
    private String decorationLabel() {
        boolean on = BrivaRexClient.getSyncManager().isDecorateNames();
        return "Nametag Icon: " + (on ? "§aON" : "§7OFF");
    }

    private void onToggleDecoration(BrivaRexButton btn) {
        PackSyncManager mgr = BrivaRexClient.getSyncManager();
        // Flips the manager's flag, then rebuilds the label from the manager's resulting state
        // rather than assuming the flip succeeded.
        mgr.setDecorateNames(!mgr.isDecorateNames());
        btn.setText(decorationLabel());
    }

    private String telemetryLabel() {
        boolean on = BrivaRexClient.getSyncManager().isTelemetryEnabled();
        return "Usage Data: " + (on ? "§aON" : "§7OFF");
    }

    private void onToggleTelemetry(BrivaRexButton btn) {
        PackSyncManager mgr = BrivaRexClient.getSyncManager();
        // Uses the same pattern as the decoration toggle: negate the current telemetry state,
        // store it as the new consent, then relabel from the manager.
        mgr.setTelemetryConsent(!mgr.isTelemetryEnabled());
        btn.setText(telemetryLabel());
    }

    private void onSyncNow(BrivaRexButton btn) {
        PackSyncManager mgr = BrivaRexClient.getSyncManager();
        // While the cooldown is running the click does nothing; the status line shows the seconds
        // remaining instead.
        if (mgr.canSyncNow()) {
            mgr.runSyncNow();
            // Disabling prevents repeated sync requests; tick() restores the button and its label
            // once canSyncNow() reports true.
            btn.active = false;
            btn.setText("Syncing…");
        }
    }

    private void openUri(String url) {
        Util.getPlatform().openUri(url);
    }

    private void openFolder(Path path) {
        try {
            // Creates the folder first so the platform opener gets an existing path. Any exception
            // from either step is caught and dropped, so the click then has no visible effect.
            Files.createDirectories(path);
            Util.getPlatform().openUri(path.toUri());
        } catch (Exception ignored) {
        }
    }

    private static Path resourcePacksDir() {
        // Resolves the resourcepacks folder inside the game directory.
        return Minecraft.getInstance().gameDirectory.toPath().resolve("resourcepacks");
    }

    private static Path datapacksDir() {
        return Minecraft.getInstance().gameDirectory.toPath().resolve("BrivaRex-Datapacks");
    }

    // ── Render ──────────────────────────────────────────────────────────

    @Override
    public void extractRenderState(GuiGraphicsExtractor gui, int mouseX, int mouseY, float partialTick) {
        // Widgets are extracted first, then the menu's title, cards and text.
        super.extractRenderState(gui, mouseX, mouseY, partialTick);

        PackSyncManager mgr = BrivaRexClient.getSyncManager();
        boolean compact = this.height < 300;
        int cardPadY = compact ? 6 : CARD_PAD_Y;
        int cx = this.width / 2;
        int cardW = Math.min(CARD_MAX_WIDTH, this.width - 16);
        int left = cx - cardW / 2;

        // ── Title ─────────────────────────────────────────────────────
        int y = compact ? 8 : PADDING;
        // With membership, the icon and title are centred together as one unit. For example, if
        // the title measures 48 pixels, totalWidth is 18 + 6 + 48 = 72, iconX is cx - 36 and
        // titleX is cx - 12.
        if (mgr.isPacksPlus()) {
            String title = "BrivaRex";
            int titleWidth = font.width(title);
            int gap = 6;
            int totalWidth = PACKSPLUS_RENDER_SIZE + gap + titleWidth;
            int iconX = cx - totalWidth / 2;
            int titleX = iconX + PACKSPLUS_RENDER_SIZE + gap;
            int iconY = y - 3 - 2;
            gui.blit(RenderPipelines.GUI_TEXTURED,
                tierIcon(PacksPlusRegistry.get().localTier()),
                iconX, iconY,
                0, 0, PACKSPLUS_RENDER_SIZE, PACKSPLUS_RENDER_SIZE,
                PACKSPLUS_TEX_SIZE, PACKSPLUS_TEX_SIZE,
                PACKSPLUS_TEX_SIZE, PACKSPLUS_TEX_SIZE);
            gui.text(font, title, titleX, y, TITLE_COLOR, true);
        } else {
            drawCentered(gui, Component.literal("BrivaRex"), cx, y, TITLE_COLOR);
        }

        // ── Status badges row ──────────────────────────────────────────
        y += LINE_HEIGHT + (compact ? 4 : 8);
        // Must stay index-aligned with colors below, because drawBadgeRow reads both arrays by the
        // same index. The first badge shows update-required ahead of online or offline.
        String[] badges = new String[]{
            mgr.isUpdateRequired() ? "Update required" : (mgr.isOnline() ? "Mod online" : "Mod offline"),
            mgr.isAccountLinked() ? "Account linked" : "Not linked",
            mgr.isPacksPlus() ? "Packs+" : "Free"
        };
        int[] colors = new int[]{
            mgr.isUpdateRequired() ? BAD_COLOR : (mgr.isOnline() ? OK_COLOR : BAD_COLOR),
            mgr.isAccountLinked() ? OK_COLOR : WARN_COLOR,
            mgr.isPacksPlus() ? OK_COLOR : MUTED_COLOR
        };
        drawBadgeRow(gui, cx, y, badges, colors);
        y += LINE_HEIGHT + (compact ? 8 : 14);

        // ── Stats card ─────────────────────────────────────────────────
        int rpCount = mgr.getInstalledResourcePackCount();
        int dpCount = mgr.getInstalledDatapackCount();
        String lastSync = formatLastSync(mgr.getLastSyncAgoSeconds(), mgr.getLastSyncSummary());
        String nextSync = "in " + formatTime(mgr.getNextSyncSeconds());
        int rows = 4;
        // A fifth row is added only when both the limit and the total are known and the total
        // exceeds the limit. The same condition gates the extra stat row below, so changing one
        // without the other makes the card height disagree with its rows.
        if (mgr.getPackLimit() != null && mgr.getTotalPacks() != null && mgr.getTotalPacks() > mgr.getPackLimit()) {
            rows++;
        }
        // For example, four rows on a normal screen give 48 + 24 = 72 pixels; five rows on a
        // compact screen give 60 + 12 = 72.
        int statsCardH = (LINE_HEIGHT * rows) + cardPadY * 2;

        BrivaRexTheme.card(gui, left, y, cardW, statsCardH);

        int sy = y + cardPadY;
        drawStatRow(gui, "Resource packs", String.valueOf(rpCount), left, sy, cardW, MUTED_COLOR, OK_COLOR);
        sy += LINE_HEIGHT;
        drawStatRow(gui, "Datapacks", String.valueOf(dpCount), left, sy, cardW, MUTED_COLOR, OK_COLOR);
        sy += LINE_HEIGHT;
        drawStatRow(gui, "Last sync", lastSync, left, sy, cardW, MUTED_COLOR, TITLE_COLOR);
        sy += LINE_HEIGHT;
        drawStatRow(gui, "Next sync", nextSync, left, sy, cardW, MUTED_COLOR, TITLE_COLOR);
        sy += LINE_HEIGHT;
        if (mgr.getPackLimit() != null && mgr.getTotalPacks() != null
                && mgr.getTotalPacks() > mgr.getPackLimit()) {
            drawStatRow(gui, "Synced (free limit)",
                mgr.getPackLimit() + " of " + mgr.getTotalPacks(),
                left, sy, cardW, MUTED_COLOR, WARN_COLOR);
        }

        // ── Status line / cooldown ─────────────────────────────────────
        y += statsCardH + (compact ? 4 : 8);
        // Shows at most one message, checked in priority order: not linked, update required, then
        // cooldown. Nothing is drawn when the account is linked, up to date and able to sync.
        if (!mgr.isAccountLinked()) {
            drawCentered(gui, Component.literal("Not linked yet — press Link Account to finish setup"), cx, y, WARN_COLOR);
        } else if (mgr.isUpdateRequired()) {
            String req = mgr.getRequiredModVersion();
            // A null required version is shown as "latest"; the installed version comes from
            // modVersion().
            String notice = "Syncing paused — BrivaRex "
                + (req != null ? req : "latest")
                + "+ required (you have " + mgr.modVersion() + ")";
            drawCentered(gui, Component.literal(notice), cx, y, BAD_COLOR);
        } else if (!mgr.canSyncNow()) {
            String cd = "Sync available in " + mgr.getSyncCooldownRemainingSeconds() + "s";
            drawCentered(gui, Component.literal(cd), cx, y, WARN_COLOR);
        }

        // ── Footer ─────────────────────────────────────────────────────
        if (!compact) {
            // Drawn 14 pixels above the bottom edge, and only on screens at least 300 pixels tall.
            String footer = "BrivaRex " + mgr.modVersion() + "  •  Minecraft " + mgr.minecraftVersion();
            drawCentered(gui, Component.literal(footer), cx, this.height - 14, MUTED_COLOR);
        }
    }

    /**
     * Works in two passes: it measures every badge to centre the whole row, then draws left to
     * right. Each width is the text width plus 16 of padding plus 12 for the dot. For example,
     * three 40-pixel labels give 68 each, so totalWidth is 204 + 16 = 220 and x starts at centerX
     * - 110.
     */
    private void drawBadgeRow(GuiGraphicsExtractor gui, int centerX, int y, String[] labels, int[] colors) {
        // Pre-compute widths for centering.
        int totalWidth = 0;
        int[] widths = new int[labels.length];
        int padX = 8;
        int gap  = 8;
        for (int i = 0; i < labels.length; i++) {
            widths[i] = font.width(labels[i]) + padX * 2 + 12; // 12 = color dot
            totalWidth += widths[i];
        }
        totalWidth += gap * (labels.length - 1);

        int x = centerX - totalWidth / 2;
        int badgeH = LINE_HEIGHT + 4;
        for (int i = 0; i < labels.length; i++) {
            int w = widths[i];
            int color = colors[i];
            BrivaRexTheme.roundedRect(gui, x, y, w, badgeH, badgeH / 2, BrivaRexTheme.SURFACE);
            // Keeps the badge colour's RGB but replaces its alpha with 0x66, so the outline is a
            // translucent version of the dot and text colour.
            BrivaRexTheme.roundedOutline(gui, x, y, w, badgeH, badgeH / 2, (color & 0xFFFFFF) | 0x66000000);
            int dotX = x + padX;
            // With badgeH 16, the 4-pixel dot starts at y + 6 and the text at y + 4, which centres
            // both vertically.
            int dotY = y + (badgeH - 4) / 2;
            gui.fill(dotX, dotY, dotX + 4, dotY + 4, color);
            gui.text(font, labels[i], dotX + 8, y + (badgeH - 8) / 2, color, false);
            x += w + gap;
        }
    }

    /**
     * The label is placed at the card's left inset; the value is right-aligned by subtracting its
     * measured width from the right inset.
     */
    private void drawStatRow(GuiGraphicsExtractor gui, String label, String value,
                             int left, int y, int cardW, int labelColor, int valueColor) {
        gui.text(font, label, left + CARD_PAD_X, y, labelColor, false);
        int valueW = font.width(value);
        gui.text(font, value, left + cardW - CARD_PAD_X - valueW, y, valueColor, false);
    }

    private void drawCentered(GuiGraphicsExtractor gui, Component text, int centerX, int y, int color) {
        int w = font.width(text);
        gui.text(font, text, centerX - w / 2, y, color, true);
    }

    @Override
    public void tick() {
        super.tick();
        // Polls on every tick only while the sync button is disabled, restoring it as soon as the
        // manager allows another sync.
        if (syncButton != null && !syncButton.active) {
            if (BrivaRexClient.getSyncManager().canSyncNow()) {
                syncButton.active = true;
                syncButton.setText("Sync Now");
            }
        }
    }

    // ── Formatters ──────────────────────────────────────────────────────

    private static String formatTime(int seconds) {
        // Negative input gives "soon". For example, 45 gives "45s", 120 gives "2m" and 125 gives
        // "2m 5s".
        if (seconds < 0) return "soon";
        if (seconds < 60) return seconds + "s";
        int m = seconds / 60, s = seconds % 60;
        return s > 0 ? m + "m " + s + "s" : m + "m";
    }

    private static String formatLastSync(int agoSeconds, String summary) {
        // Negative values give "never" and drop the summary. Otherwise 59 gives "just now", 150
        // gives "2m ago" and 7300 gives "2h ago", with a non-blank summary appended after a
        // bullet.
        if (agoSeconds < 0) return "never";
        String when;
        if (agoSeconds < 60) when = "just now";
        else if (agoSeconds < 3600) when = (agoSeconds / 60) + "m ago";
        else when = (agoSeconds / 3600) + "h ago";
        return summary == null || summary.isBlank() ? when : when + "  •  " + summary;
    }
}
