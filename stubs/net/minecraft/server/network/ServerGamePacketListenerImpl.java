// Stand-in for Minecraft's ServerGamePacketListenerImpl: a player's connection, which can disconnect the player.
package net.minecraft.server.network;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
    public final ServerPlayer f_9743_; // player
    private Component disconnectReason;

    public ServerGamePacketListenerImpl(ServerPlayer player) {
        this.f_9743_ = player;
    }

    /** Prints the reason; the server drops the player when it next handles connections. */
    public void m_9942_(Component reason) { // disconnect
        // Only records and prints; Minecraft also sends a disconnect packet.
        if (disconnectReason != null) return;
        disconnectReason = reason;
        f_9743_.f_8924_.out.println("[disconnect " + f_9743_.m_36316_().getName() + "] " + reason.consoleString());
    }

    public boolean disconnected() { return disconnectReason != null; }
}
