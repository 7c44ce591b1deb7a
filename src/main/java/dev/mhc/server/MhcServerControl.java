/*
 * Forge entry point that registers config, entities, networking and event listeners, then routes
 * server lifecycle, player, tick and command events to the addon's systems. One QuirkService is
 * cached per MinecraftServer in static fields; service creates it lazily and stopped drops it.
 * Login, respawn and dimension change first clear transient Afo actions and run reputation sync,
 * and a sync failure stops further quirk work for that event. Quirk enforcement (enrollment,
 * restore, stock normalisation, legacy command blocking) runs only while ServerConfig.ENABLED is
 * true. Reputation startup, command registration, and cooldown and passive ticking run regardless.
 */
package dev.mhc.server;

import com.mojang.brigadier.context.CommandContextBuilder;
import com.mojang.brigadier.context.ParsedCommandNode;
import com.mojang.logging.LogUtils;

import dev.mhc.server.client.ClientRegistration;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.CommandEvent;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

@Mod(MhcServerControl.MOD_ID)
public final class MhcServerControl {
    public static final String MOD_ID = "mhc_server_control";
    /**
     * Server that owns the cached service. It is compared by reference, so a different server
     * instance gets a fresh service.
     */
    private static MinecraftServer activeServer;
    private static QuirkService service;

