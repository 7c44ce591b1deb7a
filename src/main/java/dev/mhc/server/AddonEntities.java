/*
 * Registers one extra monster entity type under its own namespace and connects it to the mod event
 * bus. register(bus) attaches the deferred register first and then the attribute and
 * spawn-placement listeners. Both listeners resolve REGULAR_HERO, so they depend on the registry
 * having already filled it.
 */
package dev.mhc.server;

import com.kujira.mhc.entity.Hero.Student.ClassA.Student_Iida;
import com.kujira.mhc.entity.MHCEntity;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.event.entity.SpawnPlacementRegisterEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegistryObject;

public final class AddonEntities {
    /**
     * Entries exist only once register(bus) has attached this register to the bus and the registry
     * event has fired.
     */
    private static final DeferredRegister<EntityType<?>> TYPES = DeferredRegister
            .create(Registries.f_256939_, "mhc_server_control");
    public static final RegistryObject<EntityType<RegularHero>> REGULAR_HERO = TYPES.register("regular_hero",
            () -> EntityType.Builder.m_20704_(RegularHero::new, MobCategory.MONSTER).m_20699_(0.6f, 1.95f)
                    .m_20702_(8).m_20717_(3).m_20712_("mhc_server_control:regular_hero"));

    private AddonEntities() {
    }

    public static void register(IEventBus bus) {
        TYPES.register(bus);
        bus.addListener(AddonEntities::attributes);
        bus.addListener(AddonEntities::placements);
    }

    private static void attributes(EntityAttributeCreationEvent event) {
        // Reuses the existing student entity's attribute set rather than defining new values.
        event.put(REGULAR_HERO.get(), Student_Iida.setAttributes());
    }

    private static void placements(SpawnPlacementRegisterEvent event) {
        event.register(REGULAR_HERO.get(), SpawnPlacements.Type.ON_GROUND,
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                (type, world, reason, pos, random) -> NpcSpawns.regularNaturalEnabled(world.m_6018_())
                        && MHCEntity.checkVillainSpawnRules(type, world, reason, pos, random),
                SpawnPlacementRegisterEvent.Operation.REPLACE);
    }
}
