// Stand-in for Minecraft's MobEffect: an effect kind; each gets a numeric id in creation order, used when instances are saved.
package net.minecraft.world.effect;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

public class MobEffect {
    private static final List<MobEffect> BY_ID = new ArrayList<>();
    private final MobEffectCategory category;
    private final int color;
    final int id;

    public MobEffect(MobEffectCategory category, int color) {
        this.category = category;
        this.color = color;
        synchronized (BY_ID) {
            id = BY_ID.size();
            BY_ID.add(this);
        }
    }

    static MobEffect byId(int id) {
        synchronized (BY_ID) {
            return id >= 0 && id < BY_ID.size() ? BY_ID.get(id) : null;
        }
    }

    /** Called when the effect is removed from an entity (where Minecraft removes an effect's attribute changes). */
    public void onRemoved(LivingEntity entity, int amplifier) {}

    /** getAttributeModifiers: effects here carry none. */
    public Map<Attribute, AttributeModifier> m_19485_() { return Map.of(); }

    @Override public String toString() { return "MobEffect#" + id + "(" + category + ", " + Integer.toHexString(color) + ")"; }
}
