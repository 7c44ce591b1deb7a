/*
 * Builds the administrative "afo" command tree, level 3 only: paged journal listings for all
 * events or for one participant UUID, a recovery preview, and a confirmed recovery. Every executor
 * goes through run, which refuses when the server config is disabled and turns
 * IllegalArgumentException or IllegalStateException into an error reply with result 0. Data comes
 * from the QuirkService that MhcServerControl returns for the source's server. history reads the
 * AfoHistory journal, preview asks afoRecoveryPlan for the checked changes, and only the trailing
 * "confirm" literal reaches recoverAfo.
 */
package dev.mhc.server;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import dev.mhc.server.core.AfoHistory;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.UuidArgument;
import net.minecraft.network.chat.Component;

/** Administrative AFO journal and all-or-nothing recovery commands. */
public final class AfoHistoryCommands {
    private AfoHistoryCommands() {}

    /**
     * The bare "recover <event>" node runs the same preview as "recoverpreview", so a recovery
     * needs the extra "confirm" word. Event ids and page numbers are parsed with a lower bound of
     * 1, so zero and negatives never reach the handlers.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> branch() {
        return Commands.m_82127_("afo").requires(source -> source.m_6761_(3))
                .executes(context -> run(context, () -> tell(context,
                        "AFO administration: history [page], historyuuid <uuid> [page], recoverpreview <event>, recover <event> confirm. " +
                        "Every participant must be loaded, alive, idle and unchanged.")))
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
                .then(Commands.m_82127_("recoverpreview").then(Commands.m_82129_("event", LongArgumentType.longArg(1L))
                        .executes(context -> run(context, () -> preview(context)))))
                .then(Commands.m_82127_("recover").then(Commands.m_82129_("event", LongArgumentType.longArg(1L))
                        .executes(context -> run(context, () -> preview(context)))
                        .then(Commands.m_82127_("confirm").executes(context -> run(context, () -> {
                            long id = LongArgumentType.getLong(context, "event");
                            CommandSourceStack source = context.getSource();
                            // The actor recorded in the journal is the source's text name, plus
                            // the entity's UUID in parentheses when an entity ran the command. A
                            // console source gets the name alone.
                            String actor = source.m_81368_() + (source.m_81373_() == null
                                    ? ""
                                    : " (" + source.m_81373_().m_20148_() + ")");
                            service(context).recoverAfo(id, actor);
                            // Reached only after recoverAfo returns. If it throws, this message is
                            // skipped and run shows the failure text instead.
                            source.m_288197_(() -> Component.m_237113_(
                                    "Recovered every participant in AFO transaction #" + id +
                                            ". Level, XP, items, and cooldowns were preserved."), true);
                        })))));
    }

    private static QuirkService service(CommandContext<CommandSourceStack> context) {
        return MhcServerControl.service(context.getSource().m_81377_());
    }

    /**
     * The enabled check comes before the action, so a disabled server runs nothing and the sender
     * sees an error. Only the two caught exception types become replies; anything else propagates
     * to the command dispatcher.
     */
    private static int run(CommandContext<CommandSourceStack> context, Runnable action) {
        try {
            if (!ServerConfig.ENABLED.get()) throw new IllegalStateException("MHC: Beyond is disabled.");
            action.run();
            return 1;
        } catch (IllegalArgumentException | IllegalStateException failure) {
            context.getSource().m_81352_(Component.m_237113_(failure.getMessage()));
            return 0;
        }
    }

    private static void tell(CommandContext<CommandSourceStack> context, String text) {
        context.getSource().m_288197_(() -> Component.m_237113_(text), false);
    }

    /**
     * Pages hold five events, taken from the end of the list and printed last-first. Each event is
     * followed by one line per participant, comparing primary, stock and recipe count before and
     * after.
     */
    private static void history(CommandContext<CommandSourceStack> context, UUID participant, int page) {
        AfoHistory history = service(context).afoHistory();
        List<AfoHistory.Event> events = participant == null ? history.events() : history.eventsFor(participant);
        // Ceiling division with a floor of 1. For example, 12 events give (12+4)/5 = 3 pages, and
        // an empty list still reports 1 page, printing only the header.
        int pages = Math.max(1, (events.size() + 4) / 5);
        if (page > pages) throw new IllegalArgumentException("AFO history has " + pages + " page(s).");
        tell(context, "AFO stock journal: page " + page + "/" + pages + ", " + events.size() +
                " retained operation(s). Legacy entries in /quirkadmin history are primary-only and cannot safely undo AFO.");
        // The slice for a page ends at end-1 and starts at end-5. With 12 events, page 1 prints
        // indexes 11 down to 7, and page 3 has end = 2 and prints indexes 1 and 0.
        int end = events.size() - (page - 1) * 5;
        for (int i = end - 1; i >= Math.max(0, end - 5); i--) {
            AfoHistory.Event event = events.get(i);
            tell(context, "#" + event.id() + " | " + Instant.ofEpochMilli(event.timestamp()) +
                    " | " + event.reason() + " | " + event.actor() +
                    (event.blockedReason().isEmpty() ? "" : " | undo blocked: " + event.blockedReason()));
            for (AfoHistory.Change change : event.changes()) {
                AfoHistory.Participant peer = change.participant();
                tell(context, "  " + (peer.player() ? "Player " : "NPC ") + peer.name() + " (" + peer.uuid() +
                        ", " + peer.type() + ", " + peer.dimension() + "): primary " +
                        QuirkService.display(change.before().primary()) + " -> " +
                        QuirkService.display(change.after().primary()) + "; stock " +
                        stockSummary(change.before().stock()) + " -> " + stockSummary(change.after().stock()) +
                        "; custom recipes " + change.before().recipes().size() + " -> " + change.after().recipes().size());
            }
        }
    }

    /**
     * Shows at most the first eight entries in the map's iteration order and appends the total
     * when there are more. For example, ten kinds give eight pairs inside braces followed by "(10
     * kinds total)", and an empty map gives "{}".
     */
    private static String stockSummary(Map<String, Integer> stock) {
        String summary = stock.entrySet().stream().limit(8)
                .map(entry -> entry.getKey() + "=" + entry.getValue())
                .collect(Collectors.joining(", ", "{", "}"));
        return summary + (stock.size() > 8 ? " (" + stock.size() + " kinds total)" : "");
    }

    /**
     * Used by both "recoverpreview" and the unconfirmed "recover" node. afoRecoveryPlan may throw
     * when checks fail, which run reports, so the listed changes are only those it returned. Each
     * line prints the before state, which is what recovery writes back.
     */
    private static void preview(CommandContext<CommandSourceStack> context) {
        long id = LongArgumentType.getLong(context, "event");
        AfoHistory.Event event = service(context).afoRecoveryPlan(id);
        tell(context, "AFO recovery preview #" + id + ": " + event.changes().size() +
                " participant(s) passed current state/revision/idle checks.");
        for (AfoHistory.Change change : event.changes()) {
            tell(context, change.participant().name() + " (" + change.participant().uuid() + "): restore primary " +
                    QuirkService.display(change.before().primary()) + ", stock " + change.before().stock() +
                    ", custom recipes " + change.before().recipes() + ".");
        }
        tell(context, "This restores every recorded participant together and preserves level, XP, items, and cooldowns. " +
                "Confirm: /quirkadmin afo recover " + id + " confirm. Checks run again; offline/unloaded recovery is refused.");
    }
}
