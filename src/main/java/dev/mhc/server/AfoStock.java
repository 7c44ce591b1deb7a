/*
 * Connects the stock rows kept in the entity capability to the rules in AfoStockPolicy. owned
 * turns raw rows into a merged id-to-count map, which is the input for hasQuirk, normalize and
 * both gift selectors. normalize runs on the server only: it rewrites the rows, the active mode
 * and the gift selection when they differ from what the policy derives. Gift changes are pushed to
 * clients through sync, which also sends the player bridge data for server players. Reads treat a
 * missing capability as empty; requireData throws instead.
 */
package dev.mhc.server;

import com.kujira.mhc.variable.CapabilityRegistry;
import com.kujira.mhc.variable.entity.IEntityData;

import dev.mhc.server.core.AfoStockPolicy;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/** Safe adapter for all multi-entry AFO bookkeeping retained by MHC. */
public final class AfoStock {
    private AfoStock() {
    }

    public static boolean enabled() {
        // Both the global and the AFO-specific config switches must be on.
        return ServerConfig.ENABLED.get() && ServerConfig.AFO_ENABLED.get();
    }

    public static String canonical(String id) {
        return AfoStockPolicy.canonical(id);
    }

    /**
     * An entity without the capability owns nothing. Null rows are dropped before the policy
     * merges the rest.
     */
    public static Map<String, Integer> owned(LivingEntity entity) {
        IEntityData data = CapabilityRegistry.getData(entity).orElse(null);
        if (data == null) {
            return Map.of();
        }
        List<AfoStockPolicy.Entry> entries = new ArrayList<>();
        for (IEntityData.StockEntry entry : data.getStockEntries()) {
            if (entry != null) {
                entries.add(new AfoStockPolicy.Entry(entry.getSkill(), entry.getCount()));
            }
        }
        return AfoStockPolicy.owned(entries);
    }

    /**
     * Gives 0 for an entity without the capability instead of throwing.
     */
    public static int count(LivingEntity entity, String id) {
        IEntityData data = CapabilityRegistry.getData(entity).orElse(null);
        return data == null ? 0 : count(data, id);
    }

    public static boolean hasQuirk(LivingEntity entity, String id) {
        IEntityData data = CapabilityRegistry.getData(entity).orElse(null);
        String requested = canonical(id);
        // True for the primary quirk even with no stock, or for any id with a positive count. An
        // id that canonicalizes to empty is never a quirk.
        return data != null && !requested.isEmpty()
                && (requested.equals(canonical(data.getSkill())) || count(data, requested) > 0);
    }

    /** The quirk whose rules are currently in force; an unsafe form keeps its selected quirk even without stock. */
    public static String effectiveQuirk(LivingEntity entity) {
        // Returns the raw primary when no other mode is active, the canonical active id when it is
        // owned, and otherwise the raw active id only during an unsafe form.
        IEntityData data = CapabilityRegistry.getData(entity).orElse(null);
        if (data == null) {
            return "";
        }
        String active = canonical(data.getNowStockSkill());
        if (active.isEmpty() || active.equals(canonical(data.getSkill()))) {
            return data.getSkill();
        }
        if (count(data, active) > 0) {
            return active;
        }
        return AfoModes.hasUnsafeForm(entity) ? data.getNowStockSkill() : data.getSkill();
    }

