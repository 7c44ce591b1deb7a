// Stand-in for Forge's ExplosionEvent: Detonate lets listeners trim the blocks an explosion is about to destroy.
package net.minecraftforge.event.level;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraftforge.eventbus.api.Event;

public class ExplosionEvent extends Event {
    private final Level level;
    private final Explosion explosion;

    public ExplosionEvent(Level level, Explosion explosion) { this.level = level; this.explosion = explosion; }

    public Level getLevel() { return level; }

    public Explosion getExplosion() { return explosion; }

    /** Posted after the explosion chose its blocks and entities (entityList), before they are hit. */
    public static class Detonate extends ExplosionEvent {
        public Detonate(Level level, Explosion explosion, List<Entity> entityList) { super(level, explosion); }

        /** The explosion's own block list (getToBlow): removing a position spares that block. */
        public List<BlockPos> getAffectedBlocks() { return getExplosion().m_46081_(); }
    }
}
