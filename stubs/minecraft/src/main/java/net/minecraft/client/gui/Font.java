// Stand-in for Minecraft's Font: every glyph is 6 pixels wide; § and the code after it take no width.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class Font {
    private static final int GLYPH_WIDTH = 6;

    public int width(String text) {
        return plainLength(text, text.length()) * GLYPH_WIDTH;
    }

    public int width(Component text) {
        return width(text.getString());
    }

    /** The longest start of the text that fits in maxWidth. */
    public String plainSubstrByWidth(String text, int maxWidth) {
        int end = 0;
        while (end < text.length()) {
            int next = text.charAt(end) == '§' ? Math.min(end + 2, text.length()) : end + 1;
            if (width(text.substring(0, next)) > maxWidth) break;
            end = next;
        }
        return text.substring(0, end);
    }

    /** Wraps at spaces; a word wider than a line is cut. */
    public List<FormattedCharSequence> split(Component text, int maxWidth) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        String line = "";
        // Breaks only at spaces; the game's splitter also breaks at newlines.
        for (String word : text.getString().split(" ")) {
            if (line.isEmpty()) line = word;
            else if (width(line + " " + word) <= maxWidth) line = line + " " + word;
            else {
                lines.add(new FormattedCharSequence(line));
                line = word;
            }
            while (width(line) > maxWidth) {
                String cut = plainSubstrByWidth(line, maxWidth);
                if (cut.isEmpty()) cut = line.substring(0, 1);
                lines.add(new FormattedCharSequence(cut));
                line = line.substring(cut.length());
            }
        }
        if (!line.isEmpty()) lines.add(new FormattedCharSequence(line));
        return lines;
    }

    private static int plainLength(String text, int end) {
        int n = 0;
        for (int i = 0; i < end; i++) {
            if (text.charAt(i) == '§') i++;
            else n++;
        }
        return n;
    }
}
