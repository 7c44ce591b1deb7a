/*
 * Manages a player's selected passives: toggling and clearing the selection stored in the AFO
 * profile, reporting why each passive does or does not apply, and applying the effects. toggle and
 * selectionProblem share nextSelection, so a command and the panel preview run the same checks.
 * toggle then starts the swap cooldown, writes the profile and calls tick, so the speed modifier
 * changes at once. reason is the gate for whether a passive applies; active asks it per family,
 * and tick and defend use active to add the speed modifier or reduce incoming damage.
 */
package dev.mhc.server;

import com.kujira.mhc.init.ModEffects;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import dev.mhc.server.core.AfoPassivePolicy;
import dev.mhc.server.core.AfoProfile;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class AfoPassives {
    /**
     * Fixed modifier id that lets tick and clear find, replace or remove the single modifier this
     * class adds, instead of stacking copies.
     */
    private static final UUID SPEED = UUID.fromString("1effa24b-0aa0-477e-9d87-aa7597400824");
    /**
     * Cooldown key: toggle starts it and nextSelection requires it to be ready.
     */
    private static final String SWAP = "mhc_server_control:passive_selection";
    private AfoPassives() {}

    public static List<String> selected(ServerPlayer p) {
        return AfoProfiles.readProfile(p).passives();
    }

    /**
     * Every check runs in nextSelection before anything is written, so a thrown exception leaves
     * the profile and cooldown untouched.
     */
    public static String toggle(ServerPlayer p, String id) {
        List<String> next = nextSelection(p, id);
        AfoProfile profile = AfoProfiles.readProfile(p);
        AfoCooldowns.start(p, SWAP, ServerConfig.EXPANSION.swapCooldown.get());
        AfoProfiles.write(p, profile.withPassives(next));
        tick(p);
        return "Selected passives: " + String.join(", ", next)
                + ". Collected copies unchanged.";
    }

    /**
     * The cooldown check comes last, so other problems are reported first. Removing an id skips
     * validate, so a passive can be dropped even when the current list breaks slot or stock rules.
     * Example: with [a, b], toggling b gives [a]; toggling c gives [a, b, c], which is then
     * validated against slots and owned stock.
     */
    private static List<String> nextSelection(ServerPlayer p, String id) {
        AfoActions.requireIdle(p);
        if (!ServerConfig.EXPANSION.passives.get())
            throw new IllegalStateException("Selected passives are disabled");
        AfoPassivePolicy.require(id);
        AfoProfile profile = AfoProfiles.readProfile(p);
        ArrayList<String> next = new ArrayList<>(profile.passives());
        if (!next.remove(id)) {
            next.add(id);
            AfoPassivePolicy.validate(next,
                    ServerConfig.EXPANSION.slots.get(), AfoStock.owned(p));
        }
        AfoCooldowns.requireReady(p, SWAP);
        return next;
    }

    /**
     * Dry run for the panel: an empty string means the toggle would succeed; otherwise it returns
     * the exception's message.
     */
    static String selectionProblem(ServerPlayer p, String id) {
        try { nextSelection(p, id); return ""; }
        catch (IllegalArgumentException | IllegalStateException error) { return error.getMessage(); }
    }

    /**
     * Unlike toggle, this neither checks nor starts the swap cooldown. It removes the modifier
     * directly instead of recomputing it.
     */
    public static String clearSelections(ServerPlayer p) {
        AfoActions.requireActor(p);
        AfoProfiles.write(p, AfoProfiles.readProfile(p).withPassives(List.of()));
        clear(p);
        return "Passive selections cleared; cooldown retained.";
    }

    /**
     * Checks run from global to specific, and the first failure is returned; an empty string means
     * the passive applies. The slot check uses list position: with 2 slots, a passive at index 2
     * reports over limit even if it was selected under a larger limit.
     */
    static String reason(ServerPlayer p, String id) {
        if (!AfoStock.enabled() || !ServerConfig.EXPANSION.passives.get())
            return "Disabled";
        if (!p.m_6084_() || p.m_5833_() || !MhcBridge.skill(p).equals("allforone"))
            return "Requires living primary AFO";
        if (p.m_21023_(ModEffects.DISABLE) || p.getPersistentData().m_128471_("NoSkill")
                || AfoModes.hasUnsafeForm(p))
            return "Suppressed by Erasure/form";
        if (AfoUnleashed.active(p)) return "Suspended during Unleashed";
        List<String> choices = selected(p);
        int index = choices.indexOf(id);
        if (index < 0) return "Not selected";
        if (index >= ServerConfig.EXPANSION.slots.get())
            return "Over configured slot limit";
        // Losing the copy keeps the selection; it only stops applying until the count is positive
        // again.
        if (AfoStock.count(p, id) <= 0) return "Required copy lost";
        if (AfoPassivePolicy.conflictsWithMode(id, AfoStock.effectiveQuirk(p)))
            return "Native mode owns this passive family";
        return "";
    }

    /**
     * A family is active if any supported passive in it passes reason. A policy exception from bad
     * profile data counts as inactive, so tick and defend do not fail.
     */
    private static boolean active(ServerPlayer p, AfoPassivePolicy.Family family) {
        try {
            return AfoPassivePolicy.SUPPORTED.stream()
                    .anyMatch(spec -> spec.family() == family && reason(p, spec.quirk()).isEmpty());
        } catch (IllegalArgumentException | IllegalStateException corrupt) { return false; }
    }

    /**
     * Reconciles the modifier with the current state. Example: an existing 0.1 with config now
     * 0.15 is removed and re-added at 0.15. MULTIPLY_TOTAL scales the final value by 1 + amount.
     */
    public static void tick(ServerPlayer p) {
        AttributeInstance attribute = p.m_21051_(Attributes.f_22279_);
        if (attribute == null) return;
        double amount = active(p, AfoPassivePolicy.Family.MOVEMENT)
                ? ServerConfig.EXPANSION.speed.get() : 0.0;
        AttributeModifier existing = attribute.m_22111_(SPEED);
        // Removal comes before the add check, so a changed amount leads to a fresh modifier
        // instead of leaving the stale one.
        if (existing != null && (amount == 0.0 || existing.m_22218_() != amount))
            attribute.m_22120_(SPEED);
        if (amount > 0.0 && attribute.m_22111_(SPEED) == null)
            attribute.m_22118_(new AttributeModifier(SPEED, "MHC selected passive", amount,
                    AttributeModifier.Operation.MULTIPLY_TOTAL));
    }

    /**
     * Removes the modifier whatever the current selection is; toggle or a later tick can restore
     * it.
     */
    public static void clear(ServerPlayer p) {
        AttributeInstance attribute = p.m_21051_(Attributes.f_22279_);
        if (attribute != null) attribute.m_22120_(SPEED);
    }

    @SubscribeEvent
    public static void defend(LivingHurtEvent e) {
        // Skips non-player targets, sources whose m_7639_ is null, damage tagged f_268738_, and
        // players with no active defense passive.
        if (!(e.getEntity() instanceof ServerPlayer p) || e.getSource().m_7639_() == null
                || e.getSource().m_269533_(DamageTypeTags.f_268738_)
                || !active(p, AfoPassivePolicy.Family.DEFENSE)) return;
        // Example: a defense value of 0.25 turns 8 damage into 8 × 0.75 = 6.
        e.setAmount((float) (e.getAmount() * (1.0 - ServerConfig.EXPANSION.defense.get())));
    }

    /**
     * A bare "passives" lists each supported passive with its status; "clear" and a quirk word run
     * through AfoActions.command, which receives the player.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> branch() {
        return Commands.m_82127_("passives")
                .executes(ctx -> AfoActions.command(ctx, p -> {
                    for (AfoPassivePolicy.Passive spec : AfoPassivePolicy.SUPPORTED) {
                        // reason is evaluated twice per passive: once to test for empty and once
                        // for the text.
                        p.m_213846_(Component.m_237113_(spec.quirk() + " | " + spec.label()
                                + " | " + (reason(p, spec.quirk()).isEmpty()
                                ? "Active" : reason(p, spec.quirk()))));
                    }
                    return "Use /afo powers for selection controls. No extra stock inventory.";
                }))
                .then(Commands.m_82127_("clear")
                        .executes(ctx -> AfoActions.command(ctx, AfoPassives::clearSelections)))
                .then(Commands.m_82129_("quirk", StringArgumentType.word())
                        .suggests((ctx, b) -> SharedSuggestionProvider.m_82981_(
                                AfoPassivePolicy.SUPPORTED.stream().map(AfoPassivePolicy.Passive::quirk), b))
                        .executes(ctx -> AfoActions.command(ctx,
                                p -> toggle(p, StringArgumentType.getString(ctx, "quirk")))));
    }
}
