// Stand-in for Minecraft's DamageSource: a damage type with the direct and the causing entity.
package net.minecraft.world.damagesource;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;

/**
 * Holds a damage type and the two entities; a tag check asks a fixed table in DamageSources,
 * unlike Minecraft, which asks the type holder's loaded tags.
 */
public class DamageSource {
    private final Holder<DamageType> type;
    private final Entity direct, causing;

    public DamageSource(Holder<DamageType> type, Entity direct, Entity causing) {
        this.type = type;
        this.direct = direct;
        this.causing = causing;
    }

    public Entity m_7639_() { return causing; } // getEntity

    public Entity m_7640_() { return direct; } // getDirectEntity

    public Holder<DamageType> m_269150_() { return type; } // typeHolder

    public boolean m_276093_(ResourceKey<DamageType> key) { return type.m_203543_().map(key::equals).orElse(false); } // is(key)

    public boolean m_269533_(TagKey<DamageType> tag) { // is(tag)
        return type.m_203543_().map(key -> DamageSources.inTag(tag, key)).orElse(false);
    }
}
