/*
 * Keeps a per-player record of All For One cooldowns, stored as absolute expiry times under KEY
 * inside the player's PlayerPersisted data and cached in memory per ServerPlayer. The mod's own
 * per-slot cooldowns reach it through nativeRead and nativeWrite. The remaining time for each slot
 * key is pushed back into capability slots 0 to 10 by project, with BYPASS set so those writes
 * skip the hooks. Commands and cast checks go through requireReady, start and remaining. Every
 * change to a book is followed by save, so the persisted copy matches the cached one, and the
 * stored form is checked strictly by read and produced by write.
 */
package dev.mhc.server;

import com.kujira.mhc.Ability.Kosei.AllForOne;
import com.kujira.mhc.Math.SkillMath;
import com.kujira.mhc.init.ModEffects;
import com.kujira.mhc.variable.CapabilityRegistry;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import dev.mhc.server.core.AfoCooldownBook;
import dev.mhc.server.core.AfoRecipes;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

public final class AfoCooldowns {
    /**
     * Name of the entry inside PlayerPersisted that holds the serialized book; copyCooldowns and
     * save both address it.
     */
    private static final String KEY = "mhc_server_control:afo_cooldowns";
    /**
     * In-memory cache filled lazily by book(), so each player's tag is parsed once. logout drops
     * the entry, and weak keys let it go once the player object is unreachable.
     */
    private static final WeakHashMap<ServerPlayer, AfoCooldownBook> BOOKS = new WeakHashMap<>();
    /**
     * Set while this class itself reads or writes capability cooldowns, so nativeRead,
     * nativeWrite, afterNativeWrite and project return early instead of re-entering the book.
     */
    private static final ThreadLocal<Boolean> BYPASS = ThreadLocal.withInitial(() -> false);
    /**
     * Used by nativeWrite to inspect the calling stack and find which mod method caused a cooldown
     * write.
     */
    private static final StackWalker WRITERS = StackWalker.getInstance();

    private AfoCooldowns() {}

    /**
     * True only when stock is enabled, the independent-cooldown config is on, and the player's
     * skill is exactly "allforone"; otherwise the hooks leave native values untouched.
     */
    public static boolean nativeEnabled(ServerPlayer player) {
        return AfoStock.enabled() && ServerConfig.AFO_INDEPENDENT_COOLDOWNS.get() && MhcBridge.hasData(player)
                && MhcBridge.skill(player).equals("allforone");
    }

    public static void requireReady(ServerPlayer player, String key) {
        requireAfo(player);
        book(player).requireReady(key, now(player), nativeEnabled(player));
    }

    /**
     * Records the cooldown, adds the configured global cast delay, persists, and then projects, so
     * the capability slots reflect the new expiry at once.
     */
    public static void start(ServerPlayer player, String key, int ticks) {
        requireAfo(player);
        AfoCooldownBook book = book(player);
        book.start(key, now(player), ticks, ServerConfig.AFO_GLOBAL_CAST_DELAY_TICKS.get());
        save(player, book);
        project(player);
    }

    /**
     * Unlike nativeRead, this passes true as the third argument to the book, and it throws for
     * players that fail requireAfo.
     */
    public static int remaining(ServerPlayer player, String key) {
        requireAfo(player);
        return book(player).remaining(key, now(player), true, nativeEnabled(player));
    }

    /**
     * Loading the book may import legacy cooldowns; projecting and syncing then show the saved
     * values right after login.
     */
    public static void login(ServerPlayer player) {
        if (!MhcBridge.hasData(player) || !MhcBridge.skill(player).equals("allforone")) return;
        book(player);
        project(player);
        MhcBridge.sync(player);
    }

    /**
     * Returns unless the player holds data and the skill "allforone".
     */
    public static void tick(ServerPlayer player) {
        if (!MhcBridge.hasData(player) || !MhcBridge.skill(player).equals("allforone")) return;
        AfoCooldownBook book = book(player);
        // When native mode is off, the book is marked once for legacy import and saved, so book()
        // reimports capability cooldowns when native mode comes back.
        if (!nativeEnabled(player)) {
            if (!book.needsLegacyImport()) {
                book.requireLegacyImport();
                save(player, book);
            }
        } else if (player.f_19797_ % 5 == 0) {
            project(player);
        }
    }

    public static void logout(ServerPlayer player) {
        BOOKS.remove(player);
    }

    public static void copyOnClone(Player original, Player replacement) {
        copyCooldowns(original.getPersistentData(), replacement.getPersistentData());
    }

