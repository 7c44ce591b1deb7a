/*
 * Keeps the latest ControlsNetwork panel and combat snapshots as static client state, in the same
 * way as ClientAfoState. Panel updates bump revision, store non-blank messages as the notice and
 * open a ControlsScreen when flagged. Combat updates get a System.nanoTime stamp and show any
 * message to the player.
 */
package dev.mhc.server.client;

import dev.mhc.server.ControlsNetwork;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

public final class ClientControls {
    public static ControlsNetwork.Panel panel;
    public static ControlsNetwork.Combat combat;
    public static long combatReceived;
    public static long noticeReceived;
    public static String notice = "";
    public static int revision;

    private ClientControls() {}

    public static void receive(ControlsNetwork.Panel incoming) {
        panel = incoming;
        revision++;
        if (!incoming.message().isBlank()) {
            notice = incoming.message();
            noticeReceived = System.nanoTime();
        }
        Minecraft mc = Minecraft.m_91087_();
        // Unlike ClientAfoState, a new ControlsScreen is opened even when one is already showing.
        if (incoming.open() && mc.f_91074_ != null) {
            mc.m_91152_(new ControlsScreen(incoming.kind()));
        }
    }

    public static void receive(ControlsNetwork.Combat incoming) {
        combat = incoming;
        combatReceived = System.nanoTime();
        Minecraft mc = Minecraft.m_91087_();
        if (!incoming.message().isBlank() && mc.f_91074_ != null) {
            mc.f_91074_.m_5661_(Component.m_237113_(incoming.message()), true);
        }
    }

    /**
     * Timestamps are left unchanged, but revision still advances so a revision comparison sees
     * that the state was cleared.
     */
    public static void clear() {
        panel = null;
        combat = null;
        notice = "";
        revision++;
    }
}
