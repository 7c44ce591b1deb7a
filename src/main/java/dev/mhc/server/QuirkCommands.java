/*
 * Builds the Brigadier command trees for players and operators and sends each executed node to a
 * QuirkService call. Every executor goes through run, which checks the enabled setting, runs the
 * Action and turns IllegalArgumentException or IllegalStateException into a failure message with
 * result 0, so service methods refuse by throwing. The service is looked up on each execution from
 * the command source's server. actor builds the audit label passed to every changing call. Replies
 * go through tell; operator changes pass true so the message also reaches the other operators.
 * list, owners, history and preview only format read-only views for chat.
 */
package dev.mhc.server;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import dev.mhc.server.core.AssignmentLedger;
import dev.mhc.server.core.OwnershipHistory;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.UuidArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/** Registers /quirk (players), /quirkadmin (operators) and the player /afo tree. */
public final class QuirkCommands {
    /**
     * Unlike Runnable, this lets a command body throw CommandSyntaxException, which the argument
     * getters used in the bodies declare.
     */
    @FunctionalInterface
    private interface Action { void run() throws CommandSyntaxException; }

    /**
     * Only static registration; no instances.
     */
    private QuirkCommands() {}

    /**
     * Adds three roots to the dispatcher: the AfoCommands tree, /quirk and /quirkadmin. Each root
     * run without a subcommand prints its usage line. Player branches act on the issuing player,
     * while the operator branches name their target by argument.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(AfoCommands.branch());
        dispatcher.register(Commands.m_82127_("quirk")
                .executes(context -> run(context, () -> tell(context,
                        "Quirk commands: list, offer <player>, accept <player>, decline, cancel, reputation.")))
                .then(Commands.m_82127_("list").executes(context -> run(context, () -> list(context))))
                .then(Commands.m_82127_("offer").then(Commands.m_82129_("player", EntityArgument.m_91466_())
                        .executes(context -> run(context, () -> service(context).offer(
                                context.getSource().m_81375_(), EntityArgument.m_91474_(context, "player"))))))
                .then(Commands.m_82127_("accept").then(Commands.m_82129_("player", EntityArgument.m_91466_())
                        .executes(context -> run(context, () -> service(context).accept(
                                context.getSource().m_81375_(), EntityArgument.m_91474_(context, "player"))))))
                .then(Commands.m_82127_("decline").executes(context -> run(context, () -> {
                    // Decline and cancel make the same cancelOffers call on the caller's UUID;
                    // only the reply text differs.
                    service(context).cancelOffers(context.getSource().m_81375_().m_20148_());
                    tell(context, "Declined any pending One For All offer; your own offers were cancelled too.");
                })))
                .then(Commands.m_82127_("cancel").executes(context -> run(context, () -> {
                    service(context).cancelOffers(context.getSource().m_81375_().m_20148_());
                    tell(context, "Cancelled your One For All offers.");
                })))
                .then(ReputationCommands.branch()));
        // /quirkadmin afo is AfoHistoryCommands' journal branch, a different node from the player
        // /afo registered above.
        dispatcher.register(Commands.m_82127_("quirkadmin").requires(source -> source.m_6761_(3))
                .executes(context -> run(context, () -> tell(context,
                        "Quirk administration: set <player> <quirk>, clear <player>, clearoffline <uuid>, "
                                + "birthroll <player>, random <player>, birth <player>, owners, history [page], "
                                + "historyuuid <uuid> [page], recover <event> [confirm], afo, afogrant, reputation.")))
                .then(Commands.m_82127_("set").then(Commands.m_82129_("player", EntityArgument.m_91466_())
                        .then(quirkArgument().executes(context -> run(context, () -> {
                            // The quirk word is passed to set as typed, but the reply shows the
                            // display name of MhcBridge.canonical(quirk), not the raw argument.
                            ServerPlayer player = EntityArgument.m_91474_(context, "player");
                            String quirk = StringArgumentType.getString(context, "quirk");
                            service(context).set(player, quirk, actor(context));
                            tell(context, "Set " + player.m_36316_().getName() + "'s primary quirk to "
                                    + QuirkService.display(MhcBridge.canonical(quirk)) + ".", true);
                        })))))
                .then(Commands.m_82127_("clear").then(Commands.m_82129_("player", EntityArgument.m_91466_())
                        .executes(context -> run(context, () -> {
                            ServerPlayer player = EntityArgument.m_91474_(context, "player");
                            // Clearing reuses set with an empty quirk string rather than a
                            // separate service call.
                            service(context).set(player, "", actor(context));
                            tell(context, "Cleared " + player.m_36316_().getName() + "'s primary quirk.", true);
                        }))))
                .then(Commands.m_82127_("clearoffline").then(Commands.m_82129_("uuid", UuidArgument.m_113850_())
                        .executes(context -> run(context, () -> {
                            // A raw UUID is taken here, so the target does not have to be online
                            // or matched as an entity.
                            UUID id = UuidArgument.m_113853_(context, "uuid");
                            service(context).clearOffline(id, actor(context));
                            tell(context, "Cleared the primary quirk recorded for " + id + ".", true);
                        }))))
                .then(Commands.m_82127_("birthroll").then(Commands.m_82129_("player", EntityArgument.m_91466_())
                        .executes(context -> run(context, () -> {
                            ServerPlayer player = EntityArgument.m_91474_(context, "player");
                            // rerollBirth and grantRandom return the quirk they chose, and the
                            // reply shows its display name.
                            String quirk = service(context).rerollBirth(player, actor(context));
                            tell(context, "Rerolled " + player.m_36316_().getName() + "'s birth result: "
                                    + QuirkService.display(quirk) + ".", true);
                        }))))
                .then(Commands.m_82127_("random").then(Commands.m_82129_("player", EntityArgument.m_91466_())
                        .executes(context -> run(context, () -> {
                            ServerPlayer player = EntityArgument.m_91474_(context, "player");
                            String quirk = service(context).grantRandom(player, actor(context));
                            tell(context, "Granted " + player.m_36316_().getName() + " a random quirk: "
                                    + QuirkService.display(quirk) + ".", true);
                        }))))
                .then(Commands.m_82127_("birth").then(Commands.m_82129_("player", EntityArgument.m_91466_())
                        .executes(context -> run(context, () -> tell(context,
                                service(context).birthDiagnostics(EntityArgument.m_91474_(context, "player")))))))
                .then(Commands.m_82127_("owners").executes(context -> run(context, () -> owners(context))))
                .then(Commands.m_82127_("history")
                        .executes(context -> run(context, () -> history(context, null, 1)))
                        .then(Commands.m_82129_("page", IntegerArgumentType.integer(1)).executes(context ->
                                run(context, () -> history(context, null, IntegerArgumentType.getInteger(context, "page"))))))
                .then(Commands.m_82127_("historyuuid")
                        .then(Commands.m_82129_("uuid", UuidArgument.m_113850_())
                                .executes(context -> run(context, () -> history(context, UuidArgument.m_113853_(context, "uuid"), 1)))
                                .then(Commands.m_82129_("page", IntegerArgumentType.integer(1)).executes(context ->
                                        run(context, () -> history(context, UuidArgument.m_113853_(context, "uuid"),
                                                IntegerArgumentType.getInteger(context, "page")))))))
                .then(Commands.m_82127_("recover").then(Commands.m_82129_("event", LongArgumentType.longArg(1L))
                        .executes(context -> run(context, () -> preview(context)))
                        .then(Commands.m_82127_("confirm").executes(context -> run(context, () -> {
                            long id = LongArgumentType.getLong(context, "event");
                            // The confirmation is sent only when recover returns normally; a
                            // refusal throws, and run reports it instead.
                            service(context).recover(id, actor(context));
                            tell(context, "Recovered ownership event #" + id + ".", true);
                        })))))
                .then(AfoHistoryCommands.branch())
                .then(AfoAdminGrantCommands.branch())
                .then(ReputationCommands.adminBranch()));
    }

    /**
     * A single-word string argument whose suggestions are read from MhcBridge.catalog() on each
     * completion request. Suggestions do not restrict input, so any word reaches service.set,
     * which must do its own checks.
     */
    private static RequiredArgumentBuilder<CommandSourceStack, String> quirkArgument() {
        return Commands.m_82129_("quirk", StringArgumentType.word())
                .suggests((context, builder) -> SharedSuggestionProvider.m_82981_(MhcBridge.catalog().stream(), builder));
    }

