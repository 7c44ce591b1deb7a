/*
 * Tracks damage that players deal to MHC hero and villain NPCs and, when such an NPC dies, splits
 * a capped point pool among the players who hit it and records the awards through
 * ReputationService. start sets the shared static server, settings and service that every handler
 * checks, and stop clears them only for that same server. onDamage adds up each player's capped
 * damage per victim in a weak map, and onDeath removes that entry, computes the shares, awards
 * them and credits encounter missions. When chart replacement is on, projectNativeHeroChart copies
 * the hero ranking into each online player's native chart data after logins and after granted
 * awards.
 */
package dev.mhc.server;

import com.kujira.mhc.data.MHCDamageTypes;
import com.kujira.mhc.entity.HeroEntity;
import com.kujira.mhc.entity.VillanEntity;
import com.kujira.mhc.variable.CapabilityRegistry;
import com.kujira.mhc.variable.entity.IPlayerData;
import com.mojang.logging.LogUtils;

import dev.mhc.server.core.ReputationLedger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.registries.ForgeRegistries;

import org.slf4j.Logger;

/** Independent reputation tracking for kills of native MHC NPCs. */
public final class ReputationSystem {
    private static final Logger LOG = LogUtils.getLogger();
    /**
     * Weak keys let entries for victims that never reach onDeath be collected, while onDeath
     * removes its entry explicitly.
     */
    private static final Map<LivingEntity, Contributions> CONTRIBUTIONS = new WeakHashMap<>();
    private static MinecraftServer activeServer;
    private static ReputationService service;
    /**
     * Starting from the disabled settings keeps enabled() false until start has run.
     */
    private static Settings settings = Settings.disabled();

    public record Settings(
            boolean enabled,
            boolean replaceNativeHeroChart,
            double villainNpcHeroPointsMultiplier,
            double heroNpcVillainPointsMultiplier,
            long maxPointsPerKill,
            int scoreWindowSeconds,
            long maxPointsPerWindow,
            long minimumLeaderboardScore,
            int auditLimit) {
        /**
         * Rejects non-finite or negative multipliers and limits below one, so later code can cap
         * and multiply without further checks; a minimum leaderboard score of zero is allowed.
         */
        public Settings {
            if (!Double.isFinite(villainNpcHeroPointsMultiplier) || villainNpcHeroPointsMultiplier < 0
                    || !Double.isFinite(heroNpcVillainPointsMultiplier) || heroNpcVillainPointsMultiplier < 0
                    || maxPointsPerKill < 1 || scoreWindowSeconds < 1 || maxPointsPerWindow < 1
                    || minimumLeaderboardScore < 0 || auditLimit < 1) {
                throw new IllegalArgumentException("Invalid reputation configuration");
            }
        }

        public static Settings disabled() {
            // These defaults pass the validation above: both flags off, both multipliers 1, 100
            // per kill, a 3600-second window, 1000 per window, minimum score 1 and audit limit
            // 5000.
            return new Settings(false, false, 1, 1, 100, 3_600, 1_000, 1, 5_000);
        }
    }

    /**
     * damage is the player's total on this victim, capped; mission is the mission tracked at the
     * latest hit, and missionDamage counts only hits made while that same mission was tracked.
     */
    private record Contribution(UUID player, String name, double damage, UUID mission, double missionDamage) {}
    private static final class Contributions {
        final LinkedHashContributions attackers = new LinkedHashContributions();
    }
    private static final class LinkedHashContributions {
        final Map<UUID, Contribution> values = new java.util.LinkedHashMap<>();
        void add(ServerPlayer player, LivingEntity victim, double damage, double cap) {
            Contribution old = values.get(player.m_20148_());
            // Example: with a cap of 20, an earlier 15 and a new hit of 8, the total becomes 20,
            // not 23.
            double total = Math.min(cap, (old == null ? 0 : old.damage()) + damage);
            UUID mission = EncounterMissions.trackingMission(player, victim);
            // If the tracked mission changed since the previous hit, mission damage restarts from
            // this hit; with no mission it is stored as zero.
            double missionTotal = mission == null ? 0 : Math.min(cap,
                    (old != null && mission.equals(old.mission()) ? old.missionDamage() : 0) + damage);
            // Each hit replaces the record, so the stored name is the one from the latest hit.
            values.put(player.m_20148_(), new Contribution(player.m_20148_(), player.m_36316_().getName(),
                    total, mission, missionTotal));
        }
    }

