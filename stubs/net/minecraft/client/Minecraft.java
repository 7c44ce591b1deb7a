// Stand-in for Minecraft's client: one instance bound to one player of the in-process server, with screen, keys, HUD and ticks.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.Window;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.network.simple.SimpleChannel;

import org.lwjgl.glfw.GLFW;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();
    /** player */
    public LocalPlayer f_91074_;
    /** level: the level the bound player is in */
    public Level f_91073_;
    /** screen */
    public Screen f_91080_;
    /** options */
    public final Options f_91066_ = new Options();
    /** font */
    public final Font f_91062_ = new Font();
    /** Renderers built by EntityRenderersEvent.RegisterRenderers. */
    public final Map<EntityType<?>, EntityRenderer<?>> entityRenderers = new HashMap<>();
    private final Window window = new Window(640, 360);
    private ClientPacketListener connection;

    private Minecraft() {}

    /** getInstance */
    public static Minecraft m_91087_() {
        return INSTANCE;
    }

    /** getWindow */
    public Window m_91268_() {
        return window;
    }

    /** isWindowActive: the stand-in window always has the focus. */
    public boolean m_91302_() {
        return true;
    }

    /** getConnection: null while no player is bound. */
    public ClientPacketListener m_91403_() {
        return connection;
    }

    /** setScreen: opens a screen (built at the window size) or, with null, closes the open one. */
    public void m_91152_(Screen screen) {
        // The old screen's removed() is never called and no Forge ScreenEvent is posted, unlike
        // Minecraft's setScreen.
        f_91080_ = screen;
        if (screen != null) screen.init(this, window.m_85443_(), window.m_85444_());
    }

    /**
     * Connects the client to a server player. A player with another UUID first logs the client out; the same UUID
     * (a respawned copy) is simply followed.
     */
    public void bind(ServerPlayer player) {
        if (f_91074_ != null && !f_91074_.m_20148_().equals(player.m_20148_())) unbind();
        f_91074_ = new LocalPlayer(player);
        f_91073_ = player.m_9236_();
        connection = new ClientPacketListener(player);
    }

    /** Disconnects: ClientPlayerNetworkEvent.LoggingOut, then the screen, player, level and connection are dropped. */
    public void unbind() {
        if (f_91074_ == null) return;
        MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
        m_91152_(null);
        f_91074_ = null;
        f_91073_ = null;
        connection = null;
    }

    /** Follows the bound player: its respawned copy is taken over, and once it has left the server the client logs out. */
    private void sync() {
        if (f_91074_ == null) return;
        ServerPlayer player = f_91074_.serverPlayer();
        ServerPlayer online = player.f_8924_.m_6846_().m_11259_(player.m_20148_());
        if (online == null) {
            unbind();
            return;
        }
        if (online != player) bind(online);
        f_91074_.sync();
        f_91073_ = f_91074_.m_9236_();
    }

    /**
     * One client tick: ClientTickEvent START, the client's packet queue, the screen's tick, ClientTickEvent END; then
     * one frame of the open screen is drawn at the cursor.
     */
    public void tickClient() {
        sync();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        SimpleChannel.drainClient();
        if (f_91080_ != null) f_91080_.m_86600_();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
        if (f_91080_ != null) f_91080_.frame();
    }

    /** Draws the HUD: RenderGuiOverlayEvent.Post for the crosshair overlay; returns the text drawn. */
    public List<String> hud() {
        sync();
        GuiGraphics graphics = new GuiGraphics(window.m_85443_(), window.m_85444_());
        // Only the crosshair's Post event is posted, while Forge's GUI posts Pre and Post for
        // every overlay.
        MinecraftForge.EVENT_BUS.post(new RenderGuiOverlayEvent.Post(graphics, 0F, VanillaGuiOverlay.CROSSHAIR.type()));
        return List.copyOf(graphics.text);
    }

    // keys: the names are the registered key names, with or without their "key.<mod>." start

    public KeyMapping key(String name) {
        return f_91066_.keyMappings.stream().filter(k -> k.name().equals(name) || k.name().endsWith("." + name)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("No key named " + name));
    }

    /** The controls menu: binds a key to a key or button (see InputConstants.parse). */
    public void bindKey(String name, String code) {
        key(name).setKey(InputConstants.parse(code));
    }

    /** A press and release of the key bound to the mapping; with no screen open every mapping on that key gets a click. */
    public void press(String name) {
        hold(name);
        release(name);
    }

    /** The bound key goes down (a click with no screen open) and stays held. */
    public void hold(String name) {
        InputConstants.Key key = bound(name);
        key.setHeld(true);
        if (f_91080_ == null) f_91066_.keyMappings.stream().filter(k -> k.getKey().equals(key)).forEach(KeyMapping::click);
    }

    public void release(String name) {
        bound(name).setHeld(false);
    }

    private InputConstants.Key bound(String name) {
        KeyMapping mapping = key(name);
        if (mapping.m_90862_()) throw new IllegalStateException(name + " is not bound to a key");
        return mapping.getKey();
    }

    // the open screen, as the console and tests use it

    public Screen screen() {
        if (f_91080_ == null) throw new IllegalStateException("No screen is open");
        return f_91080_;
    }

    /** Moves the cursor (GUI pixels) and draws a frame there. */
    public void mouse(double x, double y) {
        GLFW.glfwSetCursorPos(window.m_85439_(), x, y);
        if (f_91080_ != null) f_91080_.frame();
    }

    /** Scrolls the mouse wheel over the open screen at the cursor. */
    public void scroll(double amount) {
        screen().m_6050_(GLFW.cursorX(), GLFW.cursorY(), amount);
    }

    /** Escape: the open screen's close. */
    public void closeScreen() {
        // Closes even a screen that would ignore Escape, while Minecraft first asks its
        // shouldCloseOnEsc.
        screen().m_7379_();
    }
}
