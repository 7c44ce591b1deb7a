// Stand-in for Minecraft's StringTag: an immutable string value.
package net.minecraft.nbt;

public final class StringTag implements Tag {
    private final String value;

    private StringTag(String value) { this.value = java.util.Objects.requireNonNull(value, "Null string not allowed"); }

    public static StringTag m_129297_(String value) { return new StringTag(value); } // valueOf

    @Override public byte m_7060_() { return TAG_STRING; }

    @Override public String m_7916_() { return value; }

    @Override public Tag m_6426_() { return this; }

    @Override public boolean equals(Object o) { return o instanceof StringTag t && t.value.equals(value); }

    @Override public int hashCode() { return value.hashCode(); }

    /**
     * Minecraft quotes text containing double quotes with single quotes; here always double.
     */
    @Override public String toString() { return '"' + value.replace("\\", "\\\\").replace("\"", "\\\"") + '"'; }
}
