/*
 * Decides whether an MHC action from one entity against another must be blocked. It checks
 * configured safe areas first and then, for player actors, FTB Chunks claims reached through
 * reflection. `blocksAt` holds the rules; `blocks` and `blocksTouch` feed it a target, and the
 * `attack` handler cancels attacks it refuses. Static state is shared: `provider` is built lazily
 * once by `initialize`, and `failed` makes protected actions deny whenever the adapter has broken.
 * `warned` limits logging to one message, and `areas` caches the parsed safe-area list keyed on
 * `lastAreas`.
 */
package dev.mhc.server;

import com.kujira.mhc.Math.Utils;
import com.kujira.mhc.variable.CapabilityRegistry;
import com.mojang.logging.LogUtils;

import dev.mhc.server.core.TerrainPolicy;

import java.lang.reflect.Method;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "mhc_server_control")
public final class ClaimProtection {
    /**
     * Null both when FTB Chunks is absent and before `initialize` has run; `failed` separates a
     * broken adapter from an absent one.
     */
    private static Provider provider;
    private static boolean initialized;
    private static boolean failed;
    private static boolean warned;
    private static List<? extends String> lastAreas;
    private static TerrainPolicy areas;
    private ClaimProtection() { }

    interface Provider {
        boolean denied(
                ServerPlayer player,
                Entity target, BlockPos pos
        ) throws ReflectiveOperationException;
    }

    // Binds to FTB Chunks through reflection so the mod stays an optional dependency.
    static Provider ftbProvider(
            ClassLoader loader
    ) throws ReflectiveOperationException {
        // Any missing class, method or field throws `ReflectiveOperationException`, which
        // `initialize` records as a failure.
        Class<?> api = Class.forName(
                "dev.ftb.mods.ftbchunks.api.FTBChunksAPI",
                true, loader
        );
        Class<?> apiInterface = Class.forName(
                "dev.ftb.mods.ftbchunks.api.FTBChunksAPI$API",
                true, loader
        );
        Class<?> manager = Class.forName(
                "dev.ftb.mods.ftbchunks.api.ClaimedChunkManager", true, loader
        );
        Class<?> protection = Class.forName(
                "dev.ftb.mods.ftbchunks.api.Protection",
                true, loader
        );
        Method apiMethod = api.getMethod("api");
        Method managerLoaded = apiInterface.getMethod("isManagerLoaded");
        Method getManager = apiInterface.getMethod("getManager");
        Method prevent = manager.getMethod(
                "shouldPreventInteraction",
                Entity.class, InteractionHand.class, BlockPos.class,
                protection, Entity.class
        );
        Object action = protection.getField(
                "INTERACT_ENTITY"
        ).get(null);
        return (player, target, pos) -> {
            Object apiInstance = apiMethod.invoke(null);
            // If the claim manager is not loaded yet, the interaction is denied rather than
            // allowed.
            if (!Boolean.TRUE.equals(managerLoaded.invoke(apiInstance))) {
                return true;
            }
            Object claims = getManager.invoke(apiInstance);
            return (Boolean) prevent.invoke(
                    claims, player, InteractionHand.MAIN_HAND,
                    pos, action, target
            );
        };
    }

    /**
     * Clears only the adapter state; the cached safe areas stay and are re-parsed whenever the
     * config list changes.
     */
    static void reset() {
        provider = null;
        warned = false;
        failed = false;
        initialized = false;
    }

    public static String status() {
        if (!ServerConfig.EXPANSION.ftb.get()) {
            return "FTB Chunks integration disabled";
        }
        if (!ModList.get().isLoaded("ftbchunks")) {
            return "FTB Chunks absent (optional; normal "
                + "standalone operation)";
        }
        // Initializing here lets the status text report a reflection failure even before any
        // protected action has been checked.
        initialize();
        return failed
            ? "FTB API unavailable: protected MHC actions denied; inspect server log"
            : "FTB Chunks optional entity-interaction adapter active";
    }

    private static void initialize() {
        if (initialized) return;
        // The flag is set before the attempt, so a failed bind is not retried until `reset` is
        // called.
        initialized = true;
        if (!ModList.get().isLoaded("ftbchunks")) return;
        try {
            provider = ftbProvider(
                    ClaimProtection.class.getClassLoader()
            );
        } catch (ReflectiveOperationException | LinkageError error) {
            fail(error);
        }
    }

    private static void fail(Throwable error) {
        // `failed` is set on every failure, but the error is logged only the first time.
        failed = true;
        if (warned) return;
        warned = true;
        LogUtils.getLogger().error(
            "Optional FTB Chunks adapter failed. MHC protected "
            + "actions are denied until repaired or "
            + "claimProtection.ftbChunks=false. FTB is not "
            + "required to run the addon.",
            error
        );
    }

