// Stand-in for Minecraft's TamableAnimal: a pathfinding animal that a player may own.
package net.minecraft.world.entity;

import java.util.UUID;
import net.minecraft.world.level.Level;

public abstract class TamableAnimal extends PathfinderMob implements OwnableEntity {
    protected TamableAnimal(EntityType<? extends TamableAnimal> type, Level level) {
        super(type, level);
    }

    public boolean m_21830_(LivingEntity entity) { // isOwnedBy
        return entity != null && entity.m_20148_().equals(m_21805_());
    }

    @Override
    public boolean m_7307_(Entity other) { // isAlliedTo: the owner and what it is allied to
        UUID owner = m_21805_();
        if (owner != null && other instanceof LivingEntity living
                && (m_21830_(living) || other instanceof OwnableEntity o && owner.equals(o.m_21805_()))) return true;
        return super.m_7307_(other);
    }
}
