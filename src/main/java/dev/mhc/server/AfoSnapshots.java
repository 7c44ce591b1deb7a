/*
 * Captures and restores the All For One state of a living entity for history records and rollback.
 * state and apply convert between the capability and an AfoHistory.State holding the canonical
 * primary quirk, owned stock and recipe entries. apply also clears or resets the active and gift
 * selections when the restored stock no longer backs them. A separate revision counter is stored
 * as a long in persistent data and carried across player clones. capture and Full.restore take and
 * put back complete NBT images of both capabilities together with that counter.
 */
package dev.mhc.server;

import com.kujira.mhc.variable.CapabilityRegistry;
import com.kujira.mhc.variable.entity.IEntityData;
import com.kujira.mhc.variable.entity.IPlayerData;

import dev.mhc.server.core.AfoHistory;

import java.util.ArrayList;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/** Rollback and audit snapshots for all mutable AFO data on a living body. */
public final class AfoSnapshots {
    /**
     * Stored at the root of the persistent data, not inside "PlayerPersisted".
     */
    private static final String REVISION = "mhc_server_control:afo_revision";

    private AfoSnapshots() {
    }

    /**
     * Throws if the entity has no capability. Stock comes from AfoStock.owned, so duplicate and
     * empty rows are already merged.
     */
    public static AfoHistory.State state(LivingEntity entity) {
        IEntityData data = AfoStock.requireData(entity);
        return new AfoHistory.State(
                AfoStock.canonical(data.getSkill()),
                AfoStock.owned(entity),
                data.getAllForOneEntries().stream()
                        .map(e -> new AfoHistory.Recipe(
                                e.getOriginalSkillId(), e.getOriginalSkillName(), e.getStockSkills()))
                        .toList());
    }

    public static AfoHistory.Participant participant(LivingEntity entity) {
        // Records the UUID, display name, whether the entity is a server player, its entity-type
        // registry id and its dimension id.
        return new AfoHistory.Participant(
                entity.m_20148_(), entity.m_7755_().getString(), entity instanceof ServerPlayer,
                BuiltInRegistries.f_256780_.m_7981_(entity.m_6095_()).toString(),
                entity.m_9236_().m_46472_().m_135782_().toString());
    }

    public record Before(AfoHistory.Participant participant, AfoHistory.State state, long revision) {
    }

    public static Before before(LivingEntity entity) {
        return new Before(participant(entity), state(entity), revision(entity));
    }

    /**
     * Reads 0 when absent. Throws on a non-long tag or a negative value, so callers see either a
     * valid count or an error.
     */
    public static long revision(LivingEntity entity) {
        CompoundTag tag = entity.getPersistentData();
        if (!tag.m_128441_(REVISION)) {
            return 0L;
        }
        if (!tag.m_128425_(REVISION, Tag.TAG_LONG) || tag.m_128454_(REVISION) < 0L) {
            throw new IllegalStateException("Invalid AFO save revision for " + entity.m_20148_());
        }
        return tag.m_128454_(REVISION);
    }

    /**
     * Only positive values are stored, so 0 always means no revision was ever written.
     */
    static void revision(LivingEntity entity, long revision) {
        if (revision <= 0L) {
            throw new IllegalArgumentException("AFO revision must be positive");
        }
        entity.getPersistentData().m_128356_(REVISION, revision);
    }

    /**
     * Removes the key when the original has none, so a stale value on the replacement cannot
     * survive.
     */
    public static void copyRevision(Player original, Player replacement) {
        CompoundTag previous = original.getPersistentData();
        if (previous.m_128441_(REVISION)) {
            replacement.getPersistentData().m_128365_(REVISION, previous.m_128423_(REVISION).m_6426_());
        } else {
            replacement.getPersistentData().m_128473_(REVISION);
        }
    }

    /**
     * Order matters: the active and gift fixes below are checked against the stock just written.
     * Example: if the gift is "b" and the stock is {a: 2}, the gift becomes "a", the first key in
     * the map's iteration order, or "" when the stock is empty.
     */
    static void apply(LivingEntity entity, AfoHistory.State state) {
        IEntityData data = AfoStock.requireData(entity);
        data.setSkill(state.primary());
        applyStock(entity, state.stock());
        ArrayList<IEntityData.AllForOneEntry> recipes = new ArrayList<>();
        state.recipes().forEach(r -> recipes.add(new IEntityData.AllForOneEntry(
                r.slot(), r.name(), new ArrayList<>(r.skills()))));
        data.setAllForOneEntries(recipes);
        String active = AfoStock.canonical(data.getNowStockSkill());
        // The active mode is kept when it is empty, equals the primary or is still owned; any
        // other value is cleared.
        if (!active.isEmpty() && !active.equals(state.primary()) && !state.stock().containsKey(active)) {
            data.setNowStockSkill("");
        }
        String gift = AfoStock.canonical(data.getGiveSkill());
        if (!state.stock().containsKey(gift)) {
            data.setGiveSkill(state.stock().keySet().stream().findFirst().orElse(""));
        }
    }

    /**
     * Any empty id or non-positive count throws before setStockEntries, so a partly converted list
     * is never written.
     */
    static void applyStock(LivingEntity entity, Map<String, Integer> stock) {
        ArrayList<IEntityData.StockEntry> entries = new ArrayList<>();
        stock.forEach((id, count) -> {
            if (id.isEmpty() || count <= 0)
                throw new IllegalArgumentException("Invalid positive stock snapshot");
            entries.add(new IEntityData.StockEntry(id, count));
        });
        AfoStock.requireData(entity).setStockEntries(entries);
    }

    /** Complete capability images; scroll state lives in the separate player capability. */
    static Full capture(LivingEntity entity) {
        // Player data is optional for other entities but required for server players. Both images
        // are copied so that later capability changes cannot alter the snapshot.
        IEntityData data = AfoStock.requireData(entity);
        IPlayerData playerData = CapabilityRegistry.getData2(entity).orElse(null);
        if (entity instanceof ServerPlayer && playerData == null) {
            throw new IllegalStateException("Missing MHC player capability");
        }
        return new Full(entity, data, ((CompoundTag) data.serializeNBT()).m_6426_(), playerData,
                playerData == null ? null : ((CompoundTag) playerData.serializeNBT()).m_6426_(),
                entity.getPersistentData().m_128441_(REVISION), revision(entity));
    }

    record Full(LivingEntity entity, IEntityData data, CompoundTag tag, IPlayerData playerData,
            CompoundTag playerTag, boolean hadRevision, long revision) {
        /**
         * Each part is attempted even if an earlier one fails, and the revision is always put
         * back. The first failure is rethrown with any later one suppressed. Tags are copied again
         * so the same snapshot can be restored more than once.
         */
        void restore() {
            Throwable failure = null;
            try {
                data.deserializeNBT(tag.m_6426_());
            } catch (RuntimeException | LinkageError e) {
                failure = e;
            }
            try {
                if (playerData != null)
                    playerData.deserializeNBT(playerTag.m_6426_());
            } catch (RuntimeException | LinkageError e) {
                if (failure == null)
                    failure = e;
                else
                    failure.addSuppressed(e);
            }
            if (hadRevision) {
                entity.getPersistentData().m_128356_(REVISION, revision);
            } else {
                entity.getPersistentData().m_128473_(REVISION);
            }
            if (failure instanceof RuntimeException runtime)
                throw runtime;
            if (failure instanceof LinkageError linkage)
                throw linkage;
        }
    }
}
