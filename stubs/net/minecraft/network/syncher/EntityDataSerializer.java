// Stand-in for Minecraft's EntityDataSerializer: the value type of a synched entity data slot.
package net.minecraft.network.syncher;

/**
 * Minecraft's version also writes, reads and copies values.
 */
public interface EntityDataSerializer<T> {}
