/*
 * Keeps the server-side record of each player's primary quirk. It loads a saved ledger and
 * history, reserves quirks already held in existing player files, gives new players a birth result
 * at login, and handles admin set, clear, reroll and random grants, One For All transfer offers,
 * ownership recovery and AFO journal transactions. Each change is made to the in-memory ledger
 * first and then passed through flush. Flush compares it with committedState, records history
 * events and writes the file. If that fails, memory is rolled back to committedState. Offers exist
 * only in memory, keyed by recipient UUID and timed with a monotonic millisecond clock.
 */
package dev.mhc.server;

import com.kujira.mhc.Math.SkillMath;
import com.kujira.mhc.init.ModEffects;
import com.mojang.logging.LogUtils;

import dev.mhc.server.core.AfoHistory;
import dev.mhc.server.core.AssignmentLedger;
import dev.mhc.server.core.OwnershipHistory;
import dev.mhc.server.core.QuirkWeights;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Random;
import java.util.TreeMap;
import java.util.stream.Stream;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.storage.LevelResource;

import org.slf4j.Logger;

public final class QuirkService {
    private static final Logger LOG = LogUtils.getLogger();
    /**
     * Serves as the file name under the world's data folder and as the key the data is registered
     * under with the level's storage, so both refer to the same object.
     */
    private static final String SAVE_NAME = "mhc_server_control";

    private final MinecraftServer server;
    private final QuirkSavedData data;
    private final Path savePath;
    /**
     * Serialized copy of data as of the last successful write. Flush rebuilds the "before" ledger
     * from it, and rollback restores from it, so it must be refreshed after every successful save
     * and never otherwise.
     */
    private CompoundTag committedState;
    /**
     * Pending transfer offers keyed by recipient UUID, so each recipient holds at most one offer.
     * Several entries may name the same donor until cancelOffers removes them.
     */
    private final Map<java.util.UUID, Offer> offers = new HashMap<>();
    /**
     * Shared by login birth rolls, admin rerolls and random grants.
     */
    private final Random random = new Random();

    /**
     * expiresAt is in now() milliseconds, not wall-clock time, so it can only be compared with
     * other now() values.
     */
    private record Offer(java.util.UUID donor, String quirk, long expiresAt) {}

    /**
     * Setup order matters. It loads or creates the save, takes the committed snapshot, registers
     * the data with level storage, optionally imports offline players (which may flush), and then
     * logs the configuration. A save file that is present but unreadable stops startup with
     * IllegalStateException instead of starting empty, which would drop every recorded owner.
     */
    public QuirkService(MinecraftServer server) {
        this.server = server;
        rarityWeights();
        this.savePath = server.m_129843_(LevelResource.f_78182_).resolve("data/" + SAVE_NAME + ".dat");
        QuirkSavedData loaded = new QuirkSavedData();
        // A missing file means a fresh world and keeps the empty data. Only an existing file that
        // fails to load is fatal.
        if (Files.exists(savePath)) {
            try {
                loaded = QuirkSavedData.loadFromFile(savePath);
            } catch (IOException | RuntimeException e) {
                throw new IllegalStateException(
                        "Cannot read MHC ownership save. Restore a backup: " + savePath, e);
            }
        }
        this.data = loaded;
        // The snapshot is taken before the import, so an IMPORT_OFFLINE flush diffs against
        // exactly what was loaded from disk.
        this.committedState = data.m_7176_(new CompoundTag());
        server.m_129783_().m_8895_().m_164855_(SAVE_NAME, data);
        if (ServerConfig.ENABLED.get() && ServerConfig.PRESERVE_EXISTING.get()) {
            importOfflinePlayers();
        }
        reportConfiguration();
    }

    public AssignmentLedger ledger() { return data.ledger; }

    public OwnershipHistory history() { return data.history; }

    public AfoHistory afoHistory() { return data.afoHistory; }

    /**
     * entities and before are parallel lists matched by index. recoveryOf is the id of the AFO
     * event being recovered, or 0 for an ordinary transaction.
     */
    private record AfoPending(List<LivingEntity> entities,
                              List<AfoSnapshots.Before> before,
                              long recoveryOf) {}

    private void flush(String actor, String reason) {
        flush(actor, reason, java.util.Set.of());
    }

    private void flush(String actor, String reason, java.util.Set<java.util.UUID> participants) {
        flush(actor, reason, participants, null);
    }

