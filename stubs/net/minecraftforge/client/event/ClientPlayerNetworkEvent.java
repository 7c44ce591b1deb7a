// Stand-in for Forge's ClientPlayerNetworkEvent: LoggingOut is posted when the client leaves its server.
package net.minecraftforge.client.event;

import net.minecraftforge.eventbus.api.Event;

public class ClientPlayerNetworkEvent extends Event {
    public static class LoggingOut extends ClientPlayerNetworkEvent {}
}
