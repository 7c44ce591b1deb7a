// Stand-in for blaze3d's VertexConsumer: a vertex sink that accepts nothing, since nothing is rendered here.
package com.mojang.blaze3d.vertex;

public interface VertexConsumer {}
