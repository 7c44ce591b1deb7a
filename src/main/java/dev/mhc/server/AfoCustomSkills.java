/*
 * Enforces the All For One custom skill rules on the server: checks the slots a player may edit,
 * applies or clears presets and menu saves, and gates skill starts, running casts and resource
 * counts. Every edit runs enabled(), then validate(), then requireIdleEdit() before any write, so
 * a refused request leaves the slot untouched. Each write is followed by clearing move metadata,
 * re-projecting cooldowns and syncing in that order. The start and runtime guards read the same
 * slot data that the edit methods write. feedback() holds per-player rate-limit state shared by
 * every path.
 */
package dev.mhc.server;

import com.kujira.mhc.Ability.Kosei.AllForOne;
import com.kujira.mhc.Math.MaxSkills;
import com.kujira.mhc.Math.SkillMath;
import com.kujira.mhc.gui.AllForOne_Menu;
import com.kujira.mhc.init.ModEffects;
import com.kujira.mhc.variable.CapabilityRegistry;

import dev.mhc.server.core.AfoRecipes;

import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/** Validates, saves and guards All For One custom skill slots. */
public final class AfoCustomSkills {

    /**
     * Last feedback time per player, used to throttle chat messages. Weak keys let entries drop
     * once a player object is no longer referenced.
     */
    private static final WeakHashMap<ServerPlayer, Long> LAST_FEEDBACK = new WeakHashMap<>();

    private AfoCustomSkills() {
    }

    public static boolean enabled() {
        return AfoStock.enabled() && ServerConfig.AFO_CUSTOM_SKILL_FIXES.get();
    }

    public static int unlockedSlots(ServerPlayer player) {
        if (!enabled()) {
            throw new IllegalStateException("AFO custom skill improvements are disabled");
        }
        if (!MhcBridge.hasData(player)) {
            throw new IllegalStateException("MHC player capabilities are unavailable");
        }
        // The first two All For One skills are not custom, so the count is max skills minus 2,
        // clamped to 0..7. For example, a max of 5 gives 3, a max of 12 gives 7 and a max of 1
        // gives 0.
        return Math.max(0, Math.min(7, MaxSkills.getMaxSkills(player, "allforone") - 2));
    }

    public static List<AfoRecipes.PresetAvailability> browse(ServerPlayer player) {
        if (!enabled()) {
            throw new IllegalStateException("AFO custom skill improvements are disabled");
        }
        // Passes a copy of the catalog so the browse logic sees a fixed set.
        return AfoRecipes.browse(AfoStock.owned(player), Set.copyOf(MhcBridge.catalog()));
    }

    public static void setPreset(ServerPlayer player, int logicalSlot, String preset) {
        if (!enabled()) {
            throw new IllegalStateException("AFO custom skill improvements are disabled");
        }
        List<String> recipe = AfoRecipes.presets().get(preset);
        if (recipe == null) {
            throw new IllegalArgumentException("Unknown AFO preset: " + preset);
        }
        // Maps the logical slot the player sees to the slot number the mod stores the skill under.
        int nativeSlot = AfoRecipes.nativeSlot(logicalSlot);
        // Presets may not be empty, so allowEmpty is false. Validation and the idle check both
        // come before the write so that a failure changes nothing.
        validate(player, nativeSlot, recipe, false);
        requireIdleEdit(player);
        // The stored display name is the preset key with underscores turned into spaces.
        AllForOne.setOriginalSkill(player, nativeSlot, preset.replace('_', ' '), recipe);
        // Old move metadata for the slot is dropped so a previous binding cannot outlive the new
        // recipe.
        AfoMoves.clearMetadata(player, nativeSlot);
        AfoCooldowns.project(player);
        MhcBridge.sync(player);
    }

    public static void clearPreset(ServerPlayer player, int logicalSlot) {
        if (!enabled()) {
            throw new IllegalStateException("AFO custom skill improvements are disabled");
        }
        int nativeSlot = AfoRecipes.nativeSlot(logicalSlot);
        // An empty recipe is allowed here because clearing writes exactly that.
        validate(player, nativeSlot, List.of(), true);
        requireIdleEdit(player);
        AllForOne.setOriginalSkill(player, nativeSlot, "none", List.of());
        AfoMoves.clearMetadata(player, nativeSlot);
        AfoCooldowns.project(player);
        MhcBridge.sync(player);
    }

