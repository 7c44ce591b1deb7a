// Stand-in for Forge's LivingChangeTargetEvent: a mob picks a new target, which listeners may replace or clear.
package net.minecraftforge.event.entity.living;

import net.minecraft.world.entity.LivingEntity;

public class LivingChangeTargetEvent extends LivingEvent {
    private LivingEntity newTarget;

    public LivingChangeTargetEvent(LivingEntity entity, LivingEntity originalTarget) {
        super(entity);
        newTarget = originalTarget;
    }

    @Override
    public boolean isCancelable() { return true; }

    public LivingEntity getNewTarget() { return newTarget; }

    public void setNewTarget(LivingEntity target) { newTarget = target; }
}
