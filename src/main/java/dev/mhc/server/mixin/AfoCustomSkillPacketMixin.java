/*
 * Takes over the handler lambda of CSetOriginalSkillPacket while custom skills are enabled. For
 * server-bound packets, the skill id, name and stock list are read through shadowed fields and
 * passed with the sender to AfoCustomSkills.saveFromMenu, and the native lambda is cancelled. With
 * custom skills off, or for the other direction, the native handler runs untouched.
 */
package dev.mhc.server.mixin;

import com.kujira.mhc.network.client.CSetOriginalSkillPacket;

import dev.mhc.server.AfoCustomSkills;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = CSetOriginalSkillPacket.class, remap = false)
public abstract class AfoCustomSkillPacketMixin {

    @Shadow @Final private int skillId;
    @Shadow @Final private String skillName;
    @Shadow @Final private List<String> stockSkills;

    // With custom skills enabled, server-bound saves are handled here and
    // the native handler is skipped.
    @Inject(method = "lambda$handle$0(Ljava/util/function/Supplier;"
            + "Lcom/kujira/mhc/network/client/CSetOriginalSkillPacket;)V",
            at = @At("HEAD"), cancellable = true, remap = false,
            require = 1, allow = 1)
    private static void mhcServerControl$validateSave(
            Supplier<NetworkEvent.Context> contextSupplier,
            CSetOriginalSkillPacket self,
            CallbackInfo intercepted) {
        var context = contextSupplier.get();
        if (!AfoCustomSkills.enabled()
                || context.getDirection() != NetworkDirection.PLAY_TO_SERVER) {
            return;
        }

        ServerPlayer sender = context.getSender();
        if (sender != null) {
            // The double cast through Object lets the packet be seen as this mixin type, whose
            // shadow fields are the packet's real fields at runtime.
            AfoCustomSkillPacketMixin packet =
                    (AfoCustomSkillPacketMixin) (Object) self;
            AfoCustomSkills.saveFromMenu(
                    sender, packet.skillId, packet.skillName, packet.stockSkills);
        }
        // Cancelling also happens when there is no sender, so such a packet is dropped instead of
        // reaching the native handler.
        intercepted.cancel();
    }
}
