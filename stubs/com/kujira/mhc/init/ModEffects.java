// Stand-in for the quirk mod's status effects: move phases (START, WAIT), DISABLE, STUN, HEROMODE and the transformation forms.
package com.kujira.mhc.init;

import com.kujira.mhc.variable.CapabilityRegistry;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraftforge.common.ForgeMod;

public final class ModEffects {
    public static final MobEffect START = new MobEffect(MobEffectCategory.NEUTRAL, 0xFFFFFF);
    public static final MobEffect WAIT = new MobEffect(MobEffectCategory.NEUTRAL, 0xAAAAAA);
    public static final MobEffect DISABLE = new MobEffect(MobEffectCategory.HARMFUL, 0x333333);
    public static final MobEffect STUN = new MobEffect(MobEffectCategory.HARMFUL, 0xFFFF55);
    public static final MobEffect HEROMODE = new MobEffect(MobEffectCategory.BENEFICIAL, 0x55FF55);
    /** The giant form: leaving it resets the scale, drops its jump boost and takes back its reach and step bonus. */
    public static final MobEffect SIZE = new MobEffect(MobEffectCategory.BENEFICIAL, 0xFFAA00) {
        @Override
        public void onRemoved(LivingEntity entity, int amplifier) {
            CapabilityRegistry.getData(entity).ifPresent(data -> data.setScale(1.0f));
            entity.m_21195_(MobEffects.f_19603_);
            shrink(entity, ForgeMod.ENTITY_REACH.get(), 18.0);
            shrink(entity, ForgeMod.BLOCK_REACH.get(), 18.0);
            shrink(entity, ForgeMod.STEP_HEIGHT_ADDITION.get(), 3.0);
        }
    };
    public static final MobEffect CHIMERA = new MobEffect(MobEffectCategory.BENEFICIAL, 0x8B4513);
    public static final MobEffect TRANSFORM = new MobEffect(MobEffectCategory.BENEFICIAL, 0xFF55FF);
    public static final MobEffect KINNIKU = new MobEffect(MobEffectCategory.BENEFICIAL, 0xAA0000);
    public static final MobEffect RIN = new MobEffect(MobEffectCategory.BENEFICIAL, 0x55FFFF);
    public static final MobEffect ACIDMAN = new MobEffect(MobEffectCategory.BENEFICIAL, 0xAAFF00);
    public static final MobEffect DARKSHADOW = new MobEffect(MobEffectCategory.BENEFICIAL, 0x220033);

    private ModEffects() {}

    private static void shrink(LivingEntity entity, Attribute attribute, double amount) {
        AttributeInstance instance = entity.m_21051_(attribute);
        instance.m_22100_(instance.m_22115_() - amount);
    }
}
