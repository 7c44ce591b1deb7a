// Stand-in for Forge's LivingDropsEvent: the item drops of a dead entity, before they enter the level.
package net.minecraftforge.event.entity.living;

import java.util.Collection;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;

public class LivingDropsEvent extends LivingEvent {
    private final Collection<ItemEntity> drops;

    public LivingDropsEvent(LivingEntity entity, DamageSource source, Collection<ItemEntity> drops) {
        super(entity);
        this.drops = drops;
    }

    @Override
    public boolean isCancelable() { return true; }

    /** The live drop list: what is left in it after the post is dropped. */
    public Collection<ItemEntity> getDrops() { return drops; }
}
