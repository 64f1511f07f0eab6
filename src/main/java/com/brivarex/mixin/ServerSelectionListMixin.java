package com.brivarex.mixin;

import com.brivarex.FeaturedServerRegistry;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.Base64;
import java.util.List;

import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen;
import net.minecraft.client.gui.screens.multiplayer.ServerSelectionList;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.ServerList;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Appends BrivaRex's featured servers to the end of the vanilla online server list,
 * pre-filling MOTD and icon from the registry when it provides them.
 */
@Mixin(ServerSelectionList.class)
public abstract class ServerSelectionListMixin {

    @Shadow @Final private List<ServerSelectionList.OnlineServerEntry> onlineServers;
    @Shadow @Final private JoinMultiplayerScreen screen;
    @Shadow private void refreshEntries() {
        throw new AssertionError();
    }

    private static Constructor<ServerSelectionList.OnlineServerEntry> brivarex$entryCtor;
    static {
        try {
            brivarex$entryCtor = ServerSelectionList.OnlineServerEntry.class.getDeclaredConstructor(
                    ServerSelectionList.class, JoinMultiplayerScreen.class, ServerData.class);
            brivarex$entryCtor.setAccessible(true);
        } catch (NoSuchMethodException e) {
            brivarex$entryCtor = null;
        }
    }

    @Inject(method = "updateOnlineServers", at = @At("TAIL"))
    private void brivarex$appendFeaturedServers(ServerList serverList, CallbackInfo ci) {
        // A missing constructor disables the feature for the session instead of failing each
        // refresh.
        if (brivarex$entryCtor == null) {
            return;
        }
        List<FeaturedServerRegistry.Entry> featured = FeaturedServerRegistry.get().snapshot();
        if (featured.isEmpty()) {
            return;
        }
        boolean added = false;
        for (FeaturedServerRegistry.Entry e : featured) {
            if (e.address == null || e.address.isBlank() || serverList.get(e.address) != null) {
                continue;
            }
            // Entries with no address, or one the list already shows, are skipped above; a missing
            // name falls back to the address so the row still has a visible label, and the star
            // prefix marks featured rows apart from saved servers.
            ServerData data = new ServerData("⭐ " + (e.name != null ? e.name : e.address), e.address,
                    ServerData.Type.OTHER);
            if (e.motd != null && !e.motd.isBlank()) {
                data.motd = Component.literal(e.motd);
            }
            if (e.iconBase64 != null && !e.iconBase64.isBlank()) {
                try {
                    String b64 = e.iconBase64;
                    // Accept data-URI form by dropping everything up to the comma.
                    int comma = b64.indexOf(',');
                    if (comma >= 0) {
                        b64 = b64.substring(comma + 1);
                    }
                    byte[] bytes = Base64.getDecoder().decode(b64);
                    Field iconField = ServerData.class.getDeclaredField("iconBytes");
                    iconField.setAccessible(true);
                    iconField.set(data, bytes);
                } catch (Throwable ignored) {
                }
            }
            try {
                // The cast through Object is needed because the mixin class is not a subtype of
                // ServerSelectionList at compile time, though at runtime this is the list
                // instance.
                onlineServers.add(brivarex$entryCtor.newInstance((ServerSelectionList) (Object) this, screen, data));
                added = true;
            } catch (ReflectiveOperationException ex) {
                // A failed constructor call would fail the same way for every later entry, so the
                // loop stops; entries already added are kept and still refreshed.
                break;
            }
        }
        // The list is only rebuilt when at least one entry was appended, so an empty or
        // all-invalid registry leaves the vanilla list untouched.
        if (added) {
            refreshEntries();
        }
    }
}
