/*
 * Carries the arsenal, factions and powers panels and the combat HUD on the channel that
 * CompanionNetwork.register hands in, using ids 3–5. Requests go to PlayerControls on the server
 * main thread. Panel and Combat packets go to ClientControls only on the client dist. Encoders
 * refuse oversized lists through count before writing, and decoders refuse the same bounds through
 * size, so each pair shares its limits. channel is null until register runs, so request and send
 * need that call first.
 */
package dev.mhc.server;

import dev.mhc.server.client.ClientControls;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

public final class ControlsNetwork {
    /**
     * Constant order is the wire format, because enumeration reads an index into values().
     * Changing the order breaks peers that are not updated together.
     */
    public enum Action { OPEN_ARSENAL, REFRESH_ARSENAL, BIND, CLEAR_SLOT, CAST, UNLEASHED,
        COMBAT, OPEN_FACTIONS, REFRESH_FACTIONS, CHOOSE_FACTION, START_MISSION, CANCEL_MISSION,
        OPEN_POWERS, REFRESH_POWERS, TOGGLE_PASSIVE, CLEAR_PASSIVES, CAST_POWER }
    public enum Kind { ARSENAL, FACTIONS, POWERS }
    public record Request(Action action, String argument) {}
    public record Row(String id, String title, String detail, boolean available) {}
    public record Panel(Kind kind, boolean open, boolean allowed, String message,
            List<String> lines, List<Row> rows, List<String> slots, int slot,
            boolean canChoose) {
        /**
         * The lists are copied so a Panel is immutable once built.
         */
        public Panel { lines = List.copyOf(lines); rows = List.copyOf(rows);
            slots = List.copyOf(slots); }
    }
    public record Power(String id, String label, int cooldown, int activeTicks,
            int food, String reason) {}
    public record Combat(boolean allowed, String message, List<Power> powers) {
        public Combat { powers = List.copyOf(powers); }
    }

    /**
     * Not final: register assigns it. Every send goes through whatever channel was passed last.
     */
    private static SimpleChannel channel;

    private ControlsNetwork() {}

