// Stand-in for Fabric Loader: knows the mods whose fabric.mod.json is on the class path and creates
// their entrypoints (entrypoints.main / entrypoints.client, class names).
package net.fabricmc.loader.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public final class FabricLoader {
    private static FabricLoader instance;
    private final Map<String, ModContainer> mods = new LinkedHashMap<>();

    private FabricLoader() {
        try {
            for (URL url : Collections.list(FabricLoader.class.getClassLoader().getResources("fabric.mod.json"))) {
                try (InputStream in = url.openStream()) {
                    ModContainer mod = new ModContainer(JsonParser.parseReader(
                            new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject());
                    mods.put(mod.getMetadata().getId(), mod);
                }
            }
        } catch (IOException | RuntimeException e) {
            throw new IllegalStateException("Could not read fabric.mod.json", e);
        }
    }

    public static synchronized FabricLoader getInstance() {
        if (instance == null) instance = new FabricLoader();
        return instance;
    }

    public Optional<ModContainer> getModContainer(String id) {
        return Optional.ofNullable(mods.get(id));
    }

    public Collection<ModContainer> getAllMods() {
        return Collections.unmodifiableCollection(mods.values());
    }

    public <T> List<T> getEntrypoints(String key, Class<T> type) {
        List<T> result = new ArrayList<>();
        for (ModContainer mod : mods.values()) {
            JsonElement all = mod.json.get("entrypoints");
            JsonElement list = all != null && all.isJsonObject() ? all.getAsJsonObject().get(key) : null;
            if (list == null) continue;
            for (JsonElement e : list.getAsJsonArray()) {
                // Only a plain class name works here, and any "adapter" key is ignored. Fabric
                // Loader also accepts Class::field and Class::method references and can use
                // non-Java language adapters.
                String name = e.isJsonObject() ? e.getAsJsonObject().get("value").getAsString() : e.getAsString();
                try {
                    result.add(type.cast(Class.forName(name, true, FabricLoader.class.getClassLoader())
                            .getDeclaredConstructor().newInstance()));
                } catch (ReflectiveOperationException ex) {
                    // Fabric Loader reports a failed entrypoint as an EntrypointException, not an
                    // IllegalStateException.
                    throw new IllegalStateException("Could not create entrypoint " + name, ex);
                }
            }
        }
        return result;
    }
}
