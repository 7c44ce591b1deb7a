// Stand-in for Minecraft's DefaultAttributes: the attribute set of each living entity type, filled from EntityAttributeCreationEvent.
package net.minecraft.world.entity.ai.attributes;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;

public final class DefaultAttributes {
    static final Map<EntityType<? extends LivingEntity>, AttributeSupplier> SUPPLIERS = new HashMap<>();

    private DefaultAttributes() {}

    public static void put(EntityType<? extends LivingEntity> type, AttributeSupplier supplier) { SUPPLIERS.put(type, supplier); }

    public static AttributeSupplier m_22297_(EntityType<? extends LivingEntity> type) { return SUPPLIERS.get(type); } // getSupplier

    /** The live map, which LivingEntity.DEFAULT_ATTRIBUTES also names. */
    public static Map<EntityType<? extends LivingEntity>, AttributeSupplier> map() { return SUPPLIERS; }
}
