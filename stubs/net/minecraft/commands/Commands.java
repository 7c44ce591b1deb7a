// Stand-in for Minecraft's Commands: the server's command dispatcher, the tree builders, and running a typed command line.
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.ParseResults;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.network.chat.Component;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.CommandEvent;

public class Commands {
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    /** literal */
    public static LiteralArgumentBuilder<CommandSourceStack> m_82127_(String name) { return new LiteralArgumentBuilder<>(name); }

    /** argument */
    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> m_82129_(String name, ArgumentType<T> type) {
        return new RequiredArgumentBuilder<>(name, type);
    }

    /** getDispatcher */
    public CommandDispatcher<CommandSourceStack> m_82094_() { return dispatcher; }

    /**
     * Runs a command line as typed (a leading "/" is dropped): parses it, posts CommandEvent (a cancelled command does not run),
     * executes it, and reports a failure to the source. Returns the command's result, 0 when it did not run or failed.
     */
    public int performPrefixedCommand(CommandSourceStack source, String command) {
        String line = command.startsWith("/") ? command.substring(1) : command;
        ParseResults<CommandSourceStack> parse = dispatcher.parse(line, source);
        CommandEvent event = new CommandEvent(parse);
        if (MinecraftForge.EVENT_BUS.post(event)) return 0;
        try {
            return dispatcher.execute(event.getParseResults());
        } catch (CommandSyntaxException failure) {
            source.m_81352_(Component.m_237113_(failure.getRawMessage()));
            if (failure.getInput() != null && failure.getCursor() >= 0) {
                String input = failure.getInput();
                int at = Math.min(input.length(), failure.getCursor());
                source.m_81352_(Component.m_237113_((at > 10 ? "..." : "") + input.substring(Math.max(0, at - 10), at)
                        + input.substring(at) + "<--[HERE]"));
            }
            return 0;
        } catch (RuntimeException unexpected) {
            unexpected.printStackTrace();
            source.m_81352_(Component.m_237113_("An unexpected error occurred trying to execute that command: " + unexpected));
            return 0;
        }
    }
}
