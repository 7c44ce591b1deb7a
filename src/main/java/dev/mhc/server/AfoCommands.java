/*
 * Builds the Brigadier command tree rooted at "afo" for players whose primary quirk is All For
 * One, covering stock listing, mode switching, gifting, favorites, loadouts, recipe presets and
 * custom slots, and attaching subtrees built by other classes. Each executing node goes through
 * run, which checks the config switches and the player's primary quirk before calling a handler.
 * Handlers signal bad input by throwing IllegalArgumentException or IllegalStateException, and run
 * turns that exception's message into the command's failure feedback. The listing helpers split
 * their entries into pages of eight and add clickable buttons that run or pre-fill follow-up
 * commands. Suggestion providers repeat the lookups but fall back to empty lists, so tab
 * completion never fails.
 */
package dev.mhc.server;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import dev.mhc.server.core.AfoRecipes;
import dev.mhc.server.core.LieutenantPolicy;

import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;

public final class AfoCommands {
    /**
     * Handlers receive the already resolved player and declare no checked exceptions, so run can
     * wrap every one of them with the same catch.
     */
    @FunctionalInterface
    private interface Action { void run(ServerPlayer player); }

    private AfoCommands() {}

    /**
     * Returns 1 when the action finishes and 0 when it is refused, reporting the reason to the
     * source. The config check comes before the player lookup, so the disabled message is shown to
     * any source. The player lookup sits outside the try, and only the two runtime exception types
     * are caught, so any other failure reaches the dispatcher unchanged.
     */
    private static int run(CommandContext<CommandSourceStack> ctx, Action action) throws CommandSyntaxException {
        if (!ServerConfig.ENABLED.get() || !ServerConfig.AFO_ENABLED.get()) {
            ctx.getSource().m_81352_(Component.m_237113_("AFO enhancements are disabled in the server config."));
            return 0;
        }
        ServerPlayer player = ctx.getSource().m_81375_();
        try {
            // This check is inside the try so that its own IllegalStateException is reported like
            // a handler error instead of escaping.
            if (!MhcBridge.skill(player).equals("allforone"))
                throw new IllegalStateException("These controls require All For One as your primary quirk.");
            action.run(player);
            return 1;
        } catch (IllegalArgumentException | IllegalStateException failure) {
            ctx.getSource().m_81352_(Component.m_237113_(failure.getMessage()));
            return 0;
        }
    }

    /**
     * Feedback is built lazily through a supplier, and false is passed as the second flag for
     * every message sent from this class.
     */
    private static void tell(CommandContext<CommandSourceStack> ctx, String message) {
        ctx.getSource().m_288197_(() -> Component.m_237113_(message), false);
    }

    private static void tell(CommandContext<CommandSourceStack> ctx, Component message) {
        ctx.getSource().m_288197_(() -> message, false);
    }