    /**
     * Ownership history comes first: it diffs the last committed ledger against the live one.
     * Next, any AFO journal entries touching changed players or the pending entities are
     * invalidated. Then the new AFO event is appended and each entity is stamped with its
     * revision. Finally the file is written and the snapshot refreshed. Any RuntimeException or
     * LinkageError rolls memory back to the snapshot and is rethrown to the caller.
     */
    private void flush(String actor, String reason,
                       java.util.Set<java.util.UUID> participants,
                       AfoPending afoPending) {
        try {
            // The snapshot is reloaded instead of kept as a live ledger, so the diff covers every
            // in-memory change since the last successful write.
            Map<java.util.UUID, AssignmentLedger.Entry> before =
                    QuirkSavedData.load(committedState).ledger.entries();
            Optional<OwnershipHistory.Event> event = data.history.recordChanges(
                    System.currentTimeMillis(), actor, reason, before, ledger().entries(),
                    participants, ServerConfig.HISTORY_LIMIT.get());
            // Example: an OFA transfer from A to B produces changes for A and B, so older AFO
            // journal events naming A or B are invalidated. This runs before the new event is
            // appended, so the new event is not among those invalidated.
            java.util.Set<java.util.UUID> changedAfo = new java.util.HashSet<>();
            event.ifPresent(changedEvent -> changedEvent.changes().forEach(change -> changedAfo.add(change.player())));
            if (afoPending != null) {
                afoPending.entities().forEach(entity -> changedAfo.add(entity.m_20148_()));
            }
            data.afoHistory.invalidate(changedAfo, "Later ownership operation: " + reason);
            if (afoPending != null && ServerConfig.AFO_HISTORY_ENABLED.get()) {
                // The id read here is stamped onto each entity as its revision, and
                // requireAfoRevision later compares entities against it.
                long pairRevision = data.afoHistory.nextId();
                List<AfoHistory.Change> afoChanges = new ArrayList<>();
                // Index i of before and entities refer to the same participant. This pairs each
                // recorded before-state with the entity's state now.
                for (int index = 0; index < afoPending.entities().size(); index++) {
                    AfoSnapshots.Before pair = afoPending.before().get(index);
                    LivingEntity entity = afoPending.entities().get(index);
                    afoChanges.add(new AfoHistory.Change(pair.participant(), pair.state(),
                            AfoSnapshots.state(entity), pair.revision(), pairRevision));
                }
                data.afoHistory.append(System.currentTimeMillis(), actor, reason,
                        afoPending.recoveryOf(), afoChanges, ServerConfig.AFO_HISTORY_LIMIT.get());
                afoPending.entities().forEach(entity -> AfoSnapshots.revision(entity, pairRevision));
            }
            // Marks the data dirty and writes it straight to savePath. committedState is replaced
            // only after that write returns without throwing.
            data.m_77762_();
            data.m_77757_(savePath.toFile());
            committedState = data.m_7176_(new CompoundTag());
            event.ifPresent(saved -> LOG.info(
                    "MHC ownership event #{}: {} by {} ({} participants)",
                    saved.id(), reason, actor, saved.changes().size()));
        } catch (RuntimeException | LinkageError e) {
            // Rebuilds ledger and history from the last committed snapshot, so a failed write
            // never leaves unsaved ownership changes live in memory.
            restoreCommittedMemory();
            LOG.error("MHC ownership save failed during {} by {}; rolled back ledger and history",
                    reason, actor, e);
            throw e;
        }
    }

    private void restoreCommittedMemory() {
        data.restoreAuthority(committedState);
    }

    /**
     * Reserves quirks for players who already exist on disk. It reads files named "<uuid>.dat" in
     * sorted order and skips players already in the ledger. It adds only those whose capability
     * tag shows they joined or who hold a non-empty skill. Any read failure stops startup instead
     * of letting the same quirk be rolled twice.
     */
    private void importOfflinePlayers() {
        Path directory = server.m_129843_(LevelResource.f_78176_);
        if (!Files.isDirectory(directory)) return;
        int imported = 0;
        try (Stream<Path> paths = Files.list(directory)) {
            for (Path path : paths.filter(p -> p.getFileName().toString().endsWith(".dat"))
                    .sorted()
                    .toList()) {
                String name = path.getFileName().toString();
                final java.util.UUID id;
                try {
                    // Strips the four-character ".dat" suffix. File names that are not UUIDs are
                    // skipped without error.
                    id = java.util.UUID.fromString(name.substring(0, name.length() - 4));
                } catch (IllegalArgumentException ignored) {
                    continue;
                }
                if (ledger().find(id).isPresent()) continue;
                CompoundTag root = NbtIo.m_128937_(path.toFile());
                CompoundTag cap = root.m_128469_("ForgeCaps").m_128469_("mhc:entity_stats");
                String quirk = MhcBridge.canonical(cap.m_128461_("MHC_Skill"));
                // Players who never joined and hold no quirk get no entry, so their first login
                // still rolls a birth result.
                if (!cap.m_128471_("MHC_Join") && quirk.isEmpty()) continue;
                // The offline file gives no profile name here, so the UUID string is stored as the
                // name until login rewrites it.
                ledger().restore(id, id.toString(), quirk);
                imported++;
            }
        } catch (IOException | RuntimeException e) {
            throw new IllegalStateException(
                    "Cannot reserve existing MHC players; refusing to risk duplicate quirks", e);
        }
        // A single flush records every imported player as one event, and nothing is written when
        // the import found nobody.
        if (imported > 0) {
            flush("server", "IMPORT_OFFLINE");
            LOG.info("MHC: Beyond adopted {} existing players, including offline owners", imported);
        }
    }

    /**
     * Only logs. It warns about blacklist and weight IDs whose family is not in the catalog, and
     * about families that already have several owners when unique powers is on. It never changes
     * data.
     */
    private void reportConfiguration() {
        LOG.info("MHC birth settings: startQuirkless={}, quirkChance={}, uniquePowers={}, preserveExistingPlayers={}. Config: config/mhc-server-control.toml",
                ServerConfig.START_QUIRKLESS.get(), ServerConfig.QUIRK_CHANCE.get(),
                ServerConfig.UNIQUE_POWERS.get(), ServerConfig.PRESERVE_EXISTING.get());
        java.util.Set<String> knownFamilies = new java.util.HashSet<>();
        // IDs are compared by family, so any configured ID sharing a family with a catalog entry
        // counts as known.
        MhcBridge.catalog().forEach(quirk -> knownFamilies.add(AssignmentLedger.family(quirk)));
        for (String configured : ServerConfig.BLACKLIST.get()) {
            if (!knownFamilies.contains(AssignmentLedger.family(MhcBridge.canonical(configured)))) {
                LOG.warn("Unknown MHC birth blacklist entry '{}'; use /quirk list for valid IDs", configured);
            }
        }
        Map<String, Double> weights = rarityWeights();
        weights.forEach((quirk, weight) -> {
            if (!knownFamilies.contains(AssignmentLedger.family(quirk))) {
                LOG.warn("Unknown MHC quirk weight ID '{}'; use /quirk list for valid IDs", quirk);
            }
        });
        LOG.info("MHC controls: {} rarity overrides, terrain protection={}, history limit={}, recovery={}",
                weights.size(), ServerConfig.PROTECT_TERRAIN.get(),
                ServerConfig.HISTORY_LIMIT.get(), ServerConfig.ALLOW_RECOVERY.get());
        if (ServerConfig.UNIQUE_POWERS.get()) {
            // Duplicate owners found at startup are only reported. They stay until an admin clears
            // them.
            ownershipCounts().forEach((quirk, count) -> {
                if (count > 1) {
                    LOG.warn("Existing MHC quirk family {} has {} owners. Preserved; use /quirkadmin clear to resolve.",
                            quirk, count);
                }
            });
        }
    }

