/*
 * Lets an All For One player list, pick and cycle the active stored quirk (the "mode") on the
 * server. Every public entry point except hasUnsafeForm and ofaAirPrimary runs require first,
 * which checks that enhancements are on, capability data exists, the primary quirk is allforone,
 * and the player is alive and not spectating. Which modes may be listed, picked or cycled to is
 * decided by AfoModePolicy from the owned stock in AfoStock and the MhcBridge catalog.
 * applySelection then writes the new NowStockSkill and refreshes passives, scroll, cooldowns and
 * sync, restoring the previous state if any of those steps throws.
 */
package dev.mhc.server;

import com.kujira.mhc.Math.MaxSkills;
import com.kujira.mhc.Math.SkillMath;
import com.kujira.mhc.init.ModEffects;
import com.kujira.mhc.variable.CapabilityRegistry;
import com.kujira.mhc.variable.entity.IEntityData;
import com.kujira.mhc.variable.entity.IPlayerData;

import dev.mhc.server.core.AfoModePolicy;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/** Server-authoritative active-quirk mode facade. */
public final class AfoModes {
    /**
     * One listed mode: its canonical quirk id, its stored count, its move slots from moveCapacity,
     * and whether it is the active mode.
     */
    public record Mode(String id, int count, int availableMoves, boolean selected) {}

    private AfoModes() {}

    public static int level(ServerPlayer p) { return require(p).getLevel(); }

    public static List<Mode> list(ServerPlayer p) {
        IEntityData d = require(p);
        Map<String, Integer> owned = AfoStock.owned(p);
        String selected = active(d);
        List<Mode> out = new ArrayList<>();
        for (String id : AfoModePolicy.available("allforone", owned,
                java.util.Set.copyOf(MhcBridge.catalog()))) {
            // allforone is given a count of 1 instead of being read from the owned map.
            out.add(new Mode(id, id.equals("allforone") ? 1 : owned.get(id),
                    moveCapacity(p, id), selected.equals(id)));
        }
        // An unmodifiable copy is returned, so callers cannot change the list.
        return List.copyOf(out);
    }

    public static String use(ServerPlayer p, String requested) {
        IEntityData d = require(p);
        String id = AfoStock.canonical(requested);
        // An empty canonical id means the requested text did not resolve to a quirk id.
        if (id.isEmpty()) throw new IllegalArgumentException(
                "Choose a stored quirk ID, or use return.");
        // The policy is told a form blocks the switch only when the player is in an unsafe form
        // that AfoForms says cannot be exited safely.
        boolean unsafe = hasUnsafeForm(p);
        AfoModePolicy.requireSelection("allforone", id, AfoStock.owned(p),
                java.util.Set.copyOf(MhcBridge.catalog()), busy(p, d),
                unsafe && !AfoForms.isSafeToExit(p));
        // applySelection is skipped when the id is already active, which includes asking for
        // allforone while NowStockSkill is empty. The message is returned in both cases.
        if (!d.getNowStockSkill().equals(id)
                && !(id.equals("allforone") && d.getNowStockSkill().isEmpty()))
            applySelection(p, d, id);
        return "Active quirk: " + id + " (your level " + d.getLevel()
                + ", " + moveCapacity(p, id)
                + " quirk move slots). Cooldowns and stock are unchanged.";
    }

    public static String returnToAfo(ServerPlayer p) { return use(p, "allforone"); }

    /**
     * Returns false when AFO does not handle the wheel (enhancements off, no data, or another
     * primary quirk). Otherwise it returns true even when the switch fails, because failures are
     * sent to the player as a message instead of being thrown.
     */
    public static boolean handleNativeCycle(ServerPlayer p, double direction) {
        if (!AfoStock.enabled() || !MhcBridge.hasData(p)
                || !MhcBridge.skill(p).equals("allforone")) return false;
        try {
            IEntityData d = CapabilityRegistry.get(p);
            // Hero Mode is checked before the next mode is computed, so nothing changes without
            // it.
            if (!p.m_21023_(ModEffects.HEROMODE))
                throw new IllegalStateException("Enable Hero Mode before using the quirk wheel.");
            String next = AfoModePolicy.cycle("allforone", active(d),
                    AfoStock.owned(p), java.util.Set.copyOf(MhcBridge.catalog()),
                    direction);
            String message = use(p, next);
            // Success feedback depends on the config flag, but error messages in the catch are
            // always sent.
            if (ServerConfig.AFO_FEEDBACK.get())
                p.m_5661_(Component.m_237113_(message), true);
        } catch (IllegalArgumentException | IllegalStateException ex) {
            p.m_5661_(Component.m_237113_(ex.getMessage()), true);
        }
        return true;
    }

