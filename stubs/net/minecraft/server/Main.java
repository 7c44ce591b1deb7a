// Stand-in for the dedicated server's main class: loads the mod as Forge does, starts a stand-in server on a folder and reads console lines.
package net.minecraft.server;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.entity.living.MobSpawnEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.fml.ModLoader;

public final class Main {
    public final MinecraftServer server;

    private Main(MinecraftServer server) {
        this.server = server;
    }

    /**
     * Minecraft's Main parses options and starts a dedicated server thread. This one takes only a
     * folder argument (default "run") and runs console lines from standard input on the calling
     * thread until "stop" or the end of input. A failing line prints its message with "! " and the
     * loop goes on.
     */
    public static void main(String[] args) throws Exception {
        Main host;
        try {
            host = start(Path.of(args.length > 0 ? args[0] : "run"));
        } catch (RuntimeException failure) {
            System.err.println("Server start failed: " + failure.getMessage());
            System.exit(1);
            return;
        }
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = input.readLine(); line != null; line = input.readLine()) {
            if (line.isBlank() || line.startsWith("#")) continue;
            if (line.trim().equals("stop")) break;
            try {
                host.exec(line.trim());
            } catch (RuntimeException failure) {
                host.server.out.println("! " + failure.getMessage());
            }
        }
        host.stop();
    }

    /** Loads the mod (once per process), then starts a server on the folder; a listener's failure stops the start. */
    public static Main start(Path folder) {
        ModLoader.load(folder.toAbsolutePath());
        MinecraftServer server = new MinecraftServer(folder.toAbsolutePath());
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(server.m_129892_().m_82094_()));
        MinecraftForge.EVENT_BUS.post(new ServerStartingEvent(server));
        return new Main(server);
    }

    /** Saves the world and posts ServerStoppedEvent. */
    public void stop() {
        for (ServerPlayer player : server.m_6846_().m_11314_().toArray(new ServerPlayer[0])) server.leave(player);
        server.saveAll();
        MinecraftForge.EVENT_BUS.post(new ServerStoppedEvent(server));
        Minecraft.m_91087_().unbind();
    }

    /** Runs one console line. */
    public void exec(String line) {
        // On Minecraft's dedicated console, every line is a command, with or without the slash.
        // Here only a leading slash makes a console command. Other lines are host actions named by
        // their first word, or "<player> /command" to run a command as that online player.
        if (line.startsWith("/")) {
            server.m_129892_().performPrefixedCommand(server.createCommandSourceStack(), line);
            return;
        }
        String[] w = line.split(" ");
        Minecraft client = Minecraft.m_91087_();
        switch (w[0]) {
            case "join" -> {
                ServerPlayer player = server.join(w[1]);
                if (client.f_91074_ == null) client.bind(player);
            }
            case "leave" -> {
                ServerPlayer player = player(w[1]);
                server.leave(player);
                if (client.f_91074_ != null && client.f_91074_.m_20148_().equals(player.m_20148_())) client.unbind();
            }
            case "op" -> server.setOp(player(w[1]), 4);
            case "summon" -> summon(w);
            case "tp" -> teleport(w);
            case "look" -> look(entity(w[1]), entity(w[2]));
            case "attack" -> attack(entity(w[1]), (LivingEntity) entity(w[2]), Float.parseFloat(w[3]));
            case "respawn" -> {
                ServerPlayer respawned = server.respawn(player(w[1]));
                if (client.f_91074_ != null && client.f_91074_.m_20148_().equals(respawned.m_20148_())) client.bind(respawned);
            }
            case "tick" -> tick(w.length > 1 ? Integer.parseInt(w[1]) : 1);
            case "entities" -> {
                for (ServerLevel level : server.m_129785_()) for (Entity e : level.entities()) server.out.println(describe(e));
            }
            case "bind" -> client.bindKey(w[1], w[2]);
            case "press" -> client.press(w[1]);
            case "hold" -> client.hold(w[1]);
            case "release" -> client.release(w[1]);
            case "screen" -> {
                if (client.f_91080_ == null) server.out.println("(no screen)");
                else client.screen().describe().forEach(server.out::println);
            }
            case "click" -> client.screen().click(line.substring(6));
            case "type" -> client.screen().type(line.substring(5));
            case "scroll" -> client.scroll(Double.parseDouble(w[1]));
            case "mouse" -> client.mouse(Double.parseDouble(w[1]), Double.parseDouble(w[2]));
            case "close" -> client.closeScreen();
            case "hud" -> client.hud().forEach(server.out::println);
            default -> {
                ServerPlayer player = server.m_6846_().m_11255_(w[0]);
                if (player == null || w.length < 2 || !w[1].startsWith("/")) throw new IllegalArgumentException("Unknown console line: " + line);
                server.m_129892_().performPrefixedCommand(player.m_20203_(), line.substring(w[0].length() + 1));
            }
        }
    }

    /** n server ticks, each followed by a client tick. */
    public void tick(int n) {
        for (int i = 0; i < n; i++) {
            server.tick();
            Minecraft.m_91087_().tickClient();
        }
    }

    public ServerPlayer player(String name) {
        ServerPlayer player = server.m_6846_().m_11255_(name);
        if (player == null) throw new IllegalArgumentException("No player " + name);
        return player;
    }

    /** A player by name, or any entity by UUID. */
    public Entity entity(String who) {
        ServerPlayer player = server.m_6846_().m_11255_(who);
        if (player != null) return player;
        UUID id = UUID.fromString(who);
        for (ServerLevel level : server.m_129785_()) {
            Entity found = level.m_8791_(id);
            if (found != null) return found;
        }
        throw new IllegalArgumentException("No entity " + who);
    }

    private ServerLevel level(String name) {
        for (ServerLevel level : server.m_129785_()) {
            ResourceLocation id = level.m_46472_().m_135782_();
            if (id.toString().equals(name) || id.m_135815_().equals(name)) return level;
        }
        throw new IllegalArgumentException("No dimension " + name);
    }

    /** summon <type> <x> <y> <z> [natural|structure]: natural and structure spawns go through the placement check and FinalizeSpawn. */
    public Entity summon(String... w) {
        EntityType<?> type = BuiltInRegistries.f_256780_.get(new ResourceLocation(w[1]));
        if (type == null) throw new IllegalArgumentException("Unknown entity type " + w[1]);
        double x = Double.parseDouble(w[2]), y = Double.parseDouble(w[3]), z = Double.parseDouble(w[4]);
        ServerLevel level = server.m_129783_();
        MobSpawnType reason = w.length > 5 ? MobSpawnType.valueOf(w[5].toUpperCase()) : MobSpawnType.COMMAND;
        if (reason != MobSpawnType.COMMAND
                && !SpawnPlacements.m_217074_(type, level, reason, BlockPos.m_274446_(new Vec3(x, y, z)), level.f_46441_)) {
            server.out.println("Spawn refused: placement check");
            return null;
        }
        Entity entity = type.m_20615_(level);
        entity.m_6034_(x, y, z);
        if (entity instanceof Mob mob && reason != MobSpawnType.COMMAND) {
            MobSpawnEvent.FinalizeSpawn event = new MobSpawnEvent.FinalizeSpawn(mob, level, x, y, z, reason);
            MinecraftForge.EVENT_BUS.post(event);
            if (event.isSpawnCancelled()) {
                server.out.println("Spawn refused: finalize");
                return null;
            }
        }
        if (!level.m_7967_(entity)) {
            server.out.println("Spawn refused: join");
            return null;
        }
        server.out.println("Summoned " + describe(entity));
        return entity;
    }

    private void teleport(String[] w) {
        Entity who = entity(w[1]);
        double x = Double.parseDouble(w[2]), y = Double.parseDouble(w[3]), z = Double.parseDouble(w[4]);
        if (w.length > 5 && who instanceof ServerPlayer player && level(w[5]) != player.m_9236_()) {
            server.changeDimension(player, level(w[5]), x, y, z);
        } else {
            who.m_6034_(x, y, z);
        }
    }

    /** Turns who to face the target's eyes. */
    public static void look(Entity who, Entity target) {
        Vec3 d = target.m_146892_().m_82546_(who.m_146892_());
        who.m_146922_((float) Math.toDegrees(Math.atan2(-d.f_82479_, d.f_82481_)));
        who.m_146926_((float) Math.toDegrees(-Math.atan2(d.f_82480_, Math.sqrt(d.f_82479_ * d.f_82479_ + d.f_82481_ * d.f_82481_))));
    }

    /** A hit through the damage events, from a player or a living attacker. */
    public static boolean attack(Entity attacker, LivingEntity target, float amount) {
        var sources = target.m_9236_().m_269111_();
        return target.m_6469_(attacker instanceof Player player ? sources.m_269075_(player)
                : sources.m_269333_((LivingEntity) attacker), amount);
    }

    private String describe(Entity e) {
        String health = e instanceof LivingEntity living ? " health=" + living.m_21223_() + "/" + living.m_21233_() : "";
        String quirk = e instanceof LivingEntity living ? " quirk=" + com.kujira.mhc.Math.SkillMath.getSkill(living) : "";
        return e.m_20148_() + " " + BuiltInRegistries.f_256780_.m_7981_(e.m_6095_()) + " " + e.m_7755_().getString()
                + " " + e.m_9236_().m_46472_().m_135782_() + " " + Arrays.toString(new double[] {e.m_20185_(), e.m_20186_(), e.m_20189_()})
                + health + quirk;
    }
}
