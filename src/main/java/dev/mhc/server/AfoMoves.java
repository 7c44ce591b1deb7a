/*
 * Binds selected stock moves defined by AfoMovePolicy to the AFO custom slots 1 to 7, and
 * redirects skill use on those slots to the bound move. bind and unbind map the logical slot to a
 * native slot through AfoRecipes. change then writes both the native AllForOne entry and the saved
 * profile, projects cooldowns and syncs, and rolls both back on failure. At use time, dispatch
 * swaps the requested move for the binding of the current main scroll. binding re-checks that the
 * native slot still carries the matching label and quirk. preserveActiveSlot restores the scroll
 * when the move in progress proves which slot was active.
 */
package dev.mhc.server;

import com.kujira.mhc.Ability.Kosei.AllForOne;
import com.kujira.mhc.Math.MaxSkills;
import com.kujira.mhc.Math.SkillMath;
import com.kujira.mhc.init.ModEffects;
import com.kujira.mhc.variable.CapabilityRegistry;
import com.kujira.mhc.variable.entity.IEntityData;
import com.kujira.mhc.variable.entity.IPlayerData;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import dev.mhc.server.core.AfoMovePolicy;
import dev.mhc.server.core.AfoProfile;
import dev.mhc.server.core.AfoRecipes;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.server.level.ServerPlayer;

/**
 * Optional bindings of audited stock moves to custom AFO slots 1-7. Each use
 * is checked against the current levels, stock and native resources.
 */
public final class AfoMoves {
    private AfoMoves() {}

    /**
     * The custom-skill feature and the move-bindings config flag must both be on.
     */
    public static boolean enabled() {
        return AfoCustomSkills.enabled() && ServerConfig.AFO_MOVE_BINDINGS_ENABLED.get();
    }

    public static String binding(ServerPlayer p, int nativeSlot) {
        // Only native slots 3 to 9 are looked up. Any other slot, disabled bindings or a missing
        // profile entry all give the empty string, which callers treat as no binding.
        if (!enabled() || nativeSlot < 3 || nativeSlot > 9) return "";
        String move = AfoProfiles.readProfile(p).bindings().getOrDefault(nativeSlot, "");
        if (move.isEmpty()) return "";
        // The binding counts only while the native slot still carries its label
        // and exactly the move's quirk.
        return AllForOne.getOriginalSkillName(p, nativeSlot).equals(label(move))
                && AllForOne.getOriginalSkillStockList(p, nativeSlot).equals(
                List.of(AfoMovePolicy.require(move).quirk())) ? move : "";
    }

    /** Current-level, ownership, and native-slot gate. */
    public static AfoMovePolicy.Move validate(ServerPlayer p, int nativeSlot, String move,
                                              boolean requireUsableResource) {
        // requireUsableResource lets the caller decide whether the current resource amount must
        // allow use; bind passes false, so a move can be bound before its resource is available.
        if (!enabled()) throw new IllegalStateException("AFO move bindings are disabled.");
        // The move is looked up before the capability checks, because its quirk and resource name
        // are needed for the policy arguments.
        AfoMovePolicy.Move m = AfoMovePolicy.require(move);
        if (!MhcBridge.hasData(p)) throw new IllegalStateException(
                "MHC player capabilities are unavailable.");
        if (!p.m_6084_() || p.m_5833_()) throw new IllegalStateException(
                "You must be alive and playing to use bound moves.");
        // The policy gets the AFO and quirk max skill counts, whether the primary quirk is
        // allforone, the owned stock of the move's quirk, and the resource count, which is 0 when
        // the move names no resource.
        return AfoMovePolicy.validate(move, nativeSlot,
                MaxSkills.getMaxSkills(p, "allforone"),
                MaxSkills.getMaxSkills(p, m.quirk()),
                MhcBridge.skill(p).equals("allforone"),
                AfoStock.count(p, m.quirk()),
                m.resource().isEmpty() ? 0
                        : SkillMath.getSkillCount(p, m.resource()), requireUsableResource);
    }

    /** Redirect an active native AFO slot; behavior remains in its native class. */
    public static String dispatch(ServerPlayer p, String requested) {
        // requested is returned unchanged unless bindings are on, the primary skill is allforone,
        // and the main scroll's native slot has a binding that still matches.
        if (!enabled() || !SkillMath.getSkill(p).equals("allforone")) return requested;
        int slot = CapabilityRegistry.playerget(p).getMainScroll();
        String bound = binding(p, slot);
        return bound.isEmpty() ? requested : bound;
    }

