/*
 * Builds the Brigadier command trees for the reputation system: a player branch for status and
 * leaderboards, and an admin branch that inspects profiles, changes faction, eligibility and
 * scores, pages the leaderboard and audit log, and starts seasons. Each executing node hands its
 * work to run as an Action lambda. Handlers fetch the ReputationService through ReputationSystem
 * from the source's server. Each admin handler that changes data first calls the service, then
 * ReputationSystem.projectNativeHeroChart, and only then reports the result with the admin flag of
 * tell set to true.
 */
package dev.mhc.server;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import dev.mhc.server.core.ReputationLedger;

import java.time.Instant;
import java.util.List;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.UuidArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/**
 * Static-only holder for the command builders; the private constructor keeps it from being
 * instantiated.
 */
public final class ReputationCommands {
    private ReputationCommands() {}

    /**
     * The bare "reputation" node and "reputation status" run the same status handler for the
     * player taken from the source through m_81375_. The leaderboard subtree is built by
     * boardBranch, the same way as in adminBranch.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> branch() {
        return Commands.m_82127_("reputation")
                .executes(context -> run(context, () -> status(context, context.getSource().m_81375_())))
                .then(Commands.m_82127_("status").executes(context -> run(context, () -> status(context,
                        context.getSource().m_81375_()))))
                .then(Commands.m_82127_("leaderboard")
                        .then(boardBranch("hero", ReputationLedger.Board.HERO))
                        .then(boardBranch("villain", ReputationLedger.Board.VILLAIN)));
    }

    /**
     * The requires predicate on the root gates every subcommand below it, so none of the nested
     * nodes repeat the check. The bare node only prints the usage text.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> adminBranch() {
        return Commands.m_82127_("reputation")
                .requires(source -> source.m_6761_(3))
                .executes(context -> run(context, () -> tell(context,
                        "Reputation administration: inspect <player>, inspectuuid <uuid>, "
                                + "faction <player> <neutral|hero|villain>, eligible <player> <true|false>, "
                                + "set/adjust/reset <player> <hero|villain>, leaderboard, audit, season.")))
                .then(Commands.m_82127_("inspect").then(Commands.m_82129_("player", EntityArgument.m_91466_())
                        .executes(context -> run(context, () -> status(context,
                                EntityArgument.m_91474_(context, "player"))))))
                .then(Commands.m_82127_("inspectuuid").then(Commands.m_82129_("uuid", UuidArgument.m_113850_())
                        .executes(context -> run(context, () -> inspectUuid(context,
                                UuidArgument.m_113853_(context, "uuid"))))))
                .then(Commands.m_82127_("faction").then(Commands.m_82129_("player", EntityArgument.m_91466_())
                        .then(factionBranch("neutral", ReputationLedger.Faction.NEUTRAL))
                        .then(factionBranch("hero", ReputationLedger.Faction.HERO))
                        .then(factionBranch("villain", ReputationLedger.Faction.VILLAIN))))
                .then(Commands.m_82127_("eligible").then(Commands.m_82129_("player", EntityArgument.m_91466_())
                        .then(Commands.m_82127_("true").executes(context -> run(context,
                                () -> eligibility(context, true))))
                        .then(Commands.m_82127_("false").executes(context -> run(context,
                                () -> eligibility(context, false))))))
                .then(Commands.m_82127_("set").then(Commands.m_82129_("player", EntityArgument.m_91466_())
                        .then(scoreSetBranch("hero", ReputationLedger.Board.HERO))
                        .then(scoreSetBranch("villain", ReputationLedger.Board.VILLAIN))))
                .then(Commands.m_82127_("adjust").then(Commands.m_82129_("player", EntityArgument.m_91466_())
                        .then(scoreAdjustBranch("hero", ReputationLedger.Board.HERO))
                        .then(scoreAdjustBranch("villain", ReputationLedger.Board.VILLAIN))))
                .then(Commands.m_82127_("reset").then(Commands.m_82129_("player", EntityArgument.m_91466_())
                        .executes(context -> run(context, () -> resetAll(context)))
                        .then(scoreResetBranch("hero", ReputationLedger.Board.HERO))
                        .then(scoreResetBranch("villain", ReputationLedger.Board.VILLAIN))
                        .then(Commands.m_82127_("all").executes(context -> run(context,
                                () -> resetAll(context))))))
                .then(Commands.m_82127_("leaderboard")
                        .then(boardBranch("hero", ReputationLedger.Board.HERO))
                        .then(boardBranch("villain", ReputationLedger.Board.VILLAIN)))
                .then(Commands.m_82127_("audit").executes(context -> run(context, () -> audit(context, 1)))
                        .then(Commands.m_82129_("page", IntegerArgumentType.integer(1))
                                .executes(context -> run(context, () -> audit(context,
                                        IntegerArgumentType.getInteger(context, "page"))))))
                .then(Commands.m_82127_("season").executes(context -> run(context, () -> tell(context,
                        "Current reputation season: " + service(context).ledger().season()
                                + ". Starting a season resets seasonal scores/activity, "
                                + "while lifetime scores remain.")))
                        .then(Commands.m_82127_("new").executes(context -> run(context, () -> tell(context,
                                "This resets every seasonal board. Confirm with "
                                        + "/quirkadmin reputation season new confirm.")))
                                .then(Commands.m_82127_("confirm").executes(context -> run(context, () -> {
                                    // Only the "confirm" leaf reaches this point; "season new"
                                    // alone prints a warning. The season is read again after
                                    // newSeason, so the message shows the newly started season
                                    // rather than the old one.
                                    service(context).newSeason(actor(context));
                                    ReputationSystem.projectNativeHeroChart(
                                            context.getSource().m_81377_());
                                    tell(context, "Started reputation season "
                                            + service(context).ledger().season()
                                            + ". Lifetime reputation and notoriety were preserved.", true);
                                })))));
    }

    /**
     * With no page argument the handler uses page 1. IntegerArgumentType.integer(1) rejects pages
     * below 1 while parsing, so leaderboard never computes a negative start index for subList.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> boardBranch(
            String name, ReputationLedger.Board board) {
        return Commands.m_82127_(name).executes(context -> run(context, () -> leaderboard(context, board, 1)))
                .then(Commands.m_82129_("page", IntegerArgumentType.integer(1))
                        .executes(context -> run(context, () -> leaderboard(context, board,
                                IntegerArgumentType.getInteger(context, "page")))));
    }

    /**
     * Reads the "player" argument defined by the enclosing node, so this leaf only works when
     * attached under a node that declares "player". That holds for every caller in adminBranch.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> factionBranch(String name,
            ReputationLedger.Faction faction) {
        return Commands.m_82127_(name).executes(context -> run(context, () -> {
            ServerPlayer player = EntityArgument.m_91474_(context, "player");
            service(context).setFaction(player, faction, actor(context));
            ReputationSystem.projectNativeHeroChart(context.getSource().m_81377_());
            tell(context, "Set " + player.m_36316_().getName() + "'s faction to " + faction.id()
                    + ". Both lifetime scores were preserved.", true);
        }));
    }

    /**
     * longArg(0L) rejects negative values while parsing, so setScore only receives zero or more.
     * The reply says both lifetime and season were set; that wording depends on what
     * ReputationService.setScore does.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> scoreSetBranch(
            String name, ReputationLedger.Board board) {
        return Commands.m_82127_(name).then(Commands.m_82129_("value", LongArgumentType.longArg(0L))
                .executes(context -> run(context, () -> {
                    ServerPlayer player = EntityArgument.m_91474_(context, "player");
                    long value = LongArgumentType.getLong(context, "value");
                    service(context).setScore(player, board, value, actor(context));
                    ReputationSystem.projectNativeHeroChart(context.getSource().m_81377_());
                    tell(context, "Set " + player.m_36316_().getName() + "'s "
                            + board.scoreName() + " to " + value + " for lifetime and the current season.", true);
                })));
    }

    /**
     * Unlike scoreSetBranch, longArg() has no bounds here, so negative amounts reach adjustScore
     * and lower the score.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> scoreAdjustBranch(
            String name, ReputationLedger.Board board) {
        return Commands.m_82127_(name).then(Commands.m_82129_("amount", LongArgumentType.longArg())
                .executes(context -> run(context, () -> {
                    ServerPlayer player = EntityArgument.m_91474_(context, "player");
                    long amount = LongArgumentType.getLong(context, "amount");
                    service(context).adjustScore(player, board, amount, actor(context));
                    ReputationSystem.projectNativeHeroChart(context.getSource().m_81377_());
                    tell(context, "Adjusted " + player.m_36316_().getName() + "'s "
                            + board.scoreName() + " by " + amount + ".", true);
                })));
    }

    /**
     * Resets only the named board; resetAll handles both boards through a single resetScores call.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> scoreResetBranch(
            String name, ReputationLedger.Board board) {
        return Commands.m_82127_(name).executes(context -> run(context, () -> {
            ServerPlayer player = EntityArgument.m_91474_(context, "player");
            service(context).resetScore(player, board, actor(context));
            ReputationSystem.projectNativeHeroChart(context.getSource().m_81377_());
            tell(context, "Reset " + player.m_36316_().getName() + "'s "
                    + board.scoreName() + ".", true);
        }));
    }

    /**
     * Reached both from "reset <player>" and from "reset <player> all", so the two forms behave
     * the same.
     */
    private static void resetAll(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer player = EntityArgument.m_91474_(context, "player");
        service(context).resetScores(player, actor(context));
        ReputationSystem.projectNativeHeroChart(context.getSource().m_81377_());
        tell(context, "Reset both reputation scores for "
                + player.m_36316_().getName() + ".", true);
    }

