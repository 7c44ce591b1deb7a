// Stand-in for Minecraft's CompoundTag: named tags with typed putters and getters that give defaults for missing keys.
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

public class CompoundTag implements Tag {
    /**
     * Entries keep insertion order here; Minecraft's CompoundTag uses a HashMap with no set order,
     * so iteration and string form can differ.
     */
    final Map<String, Tag> tags = new LinkedHashMap<>();

    /**
     * A null tag throws NullPointerException here; Minecraft throws IllegalArgumentException
     * naming the key.
     */
    public Tag m_128365_(String key, Tag tag) { return tags.put(key, java.util.Objects.requireNonNull(tag)); } // put

    public void m_128405_(String key, int value) { tags.put(key, new NumericTag(TAG_INT, value)); } // putInt

    public void m_128356_(String key, long value) { tags.put(key, new NumericTag(TAG_LONG, value)); } // putLong

    public void m_128350_(String key, float value) { tags.put(key, new NumericTag(TAG_FLOAT, value)); } // putFloat

    public void m_128347_(String key, double value) { tags.put(key, new NumericTag(TAG_DOUBLE, value)); } // putDouble

    public void m_128359_(String key, String value) { tags.put(key, StringTag.m_129297_(value)); } // putString

    public void m_128379_(String key, boolean value) { tags.put(key, new NumericTag(TAG_BYTE, (byte) (value ? 1 : 0))); } // putBoolean

    public void m_128362_(String key, UUID id) { // putUUID: four ints, most significant first
        long most = id.getMostSignificantBits(), least = id.getLeastSignificantBits();
        tags.put(key, new IntArrayTag(new int[] {(int) (most >> 32), (int) most, (int) (least >> 32), (int) least}));
    }

    public boolean m_128403_(String key) { return tags.get(key) instanceof IntArrayTag array && array.values.length == 4; } // hasUUID

    public UUID m_128342_(String key) { // getUUID
        if (!m_128403_(key)) throw new IllegalArgumentException("Not a UUID: " + key);
        int[] v = ((IntArrayTag) tags.get(key)).values;
        return new UUID((long) v[0] << 32 | v[1] & 0xFFFFFFFFL, (long) v[2] << 32 | v[3] & 0xFFFFFFFFL);
    }

    public Tag m_128423_(String key) { return tags.get(key); } // get

    public boolean m_128441_(String key) { return tags.containsKey(key); } // contains

    /** contains(key, type): 99 matches any numeric type. */
    public boolean m_128425_(String key, int type) {
        Tag tag = tags.get(key);
        return tag != null && (tag.m_7060_() == type || type == TAG_ANY_NUMERIC && tag instanceof NumericTag);
    }

    private Number number(String key) { return tags.get(key) instanceof NumericTag tag ? tag.value : 0; }

    public byte m_128445_(String key) { return number(key).byteValue(); } // getByte

    public int m_128451_(String key) { return number(key).intValue(); } // getInt

    public long m_128454_(String key) { return number(key).longValue(); } // getLong

    public float m_128457_(String key) { return number(key).floatValue(); } // getFloat

    public double m_128459_(String key) { return number(key).doubleValue(); } // getDouble

    public boolean m_128471_(String key) { return m_128445_(key) != 0; } // getBoolean

    public String m_128461_(String key) { return tags.get(key) instanceof StringTag tag ? tag.m_7916_() : ""; } // getString

    /** getCompound: the stored compound itself, or a new empty one that is not stored. */
    public CompoundTag m_128469_(String key) { return tags.get(key) instanceof CompoundTag tag ? tag : new CompoundTag(); }

    public void m_128473_(String key) { tags.remove(key); } // remove

    @Override public byte m_7060_() { return TAG_COMPOUND; }

    @Override public String m_7916_() { return toString(); }

    @Override public CompoundTag m_6426_() {
        CompoundTag copy = new CompoundTag();
        tags.forEach((key, tag) -> copy.tags.put(key, tag.m_6426_()));
        return copy;
    }

    @Override public boolean equals(Object o) { return o instanceof CompoundTag t && t.tags.equals(tags); }

    @Override public int hashCode() { return tags.hashCode(); }

    /**
     * Keys are never quoted here, while Minecraft's string form quotes keys holding characters
     * other than letters, digits, dot, underscore, plus and minus.
     */
    @Override public String toString() {
        return tags.entrySet().stream().map(e -> e.getKey() + ":" + e.getValue()).collect(Collectors.joining(",", "{", "}"));
    }
}
