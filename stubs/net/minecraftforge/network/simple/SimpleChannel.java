// Stand-in for Forge's SimpleChannel: indexed messages, encoded to bytes and decoded on the other side of this one process, handled on that side's main thread.
package net.minecraftforge.network.simple;

import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import com.mojang.logging.LogUtils;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;
import org.slf4j.Logger;

public class SimpleChannel {
    private static final Logger LOGGER = LogUtils.getLogger();
    /** The main-thread queues of the two sides: packets arrive here and handlers' work runs here. */
    private static final Queue<Runnable> SERVER = new ConcurrentLinkedQueue<>(), CLIENT = new ConcurrentLinkedQueue<>();

    private final ResourceLocation name;
    private final String version;
    private final boolean accepted;
    private final Map<Integer, Message<?>> byIndex = new ConcurrentHashMap<>();
    private final Map<Class<?>, Message<?>> byType = new ConcurrentHashMap<>();

    private record Message<M>(int index, Class<M> type, NetworkDirection direction, BiConsumer<M, FriendlyByteBuf> encoder,
            Function<FriendlyByteBuf, M> decoder, BiConsumer<M, Supplier<NetworkEvent.Context>> consumer) {}

    public SimpleChannel(ResourceLocation name, String version, boolean accepted) {
        this.name = name;
        this.version = version;
        this.accepted = accepted;
    }

    public <M> MessageBuilder<M> messageBuilder(Class<M> type, int index, NetworkDirection direction) {
        return new MessageBuilder<>(type, index, direction);
    }

    public class MessageBuilder<M> {
        private final Class<M> type;
        private final int index;
        private final NetworkDirection direction;
        private BiConsumer<M, FriendlyByteBuf> encoder;
        private Function<FriendlyByteBuf, M> decoder;
        private BiConsumer<M, Supplier<NetworkEvent.Context>> consumer;

        MessageBuilder(Class<M> type, int index, NetworkDirection direction) {
            this.type = type;
            this.index = index;
            this.direction = direction;
        }

        public MessageBuilder<M> encoder(BiConsumer<M, FriendlyByteBuf> value) { encoder = value; return this; }

        public MessageBuilder<M> decoder(Function<FriendlyByteBuf, M> value) { decoder = value; return this; }

        /** The handler runs on the receiving side's main thread, and the packet counts as handled. */
        public MessageBuilder<M> consumerMainThread(BiConsumer<M, Supplier<NetworkEvent.Context>> handler) {
            consumer = (message, context) -> {
                context.get().enqueueWork(() -> handler.accept(message, context));
                context.get().setPacketHandled(true);
            };
            return this;
        }

        public void add() {
            if (index < 0 || index > 255) throw new IllegalArgumentException("Message index " + index + " out of range on " + name);
            Message<M> message = new Message<>(index, type, direction, encoder, decoder, consumer);
            Message<?> old = byIndex.put(index, message);
            if (old != null) byType.remove(old.type());
            byType.put(type, message);
        }
    }

    /** Client side: sends to the server as the player the client plays. Dropped when the client is not in a world. */
    public <M> void sendToServer(M message) {
        LocalPlayer local = Minecraft.m_91087_().f_91074_;
        if (local == null) { LOGGER.warn("Dropped {} on {}: the client is not connected", message.getClass().getSimpleName(), name); return; }
        transmit(message, NetworkDirection.PLAY_TO_SERVER, local.serverPlayer());
    }

    /** Server side: sends to the target's client, which receives it only while it plays that player. */
    public <M> void send(PacketDistributor.PacketTarget target, M message) {
        ServerPlayer player = target.player();
        LocalPlayer local = Minecraft.m_91087_().f_91074_;
        if (local == null || local.serverPlayer() != player) return; // that player's client is not this process
        transmit(message, NetworkDirection.PLAY_TO_CLIENT, null);
    }

    @SuppressWarnings("unchecked")
    private <M> void transmit(M message, NetworkDirection direction, ServerPlayer sender) {
        // Forge checks protocol versions once, in the connection handshake, and refuses the
        // connection on a mismatch. This stub has no handshake, so it checks on every send and
        // drops only that message, with a warning.
        if (!accepted) { LOGGER.warn("Dropped {}: channel {} refused protocol version {}", message.getClass().getSimpleName(), name, version); return; }
        Message<M> codec = (Message<M>) byType.get(message.getClass());
        if (codec == null) throw new IllegalArgumentException("Unregistered message " + message.getClass().getName() + " on channel " + name);
        ByteBuf wire = Unpooled.buffer();
        FriendlyByteBuf buffer = new FriendlyByteBuf(wire);
        buffer.m_130130_(codec.index());
        codec.encoder().accept(message, buffer);
        byte[] bytes = new byte[wire.readableBytes()];
        wire.readBytes(bytes);
        Queue<Runnable> receiver = direction == NetworkDirection.PLAY_TO_SERVER ? SERVER : CLIENT;
        // In Forge the packet is decoded on the network thread, and only the consumerMainThread
        // work reaches the main thread. Here the decoding and the handler both run inside the
        // drain of the receiving queue. The work they enqueue goes onto that same queue, so
        // drain's loop runs it before it returns.
        receiver.add(() -> receive(bytes, direction, sender, receiver));
    }

    private void receive(byte[] bytes, NetworkDirection direction, ServerPlayer sender, Queue<Runnable> mainThread) {
        FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.wrappedBuffer(bytes));
        Object message;
        Message<?> codec;
        try {
            codec = byIndex.get(buffer.m_130242_());
            if (codec == null) throw new IllegalArgumentException("unknown message index");
            if (codec.direction() != direction) throw new IllegalArgumentException(codec.type().getSimpleName() + " is not a " + direction + " message");
            message = codec.decoder().apply(buffer);
        } catch (RuntimeException failure) {
            LOGGER.error("Dropped a packet on channel {} that failed to decode: {}", name, failure.toString());
            return;
        }
        NetworkEvent.Context context = new NetworkEvent.Context(direction, sender, mainThread);
        handle(codec, message, context);
        if (!context.getPacketHandled()) LOGGER.warn("Packet {} on channel {} was not handled", codec.type().getSimpleName(), name);
    }

    @SuppressWarnings("unchecked")
    private static <M> void handle(Message<M> codec, Object message, NetworkEvent.Context context) {
        if (codec.consumer() != null) codec.consumer().accept((M) message, () -> context);
    }

    /** Server main thread (MinecraftServer.tick): receives the packets sent to the server and runs their work. */
    public static void drainServer() { drain(SERVER, "server"); }

    /** Client main thread (Minecraft.tickClient): receives the packets sent to the client and runs their work. */
    public static void drainClient() { drain(CLIENT, "client"); }

    private static void drain(Queue<Runnable> queue, String side) {
        for (Runnable task; (task = queue.poll()) != null;) {
            try {
                task.run();
            } catch (RuntimeException failure) {
                LOGGER.error("Error executing task on {}", side, failure);
            }
        }
    }
}
