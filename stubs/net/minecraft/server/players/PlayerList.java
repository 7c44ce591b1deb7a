// Stand-in for Minecraft's PlayerList: the online players, by UUID and name, and the operator levels.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.server.level.ServerPlayer;

public class PlayerList {
    private final List<ServerPlayer> players = new ArrayList<>();
    private final Map<UUID, Integer> ops = new HashMap<>();

    public List<ServerPlayer> m_11314_() { return players; } // getPlayers

    public ServerPlayer m_11259_(UUID id) { // getPlayer
        for (ServerPlayer player : players) if (player.m_20148_().equals(id)) return player;
        return null;
    }

    public ServerPlayer m_11255_(String name) { // getPlayerByName
        for (ServerPlayer player : players) if (player.m_36316_().getName().equalsIgnoreCase(name)) return player;
        return null;
    }

    /** Operator level of a player, 0 when not an operator. */
    public int opLevel(UUID id) { return ops.getOrDefault(id, 0); }

    public void setOp(UUID id, int level) {
        if (level <= 0) ops.remove(id); else ops.put(id, level);
    }
}
