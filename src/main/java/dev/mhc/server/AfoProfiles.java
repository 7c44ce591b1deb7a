/*
 * Keeps each player's saved profile of favorite quirk ids, named seven-slot loadouts and slot move
 * bindings as a compound under PROFILE_KEY inside the "PlayerPersisted" sub-compound of the
 * player's persistent data. Public entry points go through get, which checks the config, the
 * player's primary quirk and the player's state before reading. Each change reads the profile,
 * builds a replacement through its with/without methods, and writes it back by replacing the whole
 * "PlayerPersisted" compound. load is the only path that changes live capability data: it
 * validates a loadout, rewrites recipe slots 3–9, the active mode and the main scroll, and puts
 * all four back if any step fails.
 */
package dev.mhc.server;

import com.kujira.mhc.Ability.Kosei.AllForOne;
import com.kujira.mhc.Math.MaxSkills;
import com.kujira.mhc.init.ModEffects;
import com.kujira.mhc.variable.CapabilityRegistry;
import com.kujira.mhc.variable.entity.IEntityData;
import com.kujira.mhc.variable.entity.IPlayerData;

import dev.mhc.server.core.AfoProfile;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/** Owns favorite quirks and saved loadouts for All For One players. */
public final class AfoProfiles {
    /**
     * Key of the profile compound inside "PlayerPersisted", not at the root of the persistent
     * data.
     */
    static final String PROFILE_KEY = "mhc_server_control:afo_profile";

    private AfoProfiles() {
    }

    public static AfoProfile get(ServerPlayer player) {
        requireEnabled(player);
        return readProfile(player);
    }

    /**
     * Skips the enable and quirk checks. A missing key gives an empty profile. A tag of the wrong
     * type, or a parse that throws IllegalArgumentException or NullPointerException, becomes the
     * corrupt error. Because that error is thrown before any write, the stored data stays
     * untouched.
     */
    static AfoProfile readProfile(ServerPlayer player) {
        CompoundTag persisted = persisted(player.getPersistentData());
        if (!persisted.m_128441_(PROFILE_KEY)) {
            return AfoProfile.empty();
        }
        if (!persisted.m_128425_(PROFILE_KEY, Tag.TAG_COMPOUND)) {
            throw corrupt(null);
        }
        try {
            return AfoProfileNbt.read(persisted.m_128469_(PROFILE_KEY));
        } catch (IllegalArgumentException | NullPointerException invalid) {
            throw corrupt(invalid);
        }
    }

    public static String addFavorite(ServerPlayer player, String requested) {
        AfoProfile before = get(player);
        String id = AfoStock.canonical(requested);
        // The id must match a mode currently offered by AfoModes.list, so an owned id with no
        // usable mode is refused. The profile is read first, so a disabled or corrupt profile
        // fails before this check runs.
        boolean available = AfoModes.list(player).stream().anyMatch(mode -> mode.id().equals(id));
        if (!available) {
            throw new IllegalArgumentException("You do not own a usable mode for " + id + ".");
        }
        write(player, before.withFavorite(id, ServerConfig.AFO_MAX_FAVORITES.get()));
        return "Favorited " + id + ". Favorites are bookmarks; losing its stock makes this mode unavailable.";
    }

    public static String removeFavorite(ServerPlayer player, String requested) {
        String id = AfoStock.canonical(requested);
        // There is no ownership check here, so a favorite can be removed even after its stock is
        // gone.
        write(player, get(player).withoutFavorite(id));
        return "Removed favorite " + id + ".";
    }

    public static String useFavorite(ServerPlayer player, String requested) {
        String id = AfoStock.canonical(requested);
        // Only membership in the saved favorites is checked here; whether the mode can actually be
        // used is decided by AfoModes.use.
        if (!get(player).favorites().contains(id)) {
            throw new IllegalArgumentException("That quirk is not in your favorites.");
        }
        return AfoModes.use(player, id);
    }

