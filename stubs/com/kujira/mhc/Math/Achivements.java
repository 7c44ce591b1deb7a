// Stand-in for the quirk mod's advancement grants: the first-join advancement announced to the player.
package com.kujira.mhc.Math;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public final class Achivements {
    private Achivements() {}

    public static void achivements(ServerPlayer player) {
        player.m_213846_(Component.m_237113_(player.m_7755_().getString() + " has made the advancement [Quirk Awakening]"));
    }
}
