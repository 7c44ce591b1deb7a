// Stand-in for Minecraft's ServerPlayer: a connected player with chat output, game mode, permissions and its server.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;

public class ServerPlayer extends Player {
    public final MinecraftServer f_8924_; // server
    public ServerGamePacketListenerImpl f_8906_; // connection
    /** Every chat and action-bar line this player was sent, as printed on the server output. */
    public final List<String> chat = new ArrayList<>();
    private GameType gameMode = GameType.SURVIVAL;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
        this.f_8924_ = server;
        this.f_8906_ = new ServerGamePacketListenerImpl(this);
    }

    public ServerLevel m_284548_() { return (ServerLevel) m_9236_(); } // serverLevel

    @Override
    public void m_213846_(Component message) { // sendSystemMessage
        // Each message is recorded in chat and printed on the server output, rather than sent over
        // the connection to a client as in Minecraft.
        show("[to " + m_36316_().getName() + "] " + message.consoleString());
    }

    @Override
    public void m_5661_(Component message, boolean actionBar) { // displayClientMessage
        if (actionBar) show("[actionbar " + m_36316_().getName() + "] " + message.consoleString());
        else m_213846_(message);
    }

    private void show(String line) {
        chat.add(line);
        f_8924_.out.println(line);
    }

    /** A command source for this player, with its operator level. */
    public CommandSourceStack m_20203_() { // createCommandSourceStack
        return new CommandSourceStack(f_8924_, this, m_36316_().getName(), f_8924_.m_129944_(m_36316_()));
    }

    public GameType gameMode() { return gameMode; }

    public boolean m_143403_(GameType mode) { // setGameMode
        if (mode == gameMode) return false;
        gameMode = mode;
        return true;
    }

    @Override
    public boolean m_5833_() { return gameMode == GameType.SPECTATOR; } // isSpectator

    @Override
    public boolean m_7500_() { return gameMode == GameType.CREATIVE; } // isCreative

    @Override
    public boolean m_7099_(Player other) { return f_8924_.m_129799_() && super.m_7099_(other); } // canHarmPlayer

    @Override
    public CompoundTag m_20240_(CompoundTag tag) {
        super.m_20240_(tag);
        tag.m_128359_("Dimension", m_9236_().m_46472_().m_135782_().toString());
        // The game mode is saved by its enum name here, where Minecraft stores its numeric id. On
        // load, a missing or unknown name leaves the mode unchanged.
        tag.m_128359_("playerGameType", gameMode.name());
        return tag;
    }

    @Override
    public void m_20258_(CompoundTag tag) {
        super.m_20258_(tag);
        try { gameMode = GameType.valueOf(tag.m_128461_("playerGameType")); } catch (IllegalArgumentException ignored) { }
    }
}
