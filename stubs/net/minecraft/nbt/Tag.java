// Stand-in for Minecraft's NBT Tag: a typed value with its type id, string form and deep copy.
package net.minecraft.nbt;

public interface Tag {
    int TAG_BYTE = 1, TAG_INT = 3, TAG_LONG = 4, TAG_FLOAT = 5, TAG_DOUBLE = 6;
    int TAG_STRING = 8, TAG_LIST = 9, TAG_COMPOUND = 10, TAG_INT_ARRAY = 11, TAG_ANY_NUMERIC = 99;

    byte m_7060_(); // getId

    String m_7916_(); // getAsString

    Tag m_6426_(); // copy
}
