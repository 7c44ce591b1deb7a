/*
 * Raises a villain player's wanted heat when they damage a hero target, and about once a second
 * sends nearby hero NPCs after villains whose heat has reached a tier. damage feeds
 * WantedSavedData through WantedHeat.incident. tick reads the decayed heat back, picks responders,
 * and records each in RESPONSES with a game-tick deadline and a target goal attached to the mob.
 * The goal, the tick sweep and dispatch all go through allowed. The sweep, clear and the goal's
 * stop step each clear the mob's target only while it is still that player. RESPONSES is static
 * and shared, so the sweep drops entries belonging to other servers.
 */
package dev.mhc.server;

import com.kujira.mhc.config.JJKKCommonConfigs;
import com.kujira.mhc.entity.MHCEntity;

import dev.mhc.server.core.NpcSpawnPolicy;
import dev.mhc.server.core.ReputationLedger;
import dev.mhc.server.core.WantedHeat;

import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Runtime wanted incidents and nearby pro/regular hero response. */
@Mod.EventBusSubscriber(modid = "mhc_server_control")
public final class WantedSystem {
    private WantedSystem() {}

    /**
     * until is the game-time value tick reads, plus responseDuration seconds times 20.
     */
    private record Response(Mob mob, ServerPlayer player, long until, ResponseGoal goal) {}
    /**
     * Keyed by the responding mob's UUID, so one mob serves at most one player at a time.
     */
    private static final Map<UUID, Response> RESPONSES = new HashMap<>();

    /**
     * Wanted needs the master switch, its own expansion flag, and both reputation and NPC spawns
     * enabled. Turning any of them off stops incidents and new dispatches, and because allowed
     * also checks this, the next sweep releases every current responder.
     */
    public static boolean enabled() {
        return ServerConfig.ENABLED.get()
                && ServerConfig.EXPANSION.wanted.get()
                && ReputationSystem.enabled()
                && NpcSpawns.enabled();
    }

    /**
     * Heat is derived from the stored state at the current wall-clock time, with decay converted
     * from seconds to milliseconds, so elapsed time counts even while the player is away.
     */
    public static int heat(ServerPlayer player) {
        return WantedSavedData.get(player.f_8924_).get(player.m_20148_())
                .at(System.currentTimeMillis(), ServerConfig.EXPANSION.decay.get() * 1000L);
    }

    public static String status(ServerPlayer player) {
        int heat = heat(player);
        return "Wanted " + WantedHeat.tier(heat) + " | heat " + heat + "/100 | "
                + (enabled() ? "temporary; decays offline" : "disabled");
    }

    /**
     * Matches by object identity against the exact player instance held in each response.
     */
    static int responding(ServerPlayer player) {
        return (int) RESPONSES.values().stream().filter(response -> response.player == player).count();
    }