    public static void saveFromMenu(ServerPlayer player, int slot, String name,
            List<String> quirks) {
        // Errors are caught and reported to the player instead of propagating, because this is
        // driven by a menu action.
        try {
            if (!(player.f_36096_ instanceof AllForOne_Menu)) {
                throw new IllegalArgumentException("Open the All For One custom skill editor before saving");
            }
            // Quirk ids are canonicalized first, since validate() rejects any id that is not
            // already canonical.
            List<String> canonicalQuirks = quirks.stream().map(AfoStock::canonical).toList();
            AfoRecipes.Recipe recipe = validate(player, slot, canonicalQuirks, true);
            requireIdleEdit(player);
            String trimmed = name == null ? "" : name.trim();
            // The name is checked only after the recipe and idle checks pass. It is at most 96
            // characters after trimming, with no ISO control code points.
            if (trimmed.length() > 96 || trimmed.codePoints().anyMatch(Character::isISOControl)) {
                throw new IllegalArgumentException("Custom skill names must be at most 96 characters and contain no control characters");
            }
            // An empty recipe is always named "none". A blank name for a filled recipe becomes its
            // quirks joined by " + ", so quirks a and b are named "a + b".
            if (recipe.kind() == AfoRecipes.Kind.EMPTY) {
                trimmed = "none";
            } else if (trimmed.isEmpty()) {
                trimmed = String.join(" + ", canonicalQuirks);
            }
            AllForOne.setOriginalSkill(player, slot, trimmed, canonicalQuirks);
            AfoMoves.clearMetadata(player, slot);
            AfoCooldowns.project(player);
            MhcBridge.sync(player);
            // Reached only after a successful write; a refused save skips this write.
            player.getPersistentData().m_128379_("NoSkill", true);
            feedback(player, recipe.kind() == AfoRecipes.Kind.EMPTY
                    ? "Custom skill cleared." : "Custom skill saved.", false);
        } catch (IllegalArgumentException | IllegalStateException invalid) {
            feedback(player, "Custom skill not saved: " + invalid.getMessage(), true);
        }
    }

    /** Checks the selected custom slot before a skill starts; false blocks the start. */
    public static boolean allowStart(ServerPlayer player) {
        // A start is allowed unless the feature is on and the player's primary skill is All For
        // One.
        if (!enabled() || player == null || !SkillMath.getSkill(player).equals("allforone")) {
            return true;
        }
        int slot = CapabilityRegistry.playerget(player).getMainScroll();
        // Only slots 3 to 9 hold custom skills; any other slot is not checked.
        if (slot < 3 || slot > 9) {
            return true;
        }
        try {
            String move = AfoMoves.binding(player, slot);
            // A bound move takes precedence, and only the move is validated, not the stored
            // recipe.
            if (!move.isEmpty()) {
                AfoMoves.validate(player, slot, move, true);
                return true;
            }
            validate(player, slot, AllForOne.getOriginalSkillStockList(player, slot), false);
            return true;
        } catch (IllegalArgumentException | IllegalStateException invalid) {
            feedback(player, "Cannot use custom skill: " + invalid.getMessage(), true);
            return false;
        }
    }

    /** Re-checks a running custom skill against the dispatched skill id and stops it if they differ. */
    public static boolean allowRuntime(LivingEntity entity, String skillId) {
        if (!enabled() || !(entity instanceof ServerPlayer player)) {
            return true;
        }
        // The slot comes from the allforone_skill persistent key, not from the current scroll, so
        // it reflects the slot the cast began with.
        int slot = player.getPersistentData().m_128451_("allforone_skill");
        boolean customDispatch = skillId.matches("allforone_[2-8]");
        // A check is needed if the dispatched id is allforone_2 to allforone_8 or if the recorded
        // slot is a custom slot; otherwise the cast passes.
        if (!customDispatch && (slot < 3 || slot > 9)) {
            return true;
        }
        try {
            if (!SkillMath.getSkill(player).equals("allforone")) {
                throw new IllegalArgumentException("The selected quirk changed during this custom skill");
            }
            String move = AfoMoves.binding(player, slot);
            if (!move.isEmpty()) {
                // The validated move id must still equal the running skill id, which catches a
                // rebinding made mid-cast.
                if (!AfoMoves.validate(player, slot, move, true).id().equals(skillId)) {
                    throw new IllegalArgumentException("The bound move changed during this cast");
                }
                return true;
            }
            AfoRecipes.Recipe selected = validate(player, slot,
                    AllForOne.getOriginalSkillStockList(player, slot), false);
            // The recipe's dispatch id for the slot must match the running id. A recipe edited
            // mid-cast that now maps to another dispatch fails here.
            if (!selected.dispatch(slot).equals(skillId)) {
                throw new IllegalArgumentException(
                        "This custom skill changed while it was being used; start it again");
            }
            return true;
        } catch (IllegalArgumentException | IllegalStateException invalid) {
            // Tears the cast down on failure: WAIT via m_21195_, the skill via RemoveSkill, then
            // the now-skill and press count reset and the allforone_skill key removed, before one
            // sync.
            player.m_21195_(ModEffects.WAIT);
            SkillMath.RemoveSkill(player);
            CapabilityRegistry.get(player).setNowSkill("");
            CapabilityRegistry.get(player).setPressCount(0);
            player.getPersistentData().m_128473_("allforone_skill");
            MhcBridge.sync(player);
            feedback(player, "Custom skill stopped: " + invalid.getMessage(), true);
            return false;
        }
    }

