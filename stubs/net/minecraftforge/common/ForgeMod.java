// Stand-in for Forge's ForgeMod: the attributes Forge adds to living entities (reach and step height).
package net.minecraftforge.common;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.RangedAttribute;
import net.minecraftforge.registries.RegistryObject;

public class ForgeMod {
    public static final RegistryObject<Attribute> ENTITY_REACH = attribute("entity_reach", 3.0D, 0.0D, 1024.0D);
    public static final RegistryObject<Attribute> BLOCK_REACH = attribute("block_reach", 4.5D, 0.0D, 1024.0D);
    public static final RegistryObject<Attribute> STEP_HEIGHT_ADDITION = attribute("step_height_addition", 0.0D, -512.0D, 512.0D);

    /**
     * Forge also marks these attributes syncable so their values reach clients; the attributes
     * built here are not so marked.
     */
    private static RegistryObject<Attribute> attribute(String name, double defaultValue, double min, double max) {
        return RegistryObject.of(new ResourceLocation("forge", name), new RangedAttribute("forge." + name, defaultValue, min, max));
    }
}