    public MhcServerControl() {
        // DistExecutor runs ClientRegistration.configure only on the client distribution. This
        // instance and three static listener classes then join the Forge event bus.
        ModLoadingContext.get().registerConfig(ModConfig.Type.COMMON, ServerConfig.SPEC, "mhc-server-control.toml");
        AddonEntities.register(FMLJavaModLoadingContext.get().getModEventBus());
        CompanionNetwork.register();
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientRegistration.configure());
        MinecraftForge.EVENT_BUS.register(this);
        MinecraftForge.EVENT_BUS.register(TerrainProtection.class);
        MinecraftForge.EVENT_BUS.register(AfoUnleashed.class);
        MinecraftForge.EVENT_BUS.register(AfoPassives.class);
    }

    public static QuirkService service(MinecraftServer server) {
        // Rebuilds the service when none exists or the server differs by reference, and otherwise
        // returns the cached one.
        if (service == null || activeServer != server) {
            service = new QuirkService(server);
            activeServer = server;
        }
        return service;
    }

    @SubscribeEvent
    public void starting(ServerStartingEvent event) {
        // Config validation runs only when enabled, and always before the first service is built
        // for this server.
        if (ServerConfig.ENABLED.get()) {
            CombatBalance.validateConfiguration();
            TerrainProtection.validateConfiguration();
            ClaimProtection.validateConfiguration();
            NpcSpawns.validate();
            service(event.getServer());
        }
        // Reputation starts even when the addon is disabled. It uses a Settings snapshot read from
        // config at startup, so later config changes don't reach it until the next start.
        ReputationSystem.start(event.getServer(), new ReputationSystem.Settings(
                ServerConfig.REPUTATION_ENABLED.get(),
                ServerConfig.REPUTATION_REPLACE_NATIVE_CHART.get(),
                ServerConfig.REPUTATION_VILLAIN_NPC_HERO_MULTIPLIER.get(),
                ServerConfig.REPUTATION_HERO_NPC_VILLAIN_MULTIPLIER.get(),
                ServerConfig.REPUTATION_MAX_POINTS_PER_KILL.get(),
                ServerConfig.REPUTATION_SCORE_WINDOW_SECONDS.get(),
                ServerConfig.REPUTATION_MAX_POINTS_PER_WINDOW.get(),
                ServerConfig.REPUTATION_MINIMUM_LEADERBOARD_SCORE.get(),
                ServerConfig.REPUTATION_AUDIT_LIMIT.get()));
        NpcFactions.configure();
        ClaimProtection.reset();
    }

    @SubscribeEvent
    public void stopped(ServerStoppedEvent event) {
        // Clears every static subsystem and the cached service so nothing carries over to the next
        // server started in the same process.
        PlayerControls.clear();
        WantedSystem.clear();
        WantedSavedData.forget(event.getServer());
        ClaimProtection.reset();
        EncounterMissions.clear();
        ReputationSystem.stop(event.getServer());
        AfoTechniques.clearAll();
        AfoUi.clear();
        AfoDiagnostics.clear();
        AfoUnleashed.clearAll(event.getServer());
        service = null;
        activeServer = null;
    }

    @SubscribeEvent
    public void commands(RegisterCommandsEvent event) {
        QuirkCommands.register(event.getDispatcher());
        NpcSpawns.registerCommands(event.getDispatcher());
        AfoDiagnostics.registerCommands(event.getDispatcher());
        EncounterMissions.register(event.getDispatcher());
        PlayerControls.register(event.getDispatcher());
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void login(PlayerEvent.PlayerLoggedInEvent event) {
        // HIGHEST priority, so transient actions are cleared and reputation is synced before other
        // login listeners run. When sync fails the player has already been messaged, so enrollment
        // is skipped.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        clearTransientActions(player);
        if (!reputationSync(player)) return;
        if (!ServerConfig.ENABLED.get()) return;
        try {
            // Enrollment comes first, then stock normalisation, and AfoCooldowns.login runs last.
            // Any RuntimeException is logged with m_20148_ and the player gets a chat message
            // instead of the exception propagating.
            service(player.f_8924_).login(player);
            normalizeStock(player);
            AfoCooldowns.login(player);
        } catch (RuntimeException exception) {
            LogUtils.getLogger().error("MHC enrollment failed for {}. Check addon/mod compatibility and ownership save.", player.m_20148_(), exception);
            player.f_8906_.m_9942_(Component.m_237113_("MHC quirk assignment failed. Ask an administrator to check the server log."));
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void respawn(PlayerEvent.PlayerRespawnEvent event) {
        // A non-ServerPlayer skips clearing and sync and goes straight to reconcile, where the
        // instanceof check makes it a no-op.
        if (event.getEntity() instanceof ServerPlayer player) {
            clearTransientActions(player);
            if (!reputationSync(player)) return;
        }
        reconcile(event);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            clearTransientActions(player);
            if (!reputationSync(player)) return;
        }
        reconcile(event);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void clone(PlayerEvent.Clone event) {
        // Profile, snapshot revision and cooldown data are copied from the original before its
        // transient actions are cleared and its cooldowns logged out. The replacement is then
        // cleared as well.
        AfoProfiles.copyOnClone(event.getOriginal(), event.getEntity());
        AfoSnapshots.copyRevision(event.getOriginal(), event.getEntity());
        AfoCooldowns.copyOnClone(event.getOriginal(), event.getEntity());
        if (event.getOriginal() instanceof ServerPlayer original) {
            clearTransientActions(original);
            AfoCooldowns.logout(original);
        }
        if (event.getEntity() instanceof ServerPlayer replacement) clearTransientActions(replacement);
    }

    private void reconcile(PlayerEvent event) {
        // Stock normalisation and cooldown login run only when restore returns true.
        if (ServerConfig.ENABLED.get() && event.getEntity() instanceof ServerPlayer player
                && service(player.f_8924_).restore(player)) {
            normalizeStock(player);
            AfoCooldowns.login(player);
        }
    }

    @SubscribeEvent
    public void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            AfoUi.logout(player);
            PlayerControls.logout(player);
            AfoDiagnostics.logout(player);
            clearTransientActions(player);
            AfoCooldowns.logout(player);
        }
        // Offers are cancelled by the entity's m_20148_ even when it isn't a ServerPlayer, but
        // only if a service exists.
        if (service != null) service.cancelOffers(event.getEntity().m_20148_());
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void damage(LivingDamageEvent event) {
        ReputationSystem.onDamage(event);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void death(LivingDeathEvent event) {
        // Reputation handles every death first. Only player deaths also clear transient actions
        // and fail the active encounter mission with reason death.
        ReputationSystem.onDeath(event);
        if (event.getEntity() instanceof ServerPlayer player) {
            clearTransientActions(player);
            EncounterMissions.fail(player, "death");
        }
    }

    private static void clearTransientActions(ServerPlayer player) {
        AfoPassives.clear(player);
        AfoTechniques.clear(player.m_20148_());
        AfoUnleashed.clear(player);
    }

    /**
     * Also catches LinkageError, so a missing or incompatible class in the reputation path is
     * logged and reported like a runtime failure. Callers then see false and skip the rest of the
     * event.
     */
    private static boolean reputationSync(ServerPlayer player) {
        try {
            ReputationSystem.onLogin(player);
            EncounterMissions.retryCancellation(player);
            return true;
        } catch (RuntimeException | LinkageError failure) {
            LogUtils.getLogger().error(
                    "MHC reputation synchronization failed for {}. Check the dedicated reputation save.",
                    player.m_20148_(), failure);
            player.f_8906_.m_9942_(Component.m_237113_(
                    "MHC reputation synchronization failed. Ask an administrator to check the server log."));
            return false;
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void tick(TickEvent.PlayerTickEvent event) {
        // Runs only in the START phase for server players. Cooldowns and passives tick even when
        // the addon is disabled. With ENFORCE_PRIMARY_OWNERSHIP on, a false restore skips
        // normalisation for that tick. Otherwise stock is normalised when f_19797_ is a multiple
        // of 20, e.g. at 0, 20 and 40.
        if (event.phase != TickEvent.Phase.START || !(event.player instanceof ServerPlayer player)) return;
        AfoCooldowns.tick(player);
        AfoPassives.tick(player);
        if (!ServerConfig.ENABLED.get()) return;
        if (ServerConfig.ENFORCE_PRIMARY_OWNERSHIP.get() && !service(player.f_8924_).restore(player)) return;
        if (player.f_19797_ % 20 == 0) normalizeStock(player);
    }

    private static void normalizeStock(ServerPlayer player) {
        // Syncs only when normalize reports a change, so an unchanged stock isn't re-sent on every
        // call.
        if (AfoStock.normalize(player)) {
            AfoStock.sync(player);
        }
    }

    @SubscribeEvent
    public void serverTick(TickEvent.ServerTickEvent event) {
        // Runs once per server tick in the END phase. Offers expire only after a service exists.
        if (event.phase != TickEvent.Phase.END) return;
        if (service != null) service.expireOffers();
        AfoUnleashed.tick(event.getServer());
        AfoTargetReadout.tick(event.getServer());
        AfoTechniques.tick(event.getServer());
        WantedSystem.tick(event.getServer());
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void legacyCommand(CommandEvent event) {
        // Blocking applies only when the addon is enabled and primary ownership is enforced.
        if (!ServerConfig.ENABLED.get() || !ServerConfig.ENFORCE_PRIMARY_OWNERSHIP.get()) return;
        // Blocks MHC's SetQuirk when it follows an mhc node inside any parse context.
        for (CommandContextBuilder<CommandSourceStack> ctx = event.getParseResults().getContext();
             ctx != null; ctx = ctx.getChild()) {
            // The flag starts false for each child context and turns true on a node named mhc or
            // ending in :mhc. SetQuirk is therefore blocked only when an mhc node came earlier in
            // the same context: nodes [mhc, SetQuirk] cancel, but [SetQuirk] alone does not.
            boolean mhc = false;
            for (ParsedCommandNode<CommandSourceStack> node : ctx.getNodes()) {
                String name = node.getNode().getName();
                if (name.equals("mhc") || name.endsWith(":mhc")) {
                    mhc = true;
                    continue;
                }
                if (mhc && name.equals("SetQuirk")) {
                    event.setCanceled(true);
                    // The message goes through m_81352_ on the root context's source, and the
                    // method returns at the first match.
                    event.getParseResults().getContext().getSource()
                            .m_81352_(Component.m_237113_("Use /quirkadmin set or clear while MHC: Beyond owns assignments."));
                    return;
                }
            }
        }
    }
}
