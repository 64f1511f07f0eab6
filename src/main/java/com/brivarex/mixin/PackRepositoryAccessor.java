/*
 * Exposes the pack repository's private sources set so it can be read and replaced as a whole.
 * Mutable lets the setter assign the field even if the target declares it final.
 */
package com.brivarex.mixin;

import java.util.Set;

import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.server.packs.repository.RepositorySource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(PackRepository.class)
public interface PackRepositoryAccessor {
    @Accessor("sources")
    Set<RepositorySource> brivarex$getSources();

    @Mutable
    @Accessor("sources")
    void brivarex$setSources(Set<RepositorySource> sources);
}
