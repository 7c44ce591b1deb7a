// Stand-in for Minecraft's DimensionDataStorage: named SavedData of a level; dirty entries are written to <folder>/<name>.dat on save.
package net.minecraft.world.level.storage;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.world.level.saveddata.SavedData;

public class DimensionDataStorage {
    private final Map<String, SavedData> cache = new LinkedHashMap<>();
    private final File folder;

    public DimensionDataStorage(File folder) {
        this.folder = folder;
        folder.mkdirs();
    }

    public void m_164855_(String name, SavedData data) { cache.put(name, data); } // set

    /** save: writes every dirty entry; all are tried, and the first failure is thrown afterwards. */
    public void m_78151_() {
        RuntimeException failure = null;
        for (Map.Entry<String, SavedData> entry : cache.entrySet()) {
            if (!entry.getValue().m_77764_()) continue;
            try {
                entry.getValue().m_77757_(new File(folder, entry.getKey() + ".dat"));
            } catch (RuntimeException e) {
                if (failure == null) failure = e;
                else failure.addSuppressed(e);
            }
        }
        if (failure != null) throw failure;
    }
}
