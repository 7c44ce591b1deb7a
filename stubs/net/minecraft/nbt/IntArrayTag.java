// Stand-in for Minecraft's IntArrayTag: an int array, the form UUIDs are stored in.
package net.minecraft.nbt;

import java.util.Arrays;
import java.util.stream.Collectors;

/**
 * Package-private here, whereas Minecraft's IntArrayTag is a public class.
 */
final class IntArrayTag implements Tag {
    final int[] values;

    IntArrayTag(int[] values) { this.values = values; }

    @Override public byte m_7060_() { return TAG_INT_ARRAY; }

    @Override public String m_7916_() { return toString(); }

    @Override public Tag m_6426_() { return new IntArrayTag(values.clone()); }

    @Override public boolean equals(Object o) { return o instanceof IntArrayTag t && Arrays.equals(t.values, values); }

    @Override public int hashCode() { return Arrays.hashCode(values); }

    @Override public String toString() { return Arrays.stream(values).mapToObj(String::valueOf).collect(Collectors.joining(",", "[I;", "]")); }
}
