/*
 * Holds one wanted-heat record per player UUID for each server, loaded from an NBT file in the
 * world's data folder on first access and cached per server object. get builds or loads the
 * instance once, load validates the stored compound strictly, and the save method writes the same
 * layout back: version 1 and a players list of compounds with uuid, int points and three long
 * deadlines. put enforces the 65,536-entry limit that load checks, so anything stored can be read
 * back. forget drops the cached instance, so the next get rereads the file.
 */
package dev.mhc.server;

import dev.mhc.server.core.WantedHeat;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.LevelResource;

/** Compressed per-player wanted state. Unknown or corrupt data is rejected with an exception. */
public final class WantedSavedData extends SavedData {
    /**
     * Weak keys let an unreferenced server's entry be collected, and forget removes it explicitly.
     * computeIfAbsent runs the loader at most once per live server object, and if the loader
     * throws, nothing is cached and a later get retries.
     */
    private static final Map<MinecraftServer, WantedSavedData> CACHE = new WeakHashMap<>();
    /**
     * Insertion order is kept, so saving writes players in the order they were first put.
     */
    private final Map<UUID, WantedHeat> states = new LinkedHashMap<>();

    static WantedSavedData get(MinecraftServer server) {
        return CACHE.computeIfAbsent(server, key -> {
            Path path = server.m_129843_(LevelResource.f_78182_)
                    .resolve("data/mhc_server_control_wanted.dat");
            WantedSavedData data = new WantedSavedData();
            // A missing file gives an empty store. A file that exists but cannot be read or has
            // the wrong shape throws, so existing heat is never silently replaced with an empty
            // store.
            if (Files.exists(path)) {
                try {
                    CompoundTag root = NbtIo.m_128937_(path.toFile());
                    if (!root.m_128425_("data", Tag.TAG_COMPOUND)) {
                        throw new IllegalStateException("Invalid wanted save root");
                    }
                    data = load(root.m_128469_("data"));
                } catch (IOException exception) {
                    throw new IllegalStateException(
                            "Cannot read wanted save; restore a backup before enabling wanted", exception);
                }
            }
            // The storage name matches the file's name without its extension.
            server.m_129783_().m_8895_().m_164855_("mhc_server_control_wanted", data);
            return data;
        });
    }

    static void forget(MinecraftServer server) {
        CACHE.remove(server);
    }

    /**
     * Players with no record read as WantedHeat.EMPTY, and nothing is stored for them until put.
     */
    WantedHeat get(UUID id) { return states.getOrDefault(id, WantedHeat.EMPTY); }
    void put(UUID id, WantedHeat value) {
        // Overwriting an existing player is always allowed. Only a new id beyond 65,536 entries is
        // refused, which matches the limit load enforces.
        if (!states.containsKey(id) && states.size() >= 65_536) {
            throw new IllegalStateException("Wanted save capacity reached");
        }
        states.put(id, value);
        m_77762_();
    }

    public static WantedSavedData load(CompoundTag tag) {
        if (!tag.m_128425_("version", Tag.TAG_INT)
                || tag.m_128451_("version") != 1
                || !tag.m_128425_("players", Tag.TAG_LIST)) {
            throw new IllegalStateException("Invalid wanted save; restore a compatible backup");
        }
        ListTag list = (ListTag) tag.m_128423_("players");
        // An empty list passes whatever element type it reports.
        if (list.size() > 65_536 || (!list.isEmpty() && list.m_7264_() != Tag.TAG_COMPOUND)) {
            throw new IllegalStateException("Invalid wanted players");
        }
        WantedSavedData data = new WantedSavedData();
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.m_128728_(i);
            if (!entry.m_128403_("uuid") || !entry.m_128425_("points", Tag.TAG_INT)) {
                throw new IllegalStateException("Invalid wanted identity/points");
            }
            // Each of the three deadlines must be a long, and a single missing or mistyped one
            // rejects the whole file.
            for (String key : List.of("updated", "nextIncident", "nextResponse")) {
                if (!entry.m_128425_(key, Tag.TAG_LONG)) {
                    throw new IllegalStateException("Invalid wanted deadline");
                }
            }
            WantedHeat state = new WantedHeat(
                    entry.m_128451_("points"),
                    entry.m_128454_("updated"),
                    entry.m_128454_("nextIncident"),
                    entry.m_128454_("nextResponse"));
            // putIfAbsent returns the earlier value for a repeated uuid, so the second occurrence
            // aborts the whole load.
            if (data.states.putIfAbsent(entry.m_128342_("uuid"), state) != null) {
                throw new IllegalStateException("Duplicate wanted player");
            }
        }
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        tag.m_128405_("version", 1);
        ListTag list = new ListTag();
        states.forEach((id, state) -> {
            CompoundTag entry = new CompoundTag();
            entry.m_128362_("uuid", id);
            entry.m_128405_("points", state.points());
            entry.m_128356_("updated", state.updated());
            entry.m_128356_("nextIncident", state.nextIncident());
            entry.m_128356_("nextResponse", state.nextResponse());
            list.add(entry);
        });
        tag.m_128365_("players", list);
        return tag;
    }
}
