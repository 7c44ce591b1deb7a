// Stand-in for Minecraft's LivingEntity: health, effects, attributes, the Forge hurt/death event chain and the living tick.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;

/**
 * Health, effects and attributes live in plain maps and fields here, and hurt, death and tick post
 * the Forge events listed in their comments.
 */
public abstract class LivingEntity extends Entity {
    /** Attribute sets by entity type, filled from EntityAttributeCreationEvent (Minecraft's DefaultAttributes). */
    public static final Map<EntityType<? extends LivingEntity>, AttributeSupplier> DEFAULT_ATTRIBUTES = new HashMap<>();
    private final Map<Attribute, AttributeInstance> attributes = new HashMap<>();
    private final Map<MobEffect, MobEffectInstance> effects = new LinkedHashMap<>();
    private float health;
    private boolean dead;
    private LivingEntity lastHurtByMob;
    private int lastHurtByMobTimestamp;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        health = m_21233_();
    }

    // attributes
    public AttributeInstance m_21051_(Attribute attribute) { // getAttribute
        return attributes.computeIfAbsent(attribute, this::createAttribute);
    }

    /**
     * An attribute that the type's set lacks still gets an instance with a fallback base value,
     * unlike Minecraft, where getAttribute gives null for it.
     */
    private AttributeInstance createAttribute(Attribute attribute) {
        AttributeSupplier supplier = DEFAULT_ATTRIBUTES.get(m_6095_());
        AttributeInstance instance = new AttributeInstance(attribute);
        instance.m_22100_(supplier != null && supplier.hasAttribute(attribute) ? supplier.m_22245_(attribute) : baseValue(attribute));
        return instance;
    }

    /** The base value of an attribute the type's set does not list. */
    protected double baseValue(Attribute attribute) { return attribute.m_22082_(); }

    public double m_21133_(Attribute attribute) { return m_21051_(attribute).m_22135_(); } // getAttributeValue

    // health
    public float m_21223_() { return health; } // getHealth

    public void m_21153_(float health) { this.health = Math.max(0, Math.min(health, m_21233_())); } // setHealth

    public float m_21233_() { return (float) m_21133_(Attributes.f_22276_); } // getMaxHealth

    @Override
    public boolean m_6084_() { return super.m_6084_() && health > 0; } // isAlive

    public LivingEntity m_21188_() { return lastHurtByMob; } // getLastHurtByMob

    public int m_21213_() { return lastHurtByMobTimestamp; } // getLastHurtByMobTimestamp

    /**
     * Hurt: LivingAttackEvent, LivingHurtEvent and LivingDamageEvent in order (each may cancel or change the
     * amount), then the health drops; at zero health LivingDeathEvent (cancelled: the entity survives) and death.
     */
    public boolean m_6469_(DamageSource source, float amount) { // hurt
        // No invulnerability window, armor, resistance or absorption lowers the amount here,
        // unlike Minecraft.
        if (m_9236_().f_46443_ || m_213877_() || dead || health <= 0) return false;
        if (MinecraftForge.EVENT_BUS.post(new LivingAttackEvent(this, source, amount))) return false;
        LivingHurtEvent hurt = new LivingHurtEvent(this, source, amount);
        if (MinecraftForge.EVENT_BUS.post(hurt) || hurt.getAmount() <= 0) return false;
        LivingDamageEvent damage = new LivingDamageEvent(this, source, hurt.getAmount());
        if (MinecraftForge.EVENT_BUS.post(damage) || damage.getAmount() <= 0) return false;
        if (source.m_7639_() instanceof LivingEntity attacker) {
            lastHurtByMob = attacker;
            lastHurtByMobTimestamp = f_19797_;
        }
        m_21153_(health - damage.getAmount());
        if (health <= 0) m_6667_(source);
        return true;
    }

    /** Death: LivingDeathEvent may cancel it; otherwise LivingDropsEvent and the entity leaves its level. */
    public void m_6667_(DamageSource source) { // die
        if (dead) return;
        if (MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(this, source))) {
            if (health <= 0) health = 1;
            return;
        }
        dead = true;
        // The drops list is always empty here, and removeAfterDeath takes the entity out at once;
        // Minecraft fills the list with loot and equipment and removes a dead mob after its death
        // animation.
        MinecraftForge.EVENT_BUS.post(new LivingDropsEvent(this, source, new ArrayList<>()));
        removeAfterDeath();
    }

    protected void removeAfterDeath() { m_146870_(); }

    // effects
    public boolean m_21023_(MobEffect effect) { return effects.containsKey(effect); } // hasEffect

    public MobEffectInstance m_21124_(MobEffect effect) { return effects.get(effect); } // getEffect

    /** Adds the effect, or lets a stronger or longer one update the running instance. */
    public boolean m_147207_(MobEffectInstance instance, Entity source) { // addEffect
        MobEffectInstance current = effects.get(instance.m_19544_());
        if (current == null) {
            effects.put(instance.m_19544_(), instance);
            return true;
        }
        return current.m_19558_(instance);
    }

    public void m_147215_(MobEffectInstance instance, Entity source) { // forceAddEffect
        effects.put(instance.m_19544_(), instance);
    }

    public MobEffectInstance m_6234_(MobEffect effect) { return effects.remove(effect); } // removeEffectNoUpdate

    public boolean m_21195_(MobEffect effect) { // removeEffect
        MobEffectInstance removed = m_6234_(effect);
        if (removed != null) effect.onRemoved(this, removed.m_19564_());
        return removed != null;
    }

    public boolean m_142582_(Entity other) { // hasLineOfSight
        if (other.m_9236_() != m_9236_()) return false;
        Vec3 from = m_146892_(), to = other.m_146892_();
        if (from.m_82557_(to) > 128 * 128) return false;
        return m_9236_().m_45547_(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this))
                .m_6662_() == HitResult.Type.MISS;
    }

    /** A tick: LivingTickEvent (cancelled: nothing else runs), motion, effect time and the AI step. */
    @Override
    public void m_8119_() { // tick
        if (MinecraftForge.EVENT_BUS.post(new LivingEvent.LivingTickEvent(this))) return;
        if (!(this instanceof net.minecraft.world.entity.player.Player)) {
            Vec3 motion = m_20184_();
            m_20256_(new Vec3(motion.f_82479_, (motion.f_82480_ - 0.08) * 0.98, motion.f_82481_));
            super.m_8119_();
        } else {
            f_19797_++;
        }
        // An expired effect is dropped without onRemoved or an expiry event, unlike Minecraft,
        // which removes its attribute changes and posts MobEffectEvent.Expired.
        for (MobEffectInstance instance : new ArrayList<>(effects.values()))
            if (!instance.m_19552_(this, () -> {})) effects.remove(instance.m_19544_(), instance);
        if (health > m_21233_()) health = m_21233_();
        if (!m_9236_().f_46443_ && m_6084_()) m_8024_();
    }

    protected void m_8024_() {} // serverAiStep

    /**
     * Only health is added here; Minecraft also saves active effects and attributes.
     */
    @Override
    public CompoundTag m_20240_(CompoundTag tag) {
        super.m_20240_(tag);
        tag.m_128350_("Health", health);
        return tag;
    }

    @Override
    public void m_20258_(CompoundTag tag) {
        super.m_20258_(tag);
        if (tag.m_128441_("Health")) health = tag.m_128457_("Health");
    }
}
