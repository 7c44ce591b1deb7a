// Stand-in for the quirk mod's capability registry: quirk data kept per entity UUID, so a client player with the same UUID sees the same data.
package com.kujira.mhc.variable;

import com.kujira.mhc.variable.entity.EntityData;
import com.kujira.mhc.variable.entity.IEntityData;
import com.kujira.mhc.variable.entity.IPlayerData;
import com.kujira.mhc.variable.entity.PlayerCap;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public final class CapabilityRegistry {
    private static final Map<UUID, IEntityData> ENTITIES = new ConcurrentHashMap<>();
    private static final Map<UUID, IPlayerData> PLAYERS = new ConcurrentHashMap<>();

    private CapabilityRegistry() {}

    /** Every living entity has entity data; it is made on first use. */
    public static Optional<IEntityData> getData(LivingEntity entity) { return Optional.of(get(entity)); }

    /** Only players have player data. */
    public static Optional<IPlayerData> getData2(LivingEntity entity) {
        return entity instanceof Player player ? Optional.of(playerget(player)) : Optional.empty();
    }

    public static IEntityData get(LivingEntity entity) { return ENTITIES.computeIfAbsent(entity.m_20148_(), id -> new EntityData(entity)); }

    public static IPlayerData playerget(Player player) { return PLAYERS.computeIfAbsent(player.m_20148_(), id -> new PlayerCap(player)); }

    /** Forgets the data of an entity; the host calls it after saving a leaving player. */
    public static void discard(UUID id) { ENTITIES.remove(id); PLAYERS.remove(id); }

    public static final class EventHandler {
        private EventHandler() {}

        /** Both sides read the same UUID-keyed objects, so the player needs no packet. */
        public static void syncPlayerCap(Player player) {}
    }
}
