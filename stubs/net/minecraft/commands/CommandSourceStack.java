// Stand-in for Minecraft's CommandSourceStack: who runs a command (console or entity), with permission level and message output.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class CommandSourceStack implements SharedSuggestionProvider {
    private final MinecraftServer server;
    private final Entity entity;
    private final String textName;
    private final int permissionLevel;

    public CommandSourceStack(MinecraftServer server, Entity entity, String textName, int permissionLevel) {
        this.server = server;
        this.entity = entity;
        this.textName = textName;
        this.permissionLevel = permissionLevel;
    }

    /** hasPermission */
    public boolean m_6761_(int level) { return permissionLevel >= level; }

    /** getServer */
    public MinecraftServer m_81377_() { return server; }

    /** getEntity: null for the console */
    public Entity m_81373_() { return entity; }

    /** getTextName */
    public String m_81368_() { return textName; }

    /** getPlayerOrException */
    public ServerPlayer m_81375_() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer player) return player;
        throw new CommandSyntaxException("A player is required to run this command here");
    }

    /** getLevel: the entity's level, the overworld for the console */
    public ServerLevel m_81372_() { return entity != null ? (ServerLevel) entity.m_9236_() : server.m_129783_(); }

    /** getPosition: the entity's position, the origin for the console */
    public Vec3 m_81371_() { return entity != null ? entity.m_20182_() : new Vec3(0, 0, 0); }

    /** sendSuccess: to this source; when broadcast, also "[name: message]" to the other operators and the console */
    public void m_288197_(Supplier<Component> message, boolean broadcast) {
        Component text = message.get();
        send(text);
        if (!broadcast) return;
        // The copies are always sent here; Minecraft also gates them on game rules.
        Component admin = Component.m_237113_("[" + textName + ": ").m_7220_(text).m_7220_(Component.m_237113_("]"));
        for (ServerPlayer player : server.m_6846_().m_11314_())
            if (player != entity && server.m_6846_().opLevel(player.m_20148_()) > 0) player.m_213846_(admin);
        if (entity != null) server.out.println("[console] " + admin.consoleString());
    }

    /** sendFailure */
    public void m_81352_(Component message) { send(message); }

    private void send(Component message) {
        if (entity instanceof ServerPlayer player) player.m_213846_(message);
        else if (entity == null) server.out.println("[console] " + message.consoleString());
    }
}
