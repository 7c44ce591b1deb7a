/*
 * Owns the reputation ledger, the mission ledger and the faction-choice deadlines, and sends every
 * mutation through change. change runs the mutation and calls save when its predicate reports a
 * change. On a RuntimeException or LinkageError it re-reads the committed compound and rethrows,
 * so memory matches the last save. committed is the compound from the last successful save, or the
 * one built at construction. write and read convert all three structures to and from that
 * compound. Checks that must refuse before anything is touched, such as requirePlayer and the
 * faction-choice rules, run before change is entered.
 */
package dev.mhc.server;

import com.mojang.logging.LogUtils;

import dev.mhc.server.core.MissionLedger;
import dev.mhc.server.core.ReputationLedger;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.storage.LevelResource;

import org.slf4j.Logger;

/**
 * Reputation ledger, missions and self-chosen faction cooldowns, saved as
 * data/mhc_server_control_reputation.dat. Every change is written at once; a failed change or
 * write rolls memory back to the last saved state and throws. Times are wall-clock milliseconds.
 */
public final class ReputationService {
    private static final Logger LOG = LogUtils.getLogger();
    /** Saved key names of the long fields of a profile and of an audit change, in write order. */
    private static final String[] PROFILE_LONGS = {"hero", "villain", "seasonHero", "seasonVillain", "revision",
            "windowStartedAt", "windowAwarded"};
    private static final String[] CHANGE_LONGS = {"delta", "lifetimeBefore", "lifetimeAfter", "seasonBefore", "seasonAfter"};
    private final ReputationSystem.Settings settings;
    private final Path savePath;
    private ReputationLedger ledger = new ReputationLedger();
    private MissionLedger missions = new MissionLedger();
    /** When each player may next choose a faction themselves. */
    private final Map<UUID, Long> choices = new LinkedHashMap<>();
    /**
     * This is the rollback point. Only save, after the file replace succeeds, and the constructor
     * assign it.
     */
    private CompoundTag committed;

    public ReputationService(MinecraftServer server, ReputationSystem.Settings settings) {
        this.settings = settings;
        this.savePath = server.m_129843_(LevelResource.f_78182_).resolve("data/mhc_server_control_reputation.dat");
        // A missing file starts empty; an unreadable one stops the start rather than reset scores.
        if (Files.exists(savePath)) {
            try {
                read(NbtIo.m_128937_(savePath.toFile()));
            } catch (IOException | RuntimeException e) {
                throw new IllegalStateException("Cannot read MHC reputation save. Restore a backup: " + savePath, e);
            }
        }
        // Building the compound here gives change a rollback point before the first save; no file
        // is written by this step.
        committed = write();
    }

    public ReputationLedger ledger() { return ledger; }
    public ReputationSystem.Settings settings() { return settings; }
    public Optional<ReputationLedger.Profile> find(UUID player) { return ledger.find(player); }
    public MissionLedger.State mission(UUID player) { return missions.state(player); }

    /** Milliseconds until the player may choose a faction again; 0 when a choice is allowed. */
    public long factionChoiceRemaining(UUID player) {
        // A player with no entry has a deadline of 0, so the result clamps to 0; a deadline 4500
        // ms away returns 4500.
        return Math.max(0, choices.getOrDefault(player, 0L) - System.currentTimeMillis());
    }

    public void login(ServerPlayer player) {
        // touch returns whether the profile changed, and the file is written only then, so an
        // unchanged login causes no save.
        change(() -> ledger.touch(player.m_20148_(), name(player), System.currentTimeMillis()), touched -> touched);
    }

    /** The victim's UUID is the event key, so a replayed death awards nothing. */
    public ReputationLedger.AwardResult awardNpc(UUID victim, String reason, List<ReputationLedger.Award> awards) {
        // The file is saved only when processed is true, so a replayed victim key writes nothing.
        // The per-kill cap, the window length converted to ms and the window cap all come from
        // settings.
        return change(() -> ledger.applyNpcEvent(victim, System.currentTimeMillis(), reason, awards,
                settings.maxPointsPerKill(), settings.scoreWindowSeconds() * 1000L, settings.maxPointsPerWindow(),
                settings.auditLimit()), ReputationLedger.AwardResult::processed);
    }

