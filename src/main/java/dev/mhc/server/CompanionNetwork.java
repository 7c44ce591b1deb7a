/*
 * Creates the shared "mhc_server_control:ui" channel and the companion UI packets: a client
 * request, a stock view and a target card. register must run before any send. It first lets
 * ControlsNetwork add its ids 3–5 on the same channel, then adds ids 0–2 here. Each encoder and
 * decoder pair must write and read fields in the same order with the same string limits. Decoders
 * reject negative counts and oversized lists with IllegalArgumentException. Requests reach AfoUi
 * on the server main thread, and the client packets reach ClientAfoState only on the client dist.
 */
package dev.mhc.server;

import dev.mhc.server.client.ClientAfoState;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

public final class CompanionNetwork {
    /**
     * Both predicates accept only this exact string, so a peer reporting any other protocol string
     * is refused.
     */
    private static final String PROTOCOL = "1.0";
    /**
     * Keeping CHANNEL in a nested holder delays channel creation until it is first touched, which
     * happens during register().
     */
    private static final class Holder {
        static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
                new ResourceLocation("mhc_server_control", "ui"),
                () -> PROTOCOL, PROTOCOL::equals, PROTOCOL::equals);
    }

    /**
     * The wire form is an index into values(), as decodeRequest shows. Reordering or inserting
     * constants changes the meaning of existing indexes, so both sides must change together.
     */
    public enum Action { OPEN, REFRESH, USE, GIFT, RETURN, NEXT, PREVIOUS,
        FAVORITE_ADD, FAVORITE_REMOVE, LOADOUT_SAVE, LOADOUT_LOAD, WHEEL_USE }
    public record Request(Action action, String argument) {}
    public record Stock(String id, int copies, int moves, boolean selectable,
        boolean favorite) {}
    public record View(boolean open, boolean allowed, boolean loadoutsEnabled,
        String message, int level, String mode, String gift, int distinct,
        List<Stock> stock, List<String> loadouts, List<String> slots) {
        /**
         * The lists are copied so a View cannot change after construction. List.copyOf throws
         * NullPointerException on a null list or element.
         */
        public View { stock = List.copyOf(stock); loadouts = List.copyOf(loadouts);
            slots = List.copyOf(slots); }
    }
    public record Target(int entityId, UUID uuid, String dimension, String name,
            String primary) {
        /**
         * A placeholder target with entity id -1 and empty text fields.
         */
        public static Target empty() { return new Target(-1, new UUID(0, 0), "",
            "", ""); }
    }

    private CompanionNetwork() {}

    public static void register() {
        // ControlsNetwork uses ids 3–5 on this channel, so new ids here must avoid 0–5.
        ControlsNetwork.register(Holder.CHANNEL);
        Holder.CHANNEL.messageBuilder(Request.class, 0, NetworkDirection.PLAY_TO_SERVER)
                .encoder(CompanionNetwork::encodeRequest)
                .decoder(CompanionNetwork::decodeRequest)
                .consumerMainThread((request, context) -> {
                    var player = context.get().getSender();
                    // Packets without a sending player are dropped.
                    if (player != null) AfoUi.request(player, request);
                }).add();
        Holder.CHANNEL.messageBuilder(View.class, 1, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(CompanionNetwork::encodeView)
                .decoder(CompanionNetwork::decodeView)
                .consumerMainThread((view, context) -> DistExecutor.unsafeRunWhenOn(
                        Dist.CLIENT, () -> () -> ClientAfoState.receive(view))).add();
        Holder.CHANNEL.messageBuilder(Target.class, 2, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(CompanionNetwork::encodeTarget)
                .decoder(CompanionNetwork::decodeTarget)
                .consumerMainThread((target, context) -> DistExecutor.unsafeRunWhenOn(
                        Dist.CLIENT, () -> () -> ClientAfoState.receive(target))).add();
    }

    public static void request(Action action, String argument) {
        Holder.CHANNEL.sendToServer(new Request(action, argument));
    }

    public static void send(ServerPlayer player, View view) {
        Holder.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), view);
    }

    public static void send(ServerPlayer player, Target target) {
        Holder.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), target);
    }

    static void encodeRequest(Request value, FriendlyByteBuf buffer) {
        // The argument is limited to 128 characters, the same limit decodeRequest reads with.
        buffer.m_130068_(value.action); buffer.m_130072_(value.argument, 128);
    }

    static Request decodeRequest(FriendlyByteBuf buffer) {
        var values = Action.values();
        int index = buffer.m_130242_();
        // The index is validated before use, so a bad value raises IllegalArgumentException
        // instead of ArrayIndexOutOfBoundsException.
        if (index < 0 || index >= values.length)
            throw new IllegalArgumentException("Unknown companion UI action");
        return new Request(values[index], buffer.m_130136_(128));
    }

    static void encodeView(View value, FriendlyByteBuf buffer) {
        buffer.writeBoolean(value.open); buffer.writeBoolean(value.allowed);
        buffer.writeBoolean(value.loadoutsEnabled);
        // These limits must match decodeView: message 256, mode and gift 128, stock id 128,
        // loadout name 64, slot 160.
        buffer.m_130072_(value.message, 256); buffer.m_130130_(value.level);
        buffer.m_130072_(value.mode, 128); buffer.m_130072_(value.gift, 128);
        // The encoder does not cap list sizes, but the decoder accepts at most 256 stock rows, 64
        // loadouts and 7 slots. Views built for sending must stay within those limits, or the
        // client rejects the packet.
        buffer.m_130130_(value.distinct); buffer.m_130130_(value.stock.size());
        for (var stock : value.stock) {
            buffer.m_130072_(stock.id, 128); buffer.m_130130_(stock.copies);
            buffer.m_130130_(stock.moves); buffer.writeBoolean(stock.selectable);
            buffer.writeBoolean(stock.favorite);
        }
        buffer.m_130130_(value.loadouts.size());
        for (var name : value.loadouts) buffer.m_130072_(name, 64);
        buffer.m_130130_(value.slots.size());
        for (var slot : value.slots) buffer.m_130072_(slot, 160);
    }

    static View decodeView(FriendlyByteBuf buffer) {
        boolean open = buffer.readBoolean(), allowed = buffer.readBoolean();
        boolean loadoutsEnabled = buffer.readBoolean();
        String message = buffer.m_130136_(256); int level = positive(buffer.m_130242_());
        String mode = buffer.m_130136_(128), gift = buffer.m_130136_(128);
        int distinct = positive(buffer.m_130242_());
        var stock = new ArrayList<Stock>();
        int rows = size(buffer, 256);
        // The loop body runs exactly rows times, for example 2 then 1 when rows is 2. Java
        // evaluates constructor arguments left to right, so the reads follow the write order: id,
        // copies, moves, selectable, favorite.
        while (rows-- > 0) stock.add(new Stock(buffer.m_130136_(128),
                positive(buffer.m_130242_()), positive(buffer.m_130242_()),
                buffer.readBoolean(), buffer.readBoolean()));
        var loadouts = new ArrayList<String>();
        for (rows = size(buffer, 64); rows-- > 0;) loadouts.add(buffer.m_130136_(64));
        var slots = new ArrayList<String>();
        for (rows = size(buffer, 7); rows-- > 0;) slots.add(buffer.m_130136_(160));
        return new View(open, allowed, loadoutsEnabled, message, level, mode, gift,
                distinct, stock, loadouts, slots);
    }

    static void encodeTarget(Target value, FriendlyByteBuf buffer) {
        buffer.writeInt(value.entityId); buffer.m_130077_(value.uuid);
        buffer.m_130072_(value.dimension, 128); buffer.m_130072_(value.name, 64);
        buffer.m_130072_(value.primary, 128);
    }

    static Target decodeTarget(FriendlyByteBuf buffer) {
        // The reads depend on left-to-right argument evaluation to match encodeTarget's order: id,
        // uuid, dimension, name, primary.
        return new Target(buffer.readInt(), buffer.m_130259_(),
                buffer.m_130136_(128), buffer.m_130136_(64), buffer.m_130136_(128));
    }

    /**
     * Bounding the count before looping caps how many entries a single packet can make the
     * receiver read and allocate.
     */
    private static int size(FriendlyByteBuf buffer, int maximum) {
        int size = buffer.m_130242_();
        if (size < 0 || size > maximum)
            throw new IllegalArgumentException("Companion UI list exceeds its limit");
        return size;
    }
    /**
     * Zero passes; only negative values are rejected.
     */
    private static int positive(int value) {
        if (value < 0) throw new IllegalArgumentException("Negative companion UI count");
        return value;
    }
}