    /** Merges duplicate rows, removes empties and ensures the selected entries remain valid. */
    public static boolean normalize(LivingEntity entity) {
        // Does nothing on the client or when disabled, and returns false so callers do not sync.
        if (!enabled() || entity.m_9236_().f_46443_) {
            return false;
        }
        IEntityData data = CapabilityRegistry.getData(entity).orElse(null);
        if (data == null) {
            return false;
        }
        Map<String, Integer> owned = owned(entity);
        List<IEntityData.StockEntry> normalized = new ArrayList<>();
        owned.forEach((id, count) -> normalized.add(new IEntityData.StockEntry(id, count)));
        // Rows are rewritten only when they differ from the merged form, so an unchanged list does
        // not mark the data changed.
        boolean changed = !sameEntries(data.getStockEntries(), normalized);
        if (changed) {
            data.setStockEntries(normalized);
        }

        String active = AfoStockPolicy.activeSelection(
                owned, data.getSkill(), data.getNowStockSkill());
        if (!active.equals(data.getNowStockSkill())) {
            // During an unsafe form the stored active id is left as is and does not count as a
            // change, which matches effectiveQuirk keeping it.
            if (!AfoModes.hasUnsafeForm(entity)) {
                data.setNowStockSkill(active);
                changed = true;
            }
        }

        String gift = AfoStockPolicy.nextGift(owned, data.getGiveSkill());
        if (!gift.equals(data.getGiveSkill())) {
            data.setGiveSkill(gift);
            changed = true;
        }
        return changed;
    }

    public static String selectGift(ServerPlayer player, String requested) {
        if (!enabled()) {
            throw new IllegalArgumentException("AFO improvements are disabled in this server's config.");
        }
        // Unlike cycleGift, this path checks the config and the primary quirk, and throws
        // IllegalArgumentException so the caller can show the message.
        IEntityData data = requireData(player);
        if (!canonical(data.getSkill()).equals("allforone")) {
            throw new IllegalArgumentException("You must have All For One as your primary quirk.");
        }
        String id = AfoStockPolicy.requireGift(owned(player), requested);
        data.setGiveSkill(id);
        MhcBridge.sync(player);
        return id;
    }

    /** Cycles the gift selection among owned quirks. */
    public static void cycleGift(Player player, double direction) {
        // There is no enable or primary check here. An empty result means nothing is giftable, and
        // the feedback line then omits the count.
        IEntityData data = requireData(player);
        Map<String, Integer> owned = owned(player);
        String selected = AfoStockPolicy.cycleGift(owned, data.getGiveSkill(), direction);
        data.setGiveSkill(selected);
        if (ServerConfig.AFO_FEEDBACK.get()) {
            player.m_5661_(Component.m_237113_(selected.isEmpty()
                    ? "AFO: no spare quirks are available to give."
                    : "AFO gift: " + selected + " (" + owned.get(selected) + " available)."), true);
        }
        sync(player);
    }

    public static void sync(LivingEntity entity) {
        // Does nothing on the client side. For server players the bridge sync runs before the
        // capability's own sync.
        if (entity.m_9236_().f_46443_) {
            return;
        }
        if (entity instanceof ServerPlayer player) {
            MhcBridge.sync(player);
        }
        requireData(entity).sync(entity);
    }

    static IEntityData requireData(LivingEntity entity) {
        return CapabilityRegistry.getData(entity).orElseThrow(() -> new IllegalStateException(
                "Missing MHC capability for " + entity.m_20148_()));
    }

    /**
     * Takes the largest count among rows with the same canonical id, not their sum. Example: rows
     * a:2 and a:5 give 5. An empty id gives 0.
     */
    private static int count(IEntityData data, String requested) {
        String id = canonical(requested);
        if (id.isEmpty()) {
            return 0;
        }
        int count = 0;
        for (IEntityData.StockEntry entry : data.getStockEntries()) {
            if (entry != null && entry.getCount() > count && id.equals(canonical(entry.getSkill()))) {
                count = entry.getCount();
            }
        }
        return count;
    }

    /**
     * The comparison depends on order, so the same rows in a different order count as a change and
     * get rewritten. A null row in the first list counts as a difference.
     */
    private static boolean sameEntries(
            List<IEntityData.StockEntry> first, List<IEntityData.StockEntry> second) {
        if (first.size() != second.size()) {
            return false;
        }
        for (int index = 0; index < first.size(); index++) {
            IEntityData.StockEntry firstEntry = first.get(index);
            IEntityData.StockEntry secondEntry = second.get(index);
            if (firstEntry == null || firstEntry.getCount() != secondEntry.getCount()
                    || !secondEntry.getSkill().equals(firstEntry.getSkill())) {
                return false;
            }
        }
        return true;
    }
}
