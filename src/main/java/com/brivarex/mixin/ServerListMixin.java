/*
 * Appends featured servers from FeaturedServerRegistry to the in-memory server list after it
 * loads, while keeping them out of the saved file. Each added entry gets a name that starts with a
 * marker and a sponsored MOTD, and is also recorded in brivarex$injected. At the start of save
 * those entries are removed from the list, and at its end they are put back. When the registry is
 * empty, load only asks the sync manager to refresh and adds nothing.
 */
package com.brivarex.mixin;

import com.brivarex.FeaturedServerRegistry;
import com.brivarex.BrivaRexClient;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.ServerList;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerList.class)
public abstract class ServerListMixin {

    @Shadow @Final private List<ServerData> serverList;

    @Shadow public abstract ServerData get(String ip);

    /**
     * Prefix for added names. Load drops list entries that start with it, so repeated loads do not
     * stack copies.
     */
    @Unique private static final String BRIVAREX_MARKER = "§6⭐ §f";
    /**
     * Holds only the entries added by the latest load. Both save hooks rely on this list.
     */
    @Unique private final List<ServerData> brivarex$injected = new ArrayList<>();

    @Inject(method = "load", at = @At("RETURN"))
    private void brivarex$appendFeatured(CallbackInfo ci) {
        // Cleared on every load, so save strips only entries from the latest load.
        brivarex$injected.clear();
        var featured = FeaturedServerRegistry.get().snapshot();
        if (featured.isEmpty()) {
            // Nothing featured yet; ask the sync manager to refresh
            try {
                BrivaRexClient.getSyncManager().refreshFeaturedServers();
            } catch (Throwable ignored) {
            }
            return;
        }
        try {
            // Drops every entry whose name starts with the marker, whether it was added earlier or
            // read from the file.
            serverList.removeIf(d -> d != null && d.name != null && d.name.startsWith(BRIVAREX_MARKER));
        } catch (Throwable ignored) {
        }
        for (var e : featured) {
            if (e.address == null || e.address.isBlank()) continue;
            try {
                // Skips addresses already in the list, so a server the user saved is not shown
                // twice. If the lookup throws, the entry is still added.
                if (this.get(e.address) != null) continue;
            } catch (Throwable ignored) {
            }
            String rawName = e.name != null ? brivarex$colorize(e.name) : e.address;
            ServerData data = new ServerData(BRIVAREX_MARKER + rawName, e.address, ServerData.Type.OTHER);
            if (e.motd != null && !e.motd.isBlank()) {
                data.motd = Component.literal(brivarex$colorize(e.motd) + " §8• §6Sponsored");
            } else {
                data.motd = Component.literal("§6Sponsored §8• §7Featured by BrivaRex");
            }
            if (e.iconBytes != null) {
                try {
                    // The icon is set by reflection on the field named iconBytes. Any failure
                    // leaves the entry without an icon.
                    Field f = ServerData.class.getDeclaredField("iconBytes");
                    f.setAccessible(true);
                    f.set(data, e.iconBytes);
                } catch (Throwable ignored) {
                }
            }
            serverList.add(data);
            brivarex$injected.add(data);
        }
    }

    @Inject(method = "save", at = @At("HEAD"))
    private void brivarex$stripBeforeSave(CallbackInfo ci) {
        if (!brivarex$injected.isEmpty()) {
            // Strips the added entries before the list is written, so the file keeps only the
            // other servers.
            serverList.removeAll(brivarex$injected);
        }
    }

    @Inject(method = "save", at = @At("RETURN"))
    private void brivarex$restoreAfterSave(CallbackInfo ci) {
        for (ServerData d : brivarex$injected) {
            // The contains check prevents a second copy when an entry is still in the list.
            if (!serverList.contains(d)) serverList.add(d);
        }
    }

    /** Turns '&' color codes into section-sign codes. */
    @Unique
    private static String brivarex$colorize(String s) {
        // Returns the input unchanged when it is null or has no '&'.
        if (s == null || s.indexOf('&') < 0) return s;
        char[] c = s.toCharArray();
        // Stops one short of the end because each '&' needs a following code character. For
        // example, "&aHi" becomes "§aHi", while "A&" and "&z" keep their '&'.
        for (int i = 0; i < c.length - 1; i++) {
            if (c[i] == '&' && "0123456789abcdefklmnorABCDEFKLMNOR".indexOf(c[i + 1]) >= 0) {
                c[i] = '§';
            }
        }
        return new String(c);
    }
}
