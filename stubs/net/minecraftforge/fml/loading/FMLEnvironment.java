// Stand-in for Forge's FMLEnvironment: the physical side this process runs as; the integrated game (client with its server) is CLIENT.
package net.minecraftforge.fml.loading;

import net.minecraftforge.api.distmarker.Dist;

public class FMLEnvironment {
    /**
     * Always CLIENT here; Forge sets it from the launch side.
     */
    public static final Dist dist = Dist.CLIENT;
}
