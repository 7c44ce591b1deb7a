// Stand-in for Forge's NetworkEvent: the Context a packet handler gets (sender, direction, main-thread work).
package net.minecraftforge.network;

import java.util.Queue;

import net.minecraft.server.level.ServerPlayer;

public class NetworkEvent {
    public static class Context {
        private final NetworkDirection direction;
        private final ServerPlayer sender;
        private final Queue<Runnable> mainThread;
        private boolean packetHandled;

        public Context(NetworkDirection direction, ServerPlayer sender, Queue<Runnable> mainThread) {
            this.direction = direction;
            this.sender = sender;
            this.mainThread = mainThread;
        }

        public NetworkDirection getDirection() { return direction; }

        /** The player who sent the packet on the server side; null on the client side. */
        public ServerPlayer getSender() { return sender; }

        /** Runs the work on the receiving side's main thread, in its next queue drain. */
        public void enqueueWork(Runnable work) { mainThread.add(work); }

        public void setPacketHandled(boolean handled) { packetHandled = handled; }

        public boolean getPacketHandled() { return packetHandled; }
    }
}
