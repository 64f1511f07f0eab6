// Stand-in for Brigadier's CommandDispatcher: parses space-separated input against the registered
// literal and argument nodes (literals first) and runs the command of the last node.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommandDispatcher<S> {
    private final List<ArgumentBuilder<S, ?>> roots = new ArrayList<>();

    public void register(LiteralArgumentBuilder<S> command) {
        roots.add(command);
    }

    /** Throws IllegalArgumentException for unknown or incomplete input. */
    public int execute(String input, S source) {
        Map<String, Object> arguments = new HashMap<>();
        List<ArgumentBuilder<S, ?>> options = roots;
        ArgumentBuilder<S, ?> node = null;
        for (String word : input.trim().split(" +")) {
            node = match(options, word, arguments);
            if (node == null) throw new IllegalArgumentException("Unknown or incomplete command: " + input);
            options = node.getArguments();
        }
        if (node == null || node.getCommand() == null) {
            throw new IllegalArgumentException("Unknown or incomplete command: " + input);
        }
        return node.getCommand().run(new CommandContext<>(source, arguments));
    }

    private ArgumentBuilder<S, ?> match(List<ArgumentBuilder<S, ?>> options, String word, Map<String, Object> arguments) {
        for (ArgumentBuilder<S, ?> o : options) {
            if (o instanceof LiteralArgumentBuilder<?> l && l.getLiteral().equals(word)) return o;
        }
        for (ArgumentBuilder<S, ?> o : options) {
            if (o instanceof RequiredArgumentBuilder<?, ?> r) {
                try {
                    arguments.put(r.getName(), r.getType().parse(word));
                    return o;
                } catch (IllegalArgumentException ignored) {
                }
            }
        }
        return null;
    }
}