    /**
     * Counts non-empty ledger quirks per family, and quirkless entries are skipped. Example: two
     * entries whose quirks share family X and one quirkless entry give {X=2}. TreeMap keeps the
     * result sorted by family.
     */
    public Map<String, Long> ownershipCounts() {
        Map<String, Long> counts = new TreeMap<>();
        ledger().entries().values().stream()
                .filter(entry -> !entry.quirk().isEmpty())
                .forEach(entry -> counts.merge(AssignmentLedger.family(entry.quirk()), 1L, Long::sum));
        return counts;
    }

    /**
     * Runs at each login. It checks capability data and AFO revision consistency, lets the ledger
     * choose a saved, preserved, quirkless or random result, and saves it with reason
     * ENROLL_<source>. Only then does it mark the player joined and apply the quirk. If applying
     * fails, it throws after the ledger has already been saved.
     */
    public void login(ServerPlayer player) {
        requireData(player);
        requireAfoRevision(player);
        java.util.UUID id = player.m_20148_();
        boolean alreadyJoined = MhcBridge.joined(player);
        List<String> available = MhcBridge.catalog();
        java.util.Set<String> birthBlacklist = randomAssignmentBlacklist();
        Map<String, Double> weights = rarityWeights();
        // Computed before enroll, so it reflects the pool a random roll could draw from. It is
        // used only in the log line.
        int eligible = ledger().availableQuirks(id, available, birthBlacklist,
                ServerConfig.UNIQUE_POWERS.get(), weights).size();
        AssignmentLedger.BirthResult birth = ledger().enroll(
                id, player.m_36316_().getName(), MhcBridge.skill(player), alreadyJoined, ServerConfig.PRESERVE_EXISTING.get(),
                ServerConfig.START_QUIRKLESS.get(), available, birthBlacklist,
                ServerConfig.UNIQUE_POWERS.get(), ServerConfig.QUIRK_CHANCE.get(), random, weights);
        AssignmentLedger.Entry entry = birth.entry();
        // Rewrites the entry with the current profile name, which also replaces a UUID-string name
        // left by the offline import.
        ledger().restore(id, player.m_36316_().getName(), entry.quirk());
        flush("server", "ENROLL_" + birth.source().name());
        MhcBridge.markJoinedWithoutCard(player);
        if (!restore(player)) {
            throw new IllegalStateException("Saved quirk could not be applied.");
        }
        MhcBridge.sync(player);
        player.m_6915_();
        LOG.info("MHC enrollment: player={} uuid={} source={} result={} startQuirkless={} chance={} eligible={}",
                player.m_36316_().getName(), id, birth.source(), display(entry.quirk()),
                ServerConfig.START_QUIRKLESS.get(), ServerConfig.QUIRK_CHANCE.get(), eligible);
        // The SAVED notice is shown only when the capability did not already show the player as
        // joined, such as after player data was deleted.
        switch (birth.source()) {
            case SAVED -> {
                if (!alreadyJoined) tell(player, "Restored your saved quirk: "
                        + display(entry.quirk()) + ". Deleting player data does not reset your birth result.");
            }
            case PRESERVED -> tell(player, "Kept your existing MHC quirk: " + display(entry.quirk())
                    + ". No birth roll was performed.");
            case QUIRKLESS_MODE -> tell(player, "This server starts new players quirkless. Your birth result has been saved.");
            case RANDOM -> tell(player, "Your birth result: " + display(entry.quirk())
                    + ". This result is saved; reconnecting will not reroll it.");
        }
    }

    /**
     * Brings the player's capability in line with the ledger. It returns false when capability
     * data is missing or the AFO revision disagrees with the journal. It returns true when there
     * is no entry or the skill already matches, and otherwise returns the result of applying the
     * saved quirk.
     */
    public boolean restore(ServerPlayer player) {
        if (!MhcBridge.hasData(player)) return false;
        try {
            requireAfoRevision(player);
        } catch (IllegalStateException inconsistent) {
            LOG.error("Refusing primary reconciliation for {}: {}",
                    player.m_20148_(), inconsistent.getMessage());
            player.f_8906_.m_9942_(Component.m_237113_(
                    "MHC AFO journal/player save mismatch. Ask an administrator to restore a consistent world backup."));
            return false;
        }
        Optional<AssignmentLedger.Entry> saved = ledger().find(player.m_20148_());
        // Players with no ledger entry count as consistent here, because login enrolls them.
        if (saved.isEmpty() || saved.get().quirk().equals(MhcBridge.skill(player))) return true;
        return applySaved(player, saved.get().quirk());
    }