    /** Restore a lost scroll only after the native NowSkill ledger proves it. */
    public static void preserveActiveSlot(ServerPlayer p) {
        if (!enabled() || !MhcBridge.hasData(p)
                || !SkillMath.getSkill(p).equals("allforone")) return;
        // allforone_skill in persistent data is read as the last active native slot. A missing key
        // reads as 0, and binding gives the empty string for slot 0, so nothing is restored.
        CompoundTag root = p.getPersistentData();
        int active = root.m_128451_("allforone_skill");
        String now = SkillMath.getNowSkill(p);
        // The move in progress must equal that slot's binding; this is the proof required before
        // the scroll is touched.
        if (now.isEmpty() || !now.equals(binding(p, active))) return;
        IPlayerData controls = CapabilityRegistry.playerget(p);
        // Writing, projecting and syncing happen only when the scroll actually differs, so
        // repeated calls cost nothing.
        if (controls.getMainScroll() != active) {
            controls.setMainScroll(active);
            AfoCooldowns.project(p);
            MhcBridge.sync(p);
        }
    }

    public static String bind(ServerPlayer p, int logicalSlot, String move) {
        int slot = AfoRecipes.nativeSlot(logicalSlot);
        // Validation runs against the native slot before anything is written, so an invalid bind
        // leaves both the profile and the entries untouched.
        AfoMovePolicy.Move m = validate(p, slot, move, false);
        // The native entry is labelled with label(move) and carries exactly the move's quirk,
        // which is the pair that binding later requires.
        change(p, slot, move, label(move), List.of(m.quirk()));
        return "Bound " + move + " to custom slot " + logicalSlot
                + ". Return to AFO mode and use the normal skill button. "
                + "Native resource costs and your own level apply.";
    }

    public static String unbind(ServerPlayer p, int logicalSlot) {
        // Unlike bind, clearing does not validate any move; it only needs bindings enabled and
        // allforone as the primary skill.
        if (!enabled() || !MhcBridge.skill(p).equals("allforone"))
            throw new IllegalStateException("AFO move bindings are unavailable.");
        int slot = AfoRecipes.nativeSlot(logicalSlot);
        // Clearing writes a "none" entry with no quirks instead of deleting the native entry, and
        // removes the profile binding.
        change(p, slot, "", "none", List.of());
        return "Cleared bound custom slot " + logicalSlot
                + ". Its saved cooldown remains active until it expires.";
    }

    /** Drop the stored binding for this native slot, if any. */
    public static void clearMetadata(ServerPlayer p, int nativeSlot) {
        AfoProfile old = AfoProfiles.readProfile(p);
        // Nothing is written when the slot has no stored binding; the native entry is never
        // touched here.
        if (!old.bindings().containsKey(nativeSlot)) return;
        LinkedHashMap<Integer, String> bindings = new LinkedHashMap<>(old.bindings());
        bindings.remove(nativeSlot);
        AfoProfiles.write(p, old.withBindings(bindings));
    }

    private static void change(ServerPlayer p, int slot, String move, String name,
                               List<String> components) {
        IEntityData d = CapabilityRegistry.get(p);
        // Edits are refused while a start, wait or disable effect is present, a move is in
        // progress, or an unsafe form is active.
        if (p.m_21023_(ModEffects.START) || p.m_21023_(ModEffects.WAIT)
                || p.m_21023_(ModEffects.DISABLE) || !d.getNowSkill().isEmpty()
                || AfoModes.hasUnsafeForm(p))
            throw new IllegalStateException(
                    "Finish your current move and leave active forms before editing bindings.");
        AfoProfile before = AfoProfiles.readProfile(p);
        LinkedHashMap<Integer, String> bindings = new LinkedHashMap<>(before.bindings());
        if (move.isEmpty()) bindings.remove(slot); else bindings.put(slot, move);
        AfoProfile after = before.withBindings(bindings);
        // oldEntries is a separate copy kept for rollback. next removes every entry for this slot
        // and then adds one, so the slot ends with exactly one entry.
        List<IEntityData.AllForOneEntry> oldEntries = new ArrayList<>(d.getAllForOneEntries());
        List<IEntityData.AllForOneEntry> next = new ArrayList<>(oldEntries);
        next.removeIf(entry -> entry.getOriginalSkillId() == slot);
        next.add(new IEntityData.AllForOneEntry(slot, name, new ArrayList<>(components)));
        try {
            // The native entries are written before the profile, then cooldowns are projected from
            // the new state and the result is synced.
            d.setAllForOneEntries(next);
            AfoProfiles.write(p, after);
            AfoCooldowns.project(p);
            MhcBridge.sync(p);
        } catch (RuntimeException | LinkageError ex) {
            // Both stores are restored together so the profile and the native entries stay
            // consistent. A sync failure during restore is suppressed onto the original exception.
            d.setAllForOneEntries(oldEntries);
            AfoProfiles.write(p, before);
            AfoCooldowns.project(p);
            try {
                MhcBridge.sync(p);
            } catch (RuntimeException | LinkageError restoreFailure) {
                ex.addSuppressed(restoreFailure);
            }
            throw new IllegalStateException(
                    "Could not save the binding; the previous custom slot was restored.", ex);
        }
    }

