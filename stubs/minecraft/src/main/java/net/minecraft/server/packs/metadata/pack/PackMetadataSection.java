// Stand-in for Minecraft's pack metadata: the "pack" section of pack.mcmeta, which needs a description.
package net.minecraft.server.packs.metadata.pack;

import com.google.gson.JsonElement;
import com.mojang.serialization.DataResult;

import java.util.Optional;

import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.metadata.MetadataSectionType;

public record PackMetadataSection(Component description) {
    public static final MetadataSectionType<PackMetadataSection> TYPE = new MetadataSectionType<>("pack", (ops, json) -> {
        JsonElement d = json.isJsonObject() ? json.getAsJsonObject().get("description") : null;
        // Only the description is read, as literal text; format fields are ignored.
        return new DataResult<>(d == null ? Optional.empty() : Optional.of(new PackMetadataSection(
                Component.literal(d.isJsonPrimitive() ? d.getAsString() : d.toString()))));
    });
}
