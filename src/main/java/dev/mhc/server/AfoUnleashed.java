/*
 * Runs the timed "Unleashed" boost for All For One users. `start` checks eligibility, starts the
 * cooldown, takes food, and records an expiry tick and dimension in the shared `ACTIVE` map.
 * `active` rechecks every condition on each call, and the damage multiplier, cooldown multiplier,
 * speed modifier and `defend` damage reduction all key on it. `tick` runs over the stored entries:
 * it drops entries for players who are offline or no longer active, refreshes speed, and shows a
 * once-per-second countdown. `clear` removes both the entry and the speed modifier.
 */
package dev.mhc.server;

import com.kujira.mhc.init.ModEffects;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class AfoUnleashed {
    /**
     * Fixed modifier id, so the speed bonus can be found, replaced and removed on the movement
     * attribute without stacking.
     */
    private static final UUID SPEED = UUID.fromString(
            "bc71b0de-c5e1-4c57-9dae-1e68ad4b6e75"
    );
    /**
     * Cooldown key shared by `AfoCooldowns.requireReady` and `AfoCooldowns.start`.
     */
    private static final String KEY =
            "mhc_server_control:unleashed";
    /**
     * One entry per player UUID; an entry only marks a start, and `active` decides whether it
     * still counts.
     */
    private static final Map<UUID, Active> ACTIVE =
            new HashMap<>();

    /**
     * `expiry` is an absolute game-time tick; `dimension` is the dimension id string at start, and
     * leaving that dimension ends the effect.
     */
    private record Active(long expiry, String dimension) { }

    private AfoUnleashed() { }

    /**
     * The bare command sends a clickable link that runs "/afo unleashed start" and returns either
     * the stop hint or the requirements. "stop" clears the effect but leaves the cooldown running.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> branch() {
        return Commands.m_82127_("unleashed")
            .executes(c -> AfoActions.command(c, player -> {
                player.m_213846_(
                        Component.m_237113_("[Activate Unleashed]")
                            .m_130938_(s -> s.m_131142_(
                                new ClickEvent(
                                    ClickEvent.Action.RUN_COMMAND,
                                    "/afo unleashed start"
                                )
                            ))
                );
                return active(player)
                    ? "Unleashed is active. /afo unleashed stop "
                    + "ends it without refunding its cooldown."
                    : "Needs " + ServerConfig
                    .AFO_UNLEASHED_MIN_QUIRKS.get()
                    + " distinct stored quirks; damage and new "
                    + "cooldown bonuses. Kirishima/Tetsutetsu add "
                    + "defense; Iida/Shunpatsu add movement.";
            }))
            .then(Commands.m_82127_("start").executes(
                c -> AfoActions.command(c, AfoUnleashed::start)
            ))
            .then(Commands.m_82127_("stop").executes(
                c -> AfoActions.command(c, player -> {
                    clear(player);
                    return "Unleashed ended. Its cooldown is unchanged.";
                })
            ));
    }

    /**
     * All refusals happen before anything is charged: idle, enabled, not already active, enough
     * distinct quirks, enough food, and cooldown ready. Only then is the cooldown started and the
     * food consumed.
     */
    public static String start(ServerPlayer player) {
        AfoActions.requireIdle(player);
        if (!ServerConfig.AFO_UNLEASHED_ENABLED.get())
            throw new IllegalStateException("Unleashed is disabled.");
        if (active(player))
            throw new IllegalStateException(
                    "Unleashed is already active."
            );
        if (CombatBalance.storedQuirkCount(player)
                < ServerConfig.AFO_UNLEASHED_MIN_QUIRKS.get()) {
            throw new IllegalStateException(
                    "Collect more distinct recognized quirks "
                    + "before unleashing them."
            );
        }
        AfoActions.requireFood(
                player,
                ServerConfig.AFO_UNLEASHED_FOOD_COST.get()
        );
        AfoCooldowns.requireReady(player, KEY);
        AfoCooldowns.start(
                player, KEY,
                ServerConfig.AFO_UNLEASHED_COOLDOWN.get()
        );
        AfoActions.consumeFood(
                player,
                ServerConfig.AFO_UNLEASHED_FOOD_COST.get()
        );
        // For example, at game time 1000 with a duration of 600, the expiry is 1600 and the
        // message reads "30.0 seconds".
        ACTIVE.put(player.m_20148_(), new Active(
                player.f_8924_.m_129783_().m_46467_()
                        + ServerConfig.AFO_UNLEASHED_DURATION.get(),
                player.m_9236_().m_46472_()
                        .m_135782_().toString()
        ));
        // Passives and speed are applied immediately rather than waiting for the next server tick.
        AfoPassives.tick(player);
        updateSpeed(player);
        player.m_284548_().m_8767_(
                ParticleTypes.f_123810_,
                player.m_20185_(), player.m_20186_() + 1.0,
                player.m_20189_(), 24, 0.6, 1.0, 0.6, 0.03
        );
        return "All For One unleashed for "
            + ServerConfig.AFO_UNLEASHED_DURATION.get() / 20.0
            + " seconds.";
    }

    /**
     * Having an entry is not enough: the feature and Unleashed must be enabled, and the player
     * must be alive, not `m_5833_`, using the "allforone" skill, without an unsafe form, without
     * DISABLE, and without the "NoSkill" tag. The expiry must not have passed, the dimension must
     * match, and the quirk count must be at or above the minimum. Any failing check makes every
     * bonus stop at once, even before `tick` clears the entry.
     */
    public static boolean active(ServerPlayer player) {
        Active effect = ACTIVE.get(player.m_20148_());
        return effect != null && AfoStock.enabled()
            && ServerConfig.AFO_UNLEASHED_ENABLED.get()
            && player.m_6084_()
            && !player.m_5833_()
            && MhcBridge.hasData(player)
            && "allforone".equals(MhcBridge.skill(player))
            && !AfoModes.hasUnsafeForm(player)
            && !player.m_21023_(ModEffects.DISABLE)
            && !player.getPersistentData().m_128471_("NoSkill")
            && effect.expiry > player.f_8924_.m_129783_().m_46467_()
            && effect.dimension.equals(
                    player.m_9236_().m_46472_().m_135782_().toString()
            )
            && CombatBalance.storedQuirkCount(player)
               >= ServerConfig.AFO_UNLEASHED_MIN_QUIRKS.get();
    }

    public static double damageMultiplier(
            ServerPlayer player
    ) {
        return active(player)
            ? ServerConfig.AFO_UNLEASHED_DAMAGE.get() : 1.0;
    }

    /**
     * Remaining ticks clamped to 0..Integer.MAX_VALUE; 0 whenever inactive.
     */
    public static int remainingDuration(ServerPlayer player) {
        return active(player)
            ? (int) Math.min(
                Integer.MAX_VALUE,
                Math.max(
                    0, ACTIVE.get(player.m_20148_()).expiry
                        - player.f_8924_.m_129783_().m_46467_()
                )
            )
            : 0;
    }

    public static double cooldownMultiplier(
            ServerPlayer player
    ) {
        return active(player)
            ? ServerConfig
                .AFO_UNLEASHED_COOLDOWN_MULTIPLIER.get()
            : 1.0;
    }

    private static boolean hasSpeedQuirk(ServerPlayer player) {
        return AfoStock.count(player, "iida") > 0
            || AfoStock.count(player, "shunpatsu") > 0;
    }

    /**
     * An existing modifier is removed when it is no longer needed or its amount differs from the
     * current config, and then re-added if needed. A changed config value therefore replaces the
     * bonus rather than leaving the old one in place.
     */
    private static void updateSpeed(ServerPlayer player) {
        AttributeInstance attribute = player.m_21051_(
                Attributes.f_22279_
        );
        if (attribute == null) return;
        AttributeModifier existing = attribute.m_22111_(SPEED);
        boolean needed = active(player)
            && hasSpeedQuirk(player)
            && ServerConfig.AFO_UNLEASHED_SPEED.get() > 0.0;
        if (existing != null
                && (!needed || existing.m_22218_()
                != ServerConfig.AFO_UNLEASHED_SPEED.get())) {
            attribute.m_22120_(SPEED);
        }
        if (needed && attribute.m_22111_(SPEED) == null) {
            attribute.m_22118_(new AttributeModifier(
                    SPEED,
                    "MHC Server Control Unleashed",
                    ServerConfig.AFO_UNLEASHED_SPEED.get(),
                    AttributeModifier.Operation.MULTIPLY_TOTAL
            ));
        }
    }

    public static void tick(MinecraftServer server) {
        // The keys are copied because the loop removes entries from `ACTIVE` while iterating.
        for (UUID id : List.copyOf(ACTIVE.keySet())) {
            ServerPlayer player = server.m_6846_().m_11259_(id);
            if (player == null) {
                ACTIVE.remove(id);
                continue;
            }
            if (!active(player) || AfoModes.hasUnsafeForm(player)) {
                clear(player);
                continue;
            }
            updateSpeed(player);
            // Every 20 ticks the action bar shows the remaining seconds by integer division; for
            // example, 59 ticks remaining shows "2s".
            if (server.m_129921_() % 20 == 0) {
                player.m_5661_(
                        Component.m_237113_("AFO Unleashed: "
                                + Math.max(0, ACTIVE.get(id).expiry
                                - server.m_129783_().m_46467_()) / 20
                                + "s"),
                        true
                );
            }
        }
    }

    public static void clear(ServerPlayer player) {
        ACTIVE.remove(player.m_20148_());
        AttributeInstance attribute = player.m_21051_(
                Attributes.f_22279_
        );
        if (attribute != null) attribute.m_22120_(SPEED);
    }

    /**
     * Online players get their modifier removed; the final `clear` also drops entries for players
     * who are no longer online.
     */
    public static void clearAll(MinecraftServer server) {
        server.m_6846_().m_11314_().forEach(AfoUnleashed::clear);
        ACTIVE.clear();
    }

    @SubscribeEvent
    public static void defend(LivingHurtEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)
                || !active(player)
                || event.getSource().m_7639_() == null
                || event.getSource().m_269533_(DamageTypeTags.f_268738_)) {
            return;
        }
        if (AfoStock.count(player, "kirishima") > 0
                || AfoStock.count(player, "tetsutetsu") > 0) {
            event.setAmount((float) (event.getAmount()
                    * (1.0 - ServerConfig
                    .AFO_UNLEASHED_DEFENSE.get())));
        }
    }
}