    private ReputationSystem() {}

    public static synchronized void start(MinecraftServer server, Settings requested) {
        Objects.requireNonNull(server, "server");
        Objects.requireNonNull(requested, "requested");
        // Damage recorded before a restart is dropped, so it can never pay out under the new
        // settings.
        CONTRIBUTIONS.clear();
        activeServer = server;
        settings = requested;
        // A disabled configuration leaves service null, and enabled() checks exactly that.
        service = requested.enabled() ? new ReputationService(server, requested) : null;
        if (service != null) {
            LOG.info("MHC independent reputation enabled: season {}, {} saved profiles, native Hero Chart replacement={}",
                    service.ledger().season(), service.ledger().profiles().size(), requested.replaceNativeHeroChart());
        }
    }

    public static synchronized void stop(MinecraftServer server) {
        // The identity check stops a call for some other server instance from tearing down the
        // active one.
        if (activeServer == server) {
            CONTRIBUTIONS.clear();
            service = null;
            activeServer = null;
            settings = Settings.disabled();
        }
    }

    public static boolean enabled() {
        return service != null && settings.enabled();
    }

    public static boolean replacesNativeHeroChart() {
        return enabled() && settings.replaceNativeHeroChart();
    }

    public static ReputationService service(MinecraftServer server) {
        // Callers get an exception rather than a null service when the system is off or bound to
        // another server.
        if (!enabled() || activeServer != server || service == null) {
            throw new IllegalStateException("Independent reputation is disabled or has not started.");
        }
        return service;
    }

    public static void onLogin(ServerPlayer player) {
        // Players whose f_8924_ is not the active server are ignored.
        if (!enabled() || player.f_8924_ != activeServer) return;
        service.login(player);
        projectNativeHeroChart(activeServer);
    }

    public static void onDamage(LivingDamageEvent event) {
        if (!enabled()) return;
        LivingEntity victim = event.getEntity();
        // Only victims on the server side of the active server that classify onto a board and are
        // not excluded are tracked, so the map holds only NPCs that can score.
        if (victim.m_9236_().f_46443_ || victim.m_20194_() != activeServer || classify(victim) == null || excluded(victim)) return;
        Entity attacker = event.getSource().m_7639_();
        ServerPlayer player = creditedPlayer(victim, event.getSource(), attacker);
        if (player == null || player.f_8924_ != activeServer) return;
        float amount = event.getAmount();
        // NaN, infinite, zero and negative amounts are dropped, as are hits on a victim whose
        // m_21223_ is already at or below zero.
        if (!Float.isFinite(amount) || amount <= 0 || victim.m_21223_() <= 0) return;
        // Overkill is clamped: a hit of 50 on a victim whose m_21223_ is 12 counts as 12.
        double finalDamage = Math.min(amount, victim.m_21223_());
        // A cap of at least 1 still allows credit when m_21233_ is zero or negative.
        double cap = Math.max(1, victim.m_21233_());
        CONTRIBUTIONS.computeIfAbsent(victim, ignored -> new Contributions())
                .attackers.add(player, victim, finalDamage, cap);
    }