    /**
     * Copies only the KEY entry into a copy of the replacement's PlayerPersisted, keeping the
     * replacement's other persisted values. It does nothing when the original has no saved book.
     */
    static void copyCooldowns(CompoundTag original, CompoundTag replacement) {
        CompoundTag previous = persisted(original);
        if (!previous.m_128441_(KEY)) return;
        CompoundTag next = persisted(replacement).m_6426_();
        next.m_128365_(KEY, previous.m_128423_(KEY).m_6426_());
        replacement.m_128365_("PlayerPersisted", next);
    }

    /**
     * With BYPASS set or native mode off, the caller's value passes through; otherwise the slot's
     * value comes from the book's remaining time.
     */
    public static int nativeRead(ServerPlayer player, int slot, int original) {
        if (BYPASS.get() || !nativeEnabled(player)) return original;
        return book(player).remaining(slotKey(player, slot), now(player), false, true);
    }

    /**
     * Writes of zero or less are ignored, so a native reset cannot clear a saved expiry.
     */
    public static void nativeWrite(ServerPlayer player, int slot, int ticks) {
        if (BYPASS.get() || !nativeEnabled(player) || ticks <= 0) return;
        // Attribute the write to the first mod method on the stack outside the capability class.
        String writer = WRITERS.walk(frames -> frames
                .filter(frame -> frame.getClassName().startsWith("com.kujira.mhc.")
                        && !frame.getClassName().equals("com.kujira.mhc.variable.entity.PlayerCap"))
                .findFirst()
                .map(frame -> frame.getClassName() + "." + frame.getMethodName())
                .orElse(""));
        // Maps the attributed method to a move key; EndSkill uses the current dispatch through
        // currentKey, and an unlisted writer gives null.
        String key = switch (writer) {
            case "com.kujira.mhc.Math.SkillMath.EndSkill" -> currentKey(player);
            case "com.kujira.mhc.Math.SkillMath.TouchEffect" -> AfoCooldownBook.move("sirnighteye_1");
            case "com.kujira.mhc.event.HealChakura.LivingTick" -> AfoCooldownBook.move("chainsaw_man_1");
            case "com.kujira.mhc.Ability.Kosei.Pro.Aizawa.Massho_Kaijo" -> AfoCooldownBook.move("aizawa_1");
            case "com.kujira.mhc.Ability.Kosei.Pro.NewOrder.Fist_Kaijo" -> AfoCooldownBook.move("star_5");
            case "com.kujira.mhc.event.Shield_Events.Shield" -> AfoCooldownBook.move("gyokasen_1");
            case "com.kujira.mhc.event.Shield_Events.Kojun" -> AfoCooldownBook.move("kojun_1");
            default -> null;
        };
        AfoCooldownBook book = book(player);
        // Without a key, the ticks go to book.safety rather than to any move. Keyed writes start
        // with zero global delay, because the global delay is set separately by acceptedStart.
        if (key == null) book.safety(now(player), ticks);
        else book.start(key, now(player), ticks, 0);
        // Only saves; projection and sync follow in afterNativeWrite, under the same BYPASS,
        // positive-ticks and native-mode conditions.
        save(player, book);
    }

    public static void afterNativeWrite(ServerPlayer player, int ticks) {
        if (!BYPASS.get() && ticks > 0 && nativeEnabled(player)) {
            project(player);
            MhcBridge.sync(player);
        }
    }

    /**
     * In native mode, readiness is checked against the key of the main scroll slot; otherwise only
     * the shared "mhc_server_control:global" key is checked, in non-native mode.
     */
    public static void checkStart(ServerPlayer player) {
        if (!AfoStock.enabled() || !MhcBridge.hasData(player) || !MhcBridge.skill(player).equals("allforone")) return;
        if (nativeEnabled(player)) {
            requireReady(player, slotKey(player, CapabilityRegistry.playerget(player).getMainScroll()));
        } else {
            book(player).requireReady("mhc_server_control:global", now(player), false);
        }
    }

    /**
     * Sets the global delay only on a key press while the player has the START or WAIT effect.
     */
    public static void acceptedStart(ServerPlayer player, boolean press) {
        if (!press || !AfoStock.enabled() || !MhcBridge.hasData(player) || !MhcBridge.skill(player).equals("allforone")
                || !(player.m_21023_(ModEffects.START)
                        || player.m_21023_(ModEffects.WAIT))) return;
        AfoCooldownBook book = book(player);
        book.global(now(player), ServerConfig.AFO_GLOBAL_CAST_DELAY_TICKS.get());
        save(player, book);
    }

    public static void project(ServerPlayer player) {
        if (BYPASS.get() || !nativeEnabled(player)) return;
        AfoCooldownBook book = book(player);
        var controls = CapabilityRegistry.playerget(player);
        // The earlier BYPASS value is restored in finally, so a nested call leaves the outer
        // setting intact even if a capability call throws.
        boolean previous = BYPASS.get();
        BYPASS.set(true);
        try {
            for (int slot = 0; slot <= 10; ++slot) {
                int remaining = book.remaining(slotKey(player, slot), now(player), false, true);
                // Slots whose value already matches are skipped, so unchanged cooldowns cause no
                // writes.
                if (controls.getCoolDown(slot) != remaining) controls.setCoolDown(slot, remaining);
            }
        } finally {
            BYPASS.set(previous);
        }
    }

