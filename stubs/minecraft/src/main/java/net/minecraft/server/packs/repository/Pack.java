// Stand-in for Minecraft's Pack: a pack the repository knows, created from its pack.mcmeta.
package net.minecraft.server.packs.repository;

import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackSelectionConfig;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.metadata.pack.PackMetadataSection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Pack {
    private static final Logger LOGGER = LoggerFactory.getLogger("Pack");
    private final PackLocationInfo location;
    private final ResourcesSupplier resources;
    private final Metadata metadata;

    private Pack(PackLocationInfo location, ResourcesSupplier resources, Metadata metadata) {
        this.location = location;
        this.resources = resources;
        this.metadata = metadata;
    }

    /** Null, with a warning logged, when the pack has no readable "pack" section in pack.mcmeta. */
    public static Pack readMetaAndCreate(PackLocationInfo location, ResourcesSupplier resources, PackType type,
                                         PackSelectionConfig selectionConfig) {
        try (PackResources primary = resources.openPrimary(location)) {
            PackMetadataSection meta = primary.getMetadataSection(PackMetadataSection.TYPE);
            // Only the description is kept; Minecraft's metadata also records compatibility,
            // required features and overlays.
            if (meta != null) return new Pack(location, resources, new Metadata(meta.description()));
            LOGGER.warn("Missing metadata in pack {}", location.id());
        } catch (Exception e) {
            LOGGER.warn("Failed to read pack {} metadata: {}", location.id(), e.toString());
        }
        return null;
    }

    public String getId() {
        return location.id();
    }

    public Component getTitle() {
        return location.title();
    }

    public PackResources open() {
        return resources.openFull(location, metadata);
    }

    public enum Position {
        TOP, BOTTOM
    }

    public record Metadata(Component description) {
    }

    public interface ResourcesSupplier {
        PackResources openPrimary(PackLocationInfo location);

        PackResources openFull(PackLocationInfo location, Metadata metadata);
    }
}
