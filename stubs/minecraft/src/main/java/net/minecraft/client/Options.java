// Stand-in for Minecraft's Options: the game language.
package net.minecraft.client;

public class Options {
    public String languageCode = "en_us";
}