    /**
     * Chooses the book key for the skill now dispatching, or null when the dispatch name fits no
     * rule.
     */
    private static String currentKey(ServerPlayer player) {
        String dispatch = SkillMath.getNowSkill(player);
        // All basic attacks share one key; for example "zangeki_3" and "shageki_1" both map to the
        // key for "dageki_1".
        if (dispatch.matches("(?:dageki|zangeki|rangeki|shageki)_[0-9]+")) return AfoCooldownBook.move("dageki_1");
        int slot = player.getPersistentData().m_128451_("allforone_skill");
        // Dispatches "allforone_2" to "allforone_8" use the recipe built from the stock list of
        // the slot in "allforone_skill", but only for slots 3 to 9 with a non-empty list.
        if (dispatch.matches("allforone_[2-8]") && slot >= 3 && slot <= 9) {
            List<String> components = AllForOne.getOriginalSkillStockList(player, slot);
            if (!components.isEmpty()) return AfoCooldownBook.recipe(components);
        }
        return dispatch.matches("[a-z0-9_]{1,64}_[0-9]{1,2}") ? AfoCooldownBook.move(dispatch) : null;
    }

    /**
     * Slots 0 and 1 share the basic-attack key. For other slots, a non-AFO skill such as "ofa" in
     * slot 4 gives the key for "ofa_3".
     */
    public static String slotKey(ServerPlayer player, int slot) {
        if (slot <= 1) return AfoCooldownBook.move("dageki_1");
        String effective = AfoStock.canonical(SkillMath.getSkill(player));
        if (effective.equals("allforone") && slot >= 3 && slot <= 9) {
            // An explicit move binding for the slot takes precedence over the stocked quirks.
            String bound = AfoMoves.binding(player, slot);
            if (!bound.isEmpty()) return AfoCooldownBook.move(bound);
            List<String> components = AllForOne.getOriginalSkillStockList(player, slot);
            // A lone stocked quirk uses that quirk's first move ("tenso" uses its second) when
            // custom skills are off or the quirk is in the native single list. Otherwise a
            // non-empty stock list becomes a recipe key.
            if (components.size() == 1
                    && (!AfoCustomSkills.enabled()
                            || AfoRecipes.nativeSingleQuirks().contains(components.get(0)))) {
                String id = components.get(0);
                return AfoCooldownBook.move(id + (id.equals("tenso") ? "_2" : "_1"));
            }
            if (!components.isEmpty()) return AfoCooldownBook.recipe(components);
        }
        // Also reached by AFO slots with nothing stocked, so slot 5 becomes the key for
        // "allforone_4".
        return AfoCooldownBook.move(effective + "_" + (slot - 1));
    }

    /**
     * Loads the cached book or parses it from persisted data, with new AfoCooldownBook() when no
     * entry exists; a malformed entry throws from read.
     */
    private static AfoCooldownBook book(ServerPlayer player) {
        AfoCooldownBook book = BOOKS.get(player);
        if (book == null) {
            CompoundTag persisted = persisted(player.getPersistentData());
            book = persisted.m_128441_(KEY) ? read(persisted.m_128423_(KEY)) : new AfoCooldownBook();
            BOOKS.put(player, book);
        }
        // On a pending import, the largest raw capability cooldown over slots 0 to 10 is read with
        // BYPASS set and handed to importLegacy, then saved so it is not imported again.
        if (nativeEnabled(player) && book.needsLegacyImport()) {
            int maximum = 0;
            boolean previous = BYPASS.get();
            BYPASS.set(true);
            try {
                var controls = CapabilityRegistry.playerget(player);
                for (int slot = 0; slot <= 10; ++slot) maximum = Math.max(maximum, controls.getCoolDown(slot));
            } finally {
                BYPASS.set(previous);
            }
            book.importLegacy(now(player), maximum);
            save(player, book);
        }
        return book;
    }

