// Stand-in for Minecraft's Util: the platform "opens" a URI or folder by showing it.
package net.minecraft.util;

import java.net.URI;

import net.fabricmc.loader.impl.launch.HostOutput;

public final class Util {
    private static final OS PLATFORM = new OS();

    private Util() {
    }

    public static OS getPlatform() {
        return PLATFORM;
    }

    public static final class OS {
        /**
         * This only shows the URI through HostOutput, while Minecraft opens it with the system's
         * handler.
         */
        public void openUri(String uri) {
            HostOutput.show("open", uri);
        }

        public void openUri(URI uri) {
            openUri(uri.toString());
        }
    }
}
