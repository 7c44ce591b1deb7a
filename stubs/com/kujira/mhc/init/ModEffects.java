// Stand-in for the quirk mod's status effects: move phases (START, WAIT), DISABLE, STUN, HEROMODE and the transformation forms.
package com.kujira.mhc.init;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

public final class ModEffects {
    public static final MobEffect START = new MobEffect(MobEffectCategory.NEUTRAL, 0xFFFFFF);
    public static final MobEffect WAIT = new MobEffect(MobEffectCategory.NEUTRAL, 0xAAAAAA);
    public static final MobEffect DISABLE = new MobEffect(MobEffectCategory.HARMFUL, 0x333333);
    public static final MobEffect STUN = new MobEffect(MobEffectCategory.HARMFUL, 0xFFFF55);
    public static final MobEffect HEROMODE = new MobEffect(MobEffectCategory.BENEFICIAL, 0x55FF55);
    public static final MobEffect SIZE = new MobEffect(MobEffectCategory.BENEFICIAL, 0xFFAA00);
    public static final MobEffect CHIMERA = new MobEffect(MobEffectCategory.BENEFICIAL, 0x8B4513);
    public static final MobEffect TRANSFORM = new MobEffect(MobEffectCategory.BENEFICIAL, 0xFF55FF);
    public static final MobEffect KINNIKU = new MobEffect(MobEffectCategory.BENEFICIAL, 0xAA0000);
    public static final MobEffect RIN = new MobEffect(MobEffectCategory.BENEFICIAL, 0x55FFFF);
    public static final MobEffect ACIDMAN = new MobEffect(MobEffectCategory.BENEFICIAL, 0xAAFF00);
    public static final MobEffect DARKSHADOW = new MobEffect(MobEffectCategory.BENEFICIAL, 0x220033);

    private ModEffects() {}
}
