// Stand-in for Minecraft's FilePackResources: a resource pack read from a zip file.
package net.minecraft.server.packs;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.metadata.MetadataSectionType;
import net.minecraft.server.packs.resources.IoSupplier;

public class FilePackResources implements PackResources {
    private final PackLocationInfo location;
    private final SharedZipFileAccess zipFileAccess;

    public FilePackResources(PackLocationInfo location, File file) throws IOException {
        this.location = location;
        // The zip is opened here and a failure throws; Minecraft's SharedZipFileAccess opens it
        // lazily on first use and logs a failure instead.
        this.zipFileAccess = new SharedZipFileAccess(new ZipFile(file));
    }

    private IoSupplier<InputStream> entry(String name) {
        ZipFile zip = zipFileAccess.zipFile;
        ZipEntry e = zip.getEntry(name);
        return e == null || e.isDirectory() ? null : () -> zip.getInputStream(e);
    }

    @Override
    public IoSupplier<InputStream> getRootResource(String... path) {
        return entry(String.join("/", path));
    }

    @Override
    public IoSupplier<InputStream> getResource(PackType type, Identifier id) {
        return entry(type.getDirectory() + "/" + id.getNamespace() + "/" + id.getPath());
    }

    @Override
    public void listResources(PackType type, String namespace, String prefix, ResourceOutput output) {
        String base = type.getDirectory() + "/" + namespace + "/";
        for (ZipEntry e : Collections.list(zipFileAccess.zipFile.entries())) {
            Identifier id = e.isDirectory() || !e.getName().startsWith(base + prefix) ? null
                    : Identifier.tryBuild(namespace, e.getName().substring(base.length()));
            if (id != null) output.accept(id, entry(e.getName()));
        }
    }

    @Override
    public Set<String> getNamespaces(PackType type) {
        Set<String> namespaces = new HashSet<>();
        String base = type.getDirectory() + "/";
        for (ZipEntry e : Collections.list(zipFileAccess.zipFile.entries())) {
            int slash = e.getName().indexOf('/', base.length());
            // Any name between the type folder and the next slash counts; Minecraft also skips,
            // with a warning, namespaces that are not valid identifiers.
            if (e.getName().startsWith(base) && slash > base.length()) namespaces.add(e.getName().substring(base.length(), slash));
        }
        return namespaces;
    }

    @Override
    public <T> T getMetadataSection(MetadataSectionType<T> type) throws IOException {
        IoSupplier<InputStream> meta = entry("pack.mcmeta");
        if (meta == null) return null;
        try (InputStream in = meta.get()) {
            JsonObject root = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            return root.has(type.name()) ? type.codec().parse(JsonOps.INSTANCE, root.get(type.name())).result().orElse(null) : null;
        } catch (RuntimeException e) {
            throw new IOException("Invalid pack.mcmeta in " + location.id(), e);
        }
    }

    @Override
    public PackLocationInfo location() {
        return location;
    }

    @Override
    public void close() {
        try {
            zipFileAccess.zipFile.close();
        } catch (IOException ignored) {
        }
    }

    static final class SharedZipFileAccess {
        final ZipFile zipFile;

        SharedZipFileAccess(ZipFile zipFile) {
            this.zipFile = zipFile;
        }
    }
}
