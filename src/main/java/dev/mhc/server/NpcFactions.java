/*
 * Decides which players independent MHC heroes and villains may target or hit on the server, from
 * each player's reputation profile, the configured safe areas and faction. A goal injected into
 * each classified NPC picks the nearest qualifying player. Change-target, tick, attack and touch
 * hooks clear or cancel anything aimed at a protected pair. Every check except goal injection
 * first requires targeting(), which needs the global, encounter, reputation and targeting switches
 * all on. Safe areas live in a static policy that configure() replaces.
 */
package dev.mhc.server;

import com.kujira.mhc.Math.SkillMath;
import com.kujira.mhc.Math.Utils;
import com.kujira.mhc.entity.MHCEntity;

import dev.mhc.server.core.ReputationLedger;
import dev.mhc.server.core.TerrainPolicy;
import dev.mhc.server.mixin.AfoLieutenantNativeAccess;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Server-owned target selection for independent heroes and villains. */
@Mod.EventBusSubscriber(modid = "mhc_server_control")
public final class NpcFactions {
    /**
     * Empty until configure() replaces it; safe() reads it on every check.
     */
    private static TerrainPolicy areas = new TerrainPolicy(java.util.Map.of(), List.of());

    private NpcFactions() {}

    public static boolean enabled() {
        return ServerConfig.ENABLED.get() && ServerConfig.ENCOUNTERS.enabled.get() && ReputationSystem.enabled();
    }

    public static boolean targeting() {
        return enabled() && ServerConfig.ENCOUNTERS.targeting.get();
    }

    public static void configure() {
        // Safe areas are parsed only while encounters are enabled, otherwise an empty policy is
        // installed. An area without protect throws before the assignment, so the previous areas
        // stay active.
        TerrainPolicy parsed = ServerConfig.ENCOUNTERS.enabled.get()
                ? TerrainPolicy.parse(List.of(), ServerConfig.ENCOUNTERS.safeAreas.get())
                : new TerrainPolicy(java.util.Map.of(), List.of());
        if (parsed.areas().stream().anyMatch(area -> !area.protect()))
            throw new IllegalArgumentException("Encounter safe areas must use protect");
        areas = parsed;
    }

    public static boolean safe(Entity entity) {
        BlockPos p = entity.m_20183_();
        // Looks up the area at the entity's block coordinates, keyed by the string of the level's
        // m_46472_ location, and returns that area's protect flag.
        return areas.at(entity.m_9236_().m_46472_().m_135782_().toString(), p.m_123341_(), p.m_123342_(), p.m_123343_(), false).protect();
    }

    /** Excludes unclassified, excluded, owned and managed lieutenant NPCs. */
    static boolean independent(Mob mob) {
        if (!(mob instanceof MHCEntity) || ReputationSystem.classify(mob) == null || ReputationSystem.excluded(mob))
            return false;
        if (mob instanceof AfoLieutenantNativeAccess native_
                && (native_.mhcServerControl$persistedOwner() != null || native_.mhcServerControl$syncedOwner() != null))
            return false;
        return !AfoLieutenants.isManaged(mob);
    }

    static ReputationLedger.Faction faction(Mob mob) {
        // A mob classified on the HERO board counts as a VILLAIN and every other board as HERO;
        // every caller checks independent() first, so an unclassified mob never reaches here
        // through them.
        return ReputationSystem.classify(mob) == ReputationLedger.Board.HERO
                ? ReputationLedger.Faction.VILLAIN : ReputationLedger.Faction.HERO;
    }

    static ReputationLedger.Faction faction(ServerPlayer player) {
        // A player with no stored profile is NEUTRAL, which never equals a mob's faction.
        return ReputationSystem.service(player.f_8924_).find(player.m_20148_())
                .map(ReputationLedger.Profile::faction).orElse(ReputationLedger.Faction.NEUTRAL);
    }

    static boolean protectedPair(Mob mob, ServerPlayer player) {
        // A pair is protected if the player's m_7500_ or m_5833_ is set, their m_9236_ differ,
        // either side's m_7307_ accepts the other, either stands in a safe area, or the factions
        // match.
        return player.m_7500_() || player.m_5833_()
                || mob.m_9236_() != player.m_9236_()
                || mob.m_7307_(player) || player.m_7307_(mob)
                || safe(mob) || safe(player) || faction(player) == faction(mob);
    }

    static boolean enemy(Mob mob, ServerPlayer player) {
        if (!targeting() || !independent(mob) || !player.m_6084_() || protectedPair(mob, player))
            return false;
        ReputationLedger.Profile profile = ReputationSystem.service(player.f_8924_).find(player.m_20148_()).orElse(null);
        if (profile == null || profile.faction() == ReputationLedger.Faction.NEUTRAL) return false;
        // The score is the season value for the player's own faction: a HERO with
        // seasonHeroReputation 40 against heroThreshold 50 is ignored, and at 50 qualifies.
        long score = profile.faction() == ReputationLedger.Faction.HERO
                ? profile.seasonHeroReputation() : profile.seasonVillainNotoriety();
        if (score < (profile.faction() == ReputationLedger.Faction.HERO
                ? ServerConfig.ENCOUNTERS.heroThreshold.get() : ServerConfig.ENCOUNTERS.villainThreshold.get()))
            return false;
        // m_20280_ is compared with the squared range, so a targetingRange of 32 allows up to
        // 1024; m_142582_ must also pass.
        return mob.m_20280_(player) <= rangeSquared() && mob.m_142582_(player);
    }

    private static double rangeSquared() {
        double range = ServerConfig.ENCOUNTERS.targetingRange.get();
        return range * range;
    }

