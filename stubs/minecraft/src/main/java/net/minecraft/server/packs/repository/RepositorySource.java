// Stand-in for Minecraft's RepositorySource: offers packs to the repository on each reload.
package net.minecraft.server.packs.repository;

import java.util.function.Consumer;

@FunctionalInterface
public interface RepositorySource {
    void loadPacks(Consumer<Pack> consumer);
}
