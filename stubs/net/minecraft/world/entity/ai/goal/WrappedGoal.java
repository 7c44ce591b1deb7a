// Stand-in for Minecraft's WrappedGoal: a goal in a GoalSelector with its priority and running state.
package net.minecraft.world.entity.ai.goal;

public class WrappedGoal {
    private final Goal goal;
    private final int priority;
    boolean running;

    public WrappedGoal(int priority, Goal goal) {
        this.priority = priority;
        this.goal = goal;
    }

    public Goal m_26015_() { return goal; } // getGoal

    public int m_26012_() { return priority; } // getPriority

    /** A running goal yields its flags to a goal of better (lower) priority when it is interruptable. */
    boolean yieldsTo(WrappedGoal other) { return goal.m_6767_() && other.priority < priority; }
}