    /**
     * A failure is logged and reported to the player, but the ledger entry is kept. Callers decide
     * whether false should throw.
     */
    private boolean applySaved(ServerPlayer player, String quirk) {
        try {
            MhcBridge.changeQuirk(player, quirk);
            return true;
        } catch (RuntimeException e) {
            LOG.error("Saved MHC quirk {} could not be applied for {}. Assignment is retained for repair/reconnect.",
                    quirk, player.m_20148_(), e);
            player.f_8906_.m_9942_(Component.m_237113_(
                    "MHC could not apply your saved quirk. Ask an administrator to check mod compatibility."));
            return false;
        }
    }

    /**
     * Persist the live authority for a completed AFO primary replacement.
     */
    public void recordAfoTransaction(LivingEntity first, LivingEntity second,
                                     AfoSnapshots.Before firstBefore,
                                     AfoSnapshots.Before secondBefore,
                                     String operation) {
        List<LivingEntity> entities = List.of(first, second);
        List<AfoSnapshots.Before> befores = List.of(firstBefore, secondBefore);
        // Does nothing when both entities' states are unchanged, so no history event, journal
        // entry or revision bump is produced.
        if (firstBefore.state().equals(AfoSnapshots.state(first))
                && secondBefore.state().equals(AfoSnapshots.state(second))) return;
        try {
            // Only ServerPlayer participants update the ledger. Other living entities are recorded
            // only in the AFO journal.
            java.util.Set<java.util.UUID> participants = updateAfoPrimaries(entities, befores);
            // The reason carries the journal id the event is expected to take, or _PRIMARY_ONLY
            // when AFO history is disabled.
            String reason = operation + (ServerConfig.AFO_HISTORY_ENABLED.get()
                    ? "_JOURNAL_" + data.afoHistory.nextId() : "_PRIMARY_ONLY");
            flush(first.m_7755_().getString() + " (" + first.m_20148_() + ")",
                    reason, participants, new AfoPending(entities, befores, 0));
            participants.forEach(this::cancelOffers);
        } catch (RuntimeException | LinkageError e) {
            // Also covers failures in updateAfoPrimaries before flush runs, when ledger entries
            // have already been changed in memory.
            restoreCommittedMemory();
            throw e;
        }
    }

    /**
     * Commit an explicit operator stock grant to the AFO journal. Requires AFO
     * history to be enabled and exactly one stored quirk count to have increased.
     */
    long recordAfoAdminStockGrant(ServerPlayer player, AfoSnapshots.Before before,
                                  AfoHistory.State expectedAfter, String actor, String reason) {
        // Every precondition is checked before any state is touched, so a rejected grant writes
        // nothing.
        if (!ServerConfig.AFO_HISTORY_ENABLED.get()) {
            throw new IllegalStateException("AFO history must be enabled for an auditable administrative stock grant.");
        }
        Objects.requireNonNull(player, "target");
        Objects.requireNonNull(before, "before");
        Objects.requireNonNull(expectedAfter, "expected after state");
        if (actor == null || actor.isBlank()
                || reason == null || !reason.startsWith("ADMIN_AFO_STOCK_GRANT: ")) {
            throw new IllegalArgumentException("Administrative AFO grants require an actor and audit reason.");
        }
        requireAfoParticipant(player);
        // The snapshot must belong to this player at its current revision. Otherwise another
        // operation committed in between and the grant is refused.
        if (!before.participant().equals(AfoSnapshots.participant(player))
                || before.revision() != AfoSnapshots.revision(player)) {
            throw new IllegalStateException("The AFO target changed before the administrative grant could be saved.");
        }
        AfoHistory.State current = AfoSnapshots.state(player);
        // The new state must be exactly the expected one. Both before and after must have
        // allforone as primary, recipes must be unchanged, and the stock must differ by one
        // increased count.
        if (!current.equals(expectedAfter) || !before.state().primary().equals("allforone")
                || !current.primary().equals("allforone")
                || !before.state().recipes().equals(current.recipes())
                || !singlePositiveStockIncrease(before.state().stock(), current.stock())) {
            throw new IllegalStateException("Administrative AFO grants may only add one positive stored quirk count.");
        }
        // Read before the flush, using the same call that flush uses to pick the journal revision,
        // and returned as the grant's event id.
        long id = data.afoHistory.nextId();
        try {
            flush(actor, reason, java.util.Set.of(), new AfoPending(List.of(player), List.of(before), 0));
            return id;
        } catch (RuntimeException | LinkageError e) {
            restoreCommittedMemory();
            throw e;
        }
    }

    /**
     * Compares counts over the union of keys, treating a missing key as 0. Example: {a=1} to {a=2}
     * is true, and {a=1} to {} gives a 1→0 drop, which is false. {a=1} to {a=2,b=1} has two
     * changes and is false. Identical maps leave changed at 0 and are false.
     */
    private static boolean singlePositiveStockIncrease(Map<String, Integer> before,
                                                       Map<String, Integer> after) {
        java.util.Set<String> ids = new java.util.HashSet<>(before.keySet());
        ids.addAll(after.keySet());
        int changed = 0;
        for (String id : ids) {
            int oldCount = before.getOrDefault(id, 0);
            int newCount = after.getOrDefault(id, 0);
            if (oldCount == newCount) continue;
            if (newCount <= oldCount || ++changed > 1) return false;
        }
        return changed == 1;
    }

