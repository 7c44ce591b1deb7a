/*
 * Handles companion-screen requests from a player: each request is throttled per player, executed,
 * and answered with a fresh view of that player's All For One state. `request` picks one of two
 * throttle maps and calls `perform`, which validates the argument and hands the action to the
 * mode, stock and profile helpers. It then calls `send`, which builds the reply through
 * `snapshot`. Refusals thrown as `IllegalArgumentException` or `IllegalStateException` become the
 * reply's message rather than an error. The two tick maps are shared static state that `logout`
 * trims per player and `clear` empties entirely.
 */
package dev.mhc.server;

import com.kujira.mhc.Ability.Kosei.AllForOne;
import com.kujira.mhc.variable.CapabilityRegistry;

import dev.mhc.server.core.AfoModePolicy;
import dev.mhc.server.core.AfoProfile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

public final class AfoUi {
    /**
     * Tick of the last accepted mutating request per player UUID; `READ_TICKS` holds the same for
     * OPEN and REFRESH.
     */
    private static final Map<UUID, Integer> REQUEST_TICKS = new HashMap<>();
    // Open/Refresh requests are throttled separately from mutating actions.
    private static final Map<UUID, Integer> READ_TICKS = new HashMap<>();

    private AfoUi() { }

    public static void request(ServerPlayer player, CompanionNetwork.Request request) {
        int now = player.f_8924_.m_129921_();
        Map<UUID, Integer> bucket = request.action()
            == CompanionNetwork.Action.OPEN
            || request.action()
            == CompanionNetwork.Action.REFRESH
                ? READ_TICKS : REQUEST_TICKS;
        Integer previous = bucket.get(player.m_20148_());
        // Requests under 4 ticks apart are dropped with no reply; with previous 100, a request at
        // 103 is ignored and one at 104 is accepted. A negative difference, where the counter is
        // below the stored value, is never throttled.
        if (previous != null && now - previous >= 0
                && now - previous < 4) {
            return;
        }
        // The tick is stored before the action runs, so a refused request still starts the 4-tick
        // window.
        bucket.put(player.m_20148_(), now);
        String message = "";
        try {
            message = perform(player, request);
        } catch (IllegalArgumentException | IllegalStateException denied) {
            message = denied.getMessage();
            AfoDiagnostics.refused(player, message);
        }
        send(player, request.action()
            == CompanionNetwork.Action.OPEN, message);
    }

    static String perform(ServerPlayer player,
                          CompanionNetwork.Request request) {
        // The actor check runs before argument validation, so its refusal takes precedence over a
        // bad argument.
        AfoActions.requireActor(player);
        // A null argument is refused with the same message as an overlong one; 128 is also the
        // name limit used for stock rows in `snapshot`.
        if (request.argument() == null
                || request.argument().length() > 128) {
            throw new IllegalArgumentException(
                    "UI argument is too long"
            );
        }
        return switch (request.action()) {
            case OPEN, REFRESH -> "";
            case USE -> AfoModes.use(
                    player, request.argument()
            );
            case WHEEL_USE -> {
                if (!ServerConfig.EXPANSION.wheel.get()) {
                    throw new IllegalStateException(
                            "Favorite wheel is disabled by the server."
                    );
                }
                yield AfoProfiles.useFavorite(
                        player, request.argument()
                );
            }
            case RETURN -> AfoModes.returnToAfo(player);
            // GIFT only selects the quirk to give; the transfer itself happens later through the
            // normal collection action, as the message says.
            case GIFT -> "Ready to give " + AfoStock.selectGift(
                    player, request.argument()
            ) + ". In AFO mode, aim and short-press "
                    + "the normal collection action; nothing "
                    + "has been transferred.";
            case NEXT, PREVIOUS -> {
                // The argument is ignored here: the next or previous mode is chosen from the
                // current effective quirk, a step of +1.0 or -1.0, the owned stock and the
                // catalog. The result then goes through the same `AfoModes.use` path as USE.
                String mode = AfoModePolicy.cycle(
                        "allforone",
                        AfoStock.effectiveQuirk(player),
                        AfoStock.owned(player),
                        Set.copyOf(
                                MhcBridge.catalog()
                        ),
                        request.action()
                        == CompanionNetwork.Action.NEXT
                                ? 1.0 : -1.0
                );
                yield AfoModes.use(player, mode);
            }
            case FAVORITE_ADD -> AfoProfiles.addFavorite(
                    player, request.argument()
            );
            case FAVORITE_REMOVE -> AfoProfiles.removeFavorite(
                    player, request.argument()
            );
            case LOADOUT_SAVE -> AfoProfiles.save(
                    player, request.argument()
            );
            case LOADOUT_LOAD -> AfoProfiles.load(
                    player, request.argument()
            );
        };
    }

