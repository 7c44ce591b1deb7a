/*
 * Runs reputation missions in which hero- or villain-faction players defeat naturally spawned NPCs
 * of the other side. A lowest-priority spawn listener stamps each natural or structure spawn with
 * its own UUID, and natural accepts a victim only when that stamp matches. credit combines this
 * with damage, distance, safe-area and active-mission checks before passing the kill to
 * ReputationService. fail cancels a mission and keeps the player in FAILED_CANCELLATIONS until the
 * save succeeds, which blocks requirePlayer and trackingMission; retryCancellation replays the
 * stored reason.
 */
package dev.mhc.server;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.logging.LogUtils;

import dev.mhc.server.core.MissionLedger;
import dev.mhc.server.core.ReputationLedger;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraftforge.event.entity.living.MobSpawnEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "mhc_server_control")
public final class EncounterMissions {
    // Holds the entity's own UUID when it was spawned naturally or by a structure.
    private static final String SPAWN = "mhc_server_control:encounter_natural_uuid";
    /**
     * Maps a player UUID to the reason of a cancellation whose save threw; while an entry exists,
     * mission starts and credit are refused for that player.
     */
    private static final Map<UUID, String> FAILED_CANCELLATIONS = new HashMap<>();

    private EncounterMissions() {}

    public static boolean enabled() {
        return NpcFactions.enabled() && ServerConfig.ENCOUNTERS.missions.get();
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void spawned(MobSpawnEvent.FinalizeSpawn event) {
        // Running at LOWEST priority means cancellations made by earlier handlers are already
        // visible here; entities that classify returns null for are left untouched.
        if (ReputationSystem.classify(event.getEntity()) == null || event.isSpawnCancelled()) return;
        CompoundTag data = event.getEntity().getPersistentData();
        // Removing the tag before any rewrite drops stale values, so spawn types other than
        // NATURAL and STRUCTURE end up with no stamp at all.
        data.m_128473_(SPAWN);
        if (event.getSpawnType() == MobSpawnType.NATURAL || event.getSpawnType() == MobSpawnType.STRUCTURE) {
            data.m_128362_(SPAWN, event.getEntity().m_20148_());
        }
    }

    static boolean natural(LivingEntity victim) {
        CompoundTag data = victim.getPersistentData();
        // The stored UUID must equal the victim's current one, so persistent data carrying another
        // entity's stamp does not pass.
        return data.m_128403_(SPAWN) && victim.m_20148_().equals(data.m_128342_(SPAWN));
    }

    static void requirePlayer(ServerPlayer player) {
        // The checks run in a fixed order, and the first failure throws IllegalStateException with
        // a player-facing message; credit catches it and only logs it.
        if (!enabled()) throw new IllegalStateException("Faction missions are disabled. Enable factionEncounters and its missions section in the server config.");
        if (FAILED_CANCELLATIONS.containsKey(player.m_20148_())) throw new IllegalStateException("A previous mission cancellation could not be saved. Reconnect after the server storage issue is fixed.");
        if (!player.m_6084_() || player.m_7500_() || player.m_5833_()) throw new IllegalStateException("Missions require a living survival/adventure player.");
        if (NpcFactions.safe(player)) throw new IllegalStateException("Start outside an encounter safe area.");
        if (NpcFactions.faction(player) == ReputationLedger.Faction.NEUTRAL) throw new IllegalStateException("Missions require hero or villain faction membership; neutral players keep ordinary gameplay.");
    }

    static UUID trackingMission(ServerPlayer player, LivingEntity victim) {
        // Returns the active mission's id, or null as soon as any precondition fails; unlike
        // requirePlayer it never throws. The distance bound 64.0 * 64.0 is 4096, the square of 64.
        if (!enabled() || FAILED_CANCELLATIONS.containsKey(player.m_20148_()) || !player.m_6084_() || player.m_7500_() || player.m_5833_()
                || player.m_9236_() != victim.m_9236_() || player.m_7307_(victim) || victim.m_7307_(player)
                || NpcFactions.safe(player) || NpcFactions.safe(victim) || player.m_20280_(victim) > 64.0 * 64.0) return null;
        ReputationService service = ReputationSystem.service(player.f_8924_);
        MissionLedger.Mission m = service.mission(player.m_20148_()).active();
        // The mission must still be valid for the current time, the player's present faction and
        // the ledger's season, and the player's own x and z must fall inside its area in that
        // dimension.
        return m != null && m.valid(System.currentTimeMillis(), NpcFactions.faction(player), service.ledger().season())
                && m.contains(player.m_9236_().m_46472_().m_135782_().toString(), player.m_20183_().m_123341_(), player.m_20183_().m_123343_())
                ? m.id() : null;
    }

    public static void credit(ServerPlayer player, LivingEntity victim, ReputationLedger.Board board, double damageFraction) {
        // Cheap rejections come first: a NaN or infinite fraction is refused, and with the default
        // minimum of 0.20 a fraction of 0.15 earns nothing. The victim must also carry a matching
        // natural stamp and be a Mob that NpcFactions treats as independent.
        if (!enabled() || !Double.isFinite(damageFraction) || damageFraction < ServerConfig.ENCOUNTERS.contribution.get() || !natural(victim)
                || !(victim instanceof Mob) || !NpcFactions.independent((Mob) victim) || NpcFactions.safe(victim)
                || player.m_7307_(victim) || victim.m_7307_(player)) return;
        try {
            // An IllegalStateException from requirePlayer, or either caught exception from the
            // service, is only logged as a warning with the player's UUID; the player receives no
            // message.
            requirePlayer(player);
            ReputationService service = ReputationSystem.service(player.f_8924_);
            MissionLedger.Mission m = service.mission(player.m_20148_()).active();
            if (m == null || player.m_9236_() != victim.m_9236_() || player.m_20280_(victim) > 64.0 * 64.0
                    || !m.contains(player.m_9236_().m_46472_().m_135782_().toString(), player.m_20183_().m_123341_(), player.m_20183_().m_123343_())) return;
            String result = service.creditMission(player, victim, board);
            player.m_5661_(Component.m_237113_(result), false);
            ReputationSystem.projectNativeHeroChart(player.f_8924_);
        } catch (IllegalArgumentException | IllegalStateException invalid) {
            LogUtils.getLogger().warn("Mission credit refused for {}: {}", player.m_20148_(), invalid.getMessage());
        }
    }

    public static void fail(ServerPlayer player, String reason) {
        if (!ReputationSystem.enabled()) return;
        // The entry is stored before the save is attempted, so a cancelMission that throws leaves
        // it in place; it is removed whether cancelMission returns true or false.
        FAILED_CANCELLATIONS.put(player.m_20148_(), reason);
        try {
            if (ReputationSystem.service(player.f_8924_).cancelMission(player, reason)) {
                player.m_5661_(Component.m_237113_("Mission ended: " + reason + ". Cooldown retained."), false);
            }
            FAILED_CANCELLATIONS.remove(player.m_20148_());
        } catch (RuntimeException exception) {
            LogUtils.getLogger().error("Cannot persist mission cancellation for {}", player.m_20148_(), exception);
            player.f_8906_.m_9942_(Component.m_237113_("Mission save failed. Ask an administrator to check the server log."));
        }
    }

    public static void retryCancellation(ServerPlayer player) {
        String reason = FAILED_CANCELLATIONS.get(player.m_20148_());
        if (reason == null) return;
        // If this throws, the removal below is skipped and the entry survives for another retry.
        ReputationSystem.service(player.f_8924_).cancelMission(player, reason);
        FAILED_CANCELLATIONS.remove(player.m_20148_());
    }

    public static void clear() {
        FAILED_CANCELLATIONS.clear();
    }

    @SubscribeEvent
    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        // Any dimension change ends the mission through fail with the reason "dimension changed";
        // fail itself returns early when reputation is disabled.
        if (event.getEntity() instanceof ServerPlayer player) fail(player, "dimension changed");
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.m_82127_("qmission")
                .executes(c -> status(c.getSource(), c.getSource().m_81375_()))
                .then(Commands.m_82127_("start").executes(c -> {
                    ServerPlayer player = c.getSource().m_81375_();
                    try { ReputationSystem.service(player.f_8924_).startMission(player); return status(c.getSource(), player); }
                    catch (IllegalArgumentException | IllegalStateException e) { c.getSource().m_81352_(Component.m_237113_(e.getMessage())); return 0; }
                }))
                .then(Commands.m_82127_("cancel").executes(c -> { fail(c.getSource().m_81375_(), "abandoned"); return 1; }))
                .then(Commands.m_82127_("inspect").requires(s -> s.m_6761_(2))
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_()).executes(c -> status(c.getSource(),
                                EntityArgument.m_91474_(c, "player")))))
        );
    }

    private static int status(CommandSourceStack source, ServerPlayer player) {
        if (!ReputationSystem.enabled()) { source.m_81352_(Component.m_237113_("Independent reputation is disabled.")); return 0; }
        ReputationService service = ReputationSystem.service(player.f_8924_);
        MissionLedger.State state = service.mission(player.m_20148_());
        MissionLedger.Mission m = state.active();
        long now = System.currentTimeMillis();
        String line = "Missions: " + (enabled() ? "enabled" : "disabled") + " | " + player.m_36316_().getName()
                + " | faction " + NpcFactions.faction(player).id();
        // Seconds left are truncated and clamped at 0, so 2,999 ms remaining shows as 2s.
        if (m != null) line += " | " + (m.valid(now, NpcFactions.faction(player), service.ledger().season()) ? "active" : "expired")
                + " " + m.progress() + "/" + m.required() + " | defeat natural " + (m.faction() == ReputationLedger.Faction.HERO ? "villains" : "heroes")
                + " within " + m.radius() + " blocks of " + m.x() + ", " + m.z() + " in " + m.dimension()
                + " | " + Math.max(0, (m.expires() - now) / 1000L) + "s left | reward up to " + m.reward();
        else line += " | no active mission | next start in " + Math.max(0, (state.nextStart() - now + 999) / 1000L) + "s";
        MutableComponent text = Component.m_237113_(line);
        // This is a reference comparison: the buttons are added only when the command source's
        // entity is this very player, not when an operator inspects someone else.
        if (source.m_81373_() == player) {
            text.m_7220_(Component.m_237113_(" [Start]").m_130938_(style -> style.m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/qmission start"))))
                    .m_7220_(Component.m_237113_(" [Cancel]").m_130938_(style -> style.m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/qmission cancel"))));
        }
        source.m_288197_(() -> text, false);
        source.m_288197_(() -> Component.m_237113_("Only new natural/structure NPCs count, with meaningful damage. No pets, followers, eggs, commands or PvP credit. Area limits and the shared reputation cap apply."), false);
        return 1;
    }
}