    private static QuirkService service(CommandContext<CommandSourceStack> context) {
        // The service is resolved from the source's server on every execution, so no service
        // reference is held between commands.
        return MhcServerControl.service(context.getSource().m_81377_());
    }

    private static String actor(CommandContext<CommandSourceStack> context) {
        // The source's name, plus the entity UUID when an entity issued the command; the console
        // has no entity and records the name alone.
        Entity entity = context.getSource().m_81373_();
        return context.getSource().m_81368_() + (entity == null ? "" : " (" + entity.m_20148_() + ")");
    }

    /**
     * Refuses every command while the addon is disabled. Argument and state exceptions become a
     * failure message and a result of 0; CommandSyntaxException passes up to Brigadier.
     */
    private static int run(CommandContext<CommandSourceStack> context, Action action) throws CommandSyntaxException {
        try {
            // The enabled check sits inside the try so that a disabled addon gets the same failure
            // message and result 0 as a service refusal.
            if (!ServerConfig.ENABLED.get()) throw new IllegalStateException("MHC: Beyond is disabled.");
            action.run();
            // Brigadier counts 1 as a success; the 0 returned below marks failure.
            return 1;
        } catch (IllegalArgumentException | IllegalStateException failure) {
            context.getSource().m_81352_(Component.m_237113_(failure.getMessage()));
            return 0;
        }
    }

