/*
 * Checks that the mod is wired into the game after Game.launch(). Each listed game class must
 * declare a method whose name contains "brivarex$", and three mod interfaces must be implemented
 * by game classes. The title screen must show the BrivaRex button, and an HTTP server on loopback
 * port 35565 must answer /ping with version 1.2.2.
 */
package com.brivarex;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Arrays;

import com.brivarex.mixin.PackRepositoryAccessor;
import com.brivarex.mixin.ScreenAccessor;

import net.minecraft.client.gui.components.PlayerTabOverlay;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.multiplayer.ServerList;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.server.packs.repository.PackRepository;

import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

@Order(0)
class ModLoadsTest {

    @Test
    void entrypointsRunEveryMixinAppliesAndTheLocalServerAnswersPing() throws Exception {
        Game.launch();
        for (Class<?> target : new Class<?>[] {TitleScreen.class, PauseScreen.class, PlayerTabOverlay.class,
                AvatarRenderer.class, ServerList.class}) {
            // Injected handlers are found by reflection over declared methods, matched only by the
            // "brivarex$" marker in their names.
            assertTrue(Arrays.stream(target.getDeclaredMethods()).anyMatch(m -> m.getName().contains("brivarex$")),
                    target.getSimpleName() + " has the mod's injection");
        }
        // A game class implementing a mod interface shows that an interface-adding mixin was
        // applied to it.
        assertTrue(PacksPlusStateExtension.class.isAssignableFrom(AvatarRenderState.class));
        assertTrue(PackRepositoryAccessor.class.isAssignableFrom(PackRepository.class));
        assertTrue(ScreenAccessor.class.isAssignableFrom(Screen.class));
        assertTrue(Game.shows("[widget] BrivaRex | active", "screen"), "the title screen has the icon button");

        HttpResponse<String> ping = HttpClient.newHttpClient().send(
                HttpRequest.newBuilder(URI.create("http://127.0.0.1:35565/ping")).build(),
                HttpResponse.BodyHandlers.ofString());
        assertEquals(200, ping.statusCode());
        assertTrue(ping.body().contains("\"version\":\"1.2.2\""), ping.body());
    }
}
