/*
 * Gates natural NPC spawns at the last event priority. It checks configuration switches, the mod's
 * native faction toggles, live occupancy caps and a per-entity probability, both at placement and
 * again at spawn finalization, and tallies each outcome per level by reason. Occupancy comes from
 * a per-level table of weak references: it is filled when entities join, emptied when they leave,
 * pruned whenever counts are taken, and dropped with the tallies when the server stops. The qnpc
 * command reports the same counts, probabilities and tallies, and validate rejects an enabled
 * configuration with bad multiplier keys, dimension ids, level bounds or quirks.
 */
package dev.mhc.server;

import com.kujira.mhc.config.JJKKCommonConfigs;
import com.kujira.mhc.entity.MHCEntity;
import com.mojang.brigadier.CommandDispatcher;

import dev.mhc.server.core.NpcSpawnPolicy;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.living.MobSpawnEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Final-gate natural NPC admission and the NPC status command. */
@Mod.EventBusSubscriber(modid = "mhc_server_control")
public final class NpcSpawns {
    /**
     * local is the number of counted NPCs within localRadius of the sampled position; dimension is
     * every counted NPC in that level.
     */
    public record Counts(int local, int dimension) {
        /* public immutable occupancy sample */
    }

    /**
     * Levels are weak keys and NPCs are weak values, so a level or entity that is never explicitly
     * removed does not stay reachable through this table; keying by UUID makes a rejoin replace
     * the old entry.
     */
    private static final Map<ServerLevel, Map<UUID, WeakReference<MHCEntity>>> LOADED =
        new WeakHashMap<>();
    /**
     * Holds per-level tallies of gate outcomes, including NONE for attempts that passed; only the
     * status command reads them.
     */
    private static final Map<ServerLevel, EnumMap<NpcSpawnPolicy.Denial, Long>> COUNTERS =
        new WeakHashMap<>();

    private NpcSpawns() {}

    /** The subsystem master switch and the NPC master switch. */
    public static boolean enabled() {
        return ServerConfig.ENABLED.get() && ServerConfig.NPC.enabled.get();
    }

    /**
     * The level's dimension key, rendered as a string, must appear exactly in the configured list,
     * so an id missing its namespace never matches.
     */
    public static boolean applies(ServerLevel level) {
        return enabled()
            && ServerConfig.NPC.dimensions
                .get().contains(level.m_46472_().m_135782_().toString());
    }

    /**
     * Natural regular heroes need the dimension gate, this mod's own switch and the native HERO
     * toggle all on.
     */
    public static boolean regularNaturalEnabled(ServerLevel level) {
        return applies(level) && ServerConfig.NPC.regularHeroes.get()
            && JJKKCommonConfigs.HERO.get();
    }

    /** Rejects a master-enabled configuration that cannot safely instantiate. */
    public static void validate() {
        // A disabled configuration skips every check, so bad entries only fail once the switches
        // are turned on.
        if (!enabled()) return;
        final NpcConfig config = ServerConfig.NPC;
        // Each multiplier key must resolve to a known group; a key classed as OTHER throws.
        for (final String id : NpcSpawnPolicy.overrides(config.entityMultipliers.get()).keySet()) {
            if (NpcSpawnPolicy.group(id)
                == NpcSpawnPolicy.Group.OTHER) {
                throw new IllegalArgumentException("NPC entity multiplier is not a supported natural spawn: " + id);
            }
        }
        for (final String dimension : config.dimensions.get()) {
            // m_135820_ yields null for an unparseable id, which is rejected here.
            if (ResourceLocation.m_135820_(dimension) == null) {
                throw new IllegalArgumentException("Invalid NPC dimension: " + dimension);
            }
        }
        // Level bounds and quirks matter only to regular heroes, so they are checked only when
        // that switch is on.
        if (!config.regularHeroes.get()) return;
        if (config.minimumLevel.get() > config.maximumLevel.get()) {
            throw new IllegalArgumentException("Regular hero minimumLevel must not exceed maximumLevel");
        }
        if (config.regularQuirks.get().isEmpty()) {
            throw new IllegalArgumentException("Regular heroes need at least one configured quirk");
        }
        for (final String quirk : config.regularQuirks.get()) {
            if (!MhcBridge.catalog().contains(quirk)) {
                throw new IllegalArgumentException("Unknown regular hero quirk: " + quirk);
            }
        }
    }

