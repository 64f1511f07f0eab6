// Stand-in for Minecraft's PackRepository: the packs its sources offer, and which are selected, in order.
package net.minecraft.server.packs.repository;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class PackRepository {
    private final Set<RepositorySource> sources;
    private Map<String, Pack> available = Map.of();
    private final List<Pack> selected = new ArrayList<>();

    public PackRepository(RepositorySource... sources) {
        this.sources = Set.of(sources);
    }

    /** Asks every source for its packs again; selected packs that are gone are deselected. */
    public void reload() {
        Map<String, Pack> packs = new TreeMap<>();
        for (RepositorySource source : sources) source.loadPacks(p -> packs.put(p.getId(), p));
        List<String> ids = getSelectedIds();
        available = packs;
        selected.clear();
        for (String id : ids) {
            // The selection config is ignored; Minecraft also adds required packs and keeps pinned
            // packs in place.
            if (packs.containsKey(id)) selected.add(packs.get(id));
        }
    }

    public Collection<Pack> getAvailablePacks() {
        return available.values();
    }

    public List<String> getSelectedIds() {
        List<String> ids = new ArrayList<>();
        for (Pack p : selected) ids.add(p.getId());
        return ids;
    }

    public Collection<Pack> getSelectedPacks() {
        return List.copyOf(selected);
    }

    public boolean addPack(String id) {
        Pack pack = available.get(id);
        if (pack == null || selected.contains(pack)) return false;
        selected.add(pack);
        return true;
    }

    public boolean removePack(String id) {
        return selected.removeIf(p -> p.getId().equals(id));
    }
}
