// Stand-in for Minecraft's Explosion: a blast that lists the blocks in its radius, posts ExplosionEvent.Detonate, then hurts and breaks.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.level.ExplosionEvent;

public class Explosion {
    private final Level level;
    private final Entity source;
    private final DamageSource damageSource;
    private final double x, y, z;
    private final float radius;
    private final List<BlockPos> toBlow = new ArrayList<>();

    public Explosion(Level level, Entity source, DamageSource damageSource, double x, double y, double z, float radius) {
        this.level = level;
        this.source = source;
        this.damageSource = damageSource != null ? damageSource : level.m_269111_().m_269093_(this);
        this.x = x;
        this.y = y;
        this.z = z;
        this.radius = radius;
    }

    public Entity m_253049_() { return source; } // getDirectSourceEntity

    public DamageSource m_46077_() { return damageSource; } // getDamageSource

    public List<BlockPos> m_46081_() { return toBlow; } // getToBlow

    /** Collects the non-air blocks and the entities in reach, posts Detonate, hurts the entities still listed. */
    public void m_46061_() { // explode
        int r = (int) Math.ceil(radius);
        BlockPos center = new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
        for (int dx = -r; dx <= r; dx++)
            for (int dy = -r; dy <= r; dy++)
                for (int dz = -r; dz <= r; dz++) {
                    BlockPos pos = center.m_7918_(dx, dy, dz);
                    // Lists every non-air block in range, where Minecraft casts rays that block
                    // resistance wears down.
                    if (dx * dx + dy * dy + dz * dz <= radius * radius && !level.m_8055_(pos).m_60795_()) toBlow.add(pos);
                }
        double reach = radius * 2;
        List<Entity> entities = level.m_6443_(Entity.class, new AABB(x - reach, y - reach, z - reach, x + reach, y + reach, z + reach),
                entity -> entity != source);
        MinecraftForge.EVENT_BUS.post(new ExplosionEvent.Detonate(level, this, entities));
        for (Entity entity : entities) {
            double distance = Math.sqrt(Math.pow(entity.m_20185_() - x, 2) + Math.pow(entity.m_20186_() - y, 2) + Math.pow(entity.m_20189_() - z, 2));
            // Linear falloff, no exposure check or knockback; Minecraft uses (impact² + impact) /
            // 2, with impact scaled by how much of the entity the blast sees.
            if (entity instanceof LivingEntity living && distance <= reach)
                living.m_6469_(damageSource, (float) ((1 - distance / reach) * 7 * reach + 1));
        }
    }
}
