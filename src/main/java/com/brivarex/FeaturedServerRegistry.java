package com.brivarex;

import java.util.Base64;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Thread-safe holder of the featured servers the backend last reported in the
 * status heartbeat. Readers get an immutable snapshot; each report replaces it whole.
 */
public final class FeaturedServerRegistry {

    private static final Logger LOGGER = LoggerFactory.getLogger("brivarex-featured");

    /**
     * Volatile is what makes the double-checked locking in get() sound: without it a thread could
     * see the reference before the constructor's writes.
     */
    private static volatile FeaturedServerRegistry INSTANCE;

    public static FeaturedServerRegistry get() {
        FeaturedServerRegistry r = INSTANCE;
        if (r == null) {
            synchronized (FeaturedServerRegistry.class) {
                r = INSTANCE;
                if (r == null) INSTANCE = r = new FeaturedServerRegistry();
            }
        }
        return r;
    }

    private volatile List<Entry> entries = List.of();

    /** Replace the featured set with the backend's latest list (null = empty). */
    public void replaceAll(List<Entry> list) {
        // Each call builds a new unmodifiable list with null elements dropped, so a snapshot
        // already handed out never changes underneath its reader.
        entries = list == null ? List.of() : list.stream().filter(Objects::nonNull).toList();
        LOGGER.debug("BrivaRex: {} featured server(s)", entries.size());
    }

    /** Immutable view of the current featured servers. */
    public List<Entry> snapshot() {
        return entries;
    }

    public static final class Entry {
        public final String id;
        public final String name;
        public final String address;
        public final String motd;
        /** Icon as sent by the backend: Base64 PNG, optionally as a data: URI. */
        public final String iconBase64;
        /** Decoded icon, or null when absent or not valid Base64. */
        public final byte[] iconBytes;

        public Entry(String id, String name, String address, String motd, String iconBase64) {
            this.id = id;
            this.name = name;
            this.address = address;
            this.motd = motd;
            this.iconBase64 = iconBase64;
            this.iconBytes = decodeIcon(iconBase64);
        }

        private static byte[] decodeIcon(String b64) {
            // Null, empty or whitespace-only input gives no icon without trying to decode.
            if (b64 == null || b64.isBlank()) return null;
            // Drop a "data:image/png;base64," prefix.
            if (b64.startsWith("data:")) b64 = b64.substring(b64.indexOf(',') + 1);
            try {
                // The basic decoder rejects line breaks, so all whitespace goes first. A "data:"
                // value with no comma keeps the whole string, which then fails to decode and
                // yields null.
                byte[] bytes = Base64.getDecoder().decode(b64.replaceAll("\\s", ""));
                // An empty decode counts as absent, so callers test only for null.
                return bytes.length > 0 ? bytes : null;
            } catch (IllegalArgumentException e) {
                return null;
            }
        }
    }
}