    /**
     * Renders as " [label]" in aqua, with hover text showing the exact command. When suggest is
     * true, a click only fills the chat box so the player can edit the command first, for example
     * to change a slot number or to type a stock id.
     */
    private static MutableComponent button(String label, String command, boolean suggest) {
        return Component.m_237113_(" [" + label + "]").m_130938_(style -> style
                .m_131140_(ChatFormatting.AQUA)
                .m_131142_(new ClickEvent(suggest ? ClickEvent.Action.SUGGEST_COMMAND : ClickEvent.Action.RUN_COMMAND, command))
                .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_, Component.m_237113_(command))));
    }

    /**
     * Locale.ROOT keeps the decimal point a dot whatever the server's default locale is, so 1.5
     * prints as "1.50".
     */
    private static String arsenal(ServerPlayer player) {
        return String.format(Locale.ROOT,
                "Arsenal growth: damage x%.2f, cooldown x%.2f. Counts distinct usable stock, not duplicate copies.",
                CombatBalance.afoDamageMultiplier(player), CombatBalance.afoCooldownMultiplier(player));
    }

    /**
     * Applies the same gates as run but fails silently. A non-player source, disabled config, a
     * different primary quirk, or an IllegalStateException while reading stock all produce an
     * empty list. Owned ids are returned sorted, so completions appear in a stable order.
     */
    private static List<String> stockSuggestions(CommandContext<CommandSourceStack> ctx) {
        if (ctx.getSource().m_81373_() instanceof ServerPlayer player) {
            try {
                if (!ServerConfig.ENABLED.get() || !ServerConfig.AFO_ENABLED.get()
                        || !MhcBridge.skill(player).equals("allforone")) return List.of();
                return AfoStock.owned(player).keySet().stream().sorted().toList();
            } catch (IllegalStateException unavailable) {
                return List.of();
            }
        }
        return List.of();
    }

    private static void list(CommandContext<CommandSourceStack> ctx, ServerPlayer player, int page) {
        List<AfoModes.Mode> modes = AfoModes.list(player);
        // This is ceiling division by eight with a floor of one. For example, 17 modes give
        // (17+7)/8 = 3 pages, and an empty list still gives page 1 of 1, which renders no rows.
        // The argument type already rejects page numbers below one.
        int pages = Math.max(1, (modes.size() + 7) / 8);
        if (page > pages) throw new IllegalArgumentException("Your stock list has " + pages + " page(s).");
        tell(ctx, "AFO stock: page " + page + "/" + pages + ". Your MHC level: " + AfoModes.level(player)
                + ". Move unlocks use your level; donor levels are not copied.");
        tell(ctx, arsenal(player));
        // For page 3 of 17 modes, first is 16 and the slice ends at min(24, 17), so only the last
        // mode is shown.
        int first = (page - 1) * 8;
        for (AfoModes.Mode mode : modes.subList(first, Math.min(first + 8, modes.size()))) {
            // The primary allforone entry is labelled "(primary)" instead of showing a copy count.
            MutableComponent line = Component.m_237113_((mode.selected() ? "[Active] " : "") + mode.id()
                    + (mode.id().equals("allforone") ? " (primary)" : " x" + mode.count()) + " | "
                    + mode.availableMoves() + " unlocked move(s).")
                    .m_7220_(button("Use", "/afo use " + mode.id(), false));
            // The Favorite button is shown only when loadouts are enabled, because it runs the
            // favorites add command.
            if (ServerConfig.AFO_LOADOUTS_ENABLED.get())
                line.m_7220_(button("Favorite", "/afo favorites add " + mode.id(), false));
            tell(ctx, line);
        }
        tell(ctx, "Use /afo use <id> for normal moves; /afo return for AFO. Independent move cooldowns: "
                + ServerConfig.AFO_INDEPENDENT_COOLDOWNS.get()
                + ". Slot and loadout changes do not refresh them.");
    }

    /**
     * Unlike stockSuggestions, this does not check the config or the quirk. It only reads the
     * profile and falls back to an empty list if either exception type is thrown. The favorites
     * flag chooses between favorite ids and loadout names.
     */
    private static List<String> profileSuggestions(CommandContext<CommandSourceStack> ctx, boolean favorites) {
        if (!(ctx.getSource().m_81373_() instanceof ServerPlayer player)) return List.of();
        try {
            var profile = AfoProfiles.get(player);
            return favorites ? profile.favorites() : List.copyOf(profile.loadouts().keySet());
        } catch (IllegalArgumentException | IllegalStateException unavailable) {
            return List.of();
        }
    }

    /**
     * Lists every favorite, including those whose stock is no longer in the mode list. Those
     * entries are marked unavailable and get no Use button, but they keep the Remove button so
     * stale ids can still be cleared.
     */
    private static void favorites(CommandContext<CommandSourceStack> ctx, ServerPlayer player) {
        List<String> ids = AfoProfiles.get(player).favorites();
        List<AfoModes.Mode> modes = AfoModes.list(player);
        tell(ctx, "AFO favorites: " + ids.size() + "/" + ServerConfig.AFO_MAX_FAVORITES.get()
                + ". Add with /afo favorites add <id>.");
        for (String id : ids) {
            // Ownership is decided by matching ids against the current mode list, so the result
            // reflects the player's state at the moment the list is shown.
            boolean owned = modes.stream().anyMatch(mode -> mode.id().equals(id));
            MutableComponent line = Component.m_237113_(id + (owned ? "" : " [stock unavailable]"));
            if (owned) line.m_7220_(button("Use", "/afo favorites use " + id, false));
            line.m_7220_(button("Remove", "/afo favorites remove " + id, false));
            tell(ctx, line);
        }
    }

    /**
     * Uses the same eight-per-page scheme as list. Names are copied from the map's key set, so
     * their order is whatever that map iterates.
     */
    private static void loadouts(CommandContext<CommandSourceStack> ctx, ServerPlayer player, int page) {
        var profile = AfoProfiles.get(player);
        List<String> names = List.copyOf(profile.loadouts().keySet());
        int pages = Math.max(1, (names.size() + 7) / 8);
        if (page > pages) throw new IllegalArgumentException("Your loadouts have " + pages + " page(s).");
        tell(ctx, "AFO loadouts: " + names.size() + "/" + ServerConfig.AFO_MAX_LOADOUTS.get()
                + ", page " + page + "/" + pages + ". Save current layout: /afo loadout save <name> (updates an existing name).");
        // The slice from (page - 1) * 8 to min(page * 8, size) matches the check against pages
        // above, so it cannot start past the end of the list.
        for (String name : names.subList((page - 1) * 8, Math.min(page * 8, names.size()))) {
            var loadout = profile.loadouts().get(name);
            tell(ctx, Component.m_237113_(name + " | mode " + loadout.mode())
                    .m_7220_(button("Show", "/afo loadout show " + name, false))
                    .m_7220_(button("Load", "/afo loadout load " + name, false)));
        }
        // A Next page button is added only when more pages remain, and it runs the list subcommand
        // with the following page number.
        if (page < pages) tell(ctx, button("Next page", "/afo loadout list " + (page + 1), false));
    }

    /**
     * Expects the loadout to hold at least seven slots, because the loop reads indices 0 to 6
     * directly and numbers them 1 to 7 for display.
     */
    private static void showLoadout(CommandContext<CommandSourceStack> ctx, ServerPlayer player, String name) {
        var loadout = AfoProfiles.get(player).requireLoadout(name);
        tell(ctx, "Loadout " + name + " | preferred mode " + loadout.mode()
                + ". Loading replaces all seven custom slots.");
        for (int i = 0; i < 7; i++) {
            var slot = loadout.slots().get(i);
            // A slot with no components prints "empty"; any other slot prints its name followed by
            // its components joined with " + ".
            tell(ctx, (i + 1) + ": " + (slot.components().isEmpty() ? "empty"
                    : slot.name() + " = " + String.join(" + ", slot.components())));
        }
        tell(ctx, button("Load", "/afo loadout load " + name, false));
    }

    /**
     * Here slot 0 means no slot has been chosen yet, and 1 to 7 is a target slot. When onlyReady
     * is true, only presets with all of their stock are paged, but the header still counts ready
     * presets across the full list.
     */
    private static void recipes(CommandContext<CommandSourceStack> ctx, ServerPlayer player,
                                int page, int slot, boolean onlyReady) {
        List<AfoRecipes.PresetAvailability> all = AfoCustomSkills.browse(player);
        List<AfoRecipes.PresetAvailability> entries = onlyReady
                ? all.stream().filter(AfoRecipes.PresetAvailability::ready).toList() : all;
        int pages = Math.max(1, (entries.size() + 7) / 8);
        if (page > pages) throw new IllegalArgumentException("This recipe list has " + pages + " page(s).");
        // Compared with slot below: with 3 unlocked slots, a target slot of 5 prints "(currently
        // locked)" and no Save buttons are offered.
        int unlocked = AfoCustomSkills.unlockedSlots(player);
        tell(ctx, "AFO recipes: " + all.stream().filter(AfoRecipes.PresetAvailability::ready).count()
                + "/" + all.size() + " have all stock; " + unlocked + "/7 custom slots unlocked. Page "
                + page + "/" + pages + ".");
        // With no target slot, Save buttons only pre-fill the command with slot 1 so the player
        // can change the number before sending. With a target slot, the buttons run immediately.
        tell(ctx, slot == 0
                ? "Click a recipe's Save button, choose a slot (1-7), then send. /afo recipes ready shows only owned recipes."
                : "Save buttons target slot " + slot + (slot <= unlocked ? "." : " (currently locked)."));
        for (AfoRecipes.PresetAvailability recipe
                : entries.subList((page - 1) * 8, Math.min(page * 8, entries.size()))) {
            MutableComponent line = Component.m_237113_(
                    (recipe.ready() ? "[Owned] " : "[Missing stock] ") + recipe.name())
                    .m_130940_(recipe.ready() ? ChatFormatting.GREEN : ChatFormatting.GRAY);
            // A Save button needs a ready preset, at least one unlocked slot, and either no target
            // slot or a target slot that is already unlocked.
            if (recipe.ready() && unlocked > 0 && (slot == 0 || slot <= unlocked))
                line.m_7220_(button("Save", "/afo preset " + (slot == 0 ? "1" : slot)
                        + " " + recipe.name(), slot == 0));
            tell(ctx, line);
            tell(ctx, "  " + String.join(" + ", recipe.components()) + (recipe.ready() ? ""
                    : " | Missing: " + String.join(", ", recipe.missing())));
        }
        // Triggers whenever the paged list is empty, which happens most often with the ready
        // filter.
        if (entries.isEmpty()) tell(ctx, "No preset currently has all required stock. Browse /afo recipes for missing requirements.");
        // The Next page command keeps the current view. For example, the ready view with two pages
        // links to "/afo recipes ready 2", and target slot 4 links to "/afo recipes slot 4 2".
        if (page < pages) tell(ctx, button("Next page", "/afo recipes "
                + (onlyReady ? "ready " : slot > 0 ? "slot " + slot + " " : "") + (page + 1), false));
        tell(ctx, "No preset grants stock. Each selected quirk requires a stored copy; duplicate copies supply only native multipliers.");
    }

    /**
     * The bare "favorites" node and "favorites list" both show the same listing. Add suggests
     * owned stock, while remove and use suggest the current favorites. Each action's returned
     * string becomes the feedback message.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> favoritesBranch() {
        return Commands.m_82127_("favorites")
                .executes(ctx -> run(ctx, player -> favorites(ctx, player)))
                .then(Commands.m_82127_("list").executes(ctx -> run(ctx, player -> favorites(ctx, player))))
                .then(Commands.m_82127_("add").then(Commands.m_82129_("id", StringArgumentType.word())
                        .suggests((ctx, builder) -> net.minecraft.commands.SharedSuggestionProvider
                                .m_82970_(stockSuggestions(ctx), builder))
                        .executes(ctx -> run(ctx, player -> tell(ctx, AfoProfiles.addFavorite(
                                player, StringArgumentType.getString(ctx, "id")))))))
                .then(Commands.m_82127_("remove").then(Commands.m_82129_("id", StringArgumentType.word())
                        .suggests((ctx, builder) -> net.minecraft.commands.SharedSuggestionProvider
                                .m_82970_(profileSuggestions(ctx, true), builder))
                        .executes(ctx -> run(ctx, player -> tell(ctx, AfoProfiles.removeFavorite(
                                player, StringArgumentType.getString(ctx, "id")))))))
                .then(Commands.m_82127_("use").then(Commands.m_82129_("id", StringArgumentType.word())
                        .suggests((ctx, builder) -> net.minecraft.commands.SharedSuggestionProvider
                                .m_82970_(profileSuggestions(ctx, true), builder))
                        .executes(ctx -> run(ctx, player -> tell(ctx, AfoProfiles.useFavorite(
                                player, StringArgumentType.getString(ctx, "id")))))));
    }

    /**
     * Save suggests existing loadout names because saving under an existing name replaces that
     * loadout. The bare node and "list" both start at page 1.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> loadoutBranch() {
        return Commands.m_82127_("loadout")
                .executes(ctx -> run(ctx, player -> loadouts(ctx, player, 1)))
                .then(Commands.m_82127_("list").executes(ctx -> run(ctx, player -> loadouts(ctx, player, 1)))
                        .then(Commands.m_82129_("page", IntegerArgumentType.integer(1))
                                .executes(ctx -> run(ctx, player -> loadouts(ctx, player,
                                        IntegerArgumentType.getInteger(ctx, "page"))))))
                .then(Commands.m_82127_("save").then(Commands.m_82129_("name", StringArgumentType.word())
                        .suggests((ctx, builder) -> net.minecraft.commands.SharedSuggestionProvider
                                .m_82970_(profileSuggestions(ctx, false), builder))
                        .executes(ctx -> run(ctx, player -> tell(ctx, AfoProfiles.save(
                                player, StringArgumentType.getString(ctx, "name")))))))
                .then(Commands.m_82127_("load").then(Commands.m_82129_("name", StringArgumentType.word())
                        .suggests((ctx, builder) -> net.minecraft.commands.SharedSuggestionProvider
                                .m_82970_(profileSuggestions(ctx, false), builder))
                        .executes(ctx -> run(ctx, player -> tell(ctx, AfoProfiles.load(
                                player, StringArgumentType.getString(ctx, "name")))))))
                .then(Commands.m_82127_("show").then(Commands.m_82129_("name", StringArgumentType.word())
                        .suggests((ctx, builder) -> net.minecraft.commands.SharedSuggestionProvider
                                .m_82970_(profileSuggestions(ctx, false), builder))
                        .executes(ctx -> run(ctx, player -> showLoadout(
                                ctx, player, StringArgumentType.getString(ctx, "name"))))))
                .then(Commands.m_82127_("delete").then(Commands.m_82129_("name", StringArgumentType.word())
                        .suggests((ctx, builder) -> net.minecraft.commands.SharedSuggestionProvider
                                .m_82970_(profileSuggestions(ctx, false), builder))
                        .executes(ctx -> run(ctx, player -> tell(ctx, AfoProfiles.delete(
                                player, StringArgumentType.getString(ctx, "name")))))));
    }

    /**
     * Slot arguments are limited to 1 to 7, matching the seven custom slots. The bare page form,
     * "ready" and "slot" each map onto the same recipes call with different flags.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> recipesBranch() {
        return Commands.m_82127_("recipes")
                .executes(ctx -> run(ctx, player -> recipes(ctx, player, 1, 0, false)))
                .then(Commands.m_82129_("page", IntegerArgumentType.integer(1))
                        .executes(ctx -> run(ctx, player -> recipes(
                                ctx, player, IntegerArgumentType.getInteger(ctx, "page"), 0, false))))
                .then(Commands.m_82127_("ready")
                        .executes(ctx -> run(ctx, player -> recipes(ctx, player, 1, 0, true)))
                        .then(Commands.m_82129_("page", IntegerArgumentType.integer(1))
                                .executes(ctx -> run(ctx, player -> recipes(ctx, player,
                                        IntegerArgumentType.getInteger(ctx, "page"), 0, true)))))
                .then(Commands.m_82127_("slot").then(Commands.m_82129_("slot", IntegerArgumentType.integer(1, 7))
                        .executes(ctx -> run(ctx, player -> recipes(ctx, player, 1,
                                IntegerArgumentType.getInteger(ctx, "slot"), false)))
                        .then(Commands.m_82129_("page", IntegerArgumentType.integer(1))
                                .executes(ctx -> run(ctx, player -> recipes(ctx, player,
                                        IntegerArgumentType.getInteger(ctx, "page"),
                                        IntegerArgumentType.getInteger(ctx, "slot"), false))))));
    }

    /**
     * Root of the tree. The bare "/afo" command prints a help menu of buttons and tips, and every
     * subcommand below is attached to this node.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> branch() {
        return Commands.m_82127_("afo")
        .executes(ctx -> run(ctx, player -> {
            tell(ctx, Component.m_237113_("All For One")
                    .m_7220_(button("Open collection", "/afo menu", false))
                    .m_7220_(button("Status", "/afo status", false))
                    .m_7220_(button("Followers", "/afo followers", false)));
            MutableComponent controls = Component.m_237113_("New controls:")
                    .m_7220_(button("Techniques", "/afo techniques", false))
                    .m_7220_(button("Unleashed", "/afo unleashed", false));
            // The Grant stock button appears only for sources at permission level 3 or above. It
            // uses suggest mode because the stock id still has to be typed.
            if (ctx.getSource().m_6761_(3))
                controls.m_7220_(button("Grant stock", "/afo grant ", true));
            // The Lieutenants button and the recruit tip on the next line both depend on the same
            // enabled switch.
            if (AfoLieutenants.enabled()) controls.m_7220_(button("Lieutenants", "/afo lieutenants", false));
            tell(ctx, controls);
            if (AfoLieutenants.enabled())
                tell(ctx, "Aim at an existing mhc:villan_mob and use /afo recruit. Aim at your lieutenant for /afo follow, /afo guard, or /afo release.");
            tell(ctx, arsenal(player));
            // A configured reach of 0 is shown as the native entity reach; any other value is
            // shown in blocks.
            tell(ctx, "Native collection: hold the AFO action for "
                    + ServerConfig.AFO_STEAL_CHARGE_TICKS.get() + " ticks to steal; release sooner to give the selected stock. Reach: "
                    + (ServerConfig.AFO_REACH.get() == 0 ? "native entity reach" : ServerConfig.AFO_REACH.get() + " blocks")
                    + ". Targets must be in line of sight.");
            tell(ctx, "Target readout shows only the primary quirk that native collection can steal. Quirkless means no primary remains.");
            tell(ctx, "Native stored-mode controls: Hero Mode, then crouch + Skill Change + mouse wheel (default H, then crouch + R + wheel).");
        }))
        .then(Commands.m_82127_("menu").executes(ctx -> run(ctx, player -> AfoUi.send(player, true, ""))))
        .then(Commands.m_82127_("arsenal").executes(ctx -> run(ctx, PlayerControls::openArsenal)))
        .then(Commands.m_82127_("powers").executes(ctx -> run(ctx, AfoPowerControls::open)))
        .then(Commands.m_82127_("status").executes(ctx -> run(ctx, player -> AfoDiagnostics.show(ctx.getSource(), player))))
        .then(Commands.m_82127_("list").executes(ctx -> run(ctx, player -> list(ctx, player, 1)))
                .then(Commands.m_82129_("page", IntegerArgumentType.integer(1))
                        .executes(ctx -> run(ctx, player -> list(ctx, player,
                                IntegerArgumentType.getInteger(ctx, "page"))))))
        .then(Commands.m_82127_("use").then(Commands.m_82129_("id", StringArgumentType.word())
                .suggests((ctx, builder) -> net.minecraft.commands.SharedSuggestionProvider
                        .m_82970_(stockSuggestions(ctx), builder))
                .executes(ctx -> run(ctx, player -> tell(ctx, AfoModes.use(player,
                        StringArgumentType.getString(ctx, "id"))))))
        )
        .then(Commands.m_82127_("return").executes(ctx -> run(ctx, player -> tell(ctx, AfoModes.returnToAfo(player)))))
        .then(Commands.m_82127_("gift").then(Commands.m_82129_("id", StringArgumentType.word())
                .suggests((ctx, builder) -> net.minecraft.commands.SharedSuggestionProvider
                        .m_82970_(stockSuggestions(ctx), builder))
                .executes(ctx -> run(ctx, player -> {
                    // The reply uses the id returned by selectGift, not the raw argument, so the
                    // message names the stock that was actually selected.
                    String id = AfoStock.selectGift(player, StringArgumentType.getString(ctx, "id"));
                    tell(ctx, "Selected " + id + " for gifting. Aim at the recipient and short-press AFO's collection action to give it.");
                }))))
        .then(AfoMoves.branch())
        .then(AfoCooldowns.branch())
        .then(AfoTechniques.branch())
        .then(AfoPassives.branch())
        .then(AfoUnleashed.branch())
        .then(AfoAdminGrantCommands.shortBranch())
        .then(AfoLieutenantCommands.quickRecruit())
        .then(AfoLieutenantCommands.quickFollow())
        .then(AfoLieutenantCommands.quickGuard())
        .then(AfoLieutenantCommands.quickRelease())
        .then(AfoLieutenantCommands.quickFocus())
        .then(AfoLieutenantCommands.quickOrder(LieutenantPolicy.Order.DEFEND))
        .then(AfoLieutenantCommands.quickOrder(LieutenantPolicy.Order.RETREAT))
        .then(AfoLieutenantCommands.branch())
        .then(AfoLieutenantCommands.shortList())
        .then(favoritesBranch())
        .then(loadoutBranch())
        .then(recipesBranch())
        .then(Commands.m_82127_("presets").executes(ctx -> run(ctx, player -> recipes(ctx, player, 1, 0, false))))
        .then(Commands.m_82127_("clear").then(Commands.m_82129_("slot", IntegerArgumentType.integer(1, 7)).executes(ctx -> run(ctx, player -> {
            int slot = IntegerArgumentType.getInteger(ctx, "slot");
            // If clearing throws, the confirmation on the next line is skipped and run reports the
            // error instead.
            AfoCustomSkills.clearPreset(player, slot);
            tell(ctx, "Cleared AFO custom slot " + slot + ". Your stored copies are unchanged.");
        }))))
        .then(Commands.m_82127_("preset").then(Commands.m_82129_("slot", IntegerArgumentType.integer(1, 7))
                .then(Commands.m_82129_("name", StringArgumentType.word())
                        .suggests((ctx, builder) -> net.minecraft.commands.SharedSuggestionProvider
                                .m_82970_(AfoRecipes.presets().keySet(), builder))
                .executes(ctx -> run(ctx, player -> {
                    int slot = IntegerArgumentType.getInteger(ctx, "slot");
                    String name = StringArgumentType.getString(ctx, "name");
                    // Preset names are suggested from the known presets, but the argument accepts
                    // any word, so validation of both name and slot is left to setPreset. If it
                    // throws, no confirmation is sent.
                    AfoCustomSkills.setPreset(player, slot, name);
                    tell(ctx, "Saved preset " + name + " in AFO custom slot " + slot
                            + ". Return to AFO mode to use custom slots; release the skill button after editing before casting.");
                })))));
    }
}