    static void register(SimpleChannel network) {
        channel = network;
        channel.messageBuilder(Request.class, 3, NetworkDirection.PLAY_TO_SERVER)
                .encoder(ControlsNetwork::encodeRequest)
                .decoder(ControlsNetwork::decodeRequest)
                .consumerMainThread((request, context) -> {
                    // Packets without a sending player are ignored.
                    if (context.get().getSender() != null)
                        PlayerControls.request(context.get().getSender(), request);
                }).add();
        channel.messageBuilder(Panel.class, 4, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(ControlsNetwork::encodePanel)
                .decoder(ControlsNetwork::decodePanel)
                .consumerMainThread((panel, context) -> DistExecutor.unsafeRunWhenOn(
                        Dist.CLIENT, () -> () -> ClientControls.receive(panel))).add();
        channel.messageBuilder(Combat.class, 5, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(ControlsNetwork::encodeCombat)
                .decoder(ControlsNetwork::decodeCombat)
                .consumerMainThread((combat, context) -> DistExecutor.unsafeRunWhenOn(
                        Dist.CLIENT, () -> () -> ClientControls.receive(combat))).add();
    }

    public static void request(Action action, String argument) {
        channel.sendToServer(new Request(action, argument));
    }

    /**
     * Any object is accepted, but only Panel and Combat are registered here for delivery to the
     * client.
     */
    static void send(ServerPlayer player, Object message) {
        channel.send(PacketDistributor.PLAYER.with(() -> player), message);
    }

    static void encodeRequest(Request value, FriendlyByteBuf b) {
        b.m_130068_(value.action); b.m_130072_(value.argument, 128);
    }
    static Request decodeRequest(FriendlyByteBuf b) {
        return new Request(enumeration(b, Action.values()), b.m_130136_(128));
    }

    static void encodePanel(Panel v, FriendlyByteBuf b) {
        b.m_130068_(v.kind); b.writeBoolean(v.open); b.writeBoolean(v.allowed);
        // Limits: at most 16 lines of 256 characters, 128 rows, and 7 slots of 160 characters.
        b.m_130072_(v.message, 256); strings(b, v.lines, 16, 256);
        count(b, v.rows.size(), 128);
        for (var row : v.rows) {
            b.m_130072_(row.id, 128); b.m_130072_(row.title, 160);
            b.m_130072_(row.detail, 256); b.writeBoolean(row.available);
        }
        // The slot is written unchecked, but decodePanel rejects anything outside 1–7. Every Panel
        // sent, even one with no arsenal, must carry a slot in that range.
        strings(b, v.slots, 7, 160); b.m_130130_(v.slot); b.writeBoolean(v.canChoose);
    }
    static Panel decodePanel(FriendlyByteBuf b) {
        var kind = enumeration(b, Kind.values()); boolean open = b.readBoolean();
        boolean allowed = b.readBoolean(); String message = b.m_130136_(256);
        var lines = strings(b, 16, 256); var rows = new ArrayList<Row>();
        for (int n = size(b, 128); n-- > 0;)
            rows.add(new Row(b.m_130136_(128), b.m_130136_(160), b.m_130136_(256), b.readBoolean()));
        var slots = strings(b, 7, 160); int slot = b.m_130242_();
        if (slot < 1 || slot > 7) throw new IllegalArgumentException("Invalid arsenal slot");
        return new Panel(kind, open, allowed, message, lines, rows, slots, slot, b.readBoolean());
    }

    static void encodeCombat(Combat v, FriendlyByteBuf b) {
        b.writeBoolean(v.allowed); b.m_130072_(v.message, 256);
        // At most 4 powers are allowed, which matches the three techniques plus Unleashed that
        // CombatControls.snapshot builds.
        count(b, v.powers.size(), 4);
        for (var p : v.powers) {
            b.m_130072_(p.id, 64); b.m_130072_(p.label, 64); b.m_130130_(p.cooldown);
            b.m_130130_(p.activeTicks); b.m_130130_(p.food); b.m_130072_(p.reason, 256);
        }
    }
    static Combat decodeCombat(FriendlyByteBuf b) {
        boolean allowed = b.readBoolean(); String message = b.m_130136_(256);
        var powers = new ArrayList<Power>();
        for (int n = size(b, 4); n-- > 0;)
            powers.add(new Power(b.m_130136_(64), b.m_130136_(64), positive(b),
                    positive(b), positive(b), b.m_130136_(256)));
        return new Combat(allowed, message, powers);
    }

    private static int positive(FriendlyByteBuf b) {
        int n = b.m_130242_();
        if (n < 0) throw new IllegalArgumentException("Negative control counter");
        return n;
    }
    /**
     * The maximum is values.length - 1, so only valid indexes pass. For example, Kind with 3
     * constants accepts 0–2. An empty array would reject every value.
     */
    private static <T> T enumeration(FriendlyByteBuf b, T[] values) {
        int n = size(b, values.length - 1); return values[n];
    }
    private static int size(FriendlyByteBuf b, int max) {
        int n = b.m_130242_();
        if (n < 0 || n > max) throw new IllegalArgumentException("Control packet bound exceeded");
        return n;
    }
    /**
     * Checking before writing makes an oversized list fail on the sender with
     * IllegalArgumentException, rather than producing a packet the peer refuses.
     */
    private static void count(FriendlyByteBuf b, int n, int max) {
        if (n < 0 || n > max) throw new IllegalArgumentException("Control packet bound exceeded");
        b.m_130130_(n);
    }
    /**
     * Writes the count, bounded by max, then each string limited to length characters. The
     * overload below reads the same layout back.
     */
    private static void strings(FriendlyByteBuf b, List<String> values, int max, int length) {
        count(b, values.size(), max);
        for (var value : values) b.m_130072_(value, length);
    }
    private static List<String> strings(FriendlyByteBuf b, int max, int length) {
        var values = new ArrayList<String>();
        for (int n = size(b, max); n-- > 0;) values.add(b.m_130136_(length));
        return values;
    }
}
