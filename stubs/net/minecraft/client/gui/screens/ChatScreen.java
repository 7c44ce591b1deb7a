// Stand-in for Minecraft's ChatScreen: the chat input screen (its starting text is not kept).
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class ChatScreen extends Screen {
    public ChatScreen(String initial) {
        super(Component.m_237113_("Chat"));
    }
}
