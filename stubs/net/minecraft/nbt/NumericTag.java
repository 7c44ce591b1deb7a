// Stand-in for Minecraft's numeric NBT tags (byte, int, long, float, double): one boxed number and its type id.
package net.minecraft.nbt;

final class NumericTag implements Tag {
    final byte id;
    final Number value;

    NumericTag(int id, Number value) {
        this.id = (byte) id;
        this.value = value;
    }

    @Override public byte m_7060_() { return id; }

    @Override public String m_7916_() { return value.toString(); }

    @Override public Tag m_6426_() { return this; } // immutable

    @Override public boolean equals(Object o) { return o instanceof NumericTag t && t.id == id && t.value.equals(value); }

    @Override public int hashCode() { return value.hashCode() * 31 + id; }

    @Override public String toString() {
        String suffix = switch (id) { case TAG_BYTE -> "b"; case TAG_LONG -> "L"; case TAG_FLOAT -> "f"; case TAG_DOUBLE -> "d"; default -> ""; };
        return value + suffix;
    }
}