    /**
     * Records each player's primary change, from the snapshot's primary to the current skill. It
     * returns the UUIDs that have a ledger entry afterwards, and those players then have their
     * offers cancelled.
     */
    private java.util.Set<java.util.UUID> updateAfoPrimaries(
            List<LivingEntity> entities, List<AfoSnapshots.Before> befores) {
        java.util.Set<java.util.UUID> managed = new java.util.HashSet<>();
        for (int index = 0; index < entities.size(); index++) {
            if (entities.get(index) instanceof ServerPlayer player) {
                requireData(player);
                ledger().recordGameplayChange(player.m_20148_(), player.m_36316_().getName(),
                        befores.get(index).state().primary(), MhcBridge.skill(player));
                if (ledger().find(player.m_20148_()).isPresent()) managed.add(player.m_20148_());
            }
        }
        return managed;
    }

    /**
     * Throws when the entity's stored revision disagrees with the journal's record for that UUID.
     */
    public void requireAfoRevision(LivingEntity entity) {
        data.afoHistory.requireRevision(entity.m_20148_(), AfoSnapshots.revision(entity));
    }

    /**
     * Players must also be enrolled, with a capability skill equal to the ledger quirk. Non-player
     * entities are checked for revision only.
     */
    public void requireAfoParticipant(LivingEntity entity) {
        requireAfoRevision(entity);
        if (entity instanceof ServerPlayer player) requireManaged(player);
    }

    /**
     * Both AFO history and AFO recovery must be enabled, and the event must still exist. Each
     * participant must be resolvable, consistent and idle. Their current states and revisions,
     * keyed by UUID, let the journal build the recovery plan.
     */
    public AfoHistory.Event afoRecoveryPlan(long id) {
        if (!ServerConfig.AFO_HISTORY_ENABLED.get()
                || !ServerConfig.AFO_RECOVERY_ENABLED.get()) {
            throw new IllegalStateException("AFO history/recovery is disabled in config.");
        }
        AfoHistory.Event event = data.afoHistory.find(id)
                .orElseThrow(() -> new IllegalStateException("AFO event missing or pruned: " + id));
        Map<java.util.UUID, AfoHistory.State> current = new java.util.HashMap<>();
        Map<java.util.UUID, Long> revisions = new java.util.HashMap<>();
        for (AfoHistory.Change change : event.changes()) {
            LivingEntity entity = resolveAfoParticipant(change.participant());
            requireAfoParticipant(entity);
            requireIdleAfoRecovery(entity);
            current.put(entity.m_20148_(), AfoSnapshots.state(entity));
            revisions.put(entity.m_20148_(), AfoSnapshots.revision(entity));
        }
        return data.afoHistory.planRecovery(id, current, revisions);
    }

    /**
     * Players are looked up in the player list. Other entities are searched level by level until
     * found. The match must pass the liveness checks, have the recorded entity type ID, and be a
     * player exactly when recorded as one.
     */
    private LivingEntity resolveAfoParticipant(AfoHistory.Participant participant) {
        Entity entity = participant.player() ? server.m_6846_().m_11259_(participant.uuid()) : null;
        if (!participant.player()) {
            for (ServerLevel level : server.m_129785_()) {
                entity = level.m_8791_(participant.uuid());
                if (entity != null) break;
            }
        }
        if (entity instanceof LivingEntity living && living.m_6084_() && !living.m_213877_()
                && BuiltInRegistries.f_256780_.m_7981_(living.m_6095_())
                        .toString().equals(participant.type())
                && participant.player() == (living instanceof ServerPlayer)) {
            return living;
        }
        throw new IllegalStateException("Participant must be alive and online/loaded: "
                + participant.name() + " (" + participant.uuid()
                + ", recorded in " + participant.dimension() + ")");
    }

    /**
     * Refuses when the entity has the START, WAIT or DISABLE effect, an active skill in either
     * AfoStock or SkillMath, an unsafe form, or, for players, fails the extra player check.
     */
    private static void requireIdleAfoRecovery(LivingEntity entity) {
        if ((entity instanceof ServerPlayer player && player.m_5833_())
                || entity.m_21023_(ModEffects.START)
                || entity.m_21023_(ModEffects.WAIT)
                || entity.m_21023_(ModEffects.DISABLE)
                || !AfoStock.requireData(entity).getNowSkill().isEmpty()
                || !SkillMath.getNowSkill(entity).isEmpty()
                || AfoModes.hasUnsafeForm(entity)) {
            throw new IllegalStateException("Participant must end abilities and transformations before recovery: "
                    + entity.m_7755_().getString());
        }
    }

    /**
     * Captures full snapshots, then applies each recorded before-state, updates the ledger and
     * commits one journal event that references the recovered id. If anything fails, memory is
     * rolled back, every snapshot restore is attempted and participants are synced before the
     * original exception is rethrown.
     */
    public void recoverAfo(long id, String actor) {
        AfoHistory.Event event = afoRecoveryPlan(id);
        // Resolved in the same order as event.changes(), so index i lines up with the change whose
        // before-state is applied to that entity.
        List<LivingEntity> entities = event.changes().stream()
                .map(change -> resolveAfoParticipant(change.participant())).toList();
        List<AfoSnapshots.Full> full = entities.stream().map(AfoSnapshots::capture).toList();
        // Taken before applying, so the new journal event records the move from the current state
        // to the recovered one.
        List<AfoSnapshots.Before> before = entities.stream().map(AfoSnapshots::before).toList();
        try {
            for (int index = 0; index < entities.size(); index++) {
                AfoSnapshots.apply(entities.get(index), event.changes().get(index).before());
            }
            java.util.Set<java.util.UUID> participants = updateAfoPrimaries(entities, before);
            flush(actor, "AFO_RECOVERY_OF_" + id + "_JOURNAL_" + data.afoHistory.nextId(),
                    participants, new AfoPending(entities, before, id));
            participants.forEach(this::cancelOffers);
        } catch (RuntimeException | LinkageError e) {
            restoreCommittedMemory();
            // Each restore is attempted even if an earlier one fails, and its failure is attached
            // to the original exception as suppressed.
            for (AfoSnapshots.Full snapshot : full) {
                try {
                    snapshot.restore();
                } catch (RuntimeException | LinkageError restoreFailure) {
                    e.addSuppressed(restoreFailure);
                }
            }
            syncAfoParticipants(entities);
            throw e;
        }
        syncAfoParticipants(entities);
        for (LivingEntity entity : entities) {
            if (entity instanceof ServerPlayer player) {
                tell(player, "An administrator recovered AFO transaction #" + id
                        + ". Your level, XP, items, and cooldowns are unchanged.");
            }
        }
    }