    /** An admin change keeps the player's own choice cooldown. */
    public void setFaction(ServerPlayer player, ReputationLedger.Faction faction, String actor) {
        // This goes straight to the ledger and leaves missions and the choices map alone, unlike
        // chooseFaction.
        change(() -> ledger.setFaction(player.m_20148_(), name(player), faction, System.currentTimeMillis(), actor, settings.auditLimit()));
    }

    public void setEligibility(ServerPlayer player, boolean eligible, String actor) {
        change(() -> ledger.setEligibility(player.m_20148_(), name(player), eligible, System.currentTimeMillis(), actor, settings.auditLimit()));
    }

    public void setScore(ServerPlayer player, ReputationLedger.Board board, long value, String actor) {
        change(() -> score(player, board, value, actor, "ADMIN_SET_"));
    }

    public void adjustScore(ServerPlayer player, ReputationLedger.Board board, long amount, String actor) {
        change(() -> ledger.adjustScore(player.m_20148_(), name(player), board, amount, System.currentTimeMillis(), actor,
                "ADMIN_ADJUST_" + board.name(), settings.auditLimit()));
    }

    public void resetScore(ServerPlayer player, ReputationLedger.Board board, String actor) {
        // A reset is a set to 0 under the ADMIN_RESET_ reason prefix.
        change(() -> score(player, board, 0, actor, "ADMIN_RESET_"));
    }

    /** Both boards go to 0 in one save, so a failure leaves neither reset. */
    public void resetScores(ServerPlayer player, String actor) {
        change(() -> {
            // Each board gets its own setScore call, and the enclosing change saves them together.
            for (ReputationLedger.Board board : ReputationLedger.Board.values()) score(player, board, 0, actor, "ADMIN_RESET_");
            return null;
        });
    }

    public void newSeason(String actor) {
        change(() -> {
            // Missions are cancelled inside the same change as the season rollover, so a failure
            // in newSeason also restores the cancelled missions.
            missions.cancelAll();
            return ledger.newSeason(System.currentTimeMillis(), actor, settings.auditLimit());
        });
    }

    public void startMission(ServerPlayer player) {
        // requirePlayer runs outside change, so a refusal there throws before any state is touched
        // or rolled back.
        EncounterMissions.requirePlayer(player);
        EncounterConfig config = ServerConfig.ENCOUNTERS;
        change(() -> {
            long now = System.currentTimeMillis();
            BlockPos pos = player.m_20183_();
            // A player with no profile starts the mission as NEUTRAL.
            ReputationLedger.Faction faction = find(player.m_20148_()).map(ReputationLedger.Profile::faction)
                    .orElse(ReputationLedger.Faction.NEUTRAL);
            // Each mission gets a fresh random id, which later keys its payout. The configured
            // seconds and cooldown become milliseconds: seconds set to 300 puts the deadline at
            // now + 300000.
            missions.start(player.m_20148_(), new MissionLedger.Mission(UUID.randomUUID(), faction, ledger.season(),
                    dimension(player), pos.m_123341_(), pos.m_123343_(), config.radius.get(), now,
                    now + config.seconds.get() * 1000L, config.kills.get(), 0, config.reward.get(),
                    config.cooldown.get() * 1000L), now);
            return null;
        });
    }

    /** Returns whether a mission was active; the start cooldown stays. */
    public boolean cancelMission(ServerPlayer player, String reason) {
        // Only an active mission leads to a save and a log line.
        boolean active = change(() -> missions.cancel(player.m_20148_()), cancelled -> cancelled);
        if (active) LOG.info("MHC mission of {} ended: {}", player.m_20148_(), reason);
        return active;
    }

