package com.brivarex.mixin;

import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Mixin makes Screen implement this interface, so any Screen can be cast to ScreenAccessor to
 * reach the invoker.
 */
@Mixin(Screen.class)
public interface ScreenAccessor {
    /** Calls the screen's protected addRenderableWidget so mixins can add buttons to any screen. */
    @Invoker("addRenderableWidget")
    <T extends GuiEventListener> T invokeAddRenderableWidget(T widget);
}