    public static void send(ServerPlayer player,
                            boolean open, String message) {
        CompanionNetwork.send(
                player, snapshot(player, open, message)
        );
    }

    static CompanionNetwork.View snapshot(
            ServerPlayer player, boolean open, String message
    ) {
        try {
            AfoActions.requireActor(player);
            List<AfoModes.Mode> modes = AfoModes.list(player);
            Map<String, Integer> stock = AfoStock.owned(player);
            boolean profiles = ServerConfig
                    .AFO_LOADOUTS_ENABLED.get();
            AfoProfile profile = profiles
                    ? AfoProfiles.get(player) : null;
            // Stock names longer than 128 are dropped, the rest are sorted by name and capped at
            // 256 rows. Each row is matched to a mode by id to get its move count and whether it
            // is usable. The favorite flag can only be true when loadouts are enabled, because
            // `profile` is null otherwise.
            List<CompanionNetwork.Stock> rows = stock.entrySet()
                .stream()
                .filter(e -> e.getKey().length() <= 128)
                .sorted(Map.Entry.comparingByKey())
                .limit(256)
                .map(e -> {
                    Optional<AfoModes.Mode> mode = modes.stream()
                        .filter(m -> m.id().equals(e.getKey()))
                        .findFirst();
                    return new CompanionNetwork.Stock(
                            e.getKey(), e.getValue(),
                            mode.map(AfoModes.Mode::availableMoves)
                                .orElse(0),
                            mode.isPresent(),
                            profile != null
                            && profile.favorites()
                            .contains(e.getKey())
                    );
                }).toList();
            List<String> slots = new ArrayList<>();
            // Summaries of the original skill slots 3 to 9.
            for (int slot = 3; slot <= 9; slot++) {
                List<String> gifts = AllForOne
                    .getOriginalSkillStockList(player, slot);
                // A slot with no stored gifts shows "Empty"; otherwise the text is the slot's
                // skill name followed by its gifts joined with " + ", cut to 160 characters.
                slots.add(bounded(
                        gifts.isEmpty() ? "Empty" : AllForOne
                        .getOriginalSkillName(player, slot)
                        + " = " + String.join(" + ", gifts), 160
                ));
            }
            // `stock.size()` is the full owned count, taken before the 128-character filter and
            // the 256-row cap applied to `rows`. The level is clamped so it is never negative.
            return new CompanionNetwork.View(
                open, true, profiles, bounded(message, 256),
                Math.max(0, CapabilityRegistry.get(player).getLevel()),
                bounded(AfoStock.effectiveQuirk(player), 128),
                bounded(CapabilityRegistry.get(player)
                    .getGiveSkill(), 128),
                stock.size(), rows,
                profile == null ? List.of() : profile
                    .loadouts().keySet().stream().sorted()
                    .limit(64).map(n -> bounded(n, 64)).toList(),
                slots
            );
        } catch (IllegalArgumentException
                 | IllegalStateException denied) {
            // When the player is refused, the fallback view keeps the `open` flag but sets the
            // second flag to false, disables profiles and leaves every field empty or zero except
            // the message.
            return new CompanionNetwork.View(
                open, false, false,
                bounded(denied.getMessage(), 256),
                0, "", "", 0, List.of(), List.of(), List.of()
            );
        }
    }

    /**
     * Control characters and § are replaced by spaces before truncation, so the length is
     * unchanged by cleaning; for example, "a§b" becomes "a b" and null becomes "".
     */
    public static String bounded(String text, int maximum) {
        if (text == null) return "";
        String cleaned = text
            .replaceAll("[\\p{Cntrl}§]", " ");
        return cleaned.length() > maximum
            ? cleaned.substring(0, maximum) : cleaned;
    }

    /**
     * Removes both throttle entries so the maps do not keep departed players.
     */
    public static void logout(ServerPlayer player) {
        REQUEST_TICKS.remove(player.m_20148_());
        READ_TICKS.remove(player.m_20148_());
    }

    public static void clear() {
        REQUEST_TICKS.clear();
        READ_TICKS.clear();
    }
}