    private static AfoRecipes.Recipe validate(ServerPlayer player, int slot, List<String> quirks,
            boolean allowEmpty) {
        if (!MhcBridge.hasData(player)) {
            throw new IllegalStateException("MHC player capabilities are unavailable");
        }
        for (String quirk : quirks) {
            // Null ids, or ids that canonicalize to something else, are rejected so that stale
            // saved recipes must be saved again.
            if (quirk == null || !quirk.equals(AfoStock.canonical(quirk))) {
                throw new IllegalArgumentException(
                        "This recipe contains outdated quirk IDs; save it again or choose a preset");
            }
        }
        // All For One counts as authorized as the primary skill or as stocked at least once.
        boolean afoAuthorized = MhcBridge.skill(player).equals("allforone")
                || AfoStock.count(player, "allforone") > 0;
        return AfoRecipes.validate(slot, MaxSkills.getMaxSkills(player, "allforone"),
                afoAuthorized, quirks, AfoStock.owned(player), Set.copyOf(MhcBridge.catalog()),
                allowEmpty);
    }

    private static void requireIdleEdit(ServerPlayer player) {
        // Edits are refused while START, WAIT or DISABLE is reported by m_21023_, while any move
        // is running, or while an unsafe form is active.
        if (player.m_21023_(ModEffects.START) || player.m_21023_(ModEffects.WAIT)
                || player.m_21023_(ModEffects.DISABLE)
                || !SkillMath.getNowSkill(player).isEmpty() || AfoModes.hasUnsafeForm(player)) {
            throw new IllegalStateException(
                    "Finish your current move and leave active forms before editing custom skills.");
        }
        // Reached only once the player is idle; its return value is not used.
        AfoProfiles.readProfile(player);
    }

    /** Reports zero stock for single-quirk slots whose quirk has no native dispatch. */
    public static int nativeDispatchCount(LivingEntity entity, int slot) {
        int count = AllForOne.getOriginalSkillStockMAXCount(entity, slot);
        // The count is returned unchanged when the feature is off, when entity.m_9236_().f_46443_
        // is set, or when the slot holds other than exactly one quirk.
        if (!enabled() || entity.m_9236_().f_46443_ || count != 1) {
            return count;
        }
        String quirk = AllForOne.getOriginalSkillStockName(entity, slot, 0);
        // A single-quirk slot keeps its count of 1 only if that quirk is in the native
        // single-quirk set; otherwise it reports 0.
        return AfoRecipes.nativeSingleQuirks().contains(quirk) ? count : 0;
    }

    public static int resourceCount(LivingEntity entity, String quirk) {
        // In a borrowed context the quirk's own count is read; otherwise the entity's general
        // skill count is used.
        return borrowedResourceContext(entity, quirk)
                ? SkillMath.getSkillCount(entity, quirk) : SkillMath.getSkillCount(entity);
    }

    public static void setResourceCount(LivingEntity entity, String quirk, int count) {
        if (borrowedResourceContext(entity, quirk)) {
            // Borrowed counts are clamped at zero on write; the general count is written as given.
            SkillMath.setSkillCount(entity, quirk, Math.max(0, count));
        } else {
            SkillMath.setSkillCount(entity, count);
        }
    }

    /** Whether the running AFO skill uses the given stocked quirk's own resource count. */
    private static boolean borrowedResourceContext(LivingEntity entity, String quirk) {
        // The quirk must be stocked at least once before its own count can be borrowed.
        if (!enabled() || entity.m_9236_().f_46443_ || AfoStock.count(entity, quirk) <= 0) {
            return false;
        }
        int slot = entity.getPersistentData().m_128451_("allforone_skill");
        return AfoRecipes.usesBorrowedResource(slot, SkillMath.getSkill(entity), SkillMath.getNowSkill(entity),
                AllForOne.getOriginalSkillStockList(entity, slot), quirk);
    }

    /** Whether "juka" is part of the running untyped custom skill's recipe. */
    public static boolean selectedPunchModifier(LivingEntity entity, String quirk) {
        // Only "juka" qualifies, and only while the running skill id is allforone_2 to
        // allforone_8.
        if (!quirk.equals("juka") || !enabled() || entity.m_9236_().f_46443_
                || !SkillMath.getNowSkill(entity).matches("allforone_[2-8]")) {
            return false;
        }
        int slot = entity.getPersistentData().m_128451_("allforone_skill");
        // The recorded slot must be a custom slot whose type is "none" and whose recipe contains
        // the stocked quirk.
        return slot >= 3
                && slot <= 9
                && AfoStock.count(entity, quirk) > 0
                && AllForOne.getOriginalSkillType(entity, slot).equals("none")
                && AllForOne.getOriginalSkillStockList(entity, slot).contains(quirk);
    }

    private static void feedback(ServerPlayer player, String message, boolean failure) {
        // Success messages can be turned off by config; failure messages always go through the
        // throttle.
        if (!failure && !ServerConfig.AFO_FEEDBACK.get()) {
            return;
        }
        long now = player.f_8924_.m_129921_();
        Long last = LAST_FEEDBACK.get(player);
        // A message within 20 of the last one is dropped and does not move the timestamp. With
        // last at 100, 110 is dropped and 120 is sent. A value below last, as after a counter
        // reset, is always sent.
        if (last != null && now - last < 20L && now >= last) {
            return;
        }
        LAST_FEEDBACK.put(player, now);
        player.m_213846_(Component.m_237113_("[MHC] " + message));
    }
}
