/*
 * Offers each pack loaded by PlusDropManager to the game's pack repository, but only those whose
 * id is also in the manager's list of valid repository ids. Each pack wraps the existing
 * PlusPackResources instance rather than opening a new one. It is registered as a client resource
 * pack placed at the top.
 */
package com.brivarex.plus;

import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackSelectionConfig;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.RepositorySource;

public final class PlusRepositorySource implements RepositorySource {
    @Override
    public void loadPacks(Consumer<Pack> consumer) {
        PlusDropManager manager = PlusDropManager.get();
        Map<String, PlusPackResources> loaded = manager.loadedResources();
        // Returns before fetching the valid ids when nothing is loaded.
        if (loaded.isEmpty()) return;
        List<String> valid = manager.validRepositoryIds();
        for (Map.Entry<String, PlusPackResources> entry : loaded.entrySet()) {
            String repositoryId = entry.getKey();
            if (!valid.contains(repositoryId)) continue;
            PlusPackResources resources = entry.getValue();
            PackLocationInfo location = resources.location();
            // Both open calls return the same shared instance, so the pack reads the one in-memory
            // map that destroy can later empty.
            Pack.ResourcesSupplier supplier = new Pack.ResourcesSupplier() {
                @Override
                public PackResources openPrimary(PackLocationInfo info) {
                    return resources;
                }

                @Override
                public PackResources openFull(PackLocationInfo info, Pack.Metadata metadata) {
                    return resources;
                }
            };
            try {
                // Any failure while reading metadata or creating the pack skips only that pack, as
                // does a null result, and the loop goes on with the rest.
                Pack pack = Pack.readMetaAndCreate(location, supplier, PackType.CLIENT_RESOURCES,
                        new PackSelectionConfig(false, Pack.Position.TOP, false));
                if (pack != null) consumer.accept(pack);
            } catch (Throwable ignored) {
            }
        }
    }
}
