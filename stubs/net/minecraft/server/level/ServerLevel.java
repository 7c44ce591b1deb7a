// Stand-in for Minecraft's ServerLevel: a server dimension with its server, saved-data storage, UUID lookup and entity ticks.
package net.minecraft.server.level;

import java.io.File;
import java.util.UUID;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.storage.DimensionDataStorage;

public class ServerLevel extends Level implements ServerLevelAccessor {
    private final MinecraftServer server;
    private final DimensionDataStorage dataStorage;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, File dataFolder) {
        super(dimension, false);
        this.server = server;
        this.dataStorage = new DimensionDataStorage(dataFolder);
    }

    @Override
    public MinecraftServer m_7654_() { return server; } // getServer

    @Override
    public ServerLevel m_6018_() { return this; } // getLevel

    public DimensionDataStorage m_8895_() { return dataStorage; } // getDataStorage

    public Entity m_8791_(UUID id) { return entity(id); } // getEntity(uuid)

    public <T extends ParticleOptions> int m_8767_(T particle, double x, double y, double z, int count,
                                                 double dx, double dy, double dz, double speed) { // sendParticles: nothing to draw
        // This sends nothing and returns 0; Minecraft returns how many players were sent the
        // particles.
        return 0;
    }

    /** One level tick: game time advances and every entity but the players (the server ticks those) ticks. */
    public void tick() {
        gameTime++;
        for (Entity entity : entities())
            if (!(entity instanceof Player) && !entity.m_213877_() && entity.m_9236_() == this) entity.m_8119_();
    }
}
