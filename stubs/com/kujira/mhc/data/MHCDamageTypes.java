// Stand-in for the quirk mod's damage types: the keys of acid and decay damage.
package com.kujira.mhc.data;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageType;

public final class MHCDamageTypes {
    public static final ResourceKey<DamageType> ACID = ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation("mhc", "acid"));
    public static final ResourceKey<DamageType> DECAY = ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation("mhc", "decay"));

    private MHCDamageTypes() {}
}
