// Stand-in for Minecraft's FolderRepositorySource: each zip file in a folder is a pack "file/<name>".
package net.minecraft.server.packs.repository;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.FilePackResources;
import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackSelectionConfig;
import net.minecraft.server.packs.PackType;

public class FolderRepositorySource implements RepositorySource {
    private final Path folder;
    private final PackType type;
    private final PackSource source;

    public FolderRepositorySource(Path folder, PackType type, PackSource source) {
        this.folder = folder;
        this.type = type;
        this.source = source;
    }

    @Override
    public void loadPacks(Consumer<Pack> consumer) {
        if (!Files.isDirectory(folder)) return;
        // Only zip files are listed; Minecraft also loads unzipped pack folders.
        try (DirectoryStream<Path> zips = Files.newDirectoryStream(folder, "*.zip")) {
            for (Path zip : zips) {
                String name = zip.getFileName().toString();
                PackLocationInfo info = new PackLocationInfo("file/" + name, Component.literal(name), source, Optional.empty());
                Pack pack = Pack.readMetaAndCreate(info, new Pack.ResourcesSupplier() {
                    @Override
                    public PackResources openPrimary(PackLocationInfo location) {
                        try {
                            return new FilePackResources(location, zip.toFile());
                        } catch (IOException e) {
                            throw new UncheckedIOException(e);
                        }
                    }

                    @Override
                    public PackResources openFull(PackLocationInfo location, Pack.Metadata metadata) {
                        // The metadata is ignored; Minecraft also applies the pack's overlay
                        // directories here.
                        return openPrimary(location);
                    }
                }, type, new PackSelectionConfig(false, Pack.Position.TOP, false));
                if (pack != null) consumer.accept(pack);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
