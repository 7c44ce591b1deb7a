// Stand-in for Minecraft's DamageSources: makes damage sources of a level by type key, with the damage-type tags.
package net.minecraft.world.damagesource;

import java.util.Map;
import java.util.Set;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Explosion;

/**
 * A fixed table stands in for the damage-type tags, and each source gets a new DamageType named by
 * its key's path, unlike Minecraft, which takes the registered type from the level's registry.
 */
public class DamageSources {
    private static final Map<TagKey<DamageType>, Set<ResourceKey<DamageType>>> TAGS = Map.of(
            DamageTypeTags.f_268738_, Set.of(key("fell_out_of_world"), key("generic_kill")));

    static boolean inTag(TagKey<DamageType> tag, ResourceKey<DamageType> key) {
        return TAGS.getOrDefault(tag, Set.of()).contains(key);
    }

    private static ResourceKey<DamageType> key(String path) {
        return ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation("minecraft", path));
    }

    /** A source of the given damage type (vanilla or a mod's key). */
    public DamageSource source(ResourceKey<DamageType> type, Entity direct, Entity causing) {
        DamageType value = new DamageType(type.m_135782_().m_135815_());
        return new DamageSource(Holder.m_205706_(type, value), direct, causing);
    }

    public DamageSource m_269075_(Player attacker) { return source(key("player_attack"), attacker, attacker); } // playerAttack

    public DamageSource m_269333_(LivingEntity attacker) { return source(key("mob_attack"), attacker, attacker); } // mobAttack

    public DamageSource m_269093_(Explosion explosion) { // explosion
        Entity by = explosion.m_253049_();
        return source(key(by != null ? "player_explosion" : "explosion"), by, by);
    }
}
