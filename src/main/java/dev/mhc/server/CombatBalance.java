/*
 * Scales a living entity's native damage and cooldown values by a product of multipliers. Players
 * who hold the allforone skill get a collection bonus based on how many recognized quirks they
 * have stored. Players also get the Unleashed factor. When balancing applies, a per-quirk factor
 * from the config tables is added. The config lists are parsed lazily into a cached Table, which
 * is rebuilt whenever either list no longer equals the copy it holds. The quirk catalog is copied
 * once and shared by parsing, stock counting and move lookup.
 */
package dev.mhc.server;

import com.kujira.mhc.Math.SkillMath;

import dev.mhc.server.core.CombatPolicy;

import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

public final class CombatBalance {
    /**
     * Holds the raw entries next to the parsed maps, so table() can tell by list equality whether
     * the config has changed since the maps were built.
     */
    private static final class Table {
        private final List<? extends String> damageEntries;
        private final List<? extends String> cooldownEntries;
        private final Map<String, Double> damage;
        private final Map<String, Double> cooldown;

        private Table(List<? extends String> damageEntries,
                List<? extends String> cooldownEntries,
                Map<String, Double> damage, Map<String, Double> cooldown) {
            this.damageEntries = damageEntries;
            this.cooldownEntries = cooldownEntries;
            this.damage = damage;
            this.cooldown = cooldown;
        }
    }

    /**
     * The field is volatile so a Table built on one thread is seen fully constructed by others.
     * Table's fields are final, so a published Table never changes afterwards.
     */
    private static volatile Table cached;
    /**
     * Filled on the first call to catalog() and never refreshed, so later changes to
     * MhcBridge.catalog() are not seen here.
     */
    private static Set<String> catalog;

    private CombatBalance() {}

    private static Set<String> catalog() {
        if (catalog == null) catalog = Set.copyOf(MhcBridge.catalog());
        return catalog;
    }

    private static Table table() {
        var dm = ServerConfig.DAMAGE_MULTIPLIERS.get();
        var cm = ServerConfig.COOLDOWN_MULTIPLIERS.get();
        var current = cached;
        // The check compares by List.equals. The same entries in the same order reuse the cache,
        // while reordering the entries forces a re-parse.
        if (current == null || !current.damageEntries.equals(dm)
                || !current.cooldownEntries.equals(cm)) {
            // The lists are copied before they are stored, so later edits to the live config lists
            // cannot alter the entries that the next comparison uses.
            current = new Table(List.copyOf(dm), List.copyOf(cm),
                    CombatPolicy.parse(dm, catalog(), false),
                    CombatPolicy.parse(cm, catalog(), true));
            cached = current;
        }
        return current;
    }

    /**
     * Forces the parse now, so whatever CombatPolicy.parse throws for the current lists surfaces
     * here rather than on the first hit or cooldown.
     */
    public static void validateConfiguration() {
        table();
    }

    public static int storedQuirkCount(ServerPlayer player) {
        return CombatPolicy.collectionSize(AfoStock.owned(player), catalog());
    }

    /**
     * All three must hold: stock enabled, collection power enabled in config, and the player's
     * canonical skill equal to "allforone".
     */
    private static boolean empowered(ServerPlayer player) {
        return AfoStock.enabled() && ServerConfig.AFO_COLLECTION_POWER_ENABLED.get()
                && AfoStock.canonical(
                        AfoStock.requireData(player).getSkill()).equals("allforone");
    }

    /**
     * Returns 1 when the player is not empowered. Otherwise the stored count, the per-quirk step
     * and the cap are passed to CombatPolicy.collectionDamage.
     */
    public static double afoDamageMultiplier(ServerPlayer player) {
        return empowered(player) ? CombatPolicy.collectionDamage(storedQuirkCount(player),
                ServerConfig.AFO_DAMAGE_PER_QUIRK.get(),
                ServerConfig.AFO_MAX_DAMAGE_MULTIPLIER.get()) : 1;
    }

    public static double afoCooldownMultiplier(ServerPlayer player) {
        return empowered(player) ? CombatPolicy.collectionCooldown(storedQuirkCount(player),
                ServerConfig.AFO_COOLDOWN_REDUCTION_PER_QUIRK.get(),
                ServerConfig.AFO_MIN_COOLDOWN_MULTIPLIER.get()) : 1;
    }

    /**
     * Players are tuned whenever balancing is on. Other entities are tuned only when NPC balancing
     * is also on.
     */
    private static boolean tuned(LivingEntity entity) {
        return ServerConfig.BALANCE_ENABLED.get()
                && (entity instanceof ServerPlayer || ServerConfig.BALANCE_NPCS.get());
    }

    /**
     * Multipliers compound: for example, AFO 1.2 × Unleashed 1.5 × table 0.8 gives 1.44 before
     * CombatPolicy.damage applies it. The value passes through unchanged when that flag on the
     * entity's level is set or the addon is disabled.
     */
    public static float damage(LivingEntity entity, float nativeValue) {
        if (entity.m_9236_().f_46443_ || !ServerConfig.ENABLED.get()) return nativeValue;
        double multiplier = entity instanceof ServerPlayer player
                ? afoDamageMultiplier(player) : 1;
        if (entity instanceof ServerPlayer player)
            multiplier *= AfoUnleashed.damageMultiplier(player);
        if (tuned(entity)) {
            // The quirk is resolved from the entity's current skill, whereas cooldown() resolves
            // it from the move name it is given.
            String quirk = CombatPolicy.moveQuirk(SkillMath.getNowSkill(entity),
                    SkillMath.getSkill(entity), catalog());
            multiplier *= CombatPolicy.multiplier(table().damage, quirk);
        }
        return CombatPolicy.damage(nativeValue, multiplier);
    }

    public static int cooldown(LivingEntity entity, String move, int nativeTicks) {
        // Non-positive tick counts are returned untouched, so no multiplier can turn a zero
        // cooldown into a real one.
        if (nativeTicks <= 0 || entity.m_9236_().f_46443_
                || !ServerConfig.ENABLED.get()) return nativeTicks;
        double multiplier = entity instanceof ServerPlayer player
                ? afoCooldownMultiplier(player) : 1;
        if (entity instanceof ServerPlayer player)
            multiplier *= AfoUnleashed.cooldownMultiplier(player);
        if (tuned(entity)) {
            String quirk = CombatPolicy.moveQuirk(move, SkillMath.getSkill(entity),
                    catalog());
            multiplier *= CombatPolicy.multiplier(table().cooldown, quirk);
        }
        return CombatPolicy.cooldown(nativeTicks, multiplier);
    }

    /**
     * Unlike damage(), this skips the level and ENABLED checks and always looks up the "allforone"
     * table entry instead of resolving a move quirk.
     */
    public static float customAfoDamage(ServerPlayer player, float base) {
        double multiplier = afoDamageMultiplier(player)
                * AfoUnleashed.damageMultiplier(player);
        if (tuned(player))
            multiplier *= CombatPolicy.multiplier(table().damage, "allforone");
        return CombatPolicy.damage(base, multiplier);
    }

    public static int customAfoCooldown(ServerPlayer player, int base) {
        double multiplier = afoCooldownMultiplier(player)
                * AfoUnleashed.cooldownMultiplier(player);
        if (tuned(player))
            multiplier *= CombatPolicy.multiplier(table().cooldown,
                    "allforone");
        return CombatPolicy.cooldown(base, multiplier);
    }
}
