/*
 * Handles menu and combat control requests from a player, then sends back a panel for the menu the
 * action belongs to. Each request passes a per-player throttle. It is then run by perform, whose
 * returned message, or the text of any IllegalArgumentException or IllegalStateException it
 * throws, becomes the panel's message. Arsenal and faction panels are built here; power and combat
 * panels come from AfoPowerControls and CombatControls. The class also registers chat commands for
 * wanted status, claim protection and factions, and keeps throttle state that logout and clear
 * remove.
 */
package dev.mhc.server;

import com.kujira.mhc.Ability.Kosei.AllForOne;
import com.kujira.mhc.Math.SkillMath;
import com.kujira.mhc.variable.CapabilityRegistry;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import dev.mhc.server.core.AfoMovePolicy;
import dev.mhc.server.core.MissionLedger;
import dev.mhc.server.core.ReputationLedger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public final class PlayerControls {
    /**
     * Each map holds the `now` value of the last accepted request per player UUID, one map for
     * read-only actions and one for the rest, so menu refreshes never delay a write such as BIND.
     */
    private static final Map<UUID, Integer> READS = new HashMap<>();
    private static final Map<UUID, Integer> WRITES = new HashMap<>();
    private PlayerControls() {}

    public static void request(ServerPlayer player, ControlsNetwork.Request request) {
        // Only these seven actions count as reads; every other action, faction changes and
        // missions included, uses the write bucket.
        boolean read = switch (request.action()) {
            case OPEN_ARSENAL, REFRESH_ARSENAL, OPEN_FACTIONS, REFRESH_FACTIONS,
                    OPEN_POWERS, REFRESH_POWERS, COMBAT -> true;
            default -> false;
        };
        // Reads and writes are throttled separately: one request per player every 4 ticks.
        Map<UUID, Integer> bucket = read ? READS : WRITES;
        int now = player.f_8924_.m_129921_();
        Integer last = bucket.get(player.m_20148_());
        // With last = 100, requests at 101 to 103 are dropped and 104 is accepted. A dropped
        // request gets no reply panel at all. A `now` below `last` is accepted, so a counter that
        // went backwards cannot lock a player out.
        if (last != null && now >= last && now - last < 4) return;
        // The time is stored before perform runs, so a request that fails still uses up the
        // player's slot in the window.
        bucket.put(player.m_20148_(), now);
        String error;
        try {
            error = perform(player, request);
        } catch (IllegalArgumentException | IllegalStateException exception) {
            error = AfoUi.bounded(exception.getMessage(), 256);
            AfoDiagnostics.refused(player, error);
        }
        switch (request.action()) {
            case OPEN_ARSENAL, REFRESH_ARSENAL, BIND, CLEAR_SLOT -> {
                int slot = 1;
                // Only the text before the first '|' is read. A null or non-numeric argument falls
                // back to slot 1, so the arsenal panel is still sent after a bad slot.
                try { slot = slot(Objects.toString(request.argument(), "").split("\\|", -1)[0]); }
                catch (IllegalArgumentException ignored) {}
                ControlsNetwork.send(player, arsenal(player, request.action()
                        == ControlsNetwork.Action.OPEN_ARSENAL, slot, error));
            }
            case OPEN_POWERS, REFRESH_POWERS, TOGGLE_PASSIVE, CLEAR_PASSIVES,
                    CAST_POWER -> ControlsNetwork.send(player, AfoPowerControls.snapshot(
                    player, request.action() == ControlsNetwork.Action.OPEN_POWERS, error));
            case COMBAT, CAST, UNLEASHED -> ControlsNetwork.send(player, CombatControls.snapshot(
                    player, request.action() == ControlsNetwork.Action.COMBAT ? "" : error));
            // Everything not listed above, including CHOOSE_FACTION, START_MISSION and
            // CANCEL_MISSION, replies with the faction panel.
            default -> ControlsNetwork.send(player, factions(player, request.action()
                    == ControlsNetwork.Action.OPEN_FACTIONS, error));
        }
    }

    /**
     * Returns the message shown to the player on success and signals refusal by throwing
     * IllegalArgumentException or IllegalStateException. The switch has no default, so every
     * action needs its own case here.
     */
    static String perform(ServerPlayer player, ControlsNetwork.Request request) {
        // The argument must be non-null for every action, COMBAT too, and at most 128 characters
        // long.
        if (request.argument() == null || request.argument().length() > 128) {
            throw new IllegalArgumentException("Control argument exceeds its limit");
        }
        return switch (request.action()) {
        case BIND -> {
            requireArsenal(player);
            // With limit -1, "3|" splits into ["3", ""] and reaches bind with an empty move, while
            // "3|a|b" gives three parts and is refused.
            String[] parts = request.argument().split("\\|", -1);
            if (parts.length != 2) throw new IllegalArgumentException("Expected slot|move");
            yield AfoMoves.bind(player, slot(parts[0]), parts[1]);
        }
        case CLEAR_SLOT -> {
            requireArsenal(player);
            yield AfoMoves.unbind(player, slot(request.argument()));
        }
        case OPEN_ARSENAL, REFRESH_ARSENAL -> {
            requireArsenal(player);
            // The argument is checked only to reject a bad slot; the slot that is shown is parsed
            // again in request.
            slot(request.argument());
            yield "";
        }
        case OPEN_POWERS, REFRESH_POWERS -> { AfoActions.requireActor(player); yield ""; }
        case TOGGLE_PASSIVE -> AfoPassives.toggle(player, request.argument());
        case CLEAR_PASSIVES -> AfoPassives.clearSelections(player);
        case CAST_POWER -> AfoTechniques.cast(player, request.argument());
        case OPEN_FACTIONS, REFRESH_FACTIONS -> { requireFactions(); yield ""; }
        case COMBAT -> "";
        case CAST, UNLEASHED -> CombatControls.perform(player, request);
        case CHOOSE_FACTION -> {
            requireFactions();
            ReputationSystem.service(player.f_8924_).chooseFaction(
                    player, ReputationLedger.Faction.parse(request.argument()));
            yield "Faction changed; scores preserved, active mission ended.";
        }
        case START_MISSION -> { requireFactions(); ReputationSystem.service(player.f_8924_).startMission(player); yield "Mission started."; }
        case CANCEL_MISSION -> { requireFactions(); EncounterMissions.fail(player, "abandoned"); yield "Mission ended; cooldown retained."; }
        };
    }

    /**
     * Accepts 1 to 7 inclusive. "0", "8" and "x" all end in the same IllegalArgumentException, so
     * callers see one message for both bad formats and bad ranges.
     */
    private static int slot(String value) {
        int slot;
        try { slot = Integer.parseInt(value); } catch (NumberFormatException exception) {
            throw new IllegalArgumentException("Choose a slot from 1 to 7");
        }
        if (slot < 1 || slot > 7) throw new IllegalArgumentException("Choose a slot from 1 to 7");
        return slot;
    }

    private static void requireArsenal(ServerPlayer player) {
        // The actor check runs before the config check, so a player who fails it sees that error
        // even when the menu is disabled.
        AfoActions.requireActor(player);
        if (!ServerConfig.CONTROLS.arsenal.get())
            throw new IllegalStateException("Arsenal menu is disabled.");
    }

    /**
     * All three switches must be on. Unlike requireArsenal, this takes no player and checks
     * nothing about them.
     */
    private static void requireFactions() {
        if (!ServerConfig.ENABLED.get() || !ServerConfig.CONTROLS.factions.get()
                || !ReputationSystem.enabled())
            throw new IllegalStateException("Faction menu or independent reputation is disabled.");
    }

    /**
     * Builds one row per move from AfoMovePolicy and the current skill names for menu slots 1 to
     * 7. Any refusal from requireArsenal turns the whole result into the unavailable panel.
     */
    static ControlsNetwork.Panel arsenal(ServerPlayer player, boolean open, int selected, String error) {
        try {
            requireArsenal(player);
            List<ControlsNetwork.Row> choices = new ArrayList<>();
            List<String> slots = new ArrayList<>();
            for (AfoMovePolicy.Move move : AfoMovePolicy.moves().values()) {
                String state = "Owned / level unlocked"; boolean available = true;
                // Menu slots 1..7 map to native skill slots 3..9.
                try { AfoMoves.validate(player, selected + 2, move.id(), false); }
                catch (IllegalArgumentException | IllegalStateException exception) {
                    available = false; state = exception.getMessage();
                }
                // Moves with an empty resource name show only the native-cost note; the rest show
                // the player's current skill count for that resource.
                String resource = move.resource().isEmpty() ? "native move costs"
                    : "resource " + move.resource() + "="
                    + SkillMath.getSkillCount(player, move.resource());
                choices.add(new ControlsNetwork.Row(move.id(), move.label() + " — " + move.id(),
                    AfoUi.bounded(move.quirk() + " x" + AfoStock.count(player, move.quirk())
                    + " | " + resource + " | " + state, 256), available));
            }
            // Native indices 3 to 9 follow the same slot + 2 offset, so list position 0 is menu
            // slot 1.
            for (int index = 3; index <= 9; index++) {
                slots.add(AfoUi.bounded(AllForOne.getOriginalSkillName(player, index), 160));
            }
            // The third argument is true here and false in unavailable.
            return new ControlsNetwork.Panel(ControlsNetwork.Kind.ARSENAL, open, true,
                AfoUi.bounded(error, 256), List.of("Level "
                + CapabilityRegistry.get(player).getLevel()
                + " | Native costs and cooldowns apply.",
                "Select a slot, then a move. Save the finished setup in Loadouts."),
                choices, slots, selected, false);
        } catch (IllegalArgumentException | IllegalStateException exception) {
            return unavailable(ControlsNetwork.Kind.ARSENAL, open, exception.getMessage());
        }
    }

    /**
     * Builds the faction panel for this player. Requires an existing reputation profile; when none
     * exists, the disabled panel is returned with that error.
     */
    static ControlsNetwork.Panel factions(ServerPlayer player, boolean open, String error) {
        try {
            requireFactions();
            ReputationService service = ReputationSystem.service(player.f_8924_);
            // The service is looked up before the profile, so a missing profile and a disabled
            // reputation system both end in the unavailable panel.
            ReputationLedger.Profile profile = service.find(player.m_20148_()).orElseThrow(
                () -> new IllegalStateException("No reputation profile exists for this player yet."));
            List<String> summary = new ArrayList<>();
            List<ControlsNetwork.Row> rows = new ArrayList<>();
            summary.add("Combat level " + CapabilityRegistry.get(player).getLevel()
                + " | Faction " + profile.faction().id() + " | Season "
                + service.ledger().season() + " | " + WantedSystem.status(player));
            summary.add("Hero: " + profile.seasonHeroReputation() + " season / "
                + profile.heroReputation() + " lifetime | Villain: "
                + profile.seasonVillainNotoriety() + " / "
                + profile.villainNotoriety());
            long choiceWait = service.factionChoiceRemaining(player.m_20148_());
            summary.add("Faction choice: "
                + (ServerConfig.CONTROLS.chooseFaction.get()
                ? choiceWait > 0 ? ((choiceWait + 999) / 1000) + "s cooldown"
                : "available outside combat" : "server controlled")
                + " | Ranked: " + profile.eligible());
            MissionLedger.State missionState = service.mission(player.m_20148_());
            MissionLedger.Mission mission = missionState.active();
            long now = System.currentTimeMillis();
            // The time to the next start rounds up and is held at 0 or more. The time left on an
            // active mission rounds down, so 1999 ms shows 1s.
            summary.add("Missions: " + (EncounterMissions.enabled() ? "enabled" : "disabled")
                + " | " + (mission == null
                ? "none active; start in " + Math.max(0, (missionState.nextStart() - now
                + 999) / 1000) + "s" : mission.progress() + "/" + mission.required()
                + " defeats; " + Math.max(0, (mission.expires() - now) / 1000)
                + "s left; up to " + mission.reward() + " reputation"));
            if (mission != null) {
                summary.add("Area: " + mission.dimension() + " at " + mission.x()
                    + ", " + mission.z() + " radius " + mission.radius());
            }
            for (ReputationLedger.Board board : ReputationLedger.Board.values()) {
                List<ReputationLedger.RankedProfile> ranked = service.ledger().ranking(
                    board, service.settings().minimumLeaderboardScore());
                // The player's rank is found in the full ranking, so a player ranked 35th still
                // sees "#35" though only the top 20 get rows.
                Optional<ReputationLedger.RankedProfile> mine = ranked.stream().filter(row
                    -> row.player().equals(player.m_20148_())).findFirst();
                summary.add(board.name() + " rank: " + mine.map(r -> "#" + r.rank()).orElse("unranked")
                    + " | " + ranked.size() + " eligible players; top 20 below");
                for (ReputationLedger.RankedProfile row : ranked.stream().limit(20).toList()) {
                    rows.add(new ControlsNetwork.Row(board.name(), AfoUi.bounded(board.name()
                        + " #" + row.rank() + " " + row.name(), 160), row.seasonScore()
                        + " seasonal / " + row.lifetimeScore() + " lifetime", false));
                }
            }
            return new ControlsNetwork.Panel(ControlsNetwork.Kind.FACTIONS, open, true,
                AfoUi.bounded(error, 256), summary.stream().map(line
                -> AfoUi.bounded(line, 256)).toList(),
                rows, List.of(), 1, ServerConfig.CONTROLS.chooseFaction.get() && choiceWait == 0);
        } catch (IllegalArgumentException | IllegalStateException exception) {
            return unavailable(ControlsNetwork.Kind.FACTIONS, open, exception.getMessage());
        }
    }

    /**
     * A panel with no lines, rows or slots, with selection 1 and both flags false, carrying only
     * the bounded error text.
     */
    private static ControlsNetwork.Panel unavailable(
            ControlsNetwork.Kind kind, boolean open, String error) {
        return new ControlsNetwork.Panel(kind, open, false, AfoUi.bounded(error,
            256), List.of(), List.of(), List.of(), 1, false);
    }

    /**
     * Opens with slot 1 selected and no message, skipping the throttle and perform.
     */
    public static void openArsenal(ServerPlayer player) {
        ControlsNetwork.send(player, arsenal(player, true, 1, ""));
    }

    /**
     * Commands run outside request, so they bypass the per-player throttle and perform's argument
     * limits.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.m_82127_("qwanted").executes(context -> {
            ServerPlayer player = context.getSource().m_81375_();
            context.getSource().m_288197_(() -> Component.m_237113_(
                WantedSystem.status(player)), false);
            return 1;
        }));
        // Only sources that pass m_6761_(2) may run qclaims.
        dispatcher.register(Commands.m_82127_("qclaims").requires(source -> source.m_6761_(2))
            .executes(context -> {
                context.getSource().m_288197_(() -> Component.m_237113_("Protection: "
                    + ServerConfig.EXPANSION.protection.get() + " | " + ClaimProtection.status()),
                    false);
                return 1;
            }));
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.m_82127_("qfaction").executes(context -> {
            ServerPlayer player = context.getSource().m_81375_();
            ControlsNetwork.send(player, factions(player, true, ""));
            return 1;
        });
        // One literal subcommand is added per faction, named by its id. Each calls chooseFaction
        // directly, shows refusals as a command error and returns 0 for them.
        for (ReputationLedger.Faction faction : ReputationLedger.Faction.values()) {
            root.then(Commands.m_82127_(faction.id()).executes(context -> {
                ServerPlayer player = context.getSource().m_81375_();
                try {
                    ReputationSystem.service(player.f_8924_).chooseFaction(player, faction);
                    context.getSource().m_288197_(() -> Component.m_237113_(
                        "Faction: " + faction.id() + ". Scores preserved; mission ended."),
                        false);
                    return 1;
                } catch (IllegalArgumentException | IllegalStateException exception) {
                    context.getSource().m_81352_(Component.m_237113_(exception.getMessage()));
                    return 0;
                }
            }));
        }
        dispatcher.register(root);
    }

    /**
     * Removing both entries means a player who reconnects is not throttled by times from their
     * earlier session.
     */
    public static void logout(ServerPlayer player) {
        READS.remove(player.m_20148_());
        WRITES.remove(player.m_20148_());
    }

    /**
     * Empties the throttle state for all players at once.
     */
    public static void clear() { READS.clear(); WRITES.clear(); }
}
