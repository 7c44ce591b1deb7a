/*
 * Provides shared guards and helpers for the All For One player commands. command() checks the
 * caller with requireActor, runs the Action, echoes any non-empty message and returns 1. It turns
 * an IllegalArgumentException or IllegalStateException into an error message and result 0. Actions
 * call requireIdle, requireFood/consumeFood, legalTarget and visible to check their own
 * preconditions, and they refuse by throwing those same exception types.
 */
package dev.mhc.server;

import com.kujira.mhc.Math.SkillMath;
import com.kujira.mhc.init.ModEffects;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import dev.mhc.server.mixin.AfoLieutenantNativeAccess;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

final class AfoActions {
    private AfoActions() {}

    static int command(CommandContext<CommandSourceStack> context, Action action) throws CommandSyntaxException {
        // Fetched before the try, so its CommandSyntaxException goes to Brigadier instead of
        // becoming a plain error message.
        ServerPlayer player = context.getSource().m_81375_();
        try {
            requireActor(player);
            String message = action.run(player);
            if (message != null && !message.isEmpty()) {
                context.getSource().m_288197_(() -> Component.m_237113_(message), false);
            }
            return 1;
        } catch (IllegalArgumentException | IllegalStateException e) {
            context.getSource().m_81352_(Component.m_237113_(e.getMessage()));
            return 0;
        }
    }

    @FunctionalInterface
    interface Action {
        String run(ServerPlayer player);
    }

    static void requireActor(ServerPlayer player) {
        // There are three gates in order: the feature switch plus All For One as the primary
        // skill, then being alive and playing, then the quirk service's participant rule.
        if (!AfoStock.enabled() || !MhcBridge.hasData(player) || !"allforone".equals(MhcBridge.skill(player))) {
            throw new IllegalStateException("You must have All For One as your primary, with its server controls enabled.");
        }
        if (!player.m_6084_() || player.m_5833_()) {
            throw new IllegalStateException("You must be alive and playing.");
        }
        MhcServerControl.service(player.f_8924_).requireAfoParticipant(player);
    }

    static void requireIdle(ServerPlayer player) {
        requireActor(player);
        // Any pending, waiting, disabling or stun effect counts as busy. So do the NoSkill flag, a
        // skill currently in progress and an unsafe transformation.
        if (player.m_21023_(ModEffects.START) || player.m_21023_(ModEffects.WAIT)
                || player.m_21023_(ModEffects.DISABLE) || player.m_21023_(ModEffects.STUN)
                || player.getPersistentData().m_128471_("NoSkill") || !SkillMath.getNowSkill(player).isEmpty()
                || AfoModes.hasUnsafeForm(player)) {
            throw new IllegalStateException("Finish your current move/transformation first.");
        }
    }

    static void requireFood(ServerPlayer player, int food) {
        // Players exempted by the first check skip the food requirement, and consumeFood uses the
        // same exemption.
        if (!player.m_7500_() && player.m_36324_().m_38702_() < food) {
            throw new IllegalStateException("This action needs " + food + " food points.");
        }
    }

    static void consumeFood(ServerPlayer player, int food) {
        if (!player.m_7500_()) {
            // Clamped at zero: consuming 6 food with 4 left sets the level to 0 rather than -2.
            player.m_36324_().m_38705_(Math.max(0, player.m_36324_().m_38702_() - food));
        }
    }

    static boolean legalTarget(ServerPlayer owner, LivingEntity target) {
        // Rejects the owner itself and any target that is not alive, is removed, is spectating or
        // is in a different level.
        if (owner == target || !target.m_6084_() || target.m_213877_() || target.m_5833_()
                || target.m_9236_() != owner.m_9236_()) {
            return false;
        }
        // Alliance in either direction, the owner's own lieutenants, faction rules and claim
        // protection all block the target.
        if (owner.m_7307_(target) || target.m_7307_(owner)
                || AfoLieutenants.isOwnedBy(owner, target)
                || NpcFactions.blocksAttack(owner, target) || ClaimProtection.blocks(owner, target)) {
            return false;
        }
        if (target instanceof ServerPlayer targetPlayer && targetPlayer.m_7500_()) {
            return false;
        }
        if (target instanceof TamableAnimal tamable && tamable.m_21830_(owner)) {
            return false;
        }
        if (target instanceof OwnableEntity ownable && owner.m_20148_().equals(ownable.m_21805_())) {
            return false;
        }
        // Compares both the persisted and the synced owner UUID, so the lieutenant counts as the
        // owner's if either one matches.
        if (target instanceof AfoLieutenantNativeAccess afoLieutenant
                && (owner.m_20148_().equals(afoLieutenant.mhcServerControl$persistedOwner())
                || owner.m_20148_().equals(afoLieutenant.mhcServerControl$syncedOwner()))) {
            return false;
        }
        if (SkillMath.getOwner(target) == owner) {
            return false;
        }
        if (target instanceof ServerPlayer targetPlayer) {
            // A player is a legal target only when the AFO PvP option is on, the server allows PvP
            // and each player may harm the other.
            return ServerConfig.AFO_TECHNIQUES_PVP.get() && owner.f_8924_.m_129799_()
                    && owner.m_7099_(targetPlayer) && targetPlayer.m_7099_(owner);
        }
        return true;
    }

    static boolean visible(ServerPlayer owner, Vec3 from, Vec3 to) {
        // Casts a ray against block colliders and ignores fluids. Any block hit means the target
        // is not visible.
        return owner.m_9236_().m_45547_(new ClipContext(from, to, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, owner)).m_6662_() == HitResult.Type.MISS;
    }
}