    /** Counts tracked NPCs that are still loaded and alive, pruning stale entries. */
    public static Counts counts(ServerLevel level, Vec3 position) {
        // Creating the entry here means an untracked level yields zero counts, and nearbyPros can
        // rely on LOADED having this level afterwards.
        final Map<UUID, WeakReference<MHCEntity>> entries = LOADED
            .computeIfAbsent(level, ignored -> new HashMap<>());
        int local = 0;
        int dimension = 0;
        final double radius = ServerConfig.NPC.localRadius.get();
        final var iterator = entries.values().iterator();
        while (iterator.hasNext()) {
            final MHCEntity mob = iterator.next().get();
            // Drops references whose entity was collected, fails the m_213877_ check or now sits
            // in another level.
            if (mob == null || mob.m_213877_() || mob.m_9236_() != level) {
                iterator.remove();
                continue;
            }
            // Entities failing m_6084_ stay tracked but are not counted.
            if (!mob.m_6084_()) continue;
            dimension++;
            // Squared distances avoid a square root: with radius 32 the limit is 1024, so an NPC
            // 30 blocks away (900) counts as local.
            if (mob.m_20182_().m_82557_(position) <= radius * radius) local++;
        }
        return new Counts(local, dimension);
    }

    /**
     * Feeds the pruned counts and the two configured caps to NpcSpawnPolicy.cap, which picks the
     * denial reason or NONE.
     */
    public static NpcSpawnPolicy.Denial cap(ServerLevel level, Vec3 position) {
        final Counts count = counts(level, position);
        return NpcSpawnPolicy.cap(
            count.local, count.dimension,
            ServerConfig.NPC.localCap.get(), ServerConfig.NPC.dimensionCap.get());
    }

    /** Nearby currently alive Pro Heroes, refreshed from the entity table. */
    public static int nearbyPros(ServerLevel level, Vec3 position) {
        // The call prunes stale entries and guarantees the LOADED.get below is not null for this
        // level.
        counts(level, position);
        final double radius = ServerConfig.NPC.localRadius.get();
        // The null check is repeated because a referent can be collected between the prune and
        // this stream.
        return (int) LOADED.get(level).values().stream()
            .map(Reference::get)
            .filter(mob -> mob != null && mob.m_6084_()
                && mob.m_20182_().m_82557_(position) <= radius * radius
                && NpcSpawnPolicy.group(
                    BuiltInRegistries.f_256780_.m_7981_(mob.m_6095_()).toString())
                    == NpcSpawnPolicy.Group.PRO_HERO)
            .count();
    }

    /** The general caps plus the local Pro Hero cap. */
    static NpcSpawnPolicy.Denial cap(
        ServerLevel level, Vec3 position, NpcSpawnPolicy.Group group) {
        final NpcSpawnPolicy.Denial denial = cap(level, position);
        final int limit = ServerConfig.NPC.proLocalCap.get();
        // The Pro Hero cap is consulted only when the general caps passed and the group is
        // PRO_HERO, and a limit of 0 disables it; with limit 3 and three Pros nearby the result is
        // PRO_CAP.
        return denial == NpcSpawnPolicy.Denial.NONE
            && group == NpcSpawnPolicy.Group.PRO_HERO
            && limit > 0 && nearbyPros(level, position) >= limit
            ? NpcSpawnPolicy.Denial.PRO_CAP : denial;
    }

    /**
     * Picks the group's configured rate (1.0 for unlisted groups) and the entity's own multiplier
     * (1.0 if absent), then combines them with the global rate in NpcSpawnPolicy.probability.
     */
    public static double probability(String id) {
        final NpcConfig config = ServerConfig.NPC;
        final double group = switch (NpcSpawnPolicy.group(id)) {
            case PRO_HERO -> config.proHeroes.get();
            case STUDENT -> config.students.get();
            case NAMED_VILLAIN -> config.namedVillains.get();
            case GENERIC_VILLAIN -> config.genericVillains.get();
            case REGULAR_HERO -> config.regularHeroRate.get();
            default -> 1.0;
        };
        return NpcSpawnPolicy.probability(config.global.get(), group,
            NpcSpawnPolicy.overrides(config.entityMultipliers.get()).getOrDefault(id, 1.0));
    }

