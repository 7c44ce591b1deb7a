// Stand-in for Minecraft's MinecraftServer: the world folder, three levels, players and commands, with the host's join/leave/tick actions.
package net.minecraft.server;

import com.kujira.mhc.variable.CapabilityRegistry;
import com.mojang.authlib.GameProfile;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.network.simple.SimpleChannel;

public class MinecraftServer {
    private static final String CAPABILITY = "mhc:entity_stats";
    /** Where every console-visible line goes. */
    public PrintStream out = System.out;
    private final Path world;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList();
    private final Commands commands = new Commands();
    private int tickCount;

    public MinecraftServer(Path serverFolder) {
        this.world = serverFolder.resolve("world");
        try {
            Files.createDirectories(world.resolve("data"));
            Files.createDirectories(world.resolve("playerdata"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        levels.put(Level.f_46428_, new ServerLevel(this, Level.f_46428_, world.resolve("data").toFile()));
        levels.put(Level.f_46429_, new ServerLevel(this, Level.f_46429_, world.resolve("DIM-1/data").toFile()));
        levels.put(Level.f_46430_, new ServerLevel(this, Level.f_46430_, world.resolve("DIM1/data").toFile()));
    }

    public Path m_129843_(LevelResource resource) { return world.resolve(resource.m_78187_()).normalize(); } // getWorldPath

    public ServerLevel m_129783_() { return levels.get(Level.f_46428_); } // overworld

    public Iterable<ServerLevel> m_129785_() { return levels.values(); } // getAllLevels

    public PlayerList m_6846_() { return playerList; } // getPlayerList

    public int m_129921_() { return tickCount; } // getTickCount

    public boolean m_129799_() { return true; } // isPvpAllowed: PvP is on, as in a default server.properties

    public Commands m_129892_() { return commands; } // getCommands

    public int m_129944_(GameProfile profile) { return playerList.opLevel(profile.getId()); } // getProfilePermissions

    /** The console's command source: "Server" with permission level 4. */
    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, null, "Server", 4);
    }

    // host actions

    /** A player connects with an offline-mode UUID; the player file is loaded, then PlayerLoggedInEvent. */
    public ServerPlayer join(String name) {
        ServerPlayer online = playerList.m_11255_(name);
        // A second join under an online name returns the same player here. Minecraft instead
        // disconnects the existing player with that UUID and logs the new one in.
        if (online != null) return online;
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        ServerPlayer player = new ServerPlayer(this, m_129783_(), new GameProfile(id, name));
        File file = playerFile(id);
        CompoundTag saved = null;
        if (file.exists()) {
            try {
                saved = NbtIo.m_128937_(file);
            } catch (IOException e) {
                throw new UncheckedIOException("Unreadable player file " + file.getName(), e);
            }
            ServerLevel level = null;
            for (ServerLevel candidate : levels.values())
                if (candidate.m_46472_().m_135782_().toString().equals(saved.m_128461_("Dimension"))) level = candidate;
            player.setLevel(level != null ? level : m_129783_());
            player.m_20258_(saved);
        } else {
            player.m_6034_(0.5, Level.GROUND_TOP + 1, 0.5);
        }
        if (saved != null && saved.m_128469_("ForgeCaps").m_128441_(CAPABILITY)) {
            CompoundTag caps = saved.m_128469_("ForgeCaps").m_128469_(CAPABILITY);
            CapabilityRegistry.getData(player).ifPresent(data -> data.deserializeNBT(caps));
        }
        playerList.m_11314_().add(player);
        player.m_9236_().m_7967_(player);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        dropDisconnected();
        return player;
    }

    /** PlayerLoggedOutEvent, then the player file is saved and the player leaves its level. */
    public void leave(ServerPlayer player) {
        if (!playerList.m_11314_().contains(player)) return;
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        savePlayer(player);
        playerList.m_11314_().remove(player);
        player.m_9236_().removeEntity(player);
        CapabilityRegistry.discard(player.m_20148_());
    }

    private void dropDisconnected() {
        for (ServerPlayer player : new ArrayList<>(playerList.m_11314_()))
            if (player.f_8906_.disconnected()) leave(player);
    }

    /** One server tick: network queue, ServerTickEvent START, each player's tick, each level's entity ticks, END. */
    public void tick() {
        SimpleChannel.drainServer();
        dropDisconnected();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START, this));
        tickCount++;
        for (ServerPlayer player : new ArrayList<>(playerList.m_11314_())) {
            if (!playerList.m_11314_().contains(player)) continue;
            MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.START, player));
            if (player.m_6084_()) player.m_8119_();
            MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, player));
        }
        for (ServerLevel level : levels.values()) level.tick();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, this));
        dropDisconnected();
    }

    /** A dead (or returning) player is replaced by a new one at the spawn: PlayerEvent.Clone, then PlayerRespawnEvent. */
    public ServerPlayer respawn(ServerPlayer dead) {
        boolean wasDeath = !dead.m_6084_();
        // The new player always starts in the overworld at this fixed spot. Minecraft uses the
        // player's respawn position and dimension, such as a bed or anchor, when it has one.
        ServerPlayer fresh = new ServerPlayer(this, m_129783_(), dead.m_36316_());
        fresh.m_6034_(0.5, Level.GROUND_TOP + 1, 0.5);
        fresh.m_143403_(dead.gameMode());
        // Only the game mode and the PlayerPersisted tag carry over here. Minecraft's restoreFrom
        // also copies state such as the ender chest contents, and the whole inventory and health
        // when the respawn is not after a death.
        if (dead.getPersistentData().m_128441_("PlayerPersisted"))
            fresh.getPersistentData().m_128365_("PlayerPersisted", dead.getPersistentData().m_128469_("PlayerPersisted").m_6426_());
        int index = playerList.m_11314_().indexOf(dead);
        if (index >= 0) playerList.m_11314_().set(index, fresh); else playerList.m_11314_().add(fresh);
        dead.m_9236_().removeEntity(dead);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.Clone(fresh, dead, wasDeath));
        m_129783_().m_7967_(fresh);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(fresh, false));
        return fresh;
    }

    /** Moves a player, into another level when it differs (PlayerChangedDimensionEvent). */
    public void changeDimension(ServerPlayer player, ServerLevel to, double x, double y, double z) {
        Level from = player.m_9236_();
        if (from == to) {
            player.m_6034_(x, y, z);
            return;
        }
        from.removeEntity(player);
        player.m_6034_(x, y, z);
        to.m_7967_(player);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerChangedDimensionEvent(player, from.m_46472_(), to.m_46472_()));
    }

    /** Writes dirty saved data of every level and every online player's file. */
    public void saveAll() {
        for (ServerLevel level : levels.values()) level.m_8895_().m_78151_();
        for (ServerPlayer player : playerList.m_11314_()) savePlayer(player);
    }

    public void setOp(ServerPlayer player, int level) { playerList.setOp(player.m_20148_(), level); }

    private File playerFile(UUID id) { return world.resolve("playerdata").resolve(id + ".dat").toFile(); }

    private void savePlayer(ServerPlayer player) {
        CompoundTag root = player.m_20240_(new CompoundTag());
        CompoundTag caps = new CompoundTag();
        CapabilityRegistry.getData(player).ifPresent(data -> caps.m_128365_(CAPABILITY, data.serializeNBT()));
        root.m_128365_("ForgeCaps", caps);
        try {
            NbtIo.m_128944_(root, playerFile(player.m_20148_()));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
