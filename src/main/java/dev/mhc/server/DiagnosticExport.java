/*
 * Writes an operator-requested diagnostic snapshot of one player and the server setup to a new
 * JSON file under the game directory's logs folder. export checks permission and a 60-second
 * per-requester throttle, then pretty-prints the tree that snapshot builds from mod versions,
 * feature settings and the player's capability state, with quirk ids passed through known. LAST is
 * shared static state: export records a time only after a successful write, logout drops a
 * player's own entry, and clear empties the map.
 */
package dev.mhc.server;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.kujira.mhc.variable.CapabilityRegistry;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.loading.FMLPaths;

final class DiagnosticExport {
    // Last export time (System.nanoTime) per requesting entity UUID, or "console".
    private static final Map<String, Long> LAST = new HashMap<>();

    private DiagnosticExport() {}

    static JsonObject snapshot(ServerPlayer player) {
        JsonObject root = new JsonObject();
        root.addProperty("schema", 1);
        root.addProperty("addon", "1.0.0");
        // Each of the three ids becomes a top-level property holding that container's version
        // string, or "unavailable" when ModList has no container for it.
        for (String id : List.of("mhc", "forge", "minecraft")) root.addProperty(id,
                ModList.get().getModContainerById(id).map(m -> m.getModInfo().getVersion().toString()).orElse("unavailable"));
        root.addProperty("java", System.getProperty("java.version", "unavailable"));

        JsonObject features = new JsonObject();
        features.addProperty("addonEnabled", ServerConfig.ENABLED.get());
        features.addProperty("combatKeys", ServerConfig.CONTROLS.combatKeys.get());
        features.addProperty("arsenalMenu", ServerConfig.CONTROLS.arsenal.get());
        features.addProperty("playerFactionChoice", ServerConfig.CONTROLS.chooseFaction.get());
        features.addProperty("npcControls", NpcSpawns.enabled());
        features.addProperty("npcGlobalMultiplier", ServerConfig.NPC.global.get());
        features.addProperty("proHeroMultiplier", ServerConfig.NPC.proHeroes.get());
        features.addProperty("localNpcCap", ServerConfig.NPC.localCap.get());
        features.addProperty("localProCap", ServerConfig.NPC.proLocalCap.get());
        features.addProperty("regularHeroTactics", ServerConfig.NPC.roleTactics.get());
        features.addProperty("factionEncounters", NpcFactions.enabled());
        features.addProperty("missions", EncounterMissions.enabled());
        // Only the list's size is written, never the boxes themselves.
        features.addProperty("safeAreaCount", ServerConfig.ENCOUNTERS.safeAreas.get().size());
        root.add("features", features);

        JsonObject subject = new JsonObject();
        subject.addProperty("primary", known(MhcBridge.skill(player)));
        subject.addProperty("mode", known(AfoStock.effectiveQuirk(player)));
        subject.addProperty("level", CapabilityRegistry.get(player).getLevel());
        subject.addProperty("distinctStockCount", AfoStock.owned(player).size());
        subject.addProperty("busy", !CapabilityRegistry.get(player).getNowSkill().isEmpty());
        subject.addProperty("unsafeForm", AfoModes.hasUnsafeForm(player));
        subject.addProperty("alive", player.m_6084_());
        subject.addProperty("spectator", player.m_5833_());
        subject.addProperty("food", player.m_36324_().m_38702_());
        subject.addProperty("refusalRecorded", AfoDiagnostics.hasRefusal(player));
        int slot = CapabilityRegistry.playerget(player).getMainScroll();
        subject.addProperty("nativeSlot", slot);
        // Cooldown is read only for slot values 0 through 10; anything else, for example a main
        // scroll of -1, is written as -1 instead of being passed to getCoolDown.
        subject.addProperty("nativeCooldown", slot >= 0 && slot <= 10 ? CapabilityRegistry.playerget(player).getCoolDown(slot) : -1);
        root.add("subject", subject);
        return root;
    }

    /**
     * An empty id becomes "quirkless", an id present in MhcBridge.catalog() is kept, and any other
     * id is written as "unrecognized".
     */
    private static String known(String id) {
        return id.isEmpty() ? "quirkless" : MhcBridge.catalog().contains(id) ? id : "unrecognized";
    }

    static int export(CommandSourceStack source, ServerPlayer player) {
        if (!source.m_6761_(2)) throw new IllegalStateException("Operator permission level 2 required.");
        String key = source.m_81373_() == null ? "console" : source.m_81373_().m_20148_().toString();
        long now = System.nanoTime();
        Long last = LAST.get(key);
        // 60L * 1_000_000_000L is 60,000,000,000 ns, and the test subtracts rather than comparing
        // absolute nanoTime values. A retry 30 s after the last success gives a difference of
        // 30e9, which is below the limit, so it is refused and returns 0.
        if (last != null && now - last < 60L * 1_000_000_000L) {
            source.m_81352_(Component.m_237113_("Wait 60 seconds before another diagnostic export."));
            return 0;
        }
        try {
            Path directory = FMLPaths.GAMEDIR.get().resolve("logs/mhc-server-control");
            Files.createDirectories(directory);
            // A random file name combined with CREATE_NEW means an existing file is never
            // overwritten; a clash raises an IOException and takes the failure branch.
            Path file = directory.resolve("diagnostic-" + UUID.randomUUID() + ".json");
            Files.writeString(file, new GsonBuilder().setPrettyPrinting().create().toJson(snapshot(player)) + "\n",
                    StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE);
            // The time is recorded only after the write has succeeded, so a failed export does not
            // start the 60-second wait.
            LAST.put(key, now);
            source.m_288197_(() -> Component.m_237113_("Diagnostic exported to logs/mhc-server-control/" + file.getFileName()
                    + ". No names, UUIDs, coordinates or full NBT/config. Review before sharing; nothing was uploaded."), false);
            return 1;
        } catch (IOException error) {
            source.m_81352_(Component.m_237113_("Could not write diagnostic export. Check server log-directory permissions."));
            return 0;
        }
    }

    static void logout(ServerPlayer player) {
        // Drops only this player's own entry, so after it runs they can export again at once; the
        // "console" entry is untouched.
        LAST.remove(player.m_20148_().toString());
    }

    static void clear() {
        LAST.clear();
    }
}