    /**
     * The regular-hero switch is checked before the respect flag, and regular heroes still fall
     * through to the native toggle checks when that flag is off.
     */
    private static NpcSpawnPolicy.Denial nativeDenial(NpcSpawnPolicy.Group group) {
        if (group == NpcSpawnPolicy.Group.REGULAR_HERO && !ServerConfig.NPC.regularHeroes.get()) {
            return NpcSpawnPolicy.Denial.REGULAR_DISABLED;
        }
        if (!ServerConfig.NPC.respectNativeFactionToggles.get()
            && group != NpcSpawnPolicy.Group.REGULAR_HERO) return NpcSpawnPolicy.Denial.NONE;
        if (NpcSpawnPolicy.hero(group) && !JJKKCommonConfigs.HERO.get()) {
            return NpcSpawnPolicy.Denial.NATIVE_DISABLED;
        }
        if ((group == NpcSpawnPolicy.Group.NAMED_VILLAIN
            || group == NpcSpawnPolicy.Group.GENERIC_VILLAIN)
            && !JJKKCommonConfigs.VILLAIN.get()) return NpcSpawnPolicy.Denial.NATIVE_DISABLED;
        return NpcSpawnPolicy.Denial.NONE;
    }

    /**
     * merge starts a reason at 1 and adds 1 on each later record.
     */
    private static void record(ServerLevel level, NpcSpawnPolicy.Denial reason) {
        COUNTERS.computeIfAbsent(level, ignored -> new EnumMap<>(NpcSpawnPolicy.Denial.class))
            .merge(reason, 1L, Long::sum);
    }

