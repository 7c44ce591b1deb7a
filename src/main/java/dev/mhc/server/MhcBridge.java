/*
 * Wraps the MHC mod's capability data and skill helpers in static methods that take a
 * ServerPlayer. Every player read or write goes through entityData or sync, and both call
 * requireData first. So skill, joined, markJoinedWithoutCard, changeQuirk and sync throw
 * IllegalStateException when either capability lookup is empty. Quirk ids always pass through
 * canonical, so callers compare trimmed lowercase ids, with nagant_villain folded into nagant.
 * changeQuirk validates the id, resets the whole quirk state, assigns the new id and then syncs
 * the result.
 */
package dev.mhc.server;

import com.kujira.mhc.Ability.Kosei.AllForOne;
import com.kujira.mhc.Ability.Kosei.Rengo.Twice;
import com.kujira.mhc.Math.Achivements;
import com.kujira.mhc.Math.LevelUp;
import com.kujira.mhc.Math.SkillMath;
import com.kujira.mhc.variable.CapabilityRegistry;
import com.kujira.mhc.variable.entity.IEntityData;
import com.kujira.mhc.variable.entity.IPlayerData;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;

/** Server-side access to MHC player quirk data. */
public final class MhcBridge {
    private MhcBridge() {}

    /**
     * Builds the selectable id list from SkillMath.KoseiList. Each raw id is canonicalised, and
     * empty ids and random are dropped. The LinkedHashSet removes duplicates, such as nagant and
     * nagant_villain both becoming nagant, and keeps first-seen order. List.copyOf makes the
     * result unmodifiable.
     */
    public static List<String> catalog() {
        Set<String> ids = new LinkedHashSet<>();
        for (String raw : SkillMath.KoseiList()) {
            String id = canonical(raw);
            if (!id.isEmpty() && !id.equals("random")) ids.add(id);
        }
        return List.copyOf(ids);
    }

    /**
     * Null becomes the empty string. For example, " Nagant_Villain " trims and lowercases to
     * nagant_villain, which is then folded into nagant. Locale.ROOT keeps the lowercasing
     * independent of the server's default locale.
     */
    public static String canonical(String id) {
        String normalized = id == null ? "" : id.trim().toLowerCase(Locale.ROOT);
        return normalized.equals("nagant_villain") ? "nagant" : normalized;
    }

    /**
     * True only for deku and allmight after canonicalisation, so case and surrounding spaces don't
     * matter.
     */
    public static boolean isOFA(String id) {
        String normalized = canonical(id);
        return normalized.equals("deku") || normalized.equals("allmight");
    }

    /**
     * Both capability lookups must be present. Short-circuiting means a null player never reaches
     * CapabilityRegistry.
     */
    public static boolean hasData(ServerPlayer player) {
        return player != null
                && CapabilityRegistry.getData(player).isPresent()
                && CapabilityRegistry.getData2(player).isPresent();
    }

    public static String skill(ServerPlayer player) {
        return canonical(entityData(player).getSkill());
    }

    public static boolean joined(ServerPlayer player) {
        return entityData(player).isJoin();
    }

    /** Marks a player as having MHC's initial join state without consuming a card. */
    public static void markJoinedWithoutCard(ServerPlayer player) {
        IEntityData data = entityData(player);
        // The isJoin guard makes repeat calls no-ops, so the achievements step and the sync run
        // only once, and the achievements step runs before the flag is set.
        if (!data.isJoin()) {
            Achivements.achivements(player);
            data.setJoin(true);
            sync(player);
        }
    }

    /**
     * Clears the player's current quirk state and assigns the requested quirk.
     * An empty id leaves the player without a quirk.
     */
    public static void changeQuirk(ServerPlayer player, String requestedId) {
        IEntityData data = entityData(player);
        IPlayerData controls = CapabilityRegistry.playerget(player);
        String id = canonical(requestedId);
        // Validation runs before any state is touched, so an unknown id throws and leaves the
        // current quirk intact. The empty id skips the check and produces a player with no quirk.
        if (!id.isEmpty() && !catalog().contains(id)) {
            throw new IllegalArgumentException("Unknown MHC quirk: " + requestedId);
        }

        // The old skill is removed and disabled first, and then every per-quirk field (stock,
        // AllForOne, copy, Twice, counters) is blanked so nothing from the previous quirk carries
        // into the new one.
        SkillMath.RemoveSkill(player);
        SkillMath.Disable(player, true);
        data.setNowSkill("");
        data.setNowStockSkill("");
        data.setGiveSkill("");
        data.setPressCount(0);
        data.setPercent(1);
        data.setGage(false);
        data.setSaigen("");
        data.setStockEntries(new ArrayList<>());
        data.setAllForOneEntries(new ArrayList<>());
        data.setCopyEntries(new ArrayList<>());
        data.setNowCopySkill("");
        data.setNowCopyScroll(0);
        data.setTwiceEntries(new ArrayList<>());
        data.setNowTwiceSkill("");
        data.setSaigenFoodEntries(new ArrayList<>());
        data.setSkillCountEntries(new ArrayList<>());
        data.setSkillActiveEntries(new ArrayList<>());
        controls.setMainScroll(1);
        // Cooldown slots 0 through 10 inclusive, eleven in all, are zeroed. Original-skill slots 1
        // to 8 are reset to none with an empty list.
        for (int slot = 0; slot <= 10; slot++) controls.setCoolDown(slot, 0);
        for (int slot = 1; slot <= 8; slot++) AllForOne.setOriginalSkill(player, slot, "none", List.of());

        // Four quirk-related keys in the player's persistent data, which lives outside the
        // capability, each go through m_128473_ as part of the reset.
        CompoundTag runtime = player.getPersistentData();
        runtime.m_128473_("cnt1");
        runtime.m_128473_("cnt2");
        runtime.m_128473_("DONTPush");
        runtime.m_128473_("allforone_skill");

        // The new skill is set only after the reset. deku and twice need extra setup: Twice is
        // bound to the player themselves, and its current skill is taken from the string of
        // m_7755_.
        data.setSkill(id);
        if (id.equals("deku")) LevelUp.Deku(player);
        else if (id.equals("twice")) {
            Twice.setTwice(player, player);
            data.setNowTwiceSkill(player.m_7755_().getString());
        }
        // ResetProps runs after the new skill is in place. Both syncs come last so the final state
        // is what gets sent.
        SkillMath.ResetProps(player);
        player.m_6915_();
        player.m_6210_();
        sync(player);
        data.sync(player);
    }

    public static void sync(ServerPlayer player) {
        requireData(player);
        CapabilityRegistry.EventHandler.syncPlayerCap(player);
    }

    private static IEntityData entityData(ServerPlayer player) {
        requireData(player);
        return CapabilityRegistry.get(player);
    }

    /**
     * Shared guard that turns a missing capability into an IllegalStateException instead of a
     * failed lookup later.
     */
    private static void requireData(ServerPlayer player) {
        if (!hasData(player)) throw new IllegalStateException("MHC player capabilities are unavailable");
    }
}
