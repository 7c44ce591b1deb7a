// Stand-in for Forge's SpawnPlacementRegisterEvent: mod-bus event where mods set an entity type's natural spawn rule.
package net.minecraftforge.event.entity;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.eventbus.api.Event;

public class SpawnPlacementRegisterEvent extends Event {
    /** How a registered rule combines with the one the type already has. */
    public enum Operation {
        /** The new rule replaces any earlier one. */
        REPLACE
    }

    public <T extends Entity> void register(EntityType<T> entityType, SpawnPlacements.Type placementType, Heightmap.Types heightmap,
            SpawnPlacements.SpawnPredicate<T> predicate, Operation operation) {
        SpawnPlacements.m_21754_(entityType, placementType, heightmap, predicate);
    }
}
