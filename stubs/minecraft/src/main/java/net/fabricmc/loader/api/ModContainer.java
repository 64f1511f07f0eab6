// Stand-in for Fabric Loader's ModContainer: one mod found through its fabric.mod.json.
package net.fabricmc.loader.api;

import com.google.gson.JsonObject;

import net.fabricmc.loader.api.metadata.ModMetadata;

/**
 * A final class here; Fabric's ModContainer is an interface.
 */
public final class ModContainer {
    private final ModMetadata metadata;
    final JsonObject json;

    ModContainer(JsonObject json) {
        this.json = json;
        this.metadata = new ModMetadata(json.get("id").getAsString(), json.get("version").getAsString());
    }

    public ModMetadata getMetadata() {
        return metadata;
    }
}
