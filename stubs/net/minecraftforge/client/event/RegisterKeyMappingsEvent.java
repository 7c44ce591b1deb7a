// Stand-in for Forge's RegisterKeyMappingsEvent (mod bus): a registered key joins the client's options, so it can be bound and pressed.
package net.minecraftforge.client.event;

import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraftforge.eventbus.api.Event;

public class RegisterKeyMappingsEvent extends Event {
    public void register(KeyMapping key) {
        List<KeyMapping> keys = Minecraft.m_91087_().f_91066_.keyMappings;
        if (!keys.contains(key)) keys.add(key);
    }
}
