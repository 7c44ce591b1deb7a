/*
 * Client-side Forge handlers that turn key presses into server requests and draw two heads-up
 * panels after the crosshair overlay. Each tick, the END phase drains the mod's key mappings into
 * ControlsNetwork or CompanionNetwork requests. Every 20 counts of f_19797_ it also asks for
 * combat status when COMBAT_HUD is on and the skill is "allforone". The two render handlers read
 * ClientControls.combat and ClientAfoState.target, which are stored elsewhere with a nanoTime
 * receipt stamp, and skip any data older than three seconds. Logging out clears both stores so
 * nothing carries over to the next connection.
 */
package dev.mhc.server.client;

import com.kujira.mhc.init.ModEffects;
import com.kujira.mhc.variable.CapabilityRegistry;

import dev.mhc.server.CompanionNetwork;
import dev.mhc.server.ControlsNetwork;

import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "mhc_server_control", value = Dist.CLIENT)
public final class ClientEvents {
    private ClientEvents() {}

    /**
     * Wipes the cached combat, panel and target state so a later login does not draw data from the
     * previous connection.
     */
    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        ClientAfoState.clear();
        ClientControls.clear();
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        // Tick events fire in both phases, so without this check every key would be handled twice
        // per tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        // No input is handled while f_91074_ is null or while f_91080_ holds a value.
        if (minecraft.f_91074_ == null || minecraft.f_91080_ != null) {
            return;
        }
        // The wheel key is tested with a single if and returns after m_91152_ opens
        // FavoriteWheelScreen, so any other presses stay queued for a later tick.
        if (ClientRegistration.WHEEL.m_90859_()) {
            minecraft.m_91152_(new FavoriteWheelScreen());
            return;
        }
        // Each while loop calls m_90859_ until it returns false and sends one request per true
        // result, so several presses queued in one tick each reach the server.
        while (ClientRegistration.POWERS.m_90859_()) {
            ControlsNetwork.request(ControlsNetwork.Action.OPEN_POWERS, "");
        }
        while (ClientRegistration.BURST.m_90859_()) {
            ControlsNetwork.request(ControlsNetwork.Action.CAST, "repulsor_burst");
        }
        while (ClientRegistration.BINDING.m_90859_()) {
            ControlsNetwork.request(ControlsNetwork.Action.CAST, "binding_surge");
        }
        while (ClientRegistration.OPEN.m_90859_()) {
            CompanionNetwork.request(CompanionNetwork.Action.OPEN, "");
        }
        while (ClientRegistration.NEXT.m_90859_()) {
            CompanionNetwork.request(CompanionNetwork.Action.NEXT, "");
        }
        while (ClientRegistration.PREVIOUS.m_90859_()) {
            CompanionNetwork.request(CompanionNetwork.Action.PREVIOUS, "");
        }
        while (ClientRegistration.RETURN.m_90859_()) {
            CompanionNetwork.request(CompanionNetwork.Action.RETURN, "");
        }
        while (ClientRegistration.SEEKING.m_90859_()) {
            ControlsNetwork.request(ControlsNetwork.Action.CAST, "seeking_blast");
        }
        while (ClientRegistration.GRAVITY.m_90859_()) {
            ControlsNetwork.request(ControlsNetwork.Action.CAST, "gravity_crush");
        }
        while (ClientRegistration.CHAIN.m_90859_()) {
            ControlsNetwork.request(ControlsNetwork.Action.CAST, "chain_storm");
        }
        while (ClientRegistration.UNLEASHED.m_90859_()) {
            ControlsNetwork.request(ControlsNetwork.Action.UNLEASHED, "");
        }
        while (ClientRegistration.ARSENAL.m_90859_()) {
            ControlsNetwork.request(ControlsNetwork.Action.OPEN_ARSENAL, "1");
        }
        while (ClientRegistration.FACTIONS.m_90859_()) {
            ControlsNetwork.request(ControlsNetwork.Action.OPEN_FACTIONS, "");
        }
        // With f_19797_ at 0, 20, 40 and so on, this sends one COMBAT request per 20 counts. The
        // reply refreshes ClientControls.combat before the three-second cutoff in combatOverlay
        // expires.
        if (ClientConfig.COMBAT_HUD.get() && minecraft.f_91074_.f_19797_ % 20 == 0
                && CapabilityRegistry.get(minecraft.f_91074_).getSkill().equals("allforone")) {
            ControlsNetwork.request(ControlsNetwork.Action.COMBAT, "");
        }
    }

    @SubscribeEvent
    public static void combatOverlay(RenderGuiOverlayEvent.Post event) {
        // Hooks the Post event of the crosshair overlay only, so the panel is drawn once per frame
        // after the crosshair.
        if (!event.getOverlay().id().equals(VanillaGuiOverlay.CROSSHAIR.id()) || !ClientConfig.COMBAT_HUD.get()) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        ControlsNetwork.Combat status = ClientControls.combat;
        // 3_000_000_000 ns is three seconds. If no combat reply arrives within that time, the
        // panel disappears instead of showing stale cooldowns.
        if (mc.f_91074_ == null || mc.f_91080_ != null || mc.f_91066_.f_92062_ || !mc.f_91074_.m_6084_()
                || mc.f_91074_.m_5833_() || status == null || !status.allowed()
                || System.nanoTime() - ClientControls.combatReceived > 3_000_000_000L
                || !CapabilityRegistry.get(mc.f_91074_).getSkill().equals("allforone")) {
            return;
        }
        renderCombat(event.getGuiGraphics(), status);
    }

    static void renderCombat(GuiGraphics g, ControlsNetwork.Combat status) {
        Minecraft mc = Minecraft.m_91087_();
        // Clamps the box to the screen. If m_280182_ is 200, boxWidth is 184 and x is at most 200
        // - 184 - 4 = 12.
        int boxWidth = Math.min(260, g.m_280182_() - 16);
        int x = Math.min(ClientConfig.COMBAT_X.get(), g.m_280182_() - boxWidth - 4);
        int y = Math.min(ClientConfig.COMBAT_Y.get(), g.m_280206_() - 64);
        // The backdrop runs to y + 59, which covers the header and four rows at y + 13, 24, 35 and
        // 46.
        g.m_280509_(x - 3, y - 3, x + boxWidth + 3, y + 59, 0xB0101722);
        g.m_280488_(mc.f_91062_, "AFO / COMBAT", x, y, 0x7DD7C4);
        // Row i is labelled with keys.get(i), so the server's power order is assumed to match
        // seeking, gravity, chain, unleashed. The loop below stops at four, so the index never
        // exceeds this list.
        List<KeyMapping> keys = List.of(ClientRegistration.SEEKING, ClientRegistration.GRAVITY,
                ClientRegistration.CHAIN, ClientRegistration.UNLEASHED);
        // Converts time since the reply into 50 ms units, clamped to 0..60, so timers count down
        // locally between updates. For example, 1.2 s gives elapsed = 24.
        int elapsed = (int) Math.min(60L, Math.max(0L, (System.nanoTime() - ClientControls.combatReceived) / 50_000_000L));
        for (int i = 0; i < Math.min(4, status.powers().size()); i++) {
            ControlsNetwork.Power power = status.powers().get(i);
            int cooldown = Math.max(0, power.cooldown() - elapsed);
            int active = Math.max(0, power.activeTicks() - elapsed);
            // Seconds round up. A cooldown of 45 minus an elapsed of 24 leaves 21, and (21 + 19) /
            // 20 = 2, so the row shows "2s". A remaining value of exactly 20 gives 1.
            String state = active > 0 ? "active " + (active + 19) / 20 + "s"
                    : cooldown > 0 ? (cooldown + 19) / 20 + "s"
                    : power.reason().isBlank() ? "ready | food " + power.food() : power.reason();
            // An unbound mapping shows "unbound" instead of its key name.
            String key = keys.get(i).m_90862_() ? "unbound" : keys.get(i).m_90863_().getString();
            // A row is bright when the power is active, or when it has no reason and its cooldown
            // is zero. Otherwise it is dimmed.
            g.m_280488_(mc.f_91062_, mc.f_91062_.m_92834_("[" + key + "] " + power.label() + ": " + state, boxWidth),
                    x, y + 13 + i * 11, active > 0 || (power.reason().isBlank() && cooldown == 0)
                    ? 0xD8EEE7 : 0xB9C2D0);
        }
    }

    @SubscribeEvent
    public static void overlay(RenderGuiOverlayEvent.Post event) {
        // Like combatOverlay, this draws after the crosshair overlay, gated by the TARGET_HUD
        // setting.
        if (!event.getOverlay().id().equals(VanillaGuiOverlay.CROSSHAIR.id()) || !ClientConfig.TARGET_HUD.get()) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        LocalPlayer player = minecraft.f_91074_;
        CompanionNetwork.Target info = ClientAfoState.target;
        // Besides the three-second freshness check, the target must be in the same dimension as
        // the world's m_46472_ key string. Having any of the START, WAIT or DISABLE effects hides
        // the panel.
        if (player == null || minecraft.f_91073_ == null || info == null || minecraft.f_91080_ != null
                || minecraft.f_91066_.f_92062_ || !player.m_6084_() || player.m_5833_()
                || System.nanoTime() - ClientAfoState.targetReceived > 3_000_000_000L
                || !minecraft.f_91073_.m_46472_().m_135782_().toString().equals(info.dimension())
                || player.m_21023_(ModEffects.START) || player.m_21023_(ModEffects.WAIT)
                || player.m_21023_(ModEffects.DISABLE)) {
            return;
        }
        // The entity is looked up by its network id, and its UUID must match too, so a reused id
        // on a different entity is rejected.
        Entity entity = minecraft.f_91073_.m_6815_(info.entityId());
        if (!(entity instanceof LivingEntity target) || !target.m_20148_().equals(info.uuid()) || !target.m_6084_()) {
            return;
        }
        Vec3 eye = player.m_20299_(event.getPartialTick());
        // The target's m_20191_ box is grown by 0.4 and tested against the segment from the eye to
        // 64 times m_20252_ beyond it. An empty result means the player is not looking at the
        // target, so nothing is drawn.
        if (target.m_20191_().m_82400_(0.4).m_82371_(eye, eye.m_82549_(player.m_20252_(event.getPartialTick())
                .m_82490_(64.0))).isEmpty() || !player.m_142582_(target)) {
            return;
        }

        GuiGraphics g = event.getGuiGraphics();
        String name = minecraft.f_91062_.m_92834_(info.name(), 180);
        String quirk = minecraft.f_91062_.m_92834_(ClientAfoState.quirkName(info.primary()), 180);
        // Both texts are cut to 180 pixels, so width is at most 188.
        int width = Math.max(minecraft.f_91062_.m_92895_(name), minecraft.f_91062_.m_92895_(quirk)) + 8;
        // Anchored at screen centre plus HUD_X, then clamped inside a 4-pixel margin. The outer
        // max keeps x at least 4 even on a screen narrower than the box.
        int x = Math.max(4, Math.min(g.m_280182_() - width - 4,
                g.m_280182_() / 2 + ClientConfig.HUD_X.get()));
        int y = Math.max(4, Math.min(g.m_280206_() - 28,
                g.m_280206_() / 2 + ClientConfig.HUD_Y.get()));
        g.m_280509_(x - 3, y - 3, x + width, y + 23, 0xB0101722);
        g.m_280488_(minecraft.f_91062_, name, x, y, 0xA8B9CC);
        // An empty primary quirk is drawn in grey instead of the highlight colour.
        g.m_280488_(minecraft.f_91062_, quirk, x, y + 11, info.primary().isEmpty() ? 0xC1C8D2 : 0x83DDC4);
    }
}
