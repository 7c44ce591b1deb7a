/*
 * Gives read access to CChangeSubSkillPacket's private scroll value, which AfoModePacketMixin
 * passes on to AfoModes.
 */
package dev.mhc.server.mixin;

import com.kujira.mhc.network.client.CChangeSubSkillPacket;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(value = CChangeSubSkillPacket.class, remap = false)
public interface AfoModePacketAccessor {
    @Accessor(value = "scroll", remap = false)
    double mhcServerControl$scroll();
}