    public static String save(ServerPlayer player, String name) {
        requireRecipes();
        AfoProfile before = get(player);
        AfoProfile.Loadout snapshot = capture(player);
        // Validates the captured loadout against current stock, the catalog and the allforone
        // skill cap. load passes its busy and unsafe-form flags in the last two positions, while
        // save passes false for both, so neither state blocks saving.
        AfoProfile.validateLoad(
                snapshot, AfoStock.owned(player), Set.copyOf(MhcBridge.catalog()),
                MaxSkills.getMaxSkills(player, "allforone"), false, false);
        write(player, before.withLoadout(name, snapshot, ServerConfig.AFO_MAX_LOADOUTS.get()));
        // The "before" profile decides the wording, so saving over an existing name reports
        // "Updated".
        return (before.loadouts().containsKey(name) ? "Updated" : "Saved") + " loadout " + name
                + ": seven custom slots and preferred mode " + snapshot.mode()
                + ". Stock and resources were not copied.";
    }

    public static String delete(ServerPlayer player, String name) {
        write(player, get(player).withoutLoadout(name));
        return "Deleted loadout " + name + ". Your current skills and stock are unchanged.";
    }

    /**
     * Every check, including each slot's move validation, runs before anything is changed, so a
     * rejected load leaves the profile and capabilities as they were.
     */
    public static String load(ServerPlayer player, String name) {
        requireRecipes();
        AfoProfile beforeProfile = get(player);
        AfoProfile.Loadout proposal = beforeProfile.requireLoadout(name);
        IEntityData data = CapabilityRegistry.get(player);
        // The player counts as busy if any of the three effects is present or a current skill is
        // set.
        boolean busy = player.m_21023_(ModEffects.START)
                || player.m_21023_(ModEffects.WAIT)
                || player.m_21023_(ModEffects.DISABLE)
                || !data.getNowSkill().isEmpty();
        AfoProfile.validateLoad(
                proposal, AfoStock.owned(player), Set.copyOf(MhcBridge.catalog()),
                MaxSkills.getMaxSkills(player, "allforone"), busy, AfoModes.hasUnsafeForm(player));
        Map<Integer, String> bindings = new LinkedHashMap<>();
        // Loadout slot index i maps to skill slot i + 3, so index 0 becomes slot 3 and index 6
        // becomes slot 9. Empty moves get no binding, and the linked map keeps ascending slot
        // order.
        for (int i = 0; i < 7; i++) {
            if (!proposal.slots().get(i).move().isEmpty()) {
                String move = proposal.slots().get(i).move();
                AfoMoves.validate(player, i + 3, move, false);
                bindings.put(i + 3, move);
            }
        }
        AfoProfile nextProfile = beforeProfile.withBindings(bindings);
        IPlayerData controls = CapabilityRegistry.playerget(player);
        // Copies are taken, inner stock-skill lists included, so that editing next cannot alter
        // the lists kept for rollback.
        List<IEntityData.AllForOneEntry> previous = copyEntries(data.getAllForOneEntries());
        List<IEntityData.AllForOneEntry> next = copyEntries(previous);
        // Only entries for slots 3–9 are replaced by the seven loadout slots; entries with other
        // slot ids are kept.
        next.removeIf(entry -> entry.getOriginalSkillId() >= 3 && entry.getOriginalSkillId() <= 9);
        for (int i = 0; i < 7; i++) {
            AfoProfile.Slot slot = proposal.slots().get(i);
            next.add(new IEntityData.AllForOneEntry(
                    i + 3, slot.name(), new ArrayList<>(slot.components())));
        }
        String previousMode = data.getNowStockSkill();
        int previousScroll = controls.getMainScroll();
        // A mode whose skill cap is above 1 starts on scroll 2; otherwise it starts on scroll 1.
        int nextScroll = MaxSkills.getMaxSkills(player, proposal.mode()) > 1 ? 2 : 1;
        try {
            data.setAllForOneEntries(next);
            write(player, nextProfile);
            data.setNowStockSkill(proposal.mode());
            controls.setMainScroll(nextScroll);
            AfoCooldowns.project(player);
            MhcBridge.sync(player);
        } catch (RuntimeException | LinkageError failure) {
            data.setAllForOneEntries(previous);
            write(player, beforeProfile);
            data.setNowStockSkill(previousMode);
            controls.setMainScroll(previousScroll);
            AfoCooldowns.project(player);
            try {
                MhcBridge.sync(player);
            } catch (RuntimeException | LinkageError resyncFailure) {
                failure.addSuppressed(resyncFailure);
            }
            throw new IllegalStateException("Could not synchronize the loadout; the previous skills and mode were restored.", failure);
        }
        return "Loaded " + name + "; preferred mode " + proposal.mode()
                + ". All stock, cooldowns, resources and progression are unchanged.";
    }

