// Stand-in for Minecraft's DeltaTracker (frame timing handed to HUD elements); the mod never reads it.
package net.minecraft.client;

/**
 * Empty here; Minecraft's DeltaTracker has timing methods.
 */
public interface DeltaTracker {
}
