// Stand-in for Minecraft's ClientPacketListener: the client's connection, which sends chat commands as its player.
package net.minecraft.client.multiplayer;

import net.minecraft.server.level.ServerPlayer;

public class ClientPacketListener {
    private final ServerPlayer player;

    public ClientPacketListener(ServerPlayer player) {
        this.player = player;
    }

    /** sendCommand: the command text without its slash, run on the server as the player. */
    public void m_246623_(String command) {
        // This runs the command at once; Minecraft sends it to the server as a packet.
        player.m_20194_().m_129892_().performPrefixedCommand(player.m_20203_(), command);
    }
}