    /**
     * Running last lets this handler see the result that other handlers already set.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void placement(MobSpawnEvent.SpawnPlacementCheck event) {
        if (event.getSpawnType() != MobSpawnType.NATURAL) return;
        final ServerLevel level = event.getLevel().m_6018_();
        final String id = BuiltInRegistries.f_256780_.m_7981_(event.getEntityType()).toString();
        // This denial comes before the prior-result and dimension checks, so it holds even where
        // another handler allowed the spawn or the dimension is not controlled.
        if (id.equals("mhc_server_control:regular_hero") && !regularNaturalEnabled(level)) {
            event.setResult(Event.Result.DENY);
            record(level, NpcSpawnPolicy.Denial.REGULAR_DISABLED);
            return;
        }
        // An attempt already refused, either by an explicit DENY or by a DEFAULT whose default
        // result is false, is left alone and not tallied.
        if (event.getResult() == Event.Result.DENY
            || (event.getResult() == Event.Result.DEFAULT && !event.getDefaultResult())) return;
        if (!applies(level)) return;
        final var group = NpcSpawnPolicy.group(id);
        if (group == NpcSpawnPolicy.Group.OTHER) return;
        var denial = nativeDenial(group);
        if (denial == NpcSpawnPolicy.Denial.NONE) {
            denial = cap(level, Vec3.m_82512_(event.getPos()), group);
        }
        // The draw lies in [0, 1): with probability 0.25, a draw of 0.3 is denied, and any
        // probability of 1 or more always passes.
        if (denial == NpcSpawnPolicy.Denial.NONE
            && event.getRandom().m_188500_() >= probability(id)) {
            denial = NpcSpawnPolicy.Denial.RATE;
        }
        // NONE is tallied too, which is why the status line says passes are not confirmed spawns.
        record(level, denial);
        if (denial != NpcSpawnPolicy.Denial.NONE) event.setResult(Event.Result.DENY);
    }

    /**
     * Acts as a second gate for natural spawns and the only gate for village Hatsume structure
     * spawns.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void finalizeSpawn(MobSpawnEvent.FinalizeSpawn event) {
        if (event.isSpawnCancelled()) return;
        final boolean natural = event.getSpawnType() == MobSpawnType.NATURAL;
        final String id =
            BuiltInRegistries.f_256780_.m_7981_(event.getEntity().m_6095_()).toString();
        final boolean villageHatsume = event.getSpawnType() == MobSpawnType.STRUCTURE
            && id.equals("mhc:student_hatsume");
        if (!natural && !villageHatsume) return;
        final ServerLevel level = event.getLevel().m_6018_();
        if (natural && id.equals("mhc_server_control:regular_hero") && !regularNaturalEnabled(level)) {
            event.setSpawnCancelled(true);
            record(level, NpcSpawnPolicy.Denial.REGULAR_DISABLED);
            return;
        }
        if (!applies(level)) return;
        final var group = NpcSpawnPolicy.group(id);
        if (group == NpcSpawnPolicy.Group.OTHER) return;
        var denial = nativeDenial(group);
        if (denial == NpcSpawnPolicy.Denial.NONE) {
            // Here the cap is measured from the entity's own position rather than a block
            // position.
            denial = cap(level, event.getEntity().m_20182_(), group);
        }
        // Only Hatsume rolls here, against structureHatsume directly; natural spawns already
        // rolled their probability at placement.
        if (denial == NpcSpawnPolicy.Denial.NONE && villageHatsume
            && level.f_46441_.m_188500_() >= ServerConfig.NPC.structureHatsume.get()) {
            denial = NpcSpawnPolicy.Denial.RATE;
        }
        // Passing attempts are not tallied here, so NONE totals come only from the placement
        // check.
        if (denial != NpcSpawnPolicy.Denial.NONE) {
            event.setSpawnCancelled(true);
            record(level, denial);
        }
    }

    /**
     * Every MHCEntity joining a server level is tracked, whatever its spawn reason; running last
     * and skipping canceled joins keeps refused joins out of the table.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void joined(EntityJoinLevelEvent event) {
        if (event.isCanceled()) return;
        if (event.getLevel() instanceof ServerLevel level
            && event.getEntity() instanceof MHCEntity npc) {
            LOADED.computeIfAbsent(level, ignored -> new HashMap<>())
                .put(npc.m_20148_(), new WeakReference<>(npc));
        }
    }

    @SubscribeEvent
    public static void left(EntityLeaveLevelEvent event) {
        // Removal is by UUID, and an untracked level is ignored rather than given an empty entry.
        if (event.getLevel() instanceof ServerLevel level && LOADED.containsKey(level)) {
            LOADED.get(level).remove(event.getEntity().m_20148_());
        }
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        // Both tables drop the levels of the stopping server, so a later server in the same
        // process starts with empty tallies.
        LOADED.keySet().removeIf(level -> level.m_7654_() == event.getServer());
        COUNTERS.keySet().removeIf(level -> level.m_7654_() == event.getServer());
    }

    public static void registerCommands(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Requires permission level 2; the bare command and the status subcommand do the same
        // thing.
        dispatcher.register(Commands.m_82127_("qnpc")
            .requires(source -> source.m_6761_(2))
            .executes(ctx -> status(ctx.getSource()))
            .then(Commands.m_82127_("status")
                .executes(ctx -> status(ctx.getSource()))));
    }

    private static int status(CommandSourceStack source) {
        final ServerLevel level = source.m_81372_();
        // Sampling at the source's position also prunes stale entries for this level.
        final Counts count = counts(level, source.m_81371_());
        final var config = ServerConfig.NPC;
        source.m_288197_(() -> Component.m_237113_("NPC controls: "
            + (applies(level) ? "active" : "inactive here")
            + " | loaded nearby " + count.local + "/" + capLabel(config.localCap.get())
            + ", dimension " + count.dimension + "/" + capLabel(config.dimensionCap.get())
            + " | native Hero=" + JJKKCommonConfigs.HERO.get()
            + ", Villain=" + JJKKCommonConfigs.VILLAIN.get()), false);
        // One sample entity id stands for each group, so a per-entity multiplier on that id shifts
        // the printed group figure.
        source.m_288197_(() -> Component.m_237113_("Effective natural attempt probabilities: Pro "
            + probability("mhc:pro_allmight") + ", student " + probability("mhc:student_iida")
            + ", named villain " + probability("mhc:rengo_dabi")
            + ", regular villain " + probability("mhc:villan_mob")
            + ", regular hero " + probability("mhc_server_control:regular_hero")
            + ". Native placement rules/caps can still refuse. Village Hatsume multiplier: "
            + config.structureHatsume.get()), false);
        source.m_288197_(() -> Component.m_237113_("Nearby Pro Heroes: "
            + nearbyPros(level, source.m_81371_()) + "/"
            + capLabel(config.proLocalCap.get())
            + " | regular hero tactics=" + config.roleTactics.get()
            + ", outfits=" + config.outfitVariants.get()), false);
        // A level with no recorded checks prints an empty map instead of failing.
        final var totals = COUNTERS.getOrDefault(level,
            new EnumMap<>(NpcSpawnPolicy.Denial.class));
        source.m_288197_(() -> Component.m_237113_(
            "Checks since startup (NONE = passed our checks, not confirmed spawns): "
                + totals), false);
        source.m_288197_(() -> Component.m_237113_("Faction encounters: "
            + (NpcFactions.enabled() ? "enabled" : "disabled")
            + " | player targeting " + NpcFactions.targeting()
            + " | missions " + EncounterMissions.enabled()
            + " | acquisition thresholds: hero " + ServerConfig.ENCOUNTERS.heroThreshold.get()
            + ", villain " + ServerConfig.ENCOUNTERS.villainThreshold.get()
            + " | safe areas " + ServerConfig.ENCOUNTERS.safeAreas.get().size()
            + " | /qmission for mission status"), false);
        // Returns 1 as the command's success count.
        return 1;
    }

    private static String capLabel(int cap) {
        // A cap of 0 means no limit, matching the limit > 0 test in the Pro Hero cap.
        return cap == 0 ? "unlimited" : Integer.toString(cap);
    }
}
