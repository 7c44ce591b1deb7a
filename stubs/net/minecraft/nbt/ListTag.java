// Stand-in for Minecraft's ListTag: a list of tags that all share one element type (0 while empty).
package net.minecraft.nbt;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> list = new ArrayList<>();
    private byte type;

    public byte m_7264_() { return type; } // getElementType

    public CompoundTag m_128728_(int index) { // getCompound
        return index >= 0 && index < list.size() && list.get(index) instanceof CompoundTag tag ? tag : new CompoundTag();
    }

    private void accept(Tag tag) {
        if (type == 0) type = tag.m_7060_();
        else if (type != tag.m_7060_())
            throw new UnsupportedOperationException("Trying to add tag of type " + tag.m_7060_() + " to list of " + type);
    }

    @Override public Tag get(int index) { return list.get(index); }

    @Override public int size() { return list.size(); }

    /**
     * Only insertion is overridden, so set and remove throw UnsupportedOperationException here,
     * while Minecraft's ListTag supports both.
     */
    @Override public void add(int index, Tag tag) { accept(tag); list.add(index, tag); }

    @Override public byte m_7060_() { return TAG_LIST; }

    @Override public String m_7916_() { return toString(); }

    @Override public ListTag m_6426_() {
        ListTag copy = new ListTag();
        for (Tag tag : list) copy.add(tag.m_6426_());
        return copy;
    }

    @Override public String toString() { return list.stream().map(Object::toString).collect(Collectors.joining(",", "[", "]")); }
}