    public static void onDeath(LivingDeathEvent event) {
        LivingEntity victim = event.getEntity();
        // The entry is removed before any check, so it is discarded even when the death ends up
        // not scoring.
        Contributions tracked = CONTRIBUTIONS.remove(victim);
        if (!enabled() || tracked == null || victim.m_9236_().f_46443_ || victim.m_20194_() != activeServer || excluded(victim)) return;
        ReputationLedger.Board board = classify(victim);
        if (board == null || tracked.attackers.values.isEmpty()) return;
        try {
        // Each player's damage is capped on its own, but their sum can still exceed the cap; the
        // sum is bounded again below.
        double total = tracked.attackers.values.values().stream().mapToDouble(Contribution::damage).sum();
        if (!Double.isFinite(total) || total <= 0) return;
        // The NPC level is clamped to 0..100.
        int level = Math.max(0, Math.min(100, CapabilityRegistry.get(victim).getLevel()));
        double multiplier = board == ReputationLedger.Board.HERO
                ? settings.villainNpcHeroPointsMultiplier() : settings.heroNpcVillainPointsMultiplier();
        double boundedDamage = Math.min(Math.max(1, victim.m_21233_()), total);
        // Example: bounded damage 20, level 10 and multiplier 1 give 20 × 3 = 60 points, then
        // capped by maxPointsPerKill; any positive finite product yields at least 1.
        long pool = Math.min(settings.maxPointsPerKill(), boundedPoints(boundedDamage * (1 + level * 0.2) * multiplier));
        ArrayList<ReputationLedger.Award> awards = new ArrayList<>();
        // Sorting by damage, largest first, with ties broken by UUID makes the split the same for
        // the same contributions.
        List<Contribution> contributors = tracked.attackers.values.values().stream()
                .sorted(java.util.Comparator.comparingDouble(Contribution::damage).reversed()
                        .thenComparing(Contribution::player)).toList();
        long remainingPoints = pool;
        double remainingDamage = total;
        for (int index = 0; index < contributors.size() && remainingPoints > 0; index++) {
            Contribution contribution = contributors.get(index);
            // Each share is proportional to the player's part of the damage not yet paid, and the
            // last contributor takes the rest, so the shares add up to the pool. Example: pool 10
            // and damages 6, 3, 1 give round(10·6/10)=6, then round(4·3/4)=3, then the final 1.
            long share = index == contributors.size() - 1 ? remainingPoints
                    : Math.min(remainingPoints, Math.max(0, Math.round(
                            remainingPoints * contribution.damage() / remainingDamage)));
            remainingDamage -= contribution.damage();
            // A share that rounds to zero pays nothing, but its damage is still subtracted, so its
            // points flow to the later contributors.
            if (share < 1) continue;
            remainingPoints -= share;
            awards.add(new ReputationLedger.Award(
                    contribution.player(), contribution.name(), board, share));
        }
        String reason = board == ReputationLedger.Board.HERO
                ? "NPC_VILLAIN_DEFEATED" : "NPC_HERO_DEFEATED";
        if (!awards.isEmpty()) {
            ReputationLedger.AwardResult result = service.awardNpc(victim.m_20148_(), reason, awards);
            // The chart is projected again only when the ledger processed the kill and granted at
            // least one award.
            if (result.processed() && !result.granted().isEmpty()) projectNativeHeroChart(activeServer);
        }
        // Mission credit is independent of the awards: it goes only to online players still
        // tracking the mission recorded at their last hit, as missionDamage divided by max(1,
        // m_21233_).
        for (Contribution contribution : contributors) {
            ServerPlayer player = activeServer.m_6846_().m_11259_(contribution.player());
            if (player != null && contribution.mission() != null &&
                    contribution.mission().equals(EncounterMissions.trackingMission(player, victim))) {
                EncounterMissions.credit(player, victim, board,
                        contribution.missionDamage() / Math.max(1, victim.m_21233_()));
            }
        }
        } catch (RuntimeException | LinkageError failure) {
            // Failures are logged and swallowed so a death event never propagates an exception
            // from this system.
            LOG.error("Could not record reputation for native NPC death {}. No quirk or combat level was changed.",
                    victim.m_20148_(), failure);
        }
    }