    private static void tell(CommandContext<CommandSourceStack> context, String text) {
        tell(context, text, false);
    }

    /** Changes are also broadcast to the other operators. */
    private static void tell(CommandContext<CommandSourceStack> context, String text, boolean admins) {
        context.getSource().m_288197_(() -> Component.m_237113_(text), admins);
    }

    private static void list(CommandContext<CommandSourceStack> context) {
        List<String> catalog = MhcBridge.catalog();
        // IDs whose display name differs show both, e.g. "deku (One For All (Deku))".
        tell(context, "MHC quirk IDs (" + catalog.size() + "): " + catalog.stream()
                .map(id -> id.equals(QuirkService.display(id)) ? id : id + " (" + QuirkService.display(id) + ")")
                .collect(Collectors.joining(", ")));
    }

    private static void owners(CommandContext<CommandSourceStack> context) {
        // ownershipCounts maps each family to its number of owners. Any count above 1 gets the
        // duplicate tag, so a family with 2 owners prints as name=2 (duplicate).
        Map<String, Long> counts = service(context).ownershipCounts();
        if (counts.isEmpty()) {
            tell(context, "No player owns a quirk.");
            return;
        }
        tell(context, "Quirk owners by family: " + counts.entrySet().stream()
                .map(entry -> entry.getKey() + "=" + entry.getValue() + (entry.getValue() > 1 ? " (duplicate)" : ""))
                .collect(Collectors.joining(", ")));
    }

    /**
     * A null participant lists every retained event; a UUID narrows the list through eventsFor.
     */
    private static void history(CommandContext<CommandSourceStack> context, UUID participant, int page) {
        OwnershipHistory history = service(context).history();
        List<OwnershipHistory.Event> events = participant == null ? history.events() : history.eventsFor(participant);
        // Five events per page, newest first; an empty history still reports page 1/1.
        int pages = Math.max(1, (events.size() + 4) / 5);
        // The argument's minimum already rejects pages below 1, and a page past the end throws
        // here, which run reports as a failure.
        if (page > pages) throw new IllegalArgumentException("Ownership history has " + pages + " page(s).");
        tell(context, "Ownership history: page " + page + "/" + pages + ", " + events.size()
                + " retained event(s). Recover with /quirkadmin recover <id>.");
        // Events are walked backwards from end = size - (page - 1) * 5. With 12 events there are
        // (12 + 4) / 5 = 3 pages: page 1 shows indexes 11 to 7, page 2 shows 6 to 2, and page 3
        // shows 1 and 0.
        int end = events.size() - (page - 1) * 5;
        for (int i = end - 1; i >= Math.max(0, end - 5); i--) {
            OwnershipHistory.Event event = events.get(i);
            tell(context, "#" + event.id() + " | " + Instant.ofEpochMilli(event.timestamp())
                    + " | " + event.reason() + " | " + event.actor());
            // Each change prints before -> after. A player who was not enrolled before shows "not
            // enrolled" in place of the before value.
            for (OwnershipHistory.Change change : event.changes()) {
                tell(context, "  " + change.name() + " (" + change.player() + "): "
                        + (change.previouslyEnrolled() ? QuirkService.display(change.before()) : "not enrolled")
                        + " -> " + QuirkService.display(change.after()));
            }
        }
    }

    /**
     * Read-only: recoveryPlan lists the ledger entry each affected player would get back, and a
     * refusal from it throws. Nothing changes until the confirm node calls recover.
     */
    private static void preview(CommandContext<CommandSourceStack> context) {
        long id = LongArgumentType.getLong(context, "event");
        Map<UUID, AssignmentLedger.Entry> plan = service(context).recoveryPlan(id);
        tell(context, "Ownership recovery preview #" + id + ": " + plan.size() + " player(s).");
        plan.forEach((uuid, entry) -> tell(context, entry.name() + " (" + uuid + "): restore "
                + QuirkService.display(entry.quirk()) + "."));
        tell(context, "Confirm: /quirkadmin recover " + id + " confirm. Checks run again before anything changes.");
    }
}