    private static void eligibility(CommandContext<CommandSourceStack> context, boolean eligible)
            throws CommandSyntaxException {
        ServerPlayer player = EntityArgument.m_91474_(context, "player");
        service(context).setEligibility(player, eligible, actor(context));
        ReputationSystem.projectNativeHeroChart(context.getSource().m_81377_());
        tell(context, player.m_36316_().getName() + " is now "
                + (eligible ? "eligible" : "ineligible") + " for reputation rankings.", true);
    }

    /**
     * When the player has no profile, the IllegalStateException is caught by run and shown as an
     * error, and the command returns 0. Combat data is not read here; the last line is fixed text.
     */
    private static void status(CommandContext<CommandSourceStack> context, ServerPlayer player) {
        ReputationService service = service(context);
        ReputationLedger.Profile profile = service.find(player.m_20148_())
                .orElseThrow(() -> new IllegalStateException(
                        "No reputation profile exists for this player yet."));
        tell(context, player.m_36316_().getName() + " | faction=" + profile.faction().id()
                + " | season=" + service.ledger().season() + " | eligible=" + profile.eligible());
        tell(context, "Hero reputation: lifetime " + profile.heroReputation()
                + ", season " + profile.seasonHeroReputation() + ", activity " + profile.heroActivity()
                + rankText(service, player.m_20148_(), ReputationLedger.Board.HERO));
        tell(context, "Villain notoriety: lifetime " + profile.villainNotoriety()
                + ", season " + profile.seasonVillainNotoriety()
                + ", activity " + profile.villainActivity()
                + rankText(service, player.m_20148_(), ReputationLedger.Board.VILLAIN));
        tell(context, "Combat level and XP are separate and were not changed by reputation.");
    }

