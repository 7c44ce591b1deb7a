// Stand-in for Minecraft's Mob: a living entity with goal and target selectors, a target and path navigation.
package net.minecraft.world.entity;

import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;

public abstract class Mob extends LivingEntity {
    public final GoalSelector f_21345_ = new GoalSelector(); // goalSelector
    public final GoalSelector f_21346_ = new GoalSelector(); // targetSelector
    protected PathNavigation f_21344_; // navigation
    private LivingEntity target;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        f_21344_ = new PathNavigation(this, level);
        if (!level.f_46443_) m_8099_();
    }

    protected void m_8099_() {} // registerGoals

    public PathNavigation m_21573_() { return f_21344_; } // getNavigation

    public LivingEntity m_5448_() { return target; } // getTarget

    /** Sets the target through LivingChangeTargetEvent; a cancelled event keeps the old target. */
    public void m_6710_(LivingEntity target) { // setTarget
        LivingChangeTargetEvent event = new LivingChangeTargetEvent(this, target);
        if (MinecraftForge.EVENT_BUS.post(event)) return;
        this.target = event.getNewTarget();
    }

    public boolean m_21525_() { return false; } // isNoAi: the no-AI flag is never set here

    public boolean m_21523_() { return false; } // isLeashed: leads are not modelled

    @Override
    protected void m_8024_() { // serverAiStep: targets, goals, then the path step
        // Drops a dead or other-level target here; Minecraft's serverAiStep leaves that to the
        // target goals.
        if (target != null && (!target.m_6084_() || target.m_9236_() != m_9236_())) target = null;
        f_21346_.m_25373_();
        f_21345_.m_25373_();
        f_21344_.m_7638_();
    }
}
