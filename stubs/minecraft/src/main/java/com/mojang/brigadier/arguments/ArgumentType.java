// Stand-in for Brigadier's ArgumentType: parses one space-free word, or throws IllegalArgumentException.
package com.mojang.brigadier.arguments;

public interface ArgumentType<T> {
    T parse(String word);
}