    /**
     * Looks the profile up by UUID alone, so it also works for players who are not online. An
     * unknown UUID raises IllegalArgumentException, which run reports as an error.
     */
    private static void inspectUuid(CommandContext<CommandSourceStack> context, UUID player) {
        ReputationLedger.Profile profile = service(context).find(player)
                .orElseThrow(() -> new IllegalArgumentException("Unknown reputation UUID: " + player));
        tell(context, profile.name() + " (" + player + ") | faction=" + profile.faction().id()
                + " | eligible=" + profile.eligible()
                + " | hero=" + profile.heroReputation() + " lifetime/" + profile.seasonHeroReputation() + " season"
                + " | villain=" + profile.villainNotoriety() + " lifetime/"
                + profile.seasonVillainNotoriety() + " season | revision=" + profile.revision());
    }

    /**
     * Uses the same minimum score as leaderboard, so the rank shown in status matches the ranking
     * list. The text starts with a comma because status appends it to the activity figure.
     */
    private static String rankText(ReputationService service, UUID player, ReputationLedger.Board board) {
        return service.ledger().rank(player, board, service.settings().minimumLeaderboardScore())
                .map(rank -> ", rank #" + rank.rank()).orElse(", unranked");
    }

    private static void leaderboard(CommandContext<CommandSourceStack> context,
            ReputationLedger.Board board, int requestedPage) {
        ReputationService service = service(context);
        List<ReputationLedger.RankedProfile> entries = service.ledger().ranking(
                board, service.settings().minimumLeaderboardScore());
        // Ceiling division into pages of 10, with at least one page. For example, 23 entries give
        // (23 + 9) / 10 = 3 pages, and 0 entries still give 1 page. That way page 1 never fails on
        // an empty board, and the empty-board message can be printed.
        int pages = Math.max(1, (entries.size() + 9) / 10);
        if (requestedPage > pages) {
            throw new IllegalArgumentException("Leaderboard has " + pages + " page(s).");
        }
        tell(context, (board == ReputationLedger.Board.HERO ? "Hero ranking" : "Villain ranking")
                + " | season " + service.ledger().season() + " | page " + requestedPage + "/" + pages
                + " | " + entries.size() + " eligible current-faction member(s), including offline players.");
        // For page 3 of 23 entries, start = 20 and the end is min(23, 30) = 23, so entries 20 to
        // 22 are shown. The page check above keeps start at or below the list size, so subList
        // never throws.
        int start = (requestedPage - 1) * 10;
        for (ReputationLedger.RankedProfile entry : entries.subList(start, Math.min(entries.size(), start + 10))) {
            tell(context, "#" + entry.rank() + " " + entry.name() + " (" + entry.player()
                    + ") | season " + entry.seasonScore() + " | lifetime "
                    + entry.lifetimeScore() + " | activity " + entry.activity());
        }
        // Printed after the header, only when no entries exist; a page with entries never gets
        // this line.
        if (entries.isEmpty()) tell(context, "No player currently qualifies for this board.");
    }

