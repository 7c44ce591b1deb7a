// Stand-in for Minecraft's ParticleOptions: what a level is asked to show; particles are accepted and not drawn.
package net.minecraft.core.particles;

public interface ParticleOptions {}
