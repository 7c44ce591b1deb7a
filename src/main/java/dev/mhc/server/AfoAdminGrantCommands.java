/*
 * Builds the operator command that adds stored quirk copies to an All For One player, reachable
 * under two literal names. Arguments nest as player, quirk, optional amount and optional reason.
 * Each level is executable, so missing trailing arguments fall back to one copy and the default
 * reason. run() resolves the target and delegates to AfoAdminGrants.grant. It then reports the
 * before and after counts to the source and notifies the target. Refusals become an error message
 * and result 0.
 */
package dev.mhc.server;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/** Operator-only explicit additive stored-quirk grants for All For One. */
public final class AfoAdminGrantCommands {
    private static final String DEFAULT_REASON = "administrative grant";

    private AfoAdminGrantCommands() {
    }

    public static LiteralArgumentBuilder<CommandSourceStack> branch() {
        return branch("afogrant");
    }

    public static LiteralArgumentBuilder<CommandSourceStack> shortBranch() {
        return branch("grant");
    }

    private static LiteralArgumentBuilder<CommandSourceStack> branch(String command) {
        // Greedy, so the reason takes the rest of the input and must be the last argument.
        var reason = Commands.m_82129_("reason", StringArgumentType.greedyString())
                .executes(ctx -> run(ctx, IntegerArgumentType.getInteger(ctx, "amount"),
                        StringArgumentType.getString(ctx, "reason")));
        // The parser rejects amounts outside 1 to 64 before run() is reached.
        var amount = Commands.m_82129_("amount", IntegerArgumentType.integer(1, 64))
                .executes(ctx -> run(ctx, IntegerArgumentType.getInteger(ctx, "amount"), DEFAULT_REASON))
                .then(reason);
        var quirk = Commands.m_82129_("quirk", StringArgumentType.word())
                .suggests((ctx, builder) -> SharedSuggestionProvider.m_82981_(
                        MhcBridge.catalog().stream().filter(id -> !id.equals("allforone")), builder))
                .executes(ctx -> run(ctx, 1, DEFAULT_REASON))
                .then(amount);
        // Only sources with permission level 3 or higher can see or run this branch.
        return Commands.m_82127_(command).requires(source -> source.m_6761_(3))
                .then(Commands.m_82129_("player", EntityArgument.m_91466_()).then(quirk));
    }

    private static int run(CommandContext<CommandSourceStack> ctx, int amount, String reason)
            throws CommandSyntaxException {
        try {
            ServerPlayer target = EntityArgument.m_91474_(ctx, "player");
            CommandSourceStack source = ctx.getSource();
            // The audit actor is the source name, plus the entity UUID in parentheses when the
            // source has an entity. A source without an entity gets the name alone.
            String actor = source.m_81368_() + (source.m_81373_() == null
                    ? "" : " (" + source.m_81373_().m_20148_() + ")");
            var result = AfoAdminGrants.grant(target, StringArgumentType.getString(ctx, "quirk"), amount,
                    actor, reason);
            // The noun follows the granted amount: 1 gives "copy" and 5 gives "copies".
            String copies = result.amount() == 1 ? "copy" : "copies";
            source.m_288197_(() -> Component.m_237113_("Granted " + result.amount() + " stored "
                    + result.quirk() + " " + copies + " to " + target.m_36316_().getName()
                    + " (" + result.beforeCount() + " -> " + result.afterCount()
                    + "). Primary remains All For One. AFO journal #" + result.journalId() + "."), true);
            target.m_213846_(Component.m_237113_("An administrator added " + result.amount()
                    + " stored " + result.quirk() + " " + copies
                    + " to your All For One stock. Your primary quirk and progression were unchanged."));
            return 1;
        } catch (IllegalArgumentException | IllegalStateException e) {
            ctx.getSource().m_81352_(Component.m_237113_(e.getMessage()));
            return 0;
        }
    }
}