    /**
     * A sync failure is logged and not thrown, so one entity cannot stop the others or hide an
     * exception already in flight.
     */
    private static void syncAfoParticipants(List<LivingEntity> entities) {
        for (LivingEntity entity : entities) {
            try {
                AfoStock.sync(entity);
            } catch (RuntimeException | LinkageError e) {
                LOG.error("Could not synchronize AFO participant {}", entity.m_20148_(), e);
            }
        }
    }

    // The ledger is saved before the quirk is applied to the player.
    public void set(ServerPlayer player, String requestedQuirk, String actor) {
        requireData(player);
        String quirk = MhcBridge.canonical(requestedQuirk);
        // An empty canonical ID means clear. A non-empty one must be a catalog ID.
        if (!quirk.isEmpty() && !MhcBridge.catalog().contains(quirk)) {
            throw new IllegalArgumentException("Unknown quirk ID. Use /quirk list.");
        }
        ledger().assign(player.m_20148_(), player.m_36316_().getName(), quirk, ServerConfig.UNIQUE_POWERS.get());
        commitAdminAssignment(player, quirk, actor, quirk.isEmpty() ? "ADMIN_CLEAR" : "ADMIN_SET");
    }

    /**
     * The ledger is flushed before offers are cancelled and the quirk applied. If applying fails,
     * the saved ledger stays and the thrown exception tells the admin that.
     */
    private void commitAdminAssignment(ServerPlayer player, String quirk, String actor, String reason) {
        flush(actor, reason, java.util.Set.of(player.m_20148_()));
        cancelOffers(player.m_20148_());
        if (!applySaved(player, quirk)) {
            throw new IllegalStateException("Quirk was saved, but could not be applied. Check the server log.");
        }
        MhcBridge.markJoinedWithoutCard(player);
        LOG.info("MHC primary quirk for {} ({}) set to {} by {} ({})",
                player.m_36316_().getName(), player.m_20148_(), display(quirk), actor, reason);
        tell(player, "Your quirk is now " + display(quirk) + ".");
    }

    /**
     * Uses the same birth settings as login to choose a new result, then commits it as
     * ADMIN_BIRTHROLL and returns the chosen ID.
     */
    public String rerollBirth(ServerPlayer player, String actor) {
        requireData(player);
        AssignmentLedger.Entry entry = ledger().rerollBirth(
                player.m_20148_(), player.m_36316_().getName(), ServerConfig.START_QUIRKLESS.get(),
                MhcBridge.catalog(), randomAssignmentBlacklist(), ServerConfig.UNIQUE_POWERS.get(),
                ServerConfig.QUIRK_CHANCE.get(), random, rarityWeights());
        commitAdminAssignment(player, entry.quirk(), actor, "ADMIN_BIRTHROLL");
        LOG.info("Admin birth roll: player={} uuid={} startQuirkless={} chance={} result={}",
                player.m_36316_().getName(), player.m_20148_(), ServerConfig.START_QUIRKLESS.get(),
                ServerConfig.QUIRK_CHANCE.get(), display(entry.quirk()));
        return entry.quirk();
    }

    /**
     * Reads only. It reports the size of the eligible pool and whether a saved result would
     * override a new roll at login.
     */
    public String birthDiagnostics(ServerPlayer player) {
        int eligible = ledger().availableQuirks(player.m_20148_(), MhcBridge.catalog(),
                randomAssignmentBlacklist(), ServerConfig.UNIQUE_POWERS.get(), rarityWeights()).size();
        boolean saved = ledger().find(player.m_20148_()).isPresent();
        return "Birth settings: startQuirkless=" + ServerConfig.START_QUIRKLESS.get()
                + ", quirkChance=" + ServerConfig.QUIRK_CHANCE.get()
                + ", eligibleQuirks=" + eligible
                + ", uniquePowers=" + ServerConfig.UNIQUE_POWERS.get()
                + ", preserveExistingPlayers=" + ServerConfig.PRESERVE_EXISTING.get()
                + ", rarityOverrides=" + rarityWeights().size() + ". "
                + (saved ? "A saved result exists: normal login will reuse it, even after playerdata deletion."
                        : "No saved result: the next enrollment will use the current birth/preservation settings.");
    }

    public String grantRandom(ServerPlayer player, String actor) {
        requireData(player);
        // When nothing is eligible it throws before any ledger change, so the player keeps their
        // quirk.
        String quirk = ledger().chooseAvailable(player.m_20148_(), MhcBridge.catalog(),
                randomAssignmentBlacklist(), ServerConfig.UNIQUE_POWERS.get(), random, rarityWeights())
                .orElseThrow(() -> new IllegalArgumentException(
                        "No eligible quirks remain after blacklist, ownership, and weight checks. "
                                + "The player's quirk was not changed."));
        ledger().assign(player.m_20148_(), player.m_36316_().getName(), quirk, ServerConfig.UNIQUE_POWERS.get());
        commitAdminAssignment(player, quirk, actor, "ADMIN_RANDOM");
        return quirk;
    }

