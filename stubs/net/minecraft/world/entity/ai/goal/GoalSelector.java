// Stand-in for Minecraft's GoalSelector: runs a mob's goals by priority with flag locks on each tick.
package net.minecraft.world.entity.ai.goal;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Has no disabled-flag set, unlike Minecraft's GoalSelector, whose flags can be switched off so
 * that no goal using them starts.
 */
public class GoalSelector {
    private final Set<WrappedGoal> goals = new LinkedHashSet<>();
    private int ticks;

    public void m_25352_(int priority, Goal goal) { // addGoal
        goals.add(new WrappedGoal(priority, goal));
    }

    public void m_25363_(Goal goal) { // removeGoal
        goals.removeIf(wrapped -> {
            if (wrapped.m_26015_() != goal) return false;
            if (wrapped.running) { wrapped.running = false; goal.m_8041_(); }
            return true;
        });
    }

    public Set<WrappedGoal> m_148105_() { return goals; } // getAvailableGoals

    /** One AI step: stop goals that may not continue, start usable goals whose flags are free, tick the running ones. */
    public void m_25373_() { // tick
        ticks++;
        List<WrappedGoal> ordered = new ArrayList<>(goals);
        ordered.sort(Comparator.comparingInt(WrappedGoal::m_26012_));
        for (WrappedGoal wrapped : ordered)
            if (wrapped.running && !wrapped.m_26015_().m_8045_()) { wrapped.running = false; wrapped.m_26015_().m_8041_(); }
        for (WrappedGoal wrapped : ordered) {
            if (wrapped.running || !goals.contains(wrapped)) continue;
            List<WrappedGoal> blockers = new ArrayList<>();
            boolean free = true;
            for (WrappedGoal other : ordered) {
                if (!other.running || other == wrapped) continue;
                boolean shares = other.m_26015_().m_7684_().stream().anyMatch(wrapped.m_26015_().m_7684_()::contains);
                if (!shares) continue;
                if (other.yieldsTo(wrapped)) blockers.add(other); else { free = false; break; }
            }
            if (!free || !wrapped.m_26015_().m_8036_()) continue;
            for (WrappedGoal other : blockers) { other.running = false; other.m_26015_().m_8041_(); }
            wrapped.running = true;
            wrapped.m_26015_().m_8056_();
        }
        for (WrappedGoal wrapped : ordered)
            if (wrapped.running && (ticks % 2 == 0 || wrapped.m_26015_().m_183429_())) wrapped.m_26015_().m_8037_();
    }
}
