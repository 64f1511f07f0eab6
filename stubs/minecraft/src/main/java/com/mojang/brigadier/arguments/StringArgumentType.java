// Stand-in for Brigadier's StringArgumentType, word form: letters, digits and _ - . +
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.context.CommandContext;

public final class StringArgumentType implements ArgumentType<String> {
    private StringArgumentType() {
    }

    public static StringArgumentType word() {
        return new StringArgumentType();
    }

    public static String getString(CommandContext<?> context, String name) {
        return context.getArgument(name, String.class);
    }

    @Override
    public String parse(String word) {
        if (!word.matches("[0-9A-Za-z_\\-.+]+")) throw new IllegalArgumentException("Invalid word: " + word);
        return word;
    }
}