    /**
     * Counts as unsafe when there is no capability data, when the scale is NaN or infinite or
     * differs from 1 by more than 0.0001, or when any listed form effect or the Dragon or henshin
     * skill is active. For example, a scale of 1.00005 passes and 1.001 is unsafe.
     */
    public static boolean hasUnsafeForm(LivingEntity entity) {
        if (!CapabilityRegistry.getData(entity).isPresent()) return true;
        IEntityData data = CapabilityRegistry.get(entity);
        float scale = data.getScale();
        return !Float.isFinite(scale) || Math.abs(scale - 1f) > 0.0001f
                || entity.m_21023_(ModEffects.SIZE) || entity.m_21023_(ModEffects.CHIMERA)
                || entity.m_21023_(ModEffects.TRANSFORM) || entity.m_21023_(ModEffects.KINNIKU)
                || entity.m_21023_(ModEffects.RIN) || entity.m_21023_(ModEffects.ACIDMAN)
                || entity.m_21023_(ModEffects.DARKSHADOW) || SkillMath.isSkillActive(entity, "Dragon")
                || SkillMath.isSkillActive(entity, "henshin");
    }

    /**
     * Primary quirk reported for the OfA air maneuver. With AFO enhancements on,
     * the policy decides from the selected stock and the owned OfA stock.
     */
    public static String ofaAirPrimary(LivingEntity entity, IEntityData data) {
        String primary = data.getSkill();
        // Non-player entities, or any entity when enhancements are off, get the primary skill
        // unchanged.
        if (AfoStock.enabled() && entity instanceof ServerPlayer player)
            return AfoModePolicy.ofaAirPrimary(true, true, primary,
                    data.getNowStockSkill(), AfoStock.count(player, "deku"));
        return primary;
    }

    private static IEntityData require(ServerPlayer p) {
        // The checks run in this order, so the first failing one decides the message.
        if (!AfoStock.enabled()) throw new IllegalStateException(
                "All For One enhancements are disabled.");
        if (!MhcBridge.hasData(p)) throw new IllegalStateException(
                "MHC player capabilities are unavailable.");
        if (!MhcBridge.skill(p).equals("allforone"))
            throw new IllegalStateException("Your primary quirk must be All For One.");
        if (!p.m_6084_() || p.m_5833_()) throw new IllegalStateException(
                "You must be alive and playing to select an AFO mode.");
        return CapabilityRegistry.get(p);
    }

    private static String active(IEntityData data) {
        // An empty NowStockSkill means no stock mode is selected, so the primary skill counts as
        // the active mode.
        String now = AfoStock.canonical(data.getNowStockSkill());
        return now.isEmpty() ? AfoStock.canonical(data.getSkill()) : now;
    }

    private static boolean busy(ServerPlayer p, IEntityData d) {
        return p.m_21023_(ModEffects.START) || p.m_21023_(ModEffects.WAIT)
                || p.m_21023_(ModEffects.DISABLE) || !d.getNowSkill().isEmpty();
    }

    private static int moveCapacity(ServerPlayer p, String id) {
        // One of the quirk's max skill slots is not counted as a move slot, and the result is
        // clamped at 0. For example, max 4 gives 3, and max 0 gives 0 instead of -1.
        return Math.max(0, MaxSkills.getMaxSkills(p, id) - 1);
    }

    private static void applySelection(ServerPlayer p, IEntityData d, String id) {
        IPlayerData controls = CapabilityRegistry.playerget(p);
        // Quirks with more than one slot open on scroll 2, and single-slot quirks open on scroll
        // 1.
        int scroll = MaxSkills.getMaxSkills(p, id) > 1 ? 2 : 1;
        // The prior mode and scroll are captured before any change so the catch can put them back.
        // The form exit handle is kept for rollback.
        String previousMode = d.getNowStockSkill();
        int previousScroll = controls.getMainScroll();
        AfoForms.Exit formExit = AfoForms.endKnownForm(p);
        try {
            d.setNowStockSkill(id);
            AfoPassives.tick(p);
            controls.setMainScroll(scroll);
            AfoCooldowns.project(p);
            MhcBridge.sync(p);
        } catch (RuntimeException | LinkageError ex) {
            try {
                // A rollback failure is attached as suppressed, so the original cause is kept and
                // the mode, passives, scroll and cooldowns are still restored.
                formExit.rollback();
            } catch (RuntimeException | LinkageError exitFailure) {
                ex.addSuppressed(exitFailure);
            }
            d.setNowStockSkill(previousMode);
            AfoPassives.tick(p); // reapply passives for the restored mode
            controls.setMainScroll(previousScroll);
            AfoCooldowns.project(p);
            try {
                MhcBridge.sync(p);
            } catch (RuntimeException | LinkageError syncFailure) {
                ex.addSuppressed(syncFailure);
            }
            // Wrapping in IllegalStateException lets handleNativeCycle's catch show the message
            // instead of propagating it.
            throw new IllegalStateException(
                    "Could not synchronize the quirk mode; the previous selection was restored.", ex);
        }
    }
}