    /** Counts villain damage against heroes while respecting creative, spectator, safe-zone and claim protections. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void damage(LivingDamageEvent event) {
        // Returns early for a level with that flag set, for disabled wanted, and for zero or
        // negative damage.
        if (event.getEntity().m_9236_().f_46443_ || !enabled() || event.getAmount() <= 0.0F) return;
        // Prefers the first source entity and falls back to the second, then passes it through
        // ClaimProtection.origin before requiring a server player.
        Entity attacker = ClaimProtection.origin(event.getSource().m_7639_() != null
                ? event.getSource().m_7639_() : event.getSource().m_7640_());
        if (!(attacker instanceof ServerPlayer player)
                || player.m_7500_()
                || player.m_5833_()
                || NpcFactions.faction(player) != ReputationLedger.Faction.VILLAIN
                || ClaimProtection.blocks(player, event.getEntity())
                || NpcFactions.safe(player) || NpcFactions.safe(event.getEntity())) {
            return;
        }
        // A player victim must be HERO faction and pass the same two player checks applied to the
        // attacker. A mob victim must be independent and classified on the VILLAIN board.
        boolean hero = event.getEntity() instanceof ServerPlayer victim
                ? NpcFactions.faction(victim) == ReputationLedger.Faction.HERO && !victim.m_7500_() && !victim.m_5833_()
                : event.getEntity() instanceof Mob mob
                        && NpcFactions.independent(mob)
                        && ReputationSystem.classify(mob) == ReputationLedger.Board.VILLAIN;
        if (!hero) return;
        WantedSavedData data = WantedSavedData.get(player.f_8924_);
        WantedHeat old = data.get(player.m_20148_());
        WantedHeat next = old.incident(System.currentTimeMillis(),
                ServerConfig.EXPANSION.heatPerIncident.get(),
                ServerConfig.EXPANSION.decay.get() * 1000L);
        // An unchanged state is not written back, so the store is only touched when the incident
        // changed something.
        if (!next.equals(old)) data.put(player.m_20148_(), next);
    }

    /**
     * Shared condition for dispatching, continuing and sweeping a response. Both must be in the
     * same level, the player must be a villain, and the squared distance must be at most
     * responseRange squared, which avoids a square root. Protection pairs and claims are checked
     * in both directions, and the mob must be independent.
     */
    private static boolean allowed(Mob mob, ServerPlayer player) {
        return enabled()
                && JJKKCommonConfigs.HERO.get()
                && NpcSpawns.applies(player.m_284548_())
                && mob.m_6084_() && !mob.m_213877_() && !mob.m_21525_()
                && player.m_6084_() && !player.m_213877_() && !player.m_7500_() && !player.m_5833_()
                && NpcFactions.faction(player) == ReputationLedger.Faction.VILLAIN
                && mob.m_9236_() == player.m_9236_()
                && mob.m_20280_(player) <= ServerConfig.EXPANSION.responseRange.get()
                        * ServerConfig.EXPANSION.responseRange.get()
                && !NpcFactions.protectedPair(mob, player)
                && !ClaimProtection.blocks(player, mob)
                && !ClaimProtection.blocks(mob, player)
                && NpcFactions.independent(mob)
                && mob.m_142582_(player)
                // Treat zero spawn probability as a complete soft disable for an existing agent.
                && NpcSpawns.probability(BuiltInRegistries.f_256780_
                        .m_7981_(mob.m_6095_()).toString()) > 0.0D
                && (!(mob instanceof RegularHero) || ServerConfig.NPC.regularHeroes.get());
    }

