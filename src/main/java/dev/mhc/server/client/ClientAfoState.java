/*
 * Holds the latest CompanionNetwork view and target as static client fields, with System.nanoTime
 * stamps for when each arrived. receive updates them and bumps revision so an open AfoScreen
 * rebuilds, and it either opens that screen or shows the message to the player; clear resets them.
 * quirkName turns quirk IDs into display text.
 */
package dev.mhc.server.client;

import dev.mhc.server.CompanionNetwork;

import net.minecraft.client.Minecraft;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;

/** Current AFO browser/target state, plus localization for known quirk IDs. */
public final class ClientAfoState {
    public static CompanionNetwork.View view;
    public static CompanionNetwork.Target target;
    public static long targetReceived;
    public static long noticeReceived;
    public static long viewReceived;
    public static String notice = "";
    public static int revision;

    private ClientAfoState() {}

    public static void receive(CompanionNetwork.View incoming) {
        view = incoming;
        viewReceived = System.nanoTime();
        revision++;
        // A blank message leaves the previous notice in place.
        if (!incoming.message().isBlank()) {
            notice = incoming.message();
            noticeReceived = System.nanoTime();
        }
        Minecraft minecraft = Minecraft.m_91087_();
        // A message without the open flag goes to the player through m_5661_ only when no
        // AfoScreen is showing, since that screen shows the notice itself.
        if (!incoming.open() && !incoming.message().isBlank()
                && minecraft.f_91074_ != null && !(minecraft.f_91080_ instanceof AfoScreen)) {
            minecraft.f_91074_.m_5661_(Component.m_237113_(incoming.message()), true);
        }
        // An AfoScreen that is already showing is kept rather than replaced, so its tab, page and
        // filter survive.
        if (incoming.open() && minecraft.f_91074_ != null && !(minecraft.f_91080_ instanceof AfoScreen)) {
            minecraft.m_91152_(new AfoScreen());
        }
    }

    public static void receive(CompanionNetwork.Target incoming) {
        // A negative entity ID means no target and clears the field; the timestamp is still
        // updated.
        target = incoming.entityId() < 0 ? null : incoming;
        targetReceived = System.nanoTime();
    }

    public static void clear() {
        view = null;
        target = null;
        notice = "";
        revision++;
    }

    public static String quirkName(String id) {
        // Null or empty IDs read as Quirkless. Otherwise the translation is used only if the
        // language has the key, falling back to the raw ID, and each § is stripped along with the
        // character after it, so §cX becomes X.
        if (id == null || id.isEmpty()) return "Quirkless";
        String key = "mhc.chat.message.kosei." + id;
        String translated = Language.m_128107_().m_6722_(key)
            ? Component.m_237115_(key).getString() : id;
        return translated.replaceAll("§.", "");
    }
}
