// Stand-in game's output: what the game shows, one marked line each ("[kind] text"), printed to standard
// output and kept for tests to read.
package net.fabricmc.loader.impl.launch;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class HostOutput {
    private static final List<String> LINES = new CopyOnWriteArrayList<>();

    private HostOutput() {
    }

    public static void show(String kind, String text) {
        String line = "[" + kind + "] " + text;
        LINES.add(line);
        System.out.println(line);
    }

    /** Every line shown so far (since the last clear), oldest first. */
    public static List<String> lines() {
        return List.copyOf(LINES);
    }

    public static void clear() {
        LINES.clear();
    }
}
