// Stand-in for Minecraft's GuiGraphicsExtractor: draws nothing, records the text it is asked to draw,
// and notes (once) each blitted texture that is missing from the class path.
package net.minecraft.client.gui;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.loader.impl.launch.HostOutput;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;

public class GuiGraphicsExtractor {
    private static final Set<Identifier> MISSING = ConcurrentHashMap.newKeySet();
    private final int width;
    private final List<String> texts = new ArrayList<>();

    public GuiGraphicsExtractor(int width) {
        this.width = width;
    }

    public int guiWidth() {
        return width;
    }

    /** The text drawn so far, in drawing order. */
    public List<String> texts() {
        return texts;
    }

    public void fill(int x1, int y1, int x2, int y2, int color) {
    }

    public void text(Font font, String text, int x, int y, int color, boolean shadow) {
        if (text != null && !text.isEmpty()) texts.add(text);
    }

    public void text(Font font, Component text, int x, int y, int color, boolean shadow) {
        text(font, text.getString(), x, y, color, shadow);
    }

    public void text(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        text(font, text.text(), x, y, color, shadow);
    }

    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v,
                     int width, int height, int uWidth, int vHeight, int textureWidth, int textureHeight) {
        String path = "assets/" + texture.getNamespace() + "/" + texture.getPath();
        // The game's version finds textures through its resource packs and draws a placeholder for
        // a missing one, while this stub only checks the class path under assets/namespace/path;
        // because MISSING is static, each missing id is reported once per run.
        if (GuiGraphicsExtractor.class.getClassLoader().getResource(path) == null && MISSING.add(texture)) {
            HostOutput.show("missing", "texture " + texture);
        }
    }
}
