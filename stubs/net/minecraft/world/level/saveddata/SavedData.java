// Stand-in for Minecraft's SavedData: world data with a dirty flag, written as {data, DataVersion} to a gzip NBT file.
package net.minecraft.world.level.saveddata;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;

public abstract class SavedData {
    public static final int DATA_VERSION = 3465;
    private boolean dirty;

    public abstract CompoundTag m_7176_(CompoundTag tag); // save

    public void m_77762_() { dirty = true; } // setDirty

    public boolean m_77764_() { return dirty; } // isDirty

    /** save(File): writes the data now and clears the dirty flag; a failed write throws and leaves it dirty. */
    public void m_77757_(File file) {
        CompoundTag root = new CompoundTag();
        root.m_128365_("data", m_7176_(new CompoundTag()));
        root.m_128405_("DataVersion", DATA_VERSION);
        try {
            NbtIo.m_128944_(root, file);
        } catch (IOException e) {
            // Minecraft logs failed writes and clears the flag regardless; this throws.
            throw new UncheckedIOException("Could not save data " + file, e);
        }
        dirty = false;
    }
}