    /**
     * Parsed from config on each call, so edited weights take effect on the next roll without a
     * restart.
     */
    private static Map<String, Double> rarityWeights() {
        return QuirkWeights.parse(ServerConfig.QUIRK_WEIGHTS.get());
    }

    /**
     * Entries are canonicalized so they match the catalog IDs the ledger compares against.
     */
    private static java.util.Set<String> randomAssignmentBlacklist() {
        java.util.Set<String> blacklist = new java.util.HashSet<>();
        ServerConfig.BLACKLIST.get().forEach(id -> blacklist.add(MhcBridge.canonical(id)));
        return blacklist;
    }

    /**
     * Online players go through set, so their capability changes immediately. For offline players
     * only the ledger is cleared, and restore applies the empty quirk at their next login.
     */
    public void clearOffline(java.util.UUID playerId, String actor) {
        AssignmentLedger.Entry entry = ledger().find(playerId).orElseThrow(
                () -> new IllegalArgumentException("No ownership record for that UUID."));
        ServerPlayer online = server.m_6846_().m_11259_(playerId);
        if (online != null) {
            set(online, "", actor);
            return;
        }
        ledger().assign(playerId, entry.name(), "", false);
        flush(actor, "ADMIN_CLEAR_OFFLINE", java.util.Set.of(playerId));
        cancelOffers(playerId);
        LOG.info("MHC primary quirk cleared for offline UUID {}. Capability will be reconciled on next login.", playerId);
    }

    /**
     * Before recording the offer it checks that transfer is enabled, the pair is valid, both
     * players are managed and the donor holds One For All. When required, the recipient must be
     * quirkless. Example: a 60 s timeout gives expiresAt = now() + 60000.
     */
    public void offer(ServerPlayer donor, ServerPlayer recipient) {
        if (!ServerConfig.TRANSFER_ENABLED.get()) throw new IllegalArgumentException("One For All transfer is disabled.");
        validatePair(donor, recipient);
        requireManaged(donor);
        requireManaged(recipient);
        String quirk = MhcBridge.skill(donor);
        if (!MhcBridge.isOFA(quirk)) throw new IllegalArgumentException("You must own One For All as your primary quirk.");
        if (ServerConfig.REQUIRE_QUIRKLESS.get() && !MhcBridge.skill(recipient).isEmpty()) {
            throw new IllegalArgumentException("The recipient must be quirkless.");
        }
        Offer existing = offers.get(recipient.m_20148_());
        // An unexpired offer from another donor blocks this one. An offer from the same donor, or
        // an expired one, is replaced.
        if (existing != null && existing.expiresAt() > now() && !existing.donor().equals(donor.m_20148_())) {
            throw new IllegalArgumentException("That player already has a pending offer.");
        }
        // Removes the donor's earlier offers and any offer made to the donor, so a donor has one
        // outstanding offer at most.
        cancelOffers(donor.m_20148_());
        offers.put(recipient.m_20148_(), new Offer(donor.m_20148_(), quirk,
            now() + ServerConfig.TRANSFER_TIMEOUT.get() * 1000L));
        tell(donor, "Transfer offered to " + recipient.m_36316_().getName()
            + ". You will lose One For All if they accept. /quirk cancel to cancel.");
        tell(recipient, donor.m_36316_().getName() + " offers you " + display(quirk)
            + ". Accepting replaces your current quirk; their power is removed. Use /quirk accept "
            + donor.m_36316_().getName() + " within " + ServerConfig.TRANSFER_TIMEOUT.get() + " seconds, or /quirk decline.");
    }

    /**
     * Accepts only a matching, unexpired offer. Pair and enrollment are checked again, since both
     * may have changed since the offer. The donor must still hold the offered quirk. The ledger
     * moves it in one step and saves, and only then are capabilities changed.
     */
    public void accept(ServerPlayer recipient, ServerPlayer donor) {
        if (!ServerConfig.TRANSFER_ENABLED.get()) throw new IllegalArgumentException("One For All transfer is disabled.");
        Offer offer = offers.get(recipient.m_20148_());
        if (offer == null || !offer.donor().equals(donor.m_20148_()) || offer.expiresAt() <= now()) {
            throw new IllegalArgumentException("No unexpired offer from that player.");
        }
        validatePair(donor, recipient);
        requireManaged(donor);
        requireManaged(recipient);
        if (!MhcBridge.skill(donor).equals(offer.quirk())) throw new IllegalArgumentException("The donor's quirk changed. Request a new offer.");
        // ONE ledger transaction. Player quirks are applied only after the save succeeds.
        if (!ledger().transfer(donor.m_20148_(), recipient.m_20148_(), offer.quirk(),
                ServerConfig.REQUIRE_QUIRKLESS.get(), ServerConfig.UNIQUE_POWERS.get())) {
            throw new IllegalArgumentException("Transfer is no longer valid: check recipient ownership and existing OFA owners.");
        }
        flush(recipient.m_36316_().getName() + " (" + recipient.m_20148_() + ")", "OFA_TRANSFER",
                java.util.Set.of(donor.m_20148_(), recipient.m_20148_()));
        cancelOffers(donor.m_20148_());
        cancelOffers(recipient.m_20148_());
        // Both directions are attempted even if the first fails, so as much of the saved result as
        // possible reaches the players.
        boolean donorApplied = applySaved(donor, "");
        boolean recipientApplied = applySaved(recipient, offer.quirk());
        if (donorApplied && recipientApplied) {
            LOG.info("MHC OFA transfer {} -> {} ({})", donor.m_20148_(), recipient.m_20148_(), offer.quirk());
            tell(donor, "You passed on One For All and are now quirkless.");
            tell(recipient, "You inherited " + display(offer.quirk())
                    + ". Your own level and experience are unchanged.");
            return;
        }
        // The ledger is authoritative; reconnecting the players lets restore()
        // finish the failed direction without duplicating OFA.
        throw new IllegalStateException("Transfer was saved but MHC could not apply it fully. Affected players were disconnected; check server logs before they reconnect.");
    }

