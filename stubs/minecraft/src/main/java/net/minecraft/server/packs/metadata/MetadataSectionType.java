// Stand-in for Minecraft's MetadataSectionType: a pack.mcmeta section's name and how to decode it.
package net.minecraft.server.packs.metadata;

import com.mojang.serialization.Codec;

public record MetadataSectionType<T>(String name, Codec<T> codec) {
}
