// Stand-in for Minecraft's EntityArgument: a player (name, UUID or @s) or an entity (UUID, player name or @s), resolved against the server.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/**
 * Imitates Minecraft's entity argument: parsing keeps only the typed token, which is resolved when
 * the command reads it, by name through the player list or by UUID across the levels.
 */
public class EntityArgument implements ArgumentType<EntityArgument.Selector> {
    /** The typed text; resolved when the command reads it, against the source running it. */
    public record Selector(String text) {}

    private EntityArgument() {}

    /** player */
    public static EntityArgument m_91466_() { return new EntityArgument(); }

    /** entity */
    public static EntityArgument m_91449_() { return new EntityArgument(); }

    @Override
    public Selector parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        String text = reader.readToken();
        // Any selector other than @s fails here, whereas Minecraft also accepts @p, @a, @r and @e.
        if (text.startsWith("@") && !text.equals("@s")) {
            reader.setCursor(start);
            throw new CommandSyntaxException("Unknown selector type '" + text + "'", reader.getString(), start);
        }
        if (text.isEmpty() || !text.startsWith("@") && text.length() > 16 && uuid(text) == null) {
            reader.setCursor(start);
            throw new CommandSyntaxException("Invalid name or UUID", reader.getString(), start);
        }
        return new Selector(text);
    }

    /** getPlayer */
    public static ServerPlayer m_91474_(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        if (resolve(context, name) instanceof ServerPlayer player) return player;
        throw new CommandSyntaxException("No player was found");
    }

    /** getEntity */
    public static Entity m_91452_(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        Entity entity = resolve(context, name);
        if (entity == null) throw new CommandSyntaxException("No entity was found");
        return entity;
    }

    private static Entity resolve(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        CommandSourceStack source = context.getSource();
        String text = context.getArgument(name, Selector.class).text();
        if (text.equals("@s")) {
            if (!source.m_6761_(2)) throw new CommandSyntaxException("Selector not allowed");
            return source.m_81373_();
        }
        MinecraftServer server = source.m_81377_();
        UUID id = uuid(text);
        if (id == null) return server.m_6846_().m_11255_(text);
        for (ServerLevel level : server.m_129785_()) {
            Entity entity = level.m_8791_(id);
            if (entity != null) return entity;
        }
        return server.m_6846_().m_11259_(id);
    }

    private static UUID uuid(String text) {
        try {
            return text.length() == 36 ? UUID.fromString(text) : null;
        } catch (IllegalArgumentException notUuid) {
            return null;
        }
    }
}