    /**
     * Releases finished or invalid responses on every call. It dispatches only while enabled, when
     * the server counter is a multiple of 20, and while fewer than 64 responses are active.
     */
    public static void tick(MinecraftServer server) {
        long tick = server.m_129783_().m_46467_();
        // A response ends at its deadline, when allowed fails, when heat falls below 10, or when
        // its player belongs to another server.
        RESPONSES.values().removeIf(response -> {
            if (response.player.f_8924_ != server
                    || tick >= response.until
                    || !allowed(response.mob, response.player)
                    || heat(response.player) < 10) {
                response.mob.f_21346_.m_25363_(response.goal);
                if (response.mob.m_5448_() == response.player) response.mob.m_6710_(null);
                return true;
            }
            return false;
        });
        if (!enabled() || server.m_129921_() % 20 != 0 || RESPONSES.size() >= 64) return;
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            // Never queue or dispatch duplicate response agents for one wanted player.
            if (RESPONSES.values().stream().anyMatch(response -> response.player == player)) continue;
            WantedSavedData data = WantedSavedData.get(server);
            WantedHeat state = data.get(player.m_20148_());
            long now = System.currentTimeMillis();
            int tier = WantedHeat.tier(heat(player));
            // Tier 0 or an unexpired cooldown skips the player. The tier comes from decayed heat,
            // while the cooldown uses the stored nextResponse.
            if (tier == 0 || now < state.nextResponse()) continue;
            // Responders are capped by config, by tier and by the remaining global slots. For
            // example, responders 4, tier 2 and 60 active gives min(4, min(2, 4)) = 2.
            int maximum = Math.min(ServerConfig.EXPANSION.responders.get(), Math.min(tier, 64 - RESPONSES.size()));
            List<MHCEntity> candidates = player.m_284548_().m_6443_(MHCEntity.class,
                    player.m_20191_().m_82400_(ServerConfig.EXPANSION.responseRange.get()),
                    mob -> {
                        var group = NpcSpawnPolicy.group(
                                BuiltInRegistries.f_256780_
                                        .m_7981_(mob.m_6095_()).toString());
                        // Regular heroes always qualify, but pro heroes only at tier 3. Mobs
                        // already responding or already holding a target are excluded.
                        return (group == NpcSpawnPolicy.Group.REGULAR_HERO
                                        || (tier == 3
                                                && group == NpcSpawnPolicy.Group.PRO_HERO))
                                && !RESPONSES.containsKey(mob.m_20148_()) && mob.m_5448_() == null
                                && allowed(mob, player);
                    })
                    .stream()
                    .sorted(Comparator.comparing((MHCEntity mob) -> !(mob instanceof RegularHero))
                            .thenComparingDouble(player::m_20280_))
                    .toList();
            int selected = 0;
            int pros = 0;
            for (MHCEntity candidate : candidates) {
                if (selected >= maximum) break;
                // Candidates arrive regular heroes first, then nearest first. pros++ < 1 admits a
                // single pro. For example, with maximum 3 and candidates [regular, pro, pro], the
                // regular and the first pro are chosen, and the second pro fails because pros is
                // already 1.
                if (candidate instanceof RegularHero || pros++ < 1) {
                    ResponseGoal goal = new ResponseGoal(candidate, player);
                    RESPONSES.put(candidate.m_20148_(), new Response(candidate, player,
                            tick + ServerConfig.EXPANSION.responseDuration.get() * 20L, goal));
                    // Each chosen mob gets its own goal at priority -2, and the same goal object
                    // is kept in the response so it can be removed later.
                    candidate.f_21346_.m_25352_(-2, goal);
                    selected++;
                }
            }
            // The cooldown restarts even when no candidate was found, so an empty area is retried
            // only after responseCooldown seconds.
            data.put(player.m_20148_(),
                    state.responded(now, ServerConfig.EXPANSION.responseCooldown.get() * 1000L));
            // The player is messaged only when at least one responder was attached.
            if (selected > 0) {
                player.m_213846_(Component.m_237113_(
                        "Wanted " + tier + ": " + selected + " nearby hero(s) responding."));
            }
        }
    }

    /**
     * Releases every responder unconditionally, whatever server it belongs to, then empties the
     * map.
     */
    public static void clear() {
        for (Response response : RESPONSES.values()) {
            response.mob.f_21346_.m_25363_(response.goal);
            if (response.mob.m_5448_() == response.player) response.mob.m_6710_(null);
        }
        RESPONSES.clear();
    }

    /**
     * A TARGET-flagged goal that sets the player as the mob's target on start. It clears that
     * target on stop only if it has not changed since.
     */
    private static final class ResponseGoal extends Goal {
        final Mob mob;
        final ServerPlayer player;
        ResponseGoal(Mob mob, ServerPlayer player) {
            this.mob = mob;
            this.player = player;
            m_7021_(EnumSet.of(Flag.TARGET));
        }
        @Override public boolean m_8036_() { return allowed(mob, player); }
        /**
         * Continuing also requires the mob to still be in RESPONSES, so removal by the sweep or by
         * clear ends the goal.
         */
        @Override public boolean m_8045_() { return m_8036_() && RESPONSES.containsKey(mob.m_20148_()); }
        @Override public void m_8056_() { mob.m_6710_(player); }
        @Override public void m_8041_() { if (mob.m_5448_() == player) mob.m_6710_(null); }
    }
}