    @SubscribeEvent
    public static void joined(EntityJoinLevelEvent event) {
        // Adds one FactionTargetGoal at priority 0 per classified NPC, and noneMatch keeps a
        // repeated join from stacking copies. The goal is added even while targeting is off
        // because it checks targeting() whenever it tries to start.
        if (!event.getLevel().f_46443_ && event.getEntity() instanceof MHCEntity mob
                && ReputationSystem.classify(mob) != null
                && mob.f_21346_.m_148105_().stream().noneMatch(goal -> goal.m_26015_() instanceof FactionTargetGoal))
            mob.f_21346_.m_25352_(0, new FactionTargetGoal(mob));
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void target(LivingChangeTargetEvent event) {
        // LOWEST priority runs after other handlers, so a protected player chosen by any of them
        // is still cleared.
        if (!targeting() || !(event.getEntity() instanceof Mob mob) || mob.m_9236_().f_46443_ || !independent(mob))
            return;
        if (event.getNewTarget() instanceof ServerPlayer player && protectedPair(mob, player))
            event.setNewTarget(null);
    }

    /** Drops a protected player target however it was set. */
    @SubscribeEvent
    public static void tick(LivingEvent.LivingTickEvent event) {
        if (!targeting() || !(event.getEntity() instanceof Mob mob) || mob.m_9236_().f_46443_
                || !(mob.m_5448_() instanceof ServerPlayer player) || !independent(mob))
            return;
        // Rechecked every tick, so a pair that becomes protected later, such as when either side
        // enters a safe area, loses its target then.
        if (protectedPair(mob, player)) mob.m_6710_(null);
    }

    static Entity origin(Entity source) {
        Set<UUID> seen = new HashSet<>();
        // Follows owners for at most 8 steps and stops at a null or self owner; the seen set ends
        // a cycle, so if A is owned by B and B by A, the walk from A returns A.
        for (int i = 0; source != null && i < 8 && seen.add(source.m_20148_()); i++) {
            Entity owner = SkillMath.getOwner(source);
            if (owner == null || owner == source) return source;
            source = owner;
        }
        return source;
    }

    /** Whether a hit between an independent NPC and a player must be cancelled. */
    public static boolean blocksAttack(Entity source, LivingEntity target) {
        if (!targeting() || source == null || target == null || target.m_9236_().f_46443_) return false;
        Entity actor = origin(source);
        if (actor instanceof Mob mob && independent(mob) && target instanceof ServerPlayer player)
            return protectedPair(mob, player);
        // With the player as actor the test is narrower than protectedPair: it has no m_5833_ or
        // m_9236_ test, and a set m_7500_ lets the hit through.
        if (actor instanceof ServerPlayer player && target instanceof Mob mob && independent(mob))
            return !player.m_7500_() && (safe(mob) || safe(player) || mob.m_7307_(player)
                    || player.m_7307_(mob) || faction(player) == faction(mob));
        return false;
    }

    /** Blocks touch abilities in safe areas or aimed at a protected player. */
    public static boolean blocksTouch(LivingEntity actor, String action, float range) {
        if (!targeting() || !(actor instanceof Mob mob) || actor.m_9236_().f_46443_ || !independent(mob)) return false;
        if (safe(actor)) return true;
        // A safe-area actor is blocked before any raycast, and the raycast range is capped, so a
        // range of 100 is passed as 64.
        HitResult hit = Utils.raycastForEntity(actor.m_9236_(), actor, Math.min(64F, range), true, 0.4F);
        return hit instanceof EntityHitResult result && result.m_82443_() instanceof ServerPlayer player && protectedPair(mob, player);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void attack(LivingAttackEvent event) {
        // Both entities the damage source reports are tested, and either one being blocked cancels
        // the attack; HIGHEST priority cancels it before most other handlers run.
        if (blocksAttack(event.getSource().m_7639_(), event.getEntity())
                || blocksAttack(event.getSource().m_7640_(), event.getEntity()))
            event.setCanceled(true);
    }

    private static final class FactionTargetGoal extends Goal {
        private final Mob mob;
        private ServerPlayer selected;
        /**
         * The m_46467_ value before which no new scan runs, limiting scans to one per 10 ticks.
         */
        private long nextScan;

        FactionTargetGoal(Mob mob) {
            this.mob = mob;
            m_7021_(EnumSet.of(Goal.Flag.TARGET));
        }

        @Override public boolean m_8036_() {
            // Never starts while the mob already has a target, so targets from other goals are not
            // overridden.
            if (!targeting() || !independent(mob) || mob.m_21525_() || mob.m_5448_() != null
                    || mob.m_9236_().m_46467_() < nextScan) return false;
            nextScan = mob.m_9236_().m_46467_() + 10L;
            // The box grown by targetingRange only gathers candidates; enemy() then applies the
            // exact squared range, and the nearest remaining player by m_20280_ is chosen.
            selected = mob.m_9236_().m_6443_(ServerPlayer.class,
                            mob.m_20191_().m_82400_(ServerConfig.ENCOUNTERS.targetingRange.get()),
                            player -> enemy(mob, player)).stream()
                    .min(java.util.Comparator.comparingDouble(mob::m_20280_)).orElse(null);
            return selected != null;
        }

        @Override public void m_8056_() { mob.m_6710_(selected); }
        /**
         * Ends once the mob's target is changed elsewhere or the player stops qualifying.
         */
        @Override public boolean m_8045_() { return selected != null && mob.m_5448_() == selected && enemy(mob, selected); }
        @Override public void m_8041_() {
            // Clears the target only if it is still the one this goal set, leaving a target chosen
            // by other code in place.
            if (mob.m_5448_() == selected) mob.m_6710_(null);
            selected = null;
        }
    }
}