    /** Credits one defeat; a completed mission pays its reward through the shared window cap. */
    public String creditMission(ServerPlayer player, LivingEntity victim, ReputationLedger.Board board) {
        EncounterConfig config = ServerConfig.ENCOUNTERS;
        // A one-element array lets the lambda record credit.changed(); the predicate reads it
        // after the supplier returns to decide whether to save.
        boolean[] changed = {false};
        return change(() -> {
            long now = System.currentTimeMillis();
            BlockPos pos = player.m_20183_();
            ReputationLedger.Faction faction = find(player.m_20148_()).map(ReputationLedger.Profile::faction)
                    .orElse(ReputationLedger.Faction.NEUTRAL);
            MissionLedger.Credit credit = missions.credit(player.m_20148_(), victim.m_20148_(), board, faction,
                    ledger.season(), dimension(player), pos.m_123341_(), pos.m_123343_(), now,
                    config.farmWindow.get() * 1000L, config.areaLimit.get());
            MissionLedger.Mission done = credit.completed();
            changed[0] = credit.changed();
            // With no completed mission, the credit's reason is returned, and the file is saved
            // only if the credit changed mission state.
            if (done == null) return credit.reason();
            // The mission id keys the payout, so one mission can never pay twice.
            ReputationLedger.AwardResult paid = ledger.applyNpcEvent(done.id(), now, "MISSION_COMPLETE",
                    List.of(new ReputationLedger.Award(player.m_20148_(), name(player), done.board(), done.reward())),
                    done.reward(), settings.scoreWindowSeconds() * 1000L, settings.maxPointsPerWindow(), settings.auditLimit());
            // The reward is passed as the per-kill cap, so only the window cap can reduce it. A
            // grant of 0 selects the window-cap message instead of a point count.
            long granted = paid.granted().getOrDefault(player.m_20148_(), 0L);
            return credit.reason() + (granted > 0 ? ": +" + granted + " " + done.board().scoreName()
                    : "; the reputation window cap allows no more points now");
        }, text -> changed[0]);
    }

    /** /qfaction calls this directly, so every check of a self-chosen change is made here. */
    public void chooseFaction(ServerPlayer player, ReputationLedger.Faction faction) {
        // These checks run before change, so a refusal throws with nothing to roll back.
        if (!ServerConfig.ENABLED.get() || !ServerConfig.CONTROLS.factions.get() || !ServerConfig.CONTROLS.chooseFaction.get())
            throw new IllegalStateException("Players cannot choose their own faction on this server.");
        long wait = factionChoiceRemaining(player.m_20148_());
        // Remaining milliseconds round up to whole seconds: 1 ms shows 1, 1000 ms shows 1, and
        // 1001 ms shows 2.
        if (wait > 0) throw new IllegalStateException("Faction change cooldown: " + (wait + 999) / 1000 + " seconds.");
        // Hurt by a living attacker within the last 5 seconds counts as combat.
        if (player.m_21188_() != null && player.f_19797_ - player.m_21213_() <= 100)
            throw new IllegalStateException("Leave combat before changing faction.");
        change(() -> {
            long now = System.currentTimeMillis();
            // The player is recorded as the actor in the form name (uuid).
            ledger.setFaction(player.m_20148_(), name(player), faction, now,
                    name(player) + " (" + player.m_20148_() + ")", settings.auditLimit());
            // Switching faction ends any running mission. The new deadline is set in the same
            // change, so a failed save rolls it back with everything else.
            missions.cancel(player.m_20148_());
            // A cooldown setting of 600 puts the next allowed choice at now + 600000 ms.
            choices.put(player.m_20148_(), now + ServerConfig.CONTROLS.factionCooldown.get() * 1000L);
            return null;
        });
    }

    /**
     * The audit reason is the caller's prefix plus the board's enum name, for example ADMIN_SET_
     * followed by that name.
     */
    private ReputationLedger.Event score(ServerPlayer player, ReputationLedger.Board board, long value, String actor, String reason) {
        return ledger.setScore(player.m_20148_(), name(player), board, value, System.currentTimeMillis(), actor,
                reason + board.name(), settings.auditLimit());
    }

    /**
     * The predicate always returns true here, so these changes are saved whatever the result is.
     */
    private <T> T change(Supplier<T> action) { return change(action, result -> true); }

    /** Runs one change and saves it when changed says so; any failure restores the last save. */
    private synchronized <T> T change(Supplier<T> action, Predicate<T> changed) {
        // synchronized makes each change, its save and any rollback finish before the next change
        // on this service starts.
        try {
            T result = action.get();
            if (changed.test(result)) save();
            return result;
        } catch (RuntimeException | LinkageError failure) {
            // This also catches the IllegalStateException that save throws on a failed write, and
            // read rebuilds ledger, missions and choices from the last saved compound.
            read(committed);
            // The original failure is rethrown after the rollback so callers still see the
            // refusal.
            throw failure;
        }
    }

