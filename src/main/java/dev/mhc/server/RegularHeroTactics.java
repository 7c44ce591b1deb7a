/*
 * Makes short-range role heroes back away from a target that is too close, and through tickTarget,
 * called on each server tick, drops targets that stay unseen and unreachable. Both parts act only
 * while enabled holds: NPC spawns on, role tactics configured, the hero independent and its AI
 * active. A retreat follows the goal cycle: the start check picks a path and rate-limits itself
 * through nextRetreat, start hands the path to navigation for at most 20 ticks, and stop halts
 * navigation. The hero reads back the ignored UUID and ignoreUntil when a target is assigned.
 */
package dev.mhc.server;

import com.kujira.mhc.init.ModEffects;
import com.kujira.mhc.variable.CapabilityRegistry;

import java.util.EnumSet;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

final class RegularHeroTactics extends Goal {
    private final RegularHero hero;
    private Path retreatPath;
    private long retreatUntil;
    private long nextRetreat;
    private long blockedSince;
    private UUID watched;
    private UUID ignored;
    private long ignoreUntil;

    RegularHeroTactics(RegularHero hero) {
        this.hero = hero;
        // Claiming MOVE lets this priority-0 goal take movement from other goals that use it.
        m_7021_(EnumSet.of(Flag.MOVE));
    }

    boolean enabled() {
        return NpcSpawns.enabled() && ServerConfig.NPC.roleTactics.get()
                && NpcFactions.independent(hero) && !hero.m_21525_();
    }

    private boolean idle() {
        // Any of these effects, an unsafe form, the NoSkill flag or an active skill makes the hero
        // busy, so no retreat starts or continues.
        return !hero.m_21023_(ModEffects.START) && !hero.m_21023_(ModEffects.WAIT)
                && !hero.m_21023_(ModEffects.DISABLE) && !hero.m_21023_(ModEffects.STUN)
                && !AfoModes.hasUnsafeForm(hero)
                && !hero.getPersistentData().m_128471_("NoSkill")
                && CapabilityRegistry.get(hero).getNowSkill().isEmpty();
    }

    boolean ignored(LivingEntity target) {
        // This holds only before ignoreUntil; once game time reaches that value, the target can be
        // assigned again.
        return enabled() && target != null && target.m_20148_().equals(ignored)
                && hero.m_9236_().m_46467_() < ignoreUntil;
    }

    // Drops a target that stays out of sight and unreachable for 160 ticks, then ignores it for 100 ticks.
    void tickTarget() {
        var target = hero.m_5448_();
        long now = hero.m_9236_().m_46467_();
        if (!enabled() || target == null || !target.m_6084_()) {
            watched = null;
            blockedSince = 0;
            return;
        }
        // A new target restarts the blocked clock, so time spent on an earlier target never
        // counts.
        if (!target.m_20148_().equals(watched)) {
            watched = target.m_20148_();
            blockedSince = now;
        }
        blocked:
        {
            if (hero.m_142582_(target)) break blocked;
            var path = hero.m_21573_().m_26570_();
            // A path that can reach the target, with navigation still running, counts as not
            // blocked.
            if (path != null && path.m_77403_() && !hero.m_21573_().m_26571_()) break blocked;
            // For example, a target first blocked at game time 1000 is dropped at 1160 and ignored
            // until 1260.
            if (now - blockedSince < 160) {
                return;
            }
            ignored = target.m_20148_();
            ignoreUntil = now + 100;
            // This goes through the hero's override, where a null target is never filtered.
            hero.m_6710_(null);
            hero.m_21573_().m_26573_();
            watched = null;
            return;
        }
        // This line is reached whenever the target is visible or reachable, so the 160 ticks must
        // be blocked in a row.
        blockedSince = now;
    }

    @Override
    public boolean m_8036_() {
        long now = hero.m_9236_().m_46467_();
        var target = hero.m_5448_();
        if (!enabled() || !idle() || !hero.m_20096_() || target == null || !target.m_6084_() || now < nextRetreat) {
            return false;
        }
        // Only RANGED and STRIKER retreat; the other roles get 0 and never start.
        double min = switch (hero.role()) {
            case RANGED -> 4.0;
            case STRIKER -> 2.5;
            default -> 0.0;
        };
        // Squared distances are compared, so a RANGED hero retreats only from a visible target
        // under 4 blocks away (squared under 16).
        if (min == 0 || hero.m_20280_(target) >= min * min || !hero.m_142582_(target)) {
            return false;
        }
        retreatPath = retreatPath(target);
        // A failed search waits 10 ticks before trying again, and a found path waits 60.
        nextRetreat = now + (retreatPath == null ? 10 : 60);
        return retreatPath != null;
    }

    // Looks for a reachable spot straight away from the target or 45 degrees to either side.
    private Path retreatPath(LivingEntity target) {
        var center = hero.m_20183_();
        BlockPos from = center.m_7918_(-16, 0, -16);
        BlockPos to = center.m_7918_(16, 0, 16);
        // The 16-block square around the hero must be loaded, or no retreat is searched.
        if (!hero.m_9236_().m_46832_(from, to)) {
            return null;
        }
        Vec3 away = hero.m_20182_().m_82546_(target.m_20182_()).m_82542_(1, 0, 1).m_82541_();
        // Positions that coincide horizontally give no direction, so there is no retreat.
        if (away.m_82556_() < 0.01) {
            return null;
        }
        // There are six candidates in order: 4 blocks out at 0, -45 and +45 degrees, then the same
        // at 2 blocks; the first acceptable path wins.
        for (int distance : new int[]{4, 2}) {
            for (double angle : new double[]{0, -Math.PI / 4, Math.PI / 4}) {
                // This rotates away in the x-z plane by angle, so away (1,0,0) at +45 degrees
                // becomes about (0.71,0,0.71).
                Vec3 direction = new Vec3(away.f_82479_ * Math.cos(angle) - away.f_82481_ * Math.sin(angle), 0,
                        away.f_82479_ * Math.sin(angle) + away.f_82481_ * Math.cos(angle));
                var retreat = BlockPos.m_274446_(hero.m_20182_().m_82549_(direction.m_82490_(distance)));
                if (!hero.m_9236_().m_46805_(retreat)) {
                    continue;
                }
                var path = hero.m_21573_().m_7864_(retreat, 0);
                // A path must reach its goal and end more than 1 squared unit farther from the
                // target than the hero is now, which rejects paths that lead back toward it.
                if (path != null && path.m_77403_() && path.m_77395_() != null
                        && Vec3.m_82539_(path.m_77395_().m_77288_()).m_82557_(target.m_20182_())
                        > hero.m_20280_(target) + 1) {
                    return path;
                }
            }
        }
        return null;
    }

    @Override
    public void m_8056_() {
        // A retreat lasts at most 20 ticks, and 1.15 is the speed multiplier handed to navigation.
        retreatUntil = hero.m_9236_().m_46467_() + 20;
        hero.m_21573_().m_26536_(retreatPath, 1.15);
    }

    @Override
    public boolean m_8045_() {
        // The retreat ends when the 20 ticks pass, navigation finishes, the target is lost, the
        // hero becomes busy or tactics are disabled.
        return enabled() && idle() && hero.m_5448_() != null
                && hero.m_9236_().m_46467_() < retreatUntil
                && !hero.m_21573_().m_26571_();
    }

    @Override
    public void m_8041_() {
        // Any leftover retreat movement ends together with the goal.
        hero.m_21573_().m_26573_();
    }
}
