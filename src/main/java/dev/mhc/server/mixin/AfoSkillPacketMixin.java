/*
 * Intercepts the server-side handler lambda of CSkillPacket to gate, rewrite and record skill
 * presses. At the head, a packet with pressType true first has its active slot preserved, then
 * must pass AfoCooldowns.checkStart and AfoCustomSkills.allowStart, or the handler is cancelled.
 * In the body, the saved move name is swapped for the one AfoMoves dispatches, and the stock-count
 * lookup goes to AfoCustomSkills. At the tail, AfoCooldowns.acceptedStart receives the flag.
 * Packets not sent client-to-server, or without a sender, skip every hook.
 */
package dev.mhc.server.mixin;

import com.kujira.mhc.network.client.CSkillPacket;

import dev.mhc.server.AfoCooldowns;
import dev.mhc.server.AfoCustomSkills;
import dev.mhc.server.AfoDiagnostics;
import dev.mhc.server.AfoMoves;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = CSkillPacket.class, remap = false)
public abstract class AfoSkillPacketMixin {

    /**
     * Shadowed packet flag; only when it is true do the start checks at the head run.
     */
    @Shadow private boolean pressType;

    @Inject(method = "lambda$handle$0(Lnet/minecraftforge/network/NetworkEvent$Context;Lcom/kujira/mhc/network/client/CSkillPacket;)V", at = @At("HEAD"),
            cancellable = true, remap = false, require = 1, allow = 1)
    private static void mhcServerControl$validateStart(NetworkEvent.Context context,
                                                       CSkillPacket packet,
                                                       CallbackInfo ci) {
        // Each hook bails out this way, so such a packet runs the original handler unchanged.
        if (context.getDirection() != NetworkDirection.PLAY_TO_SERVER
                || context.getSender() == null) {
            return;
        }
        // The mixin is merged into CSkillPacket at runtime, so this double cast is how the static
        // handler reaches the shadowed pressType field.
        AfoSkillPacketMixin fields = (AfoSkillPacketMixin) (Object) packet;

        // Preserve the active AFO slot before any start checks run.
        AfoMoves.preserveActiveSlot(context.getSender());

        if (fields.pressType) {
            // checkStart refuses by throwing. The message is logged through AfoDiagnostics and
            // shown to the sender as a Component, and the handler is cancelled before allowStart
            // is consulted.
            try {
                AfoCooldowns.checkStart(context.getSender());
            } catch (IllegalArgumentException | IllegalStateException exception) {
                AfoDiagnostics.refused(context.getSender(), exception.getMessage());
                context.getSender().m_5661_(
                        Component.m_237113_(exception.getMessage()), true);
                ci.cancel();
                return;
            }
        }
        if (fields.pressType
                && !AfoCustomSkills.allowStart(context.getSender())) {
            ci.cancel();
        }
    }

    // Replace the native move name with the one AfoMoves dispatches, right before
    // SkillMath.PressSkill() is called.
    @ModifyVariable(method = "lambda$handle$0(Lnet/minecraftforge/network/NetworkEvent$Context;Lcom/kujira/mhc/network/client/CSkillPacket;)V",
            at = @At(value = "INVOKE", target = "Lcom/kujira/mhc/Math/SkillMath;PressSkill()Ljava/util/List;"),
            index = 11, remap = false, require = 1, allow = 1)
    private static String mhcServerControl$resolveBoundMove(String savedMove,
                                                            NetworkEvent.Context context,
                                                            CSkillPacket packet) {
        if (context.getDirection() != NetworkDirection.PLAY_TO_SERVER
                || context.getSender() == null) {
            return savedMove;
        }
        // Local slot 11 holds the move name at the PressSkill call, and whatever dispatch returns
        // is what the handler goes on to use.
        return AfoMoves.dispatch(context.getSender(), savedMove);
    }

    @Inject(method = "lambda$handle$0(Lnet/minecraftforge/network/NetworkEvent$Context;Lcom/kujira/mhc/network/client/CSkillPacket;)V", at = @At("TAIL"),
            remap = false, require = 1, allow = 1)
    private static void mhcServerControl$recordGlobalDelay(NetworkEvent.Context context,
                                                           CSkillPacket packet,
                                                           CallbackInfo ci) {
        if (context.getDirection() != NetworkDirection.PLAY_TO_SERVER
                || context.getSender() == null) {
            return;
        }
        // Only reached when the head hook did not cancel, so a refused press never gets here;
        // non-press packets do, with the flag false.
        AfoCooldowns.acceptedStart(context.getSender(), ((AfoSkillPacketMixin) (Object) packet).pressType);
    }

    /**
     * Let AfoCustomSkills decide the stock count used for native dispatch.
     */
    @Redirect(method = "lambda$handle$0(Lnet/minecraftforge/network/NetworkEvent$Context;Lcom/kujira/mhc/network/client/CSkillPacket;)V",
            at = @At(value = "INVOKE",
                    target = "Lcom/kujira/mhc/Ability/Kosei/AllForOne;getOriginalSkillStockMAXCount(Lnet/minecraft/world/entity/LivingEntity;I)I"),
            remap = false, require = 1, allow = 1)
    private static int mhcServerControl$dispatchSupportedSingle(LivingEntity player, int slot) {
        // Exactly one getOriginalSkillStockMAXCount call must match; the native count is not
        // computed, AfoCustomSkills supplies it.
        return AfoCustomSkills.nativeDispatchCount(player, slot);
    }
}