    /**
     * binding compares the native slot name with this exact text, so changing the format makes
     * existing native entries stop matching.
     */
    private static String label(String move) { return "Bound " + move; }

    public static LiteralArgumentBuilder<CommandSourceStack> branch() {
        return Commands.m_82127_("moves")
                .executes(ctx -> {
                    ServerPlayer p = ctx.getSource().m_81375_();
                    // The listing is refused with result 0 unless bindings are enabled and the
                    // player's primary skill is allforone.
                    if (!enabled() || !MhcBridge.skill(p).equals("allforone")) {
                        ctx.getSource().m_81352_(Component.m_237113_(
                                "AFO move bindings are unavailable."));
                        return 0;
                    }
                    ctx.getSource().m_288197_(() -> Component.m_237113_(
                            "Audited mixed-slot moves. Bind with /afo moves bind "
                                    + "<slot 1-7> <move>. Other native moves remain "
                                    + "available in normal stock mode."), false);
                    AfoMovePolicy.moves().forEach((id, m) -> {
                        // The status is "missing stock" when the stored count is at most 0.
                        // Otherwise it is "level locked" when the quirk's max skill count is at
                        // most the move number. For example, move number 3 is locked at max 3 and
                        // unlocked at max 4. This label does not change what validate allows.
                        String status = AfoStock.count(p, m.quirk()) <= 0
                                ? "missing stock"
                                : MaxSkills.getMaxSkills(p, m.quirk()) <= m.number()
                                ? "level locked" : "owned/unlocked";
                        // Each line ends with a clickable [Bind] that pre-fills the bind command
                        // with slot 1, which the hover text asks the player to change.
                        ctx.getSource().m_288197_(() -> Component.m_237113_(id
                                + " \u2014 " + m.label() + " [" + status + "]"
                                + (m.resource().isEmpty() ? ""
                                : " | native resource: " + m.resource()))
                                .m_7220_(Component.m_237113_(" [Bind]").m_130938_(style -> style
                                        .m_131142_(new ClickEvent(ClickEvent.Action.SUGGEST_COMMAND,
                                                "/afo moves bind 1 " + id))
                                        .m_131144_(new HoverEvent(
                                                HoverEvent.Action.f_130831_,
                                                Component.m_237113_("Suggest binding this move. "
                                                        + "Change slot 1 to your chosen slot "
                                                        + "(1-7) before sending."))))),
                                false);
                    });
                    return 1;
                })
                .then(Commands.m_82127_("bind")
                        .then(Commands.m_82129_("slot", IntegerArgumentType.integer(1, 7))
                                .then(Commands.m_82129_("move", StringArgumentType.word())
                                        .suggests((ctx, b) -> SharedSuggestionProvider
                                                .m_82970_(AfoMovePolicy.moves().keySet(), b))
                                        .executes(ctx -> {
                                            // Only IllegalArgumentException and
                                            // IllegalStateException are turned into an error
                                            // message with result 0; any other exception
                                            // propagates.
                                            try {
                                                String result = bind(ctx.getSource().m_81375_(),
                                                        IntegerArgumentType.getInteger(ctx, "slot"),
                                                        StringArgumentType.getString(ctx, "move"));
                                                ctx.getSource().m_288197_(() -> Component.m_237113_(result), false);
                                                return 1;
                                            } catch (IllegalArgumentException | IllegalStateException ex) {
                                                ctx.getSource().m_81352_(Component.m_237113_(ex.getMessage()));
                                                return 0;
                                            }
                                        }))))
                .then(Commands.m_82127_("clear")
                        .then(Commands.m_82129_("slot", IntegerArgumentType.integer(1, 7))
                                .executes(ctx -> {
                                    // Clear handles errors the same way as bind, reporting rule
                                    // failures as an error message with result 0.
                                    try {
                                        String result = unbind(ctx.getSource().m_81375_(),
                                                IntegerArgumentType.getInteger(ctx, "slot"));
                                        ctx.getSource().m_288197_(() -> Component.m_237113_(result), false);
                                        return 1;
                                    } catch (IllegalArgumentException | IllegalStateException ex) {
                                        ctx.getSource().m_81352_(Component.m_237113_(ex.getMessage()));
                                        return 0;
                                    }
                                })));
    }
}
