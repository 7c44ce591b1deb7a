// Stand-in for Minecraft's AttributeInstance: an entity's base value and modifiers for one attribute, and the value they give.
package net.minecraft.world.entity.ai.attributes;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

public class AttributeInstance {
    private final Attribute attribute;
    private final Consumer<AttributeInstance> onDirty;
    /**
     * One map holds every modifier; Minecraft also tracks which ones are permanent, which this
     * stub does not.
     */
    private final Map<UUID, AttributeModifier> modifiers = new LinkedHashMap<>();
    private double baseValue;

    public AttributeInstance(Attribute attribute, Consumer<AttributeInstance> onDirty) {
        this.attribute = attribute;
        this.onDirty = onDirty;
        this.baseValue = attribute.m_22082_();
    }

    public AttributeInstance(Attribute attribute) { this(attribute, changed -> {}); }

    public double m_22115_() { return baseValue; } // getBaseValue

    public void m_22100_(double value) { // setBaseValue
        if (value == baseValue) return;
        baseValue = value;
        onDirty.accept(this);
    }

    public Set<AttributeModifier> m_22122_() { return Set.copyOf(modifiers.values()); } // getModifiers

    public AttributeModifier m_22111_(UUID id) { return modifiers.get(id); } // getModifier

    public void m_22118_(AttributeModifier modifier) { // addPermanentModifier
        if (modifiers.putIfAbsent(modifier.m_22209_(), modifier) != null) throw new IllegalArgumentException("Modifier is already applied on this attribute!");
        onDirty.accept(this);
    }

    public void m_22120_(UUID id) { if (modifiers.remove(id) != null) onDirty.accept(this); } // removeModifier

    /** replaceFrom: takes the other instance's base value and modifiers. */
    public void m_22102_(AttributeInstance other) {
        baseValue = other.baseValue;
        modifiers.clear();
        modifiers.putAll(other.modifiers);
        onDirty.accept(this);
    }

    /**
     * Recomputed on every call in this stub, where Minecraft caches the value until the instance
     * is marked dirty.
     */
    public double m_22135_() { // getValue
        double value = baseValue;
        for (AttributeModifier m : modifiers.values())
            if (m.m_22217_() == AttributeModifier.Operation.ADDITION) value += m.m_22218_();
        double result = value;
        for (AttributeModifier m : modifiers.values())
            if (m.m_22217_() == AttributeModifier.Operation.MULTIPLY_BASE) result += value * m.m_22218_();
        for (AttributeModifier m : modifiers.values())
            if (m.m_22217_() == AttributeModifier.Operation.MULTIPLY_TOTAL) result *= 1 + m.m_22218_();
        return attribute.m_6740_(result);
    }
}