    private void save() {
        CompoundTag root = write();
        Path temporary = savePath.resolveSibling(savePath.getFileName() + ".tmp");
        try {
            Files.createDirectories(savePath.toAbsolutePath().getParent());
            NbtIo.m_128944_(root, temporary.toFile());
            // The replace is atomic, so the save file holds either the previous state or the full
            // new one.
            Files.move(temporary, savePath, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            temporary.toFile().delete();
            throw new IllegalStateException("Cannot write MHC reputation save " + savePath, e);
        }
        // committed advances only after the replace succeeds, so a failed write keeps the rollback
        // point at the previous save.
        committed = root;
    }

    /** Tag type ids: 1 byte, 3 int, 4 long, 8 string, 9 list, 10 compound. */
    private CompoundTag write() {
        CompoundTag root = new CompoundTag();
        // read accepts only version 1.
        root.m_128405_("version", 1);
        root.m_128405_("season", ledger.season());
        root.m_128356_("nextEventId", ledger.nextEventId());
        ListTag profiles = new ListTag();
        ledger.profiles().forEach((uuid, p) -> {
            CompoundTag tag = new CompoundTag();
            tag.m_128362_("uuid", uuid);
            tag.m_128359_("name", p.name());
            tag.m_128359_("faction", p.faction().id());
            long[] longs = {p.heroReputation(), p.villainNotoriety(), p.seasonHeroReputation(), p.seasonVillainNotoriety(),
                    p.revision(), p.windowStartedAt(), p.windowAwarded()};
            // The values go out in PROFILE_LONGS order, so this array and that key list must stay
            // aligned; read looks each key up by name.
            for (int i = 0; i < longs.length; i++) tag.m_128356_(PROFILE_LONGS[i], longs[i]);
            tag.m_128405_("heroActivity", p.heroActivity());
            tag.m_128405_("villainActivity", p.villainActivity());
            tag.m_128379_("eligible", p.eligible());
            profiles.add(tag);
        });
        root.m_128365_("profiles", profiles);
        ListTag events = new ListTag();
        for (ReputationLedger.Event event : ledger.events()) {
            CompoundTag tag = new CompoundTag();
            tag.m_128356_("id", event.id());
            tag.m_128356_("timestamp", event.timestamp());
            // The event key is stored as a UUID, such as the victim or mission id passed to
            // applyNpcEvent.
            tag.m_128362_("key", event.eventKey());
            tag.m_128359_("actor", event.actor());
            tag.m_128359_("reason", event.reason());
            ListTag changes = new ListTag();
            for (ReputationLedger.Change c : event.changes()) {
                CompoundTag item = new CompoundTag();
                item.m_128362_("player", c.player());
                item.m_128359_("name", c.name());
                item.m_128359_("faction", c.faction().id());
                item.m_128359_("board", c.board().name());
                long[] longs = {c.delta(), c.lifetimeBefore(), c.lifetimeAfter(), c.seasonBefore(), c.seasonAfter()};
                for (int i = 0; i < longs.length; i++) item.m_128356_(CHANGE_LONGS[i], longs[i]);
                changes.add(item);
            }
            tag.m_128365_("changes", changes);
            events.add(tag);
        }
        root.m_128365_("events", events);
        // MissionNbt writes the missions under this key, and read hands the whole root back to
        // MissionNbt.load.
        root.m_128365_("missions", MissionNbt.save(missions));
        ListTag cooldowns = new ListTag();
        // Deadlines are saved even after they pass; factionChoiceRemaining clamps those to 0.
        choices.forEach((uuid, until) -> {
            CompoundTag tag = new CompoundTag();
            tag.m_128362_("player", uuid);
            tag.m_128356_("until", until);
            cooldowns.add(tag);
        });
        root.m_128365_("factionChoices", cooldowns);
        return root;
    }

    /** All-or-nothing: a missing key, wrong type or broken sequence throws before memory changes. */
    private void read(CompoundTag root) {
        type(root, "version", 3);
        if (root.m_128451_("version") != 1) throw new IllegalStateException("Unsupported MHC reputation save version");
        type(root, "season", 3);
        type(root, "nextEventId", 4);
        // Profiles, events and deadlines are collected into local structures, and no field is
        // touched until both restores have returned.
        List<Map.Entry<UUID, ReputationLedger.Profile>> profiles = new ArrayList<>();
        for (Tag raw : list(root, "profiles")) {
            CompoundTag tag = (CompoundTag) raw;
            for (String key : new String[] {"name", "faction"}) type(tag, key, 8);
            for (String key : PROFILE_LONGS) type(tag, key, 4);
            for (String key : new String[] {"heroActivity", "villainActivity"}) type(tag, key, 3);
            type(tag, "eligible", 1);
            profiles.add(Map.entry(uuid(tag, "uuid"), new ReputationLedger.Profile(
                    tag.m_128461_("name"), ReputationLedger.Faction.parse(tag.m_128461_("faction")),
                    tag.m_128454_("hero"), tag.m_128454_("villain"), tag.m_128454_("seasonHero"),
                    tag.m_128454_("seasonVillain"), tag.m_128451_("heroActivity"), tag.m_128451_("villainActivity"),
                    tag.m_128471_("eligible"), tag.m_128454_("revision"), tag.m_128454_("windowStartedAt"),
                    tag.m_128454_("windowAwarded"))));
        }
        List<ReputationLedger.Event> events = new ArrayList<>();
        for (Tag raw : list(root, "events")) {
            CompoundTag tag = (CompoundTag) raw;
            for (String key : new String[] {"id", "timestamp"}) type(tag, key, 4);
            for (String key : new String[] {"actor", "reason"}) type(tag, key, 8);
            List<ReputationLedger.Change> changes = new ArrayList<>();
            for (Tag element : list(tag, "changes")) {
                CompoundTag c = (CompoundTag) element;
                for (String key : new String[] {"name", "faction", "board"}) type(c, key, 8);
                for (String key : CHANGE_LONGS) type(c, key, 4);
                changes.add(new ReputationLedger.Change(uuid(c, "player"), c.m_128461_("name"),
                        ReputationLedger.Faction.parse(c.m_128461_("faction")), ReputationLedger.Board.parse(c.m_128461_("board")),
                        c.m_128454_("delta"), c.m_128454_("lifetimeBefore"), c.m_128454_("lifetimeAfter"),
                        c.m_128454_("seasonBefore"), c.m_128454_("seasonAfter")));
            }
            events.add(new ReputationLedger.Event(tag.m_128454_("id"), tag.m_128454_("timestamp"), uuid(tag, "key"),
                    tag.m_128461_("actor"), tag.m_128461_("reason"), changes));
        }
        Map<UUID, Long> cooldowns = new LinkedHashMap<>();
        for (Tag raw : list(root, "factionChoices")) {
            CompoundTag tag = (CompoundTag) raw;
            type(tag, "until", 4);
            // put returns the earlier value, so a repeated player UUID throws.
            if (cooldowns.put(uuid(tag, "player"), tag.m_128454_("until")) != null)
                throw new IllegalStateException("Duplicate MHC faction choice entry");
        }
        // Both ledgers are built before any field is assigned, so an exception from either restore
        // leaves the previous state in place.
        ReputationLedger restoredLedger = ReputationLedger.restore(root.m_128451_("season"), profiles, events, root.m_128454_("nextEventId"));
        MissionLedger restoredMissions = MissionNbt.load(root);
        ledger = restoredLedger;
        missions = restoredMissions;
        // choices is final, so it is refilled in place rather than replaced.
        choices.clear();
        choices.putAll(cooldowns);
    }

    private static String name(ServerPlayer player) { return player.m_36316_().getName(); }

    /**
     * The dimension key's string form is stored on each mission and passed to credit together with
     * the block X and Z.
     */
    private static String dimension(ServerPlayer player) { return player.m_9236_().m_46472_().m_135782_().toString(); }

    private static void type(CompoundTag tag, String key, int type) {
        if (!tag.m_128425_(key, type)) throw new IllegalStateException("Missing/invalid MHC reputation field: " + key);
    }

    /** Non-empty lists must hold compounds, which makes the casts in read safe. */
    private static ListTag list(CompoundTag tag, String key) {
        type(tag, key, 9);
        ListTag list = (ListTag) tag.m_128423_(key);
        if (!list.isEmpty() && list.m_7264_() != 10) throw new IllegalStateException("Invalid MHC reputation list: " + key);
        return list;
    }

    private static UUID uuid(CompoundTag tag, String key) {
        if (!tag.m_128403_(key)) throw new IllegalStateException("Invalid MHC reputation UUID: " + key);
        return tag.m_128342_(key);
    }
}