    public static void copyOnClone(Player original, Player replacement) {
        copyProfile(original.getPersistentData(), replacement.getPersistentData());
    }

    /**
     * If the old body has no profile, the method returns without changing the replacement.
     * Otherwise only PROFILE_KEY is added to a copy of the replacement's own "PlayerPersisted", so
     * its other keys survive.
     */
    static void copyProfile(CompoundTag original, CompoundTag replacement) {
        CompoundTag oldPersisted = persisted(original);
        Tag profile = oldPersisted.m_128423_(PROFILE_KEY);
        if (profile == null) {
            return;
        }
        CompoundTag next = persisted(replacement).m_6426_();
        next.m_128365_(PROFILE_KEY, profile.m_6426_());
        replacement.m_128365_("PlayerPersisted", next);
    }

    /**
     * Slots are read from 3 to 9 in order, so list index i matches skill slot i + 3, the same
     * mapping load uses. An empty active stock skill is saved as "allforone".
     */
    private static AfoProfile.Loadout capture(ServerPlayer player) {
        String selected = AfoStock.canonical(CapabilityRegistry.get(player).getNowStockSkill());
        List<AfoProfile.Slot> slots = new ArrayList<>();
        for (int slot = 3; slot <= 9; slot++) {
            slots.add(new AfoProfile.Slot(
                    AllForOne.getOriginalSkillName(player, slot),
                    AllForOne.getOriginalSkillStockList(player, slot),
                    AfoMoves.binding(player, slot)));
        }
        return new AfoProfile.Loadout(selected.isEmpty() ? "allforone" : selected, slots);
    }

    private static List<IEntityData.AllForOneEntry> copyEntries(List<IEntityData.AllForOneEntry> entries) {
        List<IEntityData.AllForOneEntry> copy = new ArrayList<>();
        for (IEntityData.AllForOneEntry entry : entries) {
            copy.add(new IEntityData.AllForOneEntry(
                    entry.getOriginalSkillId(), entry.getOriginalSkillName(),
                    new ArrayList<>(entry.getStockSkills())));
        }
        return copy;
    }

    /**
     * The compound lookup gives a detached empty tag when "PlayerPersisted" is absent, so the copy
     * is always put back under that key. persisted throws on a non-compound tag, so such data is
     * never overwritten.
     */
    static void write(ServerPlayer player, AfoProfile profile) {
        CompoundTag next = persisted(player.getPersistentData()).m_6426_();
        next.m_128365_(PROFILE_KEY, AfoProfileNbt.write(profile));
        player.getPersistentData().m_128365_("PlayerPersisted", next);
    }

    /**
     * A missing key is allowed and gives an empty compound. A key holding any other tag type is
     * treated as corruption.
     */
    private static CompoundTag persisted(CompoundTag root) {
        if (root.m_128441_("PlayerPersisted") && !root.m_128425_("PlayerPersisted", Tag.TAG_COMPOUND)) {
            throw corrupt(null);
        }
        return root.m_128469_("PlayerPersisted");
    }

    /**
     * Checks run in order: server and loadout config first, then a primary quirk of "allforone",
     * then the player being alive and not a spectator.
     */
    private static void requireEnabled(ServerPlayer player) {
        if (!AfoStock.enabled() || !ServerConfig.AFO_LOADOUTS_ENABLED.get()) {
            throw new IllegalStateException("AFO favorites and loadouts are disabled in the server config.");
        }
        if (!MhcBridge.hasData(player) || !MhcBridge.skill(player).equals("allforone")) {
            throw new IllegalStateException("Your primary quirk must be All For One.");
        }
        if (!player.m_6084_() || player.m_5833_()) {
            throw new IllegalStateException("You must be alive and playing to manage AFO profiles.");
        }
    }

    private static void requireRecipes() {
        if (!AfoCustomSkills.enabled()) {
            throw new IllegalStateException("AFO custom skill improvements are disabled.");
        }
    }

    /**
     * Only builds the exception; each caller throws it.
     */
    private static IllegalStateException corrupt(Throwable cause) {
        return new IllegalStateException(
                "Your saved AFO profile is invalid; ask an administrator to check player data. It was not overwritten.",
                cause);
    }
}
