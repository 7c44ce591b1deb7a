// Stand-in for Forge's ModList: the mods present in this game, by id.
package net.minecraftforge.fml;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

public class ModList {
    private static final ModList INSTANCE = new ModList();
    private final Map<String, ModContainer> mods = new ConcurrentHashMap<>();

    private ModList() {
        add("minecraft", "1.20.1");
        add("forge", "47-standin");
    }

    public static ModList get() { return INSTANCE; }

    /** Loader side: records a loaded mod. */
    public void add(String modId, String version) { mods.put(modId, new ModContainer(version)); }

    public boolean isLoaded(String modId) { return mods.containsKey(modId); }

    public Optional<? extends ModContainer> getModContainerById(String modId) { return Optional.ofNullable(mods.get(modId)); }
}
