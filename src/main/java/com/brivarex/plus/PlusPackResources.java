/*
 * Serves the files of a zip archive, held in memory, as a resource pack. fromZipBytes reads every
 * file entry into a map keyed by its path inside the archive. Every lookup, listing, namespace
 * scan and pack.mcmeta read then queries that map. destroy passes each stored array to
 * PlusCrypto.zero and drops the map, after which every query sees an empty map; close does
 * nothing, so the data stays in place until destroy runs.
 */
package com.brivarex.plus;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.metadata.MetadataSectionType;
import net.minecraft.server.packs.resources.IoSupplier;

/**
 * In-memory resource pack source for a decrypted BrivaRex+ zip payload.
 */
public final class PlusPackResources implements PackResources {
    private final PackLocationInfo location;
    /**
     * Volatile and set to null by destroy; readers take one copy through requireEntries, so a
     * single call works on one map or on none.
     */
    private volatile Map<String, byte[]> entries;

    private PlusPackResources(PackLocationInfo location, Map<String, byte[]> entries) {
        this.location = location;
        this.entries = entries;
    }

    public static PlusPackResources fromZipBytes(PackLocationInfo location, byte[] zipBytes) throws IOException {
        Map<String, byte[]> map = new HashMap<>();
        try (ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(zipBytes))) {
            ZipEntry e;
            while ((e = zis.getNextEntry()) != null) {
                if (e.isDirectory()) continue;
                String path = e.getName();
                // A leading slash is dropped so keys match the slash-free paths the lookup methods
                // build. Names containing ".." anywhere are skipped, and a later entry with the
                // same name replaces the earlier one.
                if (path.startsWith("/")) path = path.substring(1);
                if (path.contains("..")) continue;
                // readAllBytes reads only the current entry's data, stopping at the next entry.
                map.put(path, zis.readAllBytes());
            }
        }
        return new PlusPackResources(location, map);
    }

    /**
     * Once destroy has run this returns an empty map, so lookups give null and listings stay empty
     * instead of failing.
     */
    private Map<String, byte[]> requireEntries() {
        Map<String, byte[]> e = entries;
        return e != null ? e : Map.of();
    }

    private static IoSupplier<InputStream> supplier(byte[] data) {
        return () -> new ByteArrayInputStream(data);
    }

    @Override
    public IoSupplier<InputStream> getRootResource(String... path) {
        // Segments are joined with "/", so getRootResource("pack.png") looks up the key
        // "pack.png".
        String key = String.join("/", path);
        byte[] data = requireEntries().get(key);
        return data != null ? supplier(data) : null;
    }

    @Override
    public IoSupplier<InputStream> getResource(PackType type, Identifier id) {
        // Keys follow the usual pack layout; for CLIENT_RESOURCES, minecraft:textures/x.png maps
        // to assets/minecraft/textures/x.png.
        String key = type.getDirectory() + "/" + id.getNamespace() + "/" + id.getPath();
        byte[] data = requireEntries().get(key);
        return data != null ? supplier(data) : null;
    }

    @Override
    public void listResources(PackType type, String namespace, String prefix, ResourceOutput out) {
        String base = type.getDirectory() + "/" + namespace + "/";
        String withPrefix = base + prefix;
        for (Map.Entry<String, byte[]> e : requireEntries().entrySet()) {
            String key = e.getKey();
            if (!key.startsWith(withPrefix)) continue;
            // The identifier path is everything after the namespace directory; entries whose
            // remainder is not a valid identifier path are left out.
            String path = key.substring(base.length());
            Identifier id = Identifier.tryBuild(namespace, path);
            if (id != null) out.accept(id, supplier(e.getValue()));
        }
    }

    @Override
    public Set<String> getNamespaces(PackType type) {
        String base = type.getDirectory() + "/";
        Set<String> namespaces = new HashSet<>();
        for (String key : requireEntries().keySet()) {
            if (!key.startsWith(base)) continue;
            // The namespace is the text between the type directory and the next slash; keys with
            // no further slash, or with an empty segment as in "assets//x", are skipped.
            int slash = key.indexOf('/', base.length());
            if (slash > base.length()) {
                namespaces.add(key.substring(base.length(), slash));
            }
        }
        return namespaces;
    }

    @Override
    public <T> T getMetadataSection(MetadataSectionType<T> type) throws IOException {
        // Only the named top-level section is decoded. A missing file or section gives null, and
        // so does a codec failure, through the empty result. Malformed JSON or a non-object root
        // becomes an IOException.
        byte[] meta = requireEntries().get("pack.mcmeta");
        if (meta == null) return null;
        try {
            JsonObject root = JsonParser.parseString(new String(meta, StandardCharsets.UTF_8)).getAsJsonObject();
            if (!root.has(type.name())) return null;
            return type.codec().parse(JsonOps.INSTANCE, root.get(type.name())).result().orElse(null);
        } catch (Exception e) {
            throw new IOException("bad pack.mcmeta section " + type.name(), e);
        }
    }

    @Override
    public PackLocationInfo location() {
        return location;
    }

    @Override
    public void close() {
    }

    /**
     * The field is cleared first so concurrent queries fall back to the empty map before the
     * arrays are touched. A second call finds null and does nothing.
     */
    public void destroy() {
        Map<String, byte[]> e = entries;
        entries = null;
        if (e != null) {
            for (byte[] data : e.values()) PlusCrypto.zero(data);
            e.clear();
        }
    }
}
