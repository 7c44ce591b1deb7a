/*
 * Registers the /qdiag command and keeps the latest refusal reason for each online player.
 * refused() records reasons from elsewhere, show() prints them with slot, cooldown, move and form
 * state, and logout() and clear() drop them together with the export state. Refusals are keyed by
 * UUID, so they survive entity changes but not logout.
 */
package dev.mhc.server;

import com.kujira.mhc.variable.CapabilityRegistry;
import com.kujira.mhc.variable.entity.IEntityData;
import com.kujira.mhc.variable.entity.IPlayerData;
import com.mojang.brigadier.CommandDispatcher;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/** The /qdiag command and the last refusal recorded per player. */
public final class AfoDiagnostics {

    /**
     * One entry per player UUID; a newer refusal replaces the older one.
     */
    private static final Map<UUID, String> REFUSALS = new HashMap<>();

    private AfoDiagnostics() {
    }

    public static void registerCommands(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Requires source.m_6761_(2). Without arguments it shows the source's own player from
        // m_81375_; "export" optionally takes a subject, and a bare player argument shows that
        // player.
        dispatcher.register(Commands.m_82127_("qdiag")
                .requires(source -> source.m_6761_(2))
                .executes(context -> show(context.getSource(), context.getSource().m_81375_()))
                .then(Commands.m_82127_("export")
                        .executes(context -> DiagnosticExport.export(context.getSource(),
                                context.getSource().m_81375_()))
                        .then(Commands.m_82129_("subject", EntityArgument.m_91466_())
                                .executes(context -> DiagnosticExport.export(context.getSource(),
                                        EntityArgument.m_91474_(context, "subject")))))
                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                        .executes(context -> show(context.getSource(),
                                EntityArgument.m_91474_(context, "player")))));
    }

    public static void refused(LivingEntity living, String reason) {
        if (living instanceof ServerPlayer player) {
            // Reasons are cut to 256 characters by AfoUi.bounded; non-player entities are not
            // recorded.
            REFUSALS.put(player.m_20148_(), AfoUi.bounded(reason, 256));
        }
    }

    public static int show(CommandSourceStack source, ServerPlayer player) {
        IEntityData data = CapabilityRegistry.get(player);
        Map<String, Integer> stock = AfoStock.owned(player);
        IPlayerData playerData = CapabilityRegistry.playerget(player);
        int scroll = playerData.getMainScroll();
        // Only scroll values 0 to 10 are looked up; anything else is stored as -1 and printed as
        // "invalid slot".
        int remaining = scroll >= 0 && scroll <= 10 ? playerData.getCoolDown(scroll) : -1;
        source.m_288197_(() -> Component.m_237113_(
                "MHC: Beyond 1.0.0 | " + player.m_36316_().getName() + " | primary "
                        + QuirkService.display(MhcBridge.skill(player)) + ", active mode "
                        + QuirkService.display(AfoStock.effectiveQuirk(player)) + ", level "
                        + data.getLevel() + ". No progression or power data was changed."), false);
        source.m_288197_(() -> Component.m_237113_("Collected: " + stock.size()
                + " distinct quirks. Gift selection: "
                + (data.getGiveSkill().isEmpty() ? "none" : data.getGiveSkill())
                + ". Current slot: " + playerData.getMainScroll()
                + ", remaining native cooldown: " + (remaining < 0 ? "invalid slot"
                : remaining + " ticks") + "."), false);
        source.m_288197_(() -> Component.m_237113_("Current move: "
                + (data.getNowSkill().isEmpty() ? "idle" : data.getNowSkill())
                + ". Transformation: " + AfoModes.hasUnsafeForm(player)
                + ". Last recorded refusal: " + REFUSALS.getOrDefault(player.m_20148_(),
                "none this session")), false);
        // The service diagnostics line is added only when the source passes m_6761_(2) and the
        // server is enabled, so callers outside the command get three lines.
        if (source.m_6761_(2) && ServerConfig.ENABLED.get()) {
            source.m_288197_(() -> Component.m_237113_(MhcServerControl.service(player.f_8924_)
                    .birthDiagnostics(player)), false);
        }
        // Always reports one result to the command dispatcher.
        return 1;
    }

    static boolean hasRefusal(ServerPlayer player) {
        return REFUSALS.containsKey(player.m_20148_());
    }

    public static void logout(ServerPlayer player) {
        REFUSALS.remove(player.m_20148_());
        // Export state for the player is dropped together with the refusal.
        DiagnosticExport.logout(player);
    }

    public static void clear() {
        REFUSALS.clear();
        DiagnosticExport.clear();
    }
}
