// Stand-in for Minecraft's LocalPlayer: the client's copy of one server player, with its UUID, level, position, view and tick count.
package net.minecraft.client.player;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.player.Player;

public class LocalPlayer extends Player {
    private final ServerPlayer serverPlayer;

    public LocalPlayer(ServerPlayer serverPlayer) {
        super(serverPlayer.m_9236_(), serverPlayer.m_36316_());
        this.serverPlayer = serverPlayer;
        sync();
    }

    /** The server player this client player shows. */
    public ServerPlayer serverPlayer() {
        return serverPlayer;
    }

    /** Takes over what the server last sent: level, position, view direction and tick count. */
    public void sync() {
        setLevel(serverPlayer.m_9236_());
        m_6034_(serverPlayer.m_20185_(), serverPlayer.m_20186_(), serverPlayer.m_20189_());
        m_146922_(serverPlayer.m_146908_());
        m_146926_(serverPlayer.m_146909_());
        f_19797_ = serverPlayer.f_19797_;
    }

    // health, game mode and effects as the server reports them
    @Override
    public boolean m_6084_() { return serverPlayer.m_6084_(); }

    @Override
    public boolean m_5833_() { return serverPlayer.m_5833_(); }

    @Override
    public boolean m_21023_(MobEffect effect) { return serverPlayer.m_21023_(effect); }

    /** displayClientMessage: shown to the same player as a server message would be. */
    @Override
    public void m_5661_(Component message, boolean actionBar) {
        // The message goes to the server player here; Minecraft's LocalPlayer shows it in the
        // client's own chat.
        serverPlayer.m_5661_(message, actionBar);
    }
}
