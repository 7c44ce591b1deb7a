// Stand-in for Minecraft's MobEffectInstance: an effect with duration, amplifier, display flags and an optional hidden effect; saved to and loaded from a tag.
package net.minecraft.world.effect;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.LivingEntity;

public class MobEffectInstance {
    private final MobEffect effect;
    private int duration;
    private int amplifier;
    private boolean ambient, visible, showIcon;
    private final MobEffectInstance hiddenEffect;

    public MobEffectInstance(MobEffect effect, int duration, int amplifier) { this(effect, duration, amplifier, false, true, true, null); }

    public MobEffectInstance(MobEffect effect, int duration, int amplifier, boolean ambient, boolean visible, boolean showIcon,
                             MobEffectInstance hiddenEffect) {
        this.effect = effect;
        this.duration = duration;
        this.amplifier = amplifier;
        this.ambient = ambient;
        this.visible = visible;
        this.showIcon = showIcon;
        this.hiddenEffect = hiddenEffect;
    }

    public MobEffect m_19544_() { return effect; } // getEffect

    public int m_19557_() { return duration; } // getDuration

    public int m_19564_() { return amplifier; } // getAmplifier

    public boolean m_19571_() { return ambient; } // isAmbient

    public boolean m_19572_() { return visible; } // isVisible (shows particles)

    public boolean m_19575_() { return showIcon; } // showIcon

    /** update: a stronger, or equally strong and longer, instance takes over; true when anything changed. */
    public boolean m_19558_(MobEffectInstance other) {
        if (other.effect != effect) throw new IllegalArgumentException("This method should only be called for matching effects!");
        boolean stronger = other.amplifier > amplifier, longer = other.amplifier == amplifier && other.duration > duration;
        // A weaker but longer instance is dropped here; Minecraft keeps it as the hidden effect.
        if (!stronger && !longer) return false;
        amplifier = other.amplifier;
        duration = other.duration;
        ambient = other.ambient;
        visible = other.visible;
        showIcon = other.showIcon;
        return true;
    }

    /** tick: counts the duration down; false once it has run out. */
    public boolean m_19552_(LivingEntity entity, Runnable onChange) {
        // Only counts down; Minecraft also applies the effect and resumes the hidden one.
        if (duration > 0) duration--;
        return duration > 0;
    }

    public CompoundTag m_19555_(CompoundTag tag) { // save
        tag.m_128405_("Id", effect.id);
        tag.m_128405_("Amplifier", amplifier);
        tag.m_128405_("Duration", duration);
        tag.m_128379_("Ambient", ambient);
        tag.m_128379_("ShowParticles", visible);
        tag.m_128379_("ShowIcon", showIcon);
        if (hiddenEffect != null) tag.m_128365_("HiddenEffect", hiddenEffect.m_19555_(new CompoundTag()));
        return tag;
    }

    /** load: null when the tag names no known effect. */
    public static MobEffectInstance m_19560_(CompoundTag tag) {
        MobEffect effect = tag.m_128425_("Id", 99) ? MobEffect.byId(tag.m_128451_("Id")) : null;
        if (effect == null) return null;
        MobEffectInstance hidden = tag.m_128425_("HiddenEffect", 10) ? m_19560_(tag.m_128469_("HiddenEffect")) : null;
        return new MobEffectInstance(effect, tag.m_128451_("Duration"), tag.m_128451_("Amplifier"), tag.m_128471_("Ambient"),
                tag.m_128471_("ShowParticles"), tag.m_128471_("ShowIcon"), hidden);
    }

    @Override public String toString() { return effect + " x " + (amplifier + 1) + ", Duration: " + duration; }
}
