// Stand-in for Forge's PacketDistributor: picks which clients a server packet goes to.
package net.minecraftforge.network;

import java.util.function.Supplier;

import net.minecraft.server.level.ServerPlayer;

public class PacketDistributor<T> {
    /** One player's client. */
    public static final PacketDistributor<ServerPlayer> PLAYER = new PacketDistributor<>();

    public PacketTarget with(Supplier<T> input) { return new PacketTarget(input); }

    public static class PacketTarget {
        private final Supplier<?> input;

        PacketTarget(Supplier<?> input) { this.input = input; }

        /** The player this target names. */
        public ServerPlayer player() { return (ServerPlayer) input.get(); }
    }
}
