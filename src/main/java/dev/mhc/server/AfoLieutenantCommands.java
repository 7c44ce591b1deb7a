/*
 * Builds the lieutenant command nodes and a chat listing with clickable buttons. All behaviour is
 * delegated to AfoLieutenants, usually with the executing player. Each executor goes through run,
 * which sends the returned string as feedback with result 1, or sends an IllegalArgumentException
 * or IllegalStateException message as an error with result 0. CommandSyntaxException, for example
 * from a non-player source or an unresolved entity selector, propagates. branch offers subcommands
 * that take an entity argument, with claim and dismiss limited to level 2; the quick builders
 * offer argument-free forms that act on the aimed NPC or on all lieutenants.
 */
package dev.mhc.server;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import dev.mhc.server.core.LieutenantPolicy;

import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/** Presentation and command-source adapter for the companion supervision model. */
public final class AfoLieutenantCommands {
    private AfoLieutenantCommands() {}

    /**
     * The label is shown in aqua within brackets, and clicking it makes the client run the given
     * command.
     */
    private static MutableComponent button(String label, String command) {
        return Component.m_237113_(" [" + label + "]").m_130938_(style -> style.m_131140_(ChatFormatting.AQUA)
                .m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND, command)));
    }

    /**
     * The header shows the config state and a recruit button. Each loaded lieutenant then gets a
     * status line with order buttons and a second line with its quirk compatibility text, and the
     * returned count summary is sent last by run.
     */
    public static int show(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        return run(ctx, () -> {
            List<AfoLieutenants.Description> entries = AfoLieutenants.list(ctx.getSource().m_81375_());
            ctx.getSource().m_288197_(() -> Component.m_237113_("Lieutenants: " + (AfoLieutenants.enabled()
                            ? "enabled" : "disabled in config"))
                    .m_7220_(button("Recruit aimed NPC", "/afo recruit")), false);
            for (AfoLieutenants.Description entry : entries) {
                MutableComponent line = Component.m_237113_(entry.name() + " | " + entry.order().name().toLowerCase(Locale.ROOT)
                        + " | " + entry.status() + " | " + QuirkService.display(entry.quirk()) + " | " + entry.dimension());
                // When lieutenants are disabled, the Follow and Guard buttons are left out, but
                // Release is still offered so existing lieutenants can be let go.
                if (AfoLieutenants.enabled()) line.m_7220_(button("Follow", "/afo lieutenants follow " + entry.id()))
                        .m_7220_(button("Guard", "/afo lieutenants guard " + entry.id()));
                line.m_7220_(button("Release", "/afo lieutenants release " + entry.id()));
                ctx.getSource().m_288197_(() -> line, false);
                ctx.getSource().m_288197_(() -> Component.m_237113_(
                        AfoLieutenants.compatibility(entry.quirk())), false);
            }
            return entries.size() + " loaded lieutenant(s). Unloaded NPCs are never loaded by this list. Orders require you to be nearby.";
        });
    }

    /**
     * "followers" is a short alias that shows the same listing.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> shortList() {
        return Commands.m_82127_("followers").executes(AfoLieutenantCommands::show);
    }

    /**
     * Unlike Runnable, this may throw CommandSyntaxException, which the entity and player argument
     * lookups need. It returns the feedback text.
     */
    private interface Action { String run() throws CommandSyntaxException; }

    /**
     * run itself does no config check. Only the two state exceptions become chat errors; syntax
     * exceptions pass to the caller, as the throws clause allows.
     */
    private static int run(CommandContext<CommandSourceStack> context, Action action)
            throws CommandSyntaxException {
        try {
            String result = action.run();
            context.getSource().m_288197_(() -> Component.m_237113_(result), false);
            return 1;
        } catch (IllegalArgumentException | IllegalStateException failure) {
            context.getSource().m_81352_(Component.m_237113_(failure.getMessage()));
            return 0;
        }
    }

    /**
     * Every subcommand names its NPC by entity selector. recruit, follow, guard and release act on
     * behalf of the executing player, so they need a player source.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> branch() {
        return Commands.m_82127_("lieutenants")
                .executes(AfoLieutenantCommands::show)
                .then(Commands.m_82127_("list").executes(AfoLieutenantCommands::show))
                .then(Commands.m_82127_("recruit").then(Commands.m_82129_("npc", EntityArgument.m_91449_())
                        .executes(context -> run(context, () -> {
                            AfoLieutenants.claim(context.getSource().m_81375_(),
                                    EntityArgument.m_91452_(context, "npc"));
                            return "NPC recruited. Its existing quirk, level and equipment are unchanged.";
                        }))))
                .then(Commands.m_82127_("follow").then(Commands.m_82129_("npc", EntityArgument.m_91449_())
                        .executes(context -> run(context, () -> {
                            AfoLieutenants.order(context.getSource().m_81375_(),
                                    EntityArgument.m_91452_(context, "npc"), LieutenantPolicy.Order.FOLLOW);
                            return "Lieutenant will follow nearby and defend against permitted threats.";
                        }))))
                .then(Commands.m_82127_("guard").then(Commands.m_82129_("npc", EntityArgument.m_91449_())
                        .executes(context -> run(context, () -> {
                            AfoLieutenants.order(context.getSource().m_81375_(),
                                    EntityArgument.m_91452_(context, "npc"), LieutenantPolicy.Order.GUARD);
                            return "Lieutenant will hold this position and defend while its owner remains nearby.";
                        }))))
                .then(Commands.m_82127_("release").then(Commands.m_82129_("npc", EntityArgument.m_91449_())
                        .executes(context -> run(context, () -> {
                            AfoLieutenants.release(context.getSource().m_81375_(),
                                    EntityArgument.m_91452_(context, "npc"));
                            return "NPC released. Its native hostility and despawn behavior resume; its existing powers remain.";
                        }))))
                .then(Commands.m_82127_("claim").requires(source -> source.m_6761_(2))
                        .then(Commands.m_82129_("npc", EntityArgument.m_91449_())
                                .then(Commands.m_82129_("owner", EntityArgument.m_91466_()).executes(context -> run(context, () -> {
                                    AfoLieutenants.claim(EntityArgument.m_91474_(context, "owner"),
                                            EntityArgument.m_91452_(context, "npc"));
                                    return "NPC assigned to that nearby AFO player. No powers or equipment were added.";
                                })))))
                .then(Commands.m_82127_("dismiss").requires(source -> source.m_6761_(2))
                        .then(Commands.m_82129_("npc", EntityArgument.m_91449_())
                                .executes(context -> run(context, () -> {
                                    // Uses the release overload without a player, removing the
                                    // claim whatever its owner.
                                    AfoLieutenants.release(EntityArgument.m_91452_(context, "npc"));
                                    return "Companion claim removed. Native hostility and despawn behavior resume.";
                                }))));
    }

    /**
     * Argument-free form of recruit that targets the NPC the player is aiming at.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> quickRecruit() {
        return Commands.m_82127_("recruit").executes(context -> run(context, () -> {
            AfoLieutenants.recruitAimed(context.getSource().m_81375_());
            return "Aimed NPC recruited. Its existing quirk, level and equipment are unchanged.";
        }));
    }

    /**
     * Argument-free form of follow that targets the aimed lieutenant.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> quickFollow() {
        return Commands.m_82127_("follow").executes(context -> run(context, () -> {
            AfoLieutenants.orderAimed(context.getSource().m_81375_(),
                    LieutenantPolicy.Order.FOLLOW);
            return "Aimed lieutenant will follow nearby and defend against permitted threats.";
        }));
    }

    /**
     * Argument-free form of guard that targets the aimed lieutenant.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> quickGuard() {
        return Commands.m_82127_("guard").executes(context -> run(context, () -> {
            AfoLieutenants.orderAimed(context.getSource().m_81375_(),
                    LieutenantPolicy.Order.GUARD);
            return "Aimed lieutenant will hold this position while its owner remains nearby.";
        }));
    }

    /**
     * Argument-free form of release that targets the aimed NPC.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> quickRelease() {
        return Commands.m_82127_("release").executes(context -> run(context, () -> {
            AfoLieutenants.releaseAimed(context.getSource().m_81375_());
            return "Aimed NPC released. Its native hostility and despawn behavior resume; its existing powers remain.";
        }));
    }

    /**
     * The feedback text comes directly from focusAimed, not from a fixed string here.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> quickFocus() {
        return Commands.m_82127_("focus").executes(context -> run(context, () ->
                AfoLieutenants.focusAimed(context.getSource().m_81375_())));
    }

    /** Command named after the order that gives it to all of the player's lieutenants. */
    public static LiteralArgumentBuilder<CommandSourceStack> quickOrder(LieutenantPolicy.Order order) {
        // The literal is the enum name in lower case, for example GUARD becomes "guard". The reply
        // is whatever orderAll returns.
        return Commands.m_82127_(order.name().toLowerCase(Locale.ROOT)).executes(context -> run(context, () ->
                AfoLieutenants.orderAll(context.getSource().m_81375_(), order)));
    }
}