    /**
     * Rebuilds a book from its saved tag and rejects any mismatch instead of guessing defaults.
     */
    static AfoCooldownBook read(Tag raw) {
        // The version must be 1 and import must be 0 or 1.
        if (!(raw instanceof CompoundTag tag) || !tag.m_128425_("version", Tag.TAG_INT)
                || tag.m_128451_("version") != 1 || !tag.m_128425_("global", Tag.TAG_LONG)
                || !tag.m_128425_("legacy", Tag.TAG_LONG) || !tag.m_128425_("import", Tag.TAG_BYTE)
                || tag.m_128445_("import") < 0 || tag.m_128445_("import") > 1
                || !tag.m_128425_("entries", Tag.TAG_LIST))
            throw new IllegalStateException("Invalid saved AFO cooldowns; ask an administrator to check player data.");
        ListTag entries = (ListTag) tag.m_128423_("entries");
        // More than 2048 entries, or a non-empty list of non-compound elements, is rejected before
        // any entry is cast.
        if (entries.size() > 2048 || !entries.isEmpty() && entries.m_7264_() != Tag.TAG_COMPOUND)
            throw new IllegalStateException("Invalid saved AFO cooldown entries.");
        Map<String, Long> values = new LinkedHashMap<>();
        for (Tag item : entries) {
            CompoundTag entry = (CompoundTag) item;
            // putIfAbsent returns the previous value for a repeated key, so a duplicate key fails
            // the load rather than silently replacing an expiry.
            if (!entry.m_128425_("key", Tag.TAG_STRING) || !entry.m_128425_("expiry", Tag.TAG_LONG)
                    || values.putIfAbsent(entry.m_128461_("key"), entry.m_128454_("expiry")) != null)
                throw new IllegalStateException("Invalid or duplicate saved AFO cooldown entry.");
        }
        return new AfoCooldownBook(values, tag.m_128454_("global"), tag.m_128454_("legacy"), tag.m_128471_("import"));
    }

    /**
     * Produces exactly the layout read accepts: version 1, global, legacy, the import flag, and
     * the entries in the book's iteration order.
     */
    static CompoundTag write(AfoCooldownBook book) {
        CompoundTag tag = new CompoundTag();
        tag.m_128405_("version", 1);
        tag.m_128356_("global", book.globalExpiry());
        tag.m_128356_("legacy", book.legacyExpiry());
        tag.m_128379_("import", book.needsLegacyImport());
        ListTag entries = new ListTag();
        book.expiries().forEach((key, expiry) -> {
            CompoundTag entry = new CompoundTag();
            entry.m_128359_("key", key);
            entry.m_128356_("expiry", expiry);
            entries.add(entry);
        });
        tag.m_128365_("entries", entries);
        return tag;
    }

    /**
     * The book is placed into a copy of PlayerPersisted, and the whole copy is stored back under
     * the root, so the save is attached even if persisted() returned a compound not yet held by
     * the root.
     */
    private static void save(ServerPlayer player, AfoCooldownBook book) {
        CompoundTag persisted = persisted(player.getPersistentData()).m_6426_();
        persisted.m_128365_(KEY, write(book));
        player.getPersistentData().m_128365_("PlayerPersisted",
                persisted);
    }

    /**
     * A PlayerPersisted value of another tag type throws, so it is never replaced by a fresh
     * compound.
     */
    private static CompoundTag persisted(CompoundTag root) {
        if (root.m_128441_("PlayerPersisted")
                && !root.m_128425_("PlayerPersisted", Tag.TAG_COMPOUND))
            throw new IllegalStateException("Invalid persisted player data; refusing to overwrite AFO cooldowns.");
        return root.m_128469_("PlayerPersisted");
    }

    /**
     * Every expiry is an absolute value on this clock; remaining time is expiry minus this value.
     */
    private static long now(ServerPlayer player) {
        return player.f_8924_.m_129783_().m_46467_();
    }

    private static void requireAfo(ServerPlayer player) {
        if (!AfoStock.enabled() || !MhcBridge.hasData(player)
                || !MhcBridge.skill(player).equals("allforone"))
            throw new IllegalStateException("AFO controls require All For One as your primary quirk.");
    }

    /**
     * Builds the "cooldowns" subcommand, which reports the native-mode state and active saved
     * cooldowns for the calling player.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> branch() {
        return Commands.m_82127_("cooldowns").executes(ctx -> {
            ServerPlayer player = ctx.getSource().m_81375_();
            try {
                requireAfo(player);
                AfoCooldownBook book = book(player);
                ctx.getSource().m_288197_(() -> Component.m_237113_(
                        "Independent native cooldowns: " + nativeEnabled(player)
                                + ". Saved cooldowns cannot be cleared by slot changes or loadouts."),
                        false);
                // Lists at most 32 entries that have not yet expired, each with its ticks left at
                // the moment of listing.
                book.expiries().entrySet().stream()
                        .filter(entry -> entry.getValue() > now(player)).limit(32)
                        .forEach(entry -> ctx.getSource().m_288197_(() -> Component.m_237113_(entry.getKey()
                                + ": " + (entry.getValue() - now(player)) + " ticks"), false));
                return 1;
            } catch (IllegalArgumentException | IllegalStateException error) {
                ctx.getSource().m_81352_(Component.m_237113_(error.getMessage()));
                return 0;
            }
        });
    }
}