    /** Mirrors the independent hero ranking into MHC's native Hero Chart for online players. */
    public static void projectNativeHeroChart(MinecraftServer server) {
        // Does nothing unless chart replacement is on and the server is the active one.
        if (!replacesNativeHeroChart() || server != activeServer) return;
        List<ReputationLedger.RankedProfile> ranking =
                service.ledger().ranking(ReputationLedger.Board.HERO, settings.minimumLeaderboardScore());
        Map<UUID, ReputationLedger.RankedProfile> ranks = new HashMap<>();
        for (ReputationLedger.RankedProfile entry : ranking) ranks.put(entry.player(), entry);
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            try {
                IPlayerData nativeData = CapabilityRegistry.playerget(player);
                ReputationLedger.Profile profile = service.find(player.m_20148_()).orElse(null);
                ReputationLedger.RankedProfile rank = ranks.get(player.m_20148_());
                // The rank stays 0 unless the player has an eligible HERO-faction profile and
                // appears in the ranking filtered by minimumLeaderboardScore; rank 0 also forces a
                // score of 0.
                int projectedRank = profile != null && profile.faction() == ReputationLedger.Faction.HERO
                        && profile.eligible() && rank != null ? rank.rank() : 0;
                float projectedScore = projectedRank == 0 ? 0 : Math.min(Float.MAX_VALUE, rank.seasonScore());
                // Players whose chart already matches are skipped, so MhcBridge.sync runs only on
                // a change.
                if (nativeData.getChart() == projectedRank
                        && Float.compare(nativeData.getChart_Exp(), projectedScore) == 0) {
                    continue;
                }
                nativeData.setChart(projectedRank);
                nativeData.setChart_Exp(projectedScore);
                MhcBridge.sync(player);
            } catch (RuntimeException | LinkageError failure) {
                // Each player has their own try block, so one failure does not stop the projection
                // for the rest.
                LOG.error("Could not project independent Hero Chart for {}", player.m_20148_(), failure);
            }
        }
    }

    /** Returns the board a kill of this NPC scores on, or null if it scores on none. */
    static ReputationLedger.Board classify(LivingEntity victim) {
        // Killing a villain NPC scores on the hero board, and killing a hero NPC scores on the
        // villain board.
        if (victim instanceof VillanEntity) return ReputationLedger.Board.HERO;
        if (victim instanceof HeroEntity) return ReputationLedger.Board.VILLAIN;
        // Two specific entity type ids also score on the villain board.
        ResourceLocation type = ForgeRegistries.ENTITY_TYPES.getKey(victim.m_6095_());
        if (type != null && (type.toString().equals("mhc:student_hatsume")
                || type.toString().equals("mhc:pro_lunchrush"))) return ReputationLedger.Board.VILLAIN;
        return null;
    }

    static boolean excluded(LivingEntity victim) {
        if (AfoLieutenants.excludedFromReputation(victim)) return true;
        // Twice clones, owned, training and summoned entities earn no reputation.
        net.minecraft.nbt.CompoundTag data = victim.getPersistentData();
        // A Twice flag or a positive Twice_Num marks a clone.
        if (data.m_128471_("Twice") || data.m_128459_("Twice_Num") > 0) return true;
        for (String key : List.of("Owner", "OwnerUUID", "OWNER_UUID", "ownerUUID",
                "mhc_server_control:training", "mhc_server_control:summoned")) {
            if (data.m_128441_(key)) return true;
        }
        // Four entity tag strings also exclude the victim.
        return victim.m_19880_().stream().anyMatch(tag -> tag.equals("training")
                || tag.equals("mhc_training")
                || tag.equals("mhc_server_control:training")
                || tag.equals("mhc_server_control:summoned"));
    }

    private static ServerPlayer creditedPlayer(LivingEntity victim, net.minecraft.world.damagesource.DamageSource source,
                                               Entity attacker) {
        // Only acid and decay damage types look for a stored owner key.
        String ownerKey = source.m_276093_(MHCDamageTypes.ACID) ? "AcidDamage_Owner"
                : source.m_276093_(MHCDamageTypes.DECAY) ? "DecayDamage_Owner" : null;
        // Acid and decay damage is credited to the stored owner when that player is online,
        // otherwise to the attacker.
        if (ownerKey != null && victim.getPersistentData().m_128403_(ownerKey) && activeServer != null) {
            ServerPlayer owner = activeServer.m_6846_()
                    .m_11259_(victim.getPersistentData().m_128342_(ownerKey));
            if (owner != null) return owner;
        }
        // Without an online stored owner, only a ServerPlayer attacker is credited; anything else
        // returns null and the hit is not tracked.
        return attacker instanceof ServerPlayer player ? player : null;
    }

    private static long boundedPoints(double value) {
        if (!Double.isFinite(value) || value <= 0) return 0;
        // Small positive values round up to at least 1, for example 0.3 gives 1 and 2.5 gives 3,
        // and values at or above Long.MAX_VALUE saturate.
        return value >= Long.MAX_VALUE ? Long.MAX_VALUE : Math.max(1, Math.round(value));
    }
}
