// Stand-in for Minecraft's MouseButtonEvent: where the mouse was pressed and which button.
package net.minecraft.client.input;

/**
 * The game wraps the button in a MouseButtonInfo; here it is an int.
 */
public record MouseButtonEvent(double x, double y, int button) {
}
