// Stand-in for Minecraft's CommandBuildContext (registry access for commands); the mod never reads it.
package net.minecraft.commands;

public interface CommandBuildContext {
}
