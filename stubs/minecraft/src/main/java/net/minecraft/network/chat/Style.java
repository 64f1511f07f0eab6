// Stand-in for Minecraft's text Style, holding only the font.
package net.minecraft.network.chat;

public record Style(FontDescription font) {
    public static final Style EMPTY = new Style(null);

    public Style withFont(FontDescription font) {
        return new Style(font);
    }
}