    private static void audit(CommandContext<CommandSourceStack> context, int requestedPage) {
        List<ReputationLedger.Event> events = service(context).ledger().events();
        // The same page arithmetic as leaderboard. An empty log still has one page, which prints
        // only the header.
        int pages = Math.max(1, (events.size() + 9) / 10);
        if (requestedPage > pages) {
            throw new IllegalArgumentException("Reputation audit has " + pages + " page(s).");
        }
        tell(context, "Reputation audit | page " + requestedPage + "/" + pages
                + " | newest first | " + events.size() + " retained.");
        // Events are stored oldest first, so pages are walked backwards from the end.
        int end = events.size() - (requestedPage - 1) * 10;
        // With 23 events, page 1 gives end = 23 and walks indices 22 down to 13. Page 3 gives end
        // = 3 and walks indices 2 to 0, because Math.max(0, end - 10) keeps the index from going
        // below 0.
        for (int index = end - 1; index >= Math.max(0, end - 10); index--) {
            ReputationLedger.Event event = events.get(index);
            // The timestamp is read as epoch milliseconds and printed in Instant's ISO-8601 UTC
            // form.
            tell(context, "#" + event.id() + " | " + Instant.ofEpochMilli(event.timestamp())
                    + " | " + event.reason() + " | by " + event.actor()
                    + " | " + event.changes().size() + " score change(s)");
            // Lists at most the first three changes of each event. The header line above still
            // gives the full change count, so any changes left out are visible from that number.
            for (ReputationLedger.Change change : event.changes().subList(
                    0, Math.min(3, event.changes().size()))) {
                tell(context, "  " + change.name() + " " + change.board().scoreName()
                        + ": " + change.seasonBefore() + " -> " + change.seasonAfter()
                        + " this season (" + signed(change.delta()) + ")");
            }
        }
    }

    /**
     * Only positive deltas get an explicit "+". For example, 5 prints as "+5", -5 as "-5" and 0 as
     * "0".
     */
    private static String signed(long value) {
        return value > 0 ? "+" + value : Long.toString(value);
    }

    /**
     * Every handler looks the service up again through the source's server instead of caching it,
     * so the builders hold no state between commands.
     */
    private static ReputationService service(CommandContext<CommandSourceStack> context) {
        return ReputationSystem.service(context.getSource().m_81377_());
    }

    /**
     * The audit actor is the text from m_81368_, followed by the entity UUID in parentheses when
     * m_81373_ returns an entity. When it returns null, the actor is that text alone.
     */
    private static String actor(CommandContext<CommandSourceStack> context) {
        Entity entity = context.getSource().m_81373_();
        return context.getSource().m_81368_()
                + (entity == null ? "" : " (" + entity.m_20148_() + ")");
    }

    /**
     * Returns 1 on success and 0 on a handled failure. Only IllegalArgumentException and
     * IllegalStateException become messages through m_81352_. A CommandSyntaxException from
     * argument lookups passes on to Brigadier, as do all other runtime exceptions.
     */
    private static int run(CommandContext<CommandSourceStack> context, Action action)
            throws CommandSyntaxException {
        try {
            action.run();
            return 1;
        } catch (IllegalArgumentException | IllegalStateException failure) {
            context.getSource().m_81352_(Component.m_237113_(failure.getMessage()));
            return 0;
        }
    }

    private static void tell(CommandContext<CommandSourceStack> context, String message) {
        tell(context, message, false);
    }

    /**
     * The admins flag is passed as the boolean argument of m_288197_. Handlers that change data
     * pass true, while read-only output uses the two-argument overload with false.
     */
    private static void tell(CommandContext<CommandSourceStack> context, String message, boolean admins) {
        context.getSource().m_288197_(() -> Component.m_237113_(message), admins);
    }

    /**
     * A custom interface instead of Runnable, because the handlers call EntityArgument lookups
     * that throw the checked CommandSyntaxException, which Runnable.run cannot declare.
     */
    @FunctionalInterface
    private interface Action {
        void run() throws CommandSyntaxException;
    }
}
