// Stand-in for Minecraft's text Component: literal text with a style and appended siblings.
// Colours stay as § codes inside the text; getString() returns the raw text including them.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;

public class Component {
    private final String text;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;

    private Component(String text) {
        this.text = text;
    }

    public static Component literal(String text) {
        return new Component(text);
    }

    public static Component empty() {
        return new Component("");
    }

    public Component append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    public Component setStyle(Style style) {
        this.style = style;
        return this;
    }

    public String getString() {
        StringBuilder sb = new StringBuilder(text);
        for (Component c : siblings) sb.append(c.getString());
        return sb.toString();
    }
}
