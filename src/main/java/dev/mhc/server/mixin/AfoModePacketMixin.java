/*
 * Lets AfoModes.handleNativeCycle see CChangeSubSkillPacket first, with the sender and the
 * packet's scroll value read through AfoModePacketAccessor; a true result cancels the native
 * handler lambda, and false lets it run.
 */
package dev.mhc.server.mixin;

import com.kujira.mhc.network.client.CChangeSubSkillPacket;

import dev.mhc.server.AfoModes;

import net.minecraftforge.network.NetworkEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = CChangeSubSkillPacket.class, remap = false)
public abstract class AfoModePacketMixin {

    @Inject(method =
            "lambda$handle$0(Lnet/minecraftforge/network/NetworkEvent$Context;"
            + "Lcom/kujira/mhc/network/client/CChangeSubSkillPacket;)V",
            at = @At("HEAD"), cancellable = true, remap = false,
            require = 1, allow = 1)
    private static void mhcServerControl$safeStockMode(
            NetworkEvent.Context context,
            CChangeSubSkillPacket packet, CallbackInfo intercepted) {
        // The cast to the accessor works because that interface is mixed into the packet class at
        // runtime.
        if (AfoModes.handleNativeCycle(
                context.getSender(),
                ((AfoModePacketAccessor) packet).mhcServerControl$scroll())) {
            intercepted.cancel();
        }
    }
}