    private static boolean local(Entity entity, BlockPos pos) {
        List<? extends String> configured =
            ServerConfig.EXPANSION.safeAreas.get();
        // The policy is re-parsed only when the configured list differs from the last copy, so
        // unchanged config costs one list comparison per call.
        if (areas == null || !configured.equals(lastAreas)) {
            areas = TerrainPolicy.parse(List.of(), configured);
            lastAreas = List.copyOf(configured);
        }
        return areas.at(
                entity.m_9236_().m_46472_().m_135782_().toString(),
                pos.m_123341_(), pos.m_123342_(), pos.m_123343_(), false
        ).protect();
    }

    /**
     * Rejects the config if any safe area is not a protect area, because `local` treats every
     * configured area as a protection check.
     */
    public static void validateConfiguration() {
        TerrainPolicy configured = TerrainPolicy.parse(
                List.of(), ServerConfig.EXPANSION.safeAreas.get()
        );
        if (configured.areas().stream()
                .anyMatch(area -> !area.protect())) {
            throw new IllegalArgumentException(
                "Claim protection safeAreas must use protect"
            );
        }
    }

    /**
     * Attacks by a lieutenant whose owner is online are attributed to the owning player. Otherwise
     * the entity resolved by `NpcFactions.origin` is returned, which may be null.
     */
    public static Entity origin(Entity source) {
        Entity actor = NpcFactions.origin(source);
        if (actor != null && AfoLieutenants.owner(actor) != null
                && actor.m_20194_() != null) {
            ServerPlayer owner = actor.m_20194_()
                .m_6846_().m_11259_(AfoLieutenants.owner(actor));
            if (owner != null) return owner;
        }
        return actor;
    }

    public static boolean blocks(Entity source, LivingEntity target) {
        return target != null
            && blocksAt(source, target, target.m_20183_());
    }

    public static boolean blocksAt(
            Entity source, Entity target, BlockPos pos
    ) {
        // Disabled protection, missing entities, or the target level's `f_46443_` flag mean
        // nothing is blocked.
        if (!ServerConfig.ENABLED.get()
                || !ServerConfig.EXPANSION.protection.get()
                || source == null || target == null
                || target.m_9236_().f_46443_) {
            return false;
        }
        Entity actor = origin(source);
        if (actor == null) return false;
        // Source and target in different levels are always blocked.
        if (actor.m_9236_() != target.m_9236_()) return true;
        // A safe area at either the target's position or the actor's own position blocks the
        // action.
        if (local(target, pos) || local(actor, actor.m_20183_())) {
            return true;
        }
        if (!ServerConfig.EXPANSION.ftb.get()
                || !(actor instanceof ServerPlayer player)) {
            return false;
        }
        initialize();
        // Fails closed: once the adapter has failed, every check that reaches this point for a
        // player actor is denied.
        if (failed) return true;
        if (provider == null) return false;
        try {
            // The claim at the target position is checked first. A player target is also checked
            // against the actor's position, so a claim at either end can block
            // player-versus-player actions. Any reflection or runtime error marks the adapter
            // failed and blocks.
            return provider.denied(player, target, pos)
                || target instanceof ServerPlayer
                    && provider.denied(
                            player, target, actor.m_20183_()
                );
        } catch (ReflectiveOperationException
                 | RuntimeException | LinkageError error) {
            fail(error);
            return true;
        }
    }

    public static boolean blocksTouch(
            LivingEntity actor, String action, float reach
    ) {
        if (actor.m_9236_().f_46443_
                || !ServerConfig.ENABLED.get()
                || !ServerConfig.EXPANSION.protection.get()) {
            return false;
        }
        // Reach is capped at 64, so a reach of 100 ray-casts only 64 blocks.
        HitResult hit = Utils.raycastForEntity(
                actor.m_9236_(), actor, Math.min(64f, reach), true, 0.4f
        );
        return hit instanceof EntityHitResult entity
            && entity.m_82443_() instanceof LivingEntity target
            && blocks(actor, target);
    }

    /**
     * Runs at highest priority so the attack is cancelled before other handlers see it.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void attack(LivingAttackEvent e) {
        Entity source = e.getSource().m_7639_();
        Entity direct = e.getSource().m_7640_();
        // Attribution uses the indirect source when present, otherwise the direct entity.
        Entity owner = origin(source != null ? source : direct);
        if (!(owner instanceof LivingEntity living)) return;
        // Only attacks whose owner has a non-empty skill or is a managed lieutenant are
        // considered. The attack is cancelled if either the source or the direct entity would be
        // blocked against the target.
        if ((CapabilityRegistry.get(living).getSkill().isEmpty()
            && !AfoLieutenants.isManaged(living))
            || !blocks(source, e.getEntity())
               && !blocks(direct, e.getEntity())) {
            return;
        }
        e.setCanceled(true);
    }
}