    /**
     * Removes the offer this player received and every offer this player made.
     */
    public void cancelOffers(java.util.UUID player) {
        offers.remove(player);
        offers.entrySet().removeIf(entry -> entry.getValue().donor().equals(player));
    }

    public void expireOffers() {
        // Uses the same expiresAt <= now() boundary as accept, so an offer cannot be accepted at
        // the moment it counts as expired.
        offers.entrySet().removeIf(entry -> entry.getValue().expiresAt() <= now());
    }

    /**
     * History builds the plan against the live ledger. Every planned quirk must still be in the
     * catalog, and online players must be managed. Offline players are not checked here. The first
     * failing entry aborts the whole plan.
     */
    public Map<java.util.UUID, AssignmentLedger.Entry> recoveryPlan(long id) {
        if (!ServerConfig.ALLOW_RECOVERY.get()) throw new IllegalArgumentException("Ownership recovery is disabled in config.");
        Map<java.util.UUID, AssignmentLedger.Entry> plan = data.history.planRecovery(id, ledger(), ServerConfig.UNIQUE_POWERS.get());
        List<String> available = MhcBridge.catalog();
        plan.forEach((uuid, entry) -> {
            if (!entry.quirk().isEmpty() && !available.contains(entry.quirk())) {
                throw new IllegalArgumentException("Recovery contains an unavailable MHC quirk: " + entry.quirk());
            }
            ServerPlayer online = server.m_6846_().m_11259_(uuid);
            if (online != null) requireManaged(online);
        });
        return plan;
    }

    public void recover(long id, String actor) {
        Map<java.util.UUID, AssignmentLedger.Entry> plan = recoveryPlan(id);
        // Every planned entry is restored in memory before the flush, so the whole recovery is
        // saved as one write and one event.
        plan.forEach((uuid, entry) -> ledger().restore(uuid, entry.name(), entry.quirk()));
        flush(actor, "RECOVERY_OF_" + id, plan.keySet()); // ONE write, one event
        boolean allApplied = true;
        for (Map.Entry<java.util.UUID, AssignmentLedger.Entry> entry : plan.entrySet()) {
            cancelOffers(entry.getKey());
            ServerPlayer online = server.m_6846_().m_11259_(entry.getKey());
            // Offline players are skipped here. restore applies their recovered quirk at next
            // login.
            if (online != null) {
                if (applySaved(online, entry.getValue().quirk())) {
                    tell(online, "An administrator recovered your primary quirk: "
                            + display(entry.getValue().quirk()) + ".");
                } else {
                    allApplied = false;
                }
            }
        }
        LOG.info("MHC ownership event {} recovered by {} for {} players", id, actor, plan.size());
        // Thrown only after the save and after every online player has been attempted.
        if (!allApplied) {
            throw new IllegalStateException("Recovery was saved, but some players could not be synchronized. Check server logs before reconnecting.");
        }
    }

    /**
     * nanoTime is monotonic, so wall-clock changes do not shorten or extend offers. Its values
     * mean nothing across restarts, but offers are not saved either.
     */
    private static long now() { return System.nanoTime() / 1_000_000L; }

    /**
     * A player counts as managed only when capability data exists, a ledger entry exists, and the
     * capability skill equals the ledger quirk.
     */
    private void requireManaged(ServerPlayer player) {
        requireData(player);
        AssignmentLedger.Entry entry = ledger().find(player.m_20148_())
                .orElseThrow(() -> new IllegalArgumentException("Player is not enrolled; reconnect first."));
        if (!entry.quirk().equals(MhcBridge.skill(player))) {
            throw new IllegalArgumentException("Quirk state changed; retry after server reconciliation.");
        }
    }

    private static void requireData(ServerPlayer player) {
        if (!MhcBridge.hasData(player)) {
            throw new IllegalStateException("MHC capabilities are unavailable for " + player.m_36316_().getName());
        }
    }

    private static void validatePair(ServerPlayer donor, ServerPlayer recipient) {
        if (donor.m_20148_().equals(recipient.m_20148_())) throw new IllegalArgumentException("Choose another player.");
        // Compared against range squared. Example: range 8 allows up to 64, so players 9 blocks
        // apart (81) are rejected.
        double range = ServerConfig.TRANSFER_RANGE.get();
        if (!donor.m_6084_() || !recipient.m_6084_() || donor.m_5833_() || recipient.m_5833_()
                || donor.m_9236_() != recipient.m_9236_()
                || donor.m_20280_(recipient) > range * range) {
            throw new IllegalArgumentException("Both players must be alive, in the same dimension, within " + range + " blocks.");
        }
    }

    /**
     * Empty means Quirkless and three IDs get readable names. Any other ID is returned unchanged.
     */
    public static String display(String quirk) {
        if (quirk.isEmpty()) return "Quirkless";
        if (quirk.equals("deku")) return "One For All (Deku)";
        if (quirk.equals("allmight")) return "One For All (All Might)";
        if (quirk.equals("allforone")) return "All For One";
        return quirk;
    }

    /**
     * Prefixes every player message with "[MHC] " so they all share one format.
     */
    public static void tell(ServerPlayer player, String message) {
        player.m_213846_(Component.m_237113_("[MHC] " + message));
    }
}
