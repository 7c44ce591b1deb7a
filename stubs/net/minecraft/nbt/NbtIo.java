// Stand-in for Minecraft's NbtIo: reads and writes a compound as a gzip file in this stand-in's own binary layout.
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Layout inside the gzip stream: the magic "SNBT", then the root compound's payload.
 * A payload per type id: numbers big-endian (byte, int, long, float, double), string = int byte
 * length + UTF-8, list = element type byte + int count + payloads, compound = int count + (type byte,
 * name as string, payload) each, int array = int count + ints.
 */
public final class NbtIo {
    private static final int MAGIC = 0x534E4254, MAX_DEPTH = 512;

    private NbtIo() {}

    public static CompoundTag m_128937_(File file) throws IOException { // readCompressed
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new GZIPInputStream(new FileInputStream(file))))) {
            // Minecraft's files have no magic number; they begin with the root's type byte and an
            // empty name, so the two formats cannot read each other's files.
            if (in.readInt() != MAGIC) throw new IOException("Not an NBT file: " + file);
            CompoundTag root = (CompoundTag) read(in, Tag.TAG_COMPOUND, 0);
            // Minecraft's reader does not reject bytes left after the root.
            if (in.read() != -1) throw new IOException("Trailing data in NBT file: " + file);
            return root;
        }
    }

    public static void m_128944_(CompoundTag tag, File file) throws IOException { // writeCompressed
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(new FileOutputStream(file))))) {
            out.writeInt(MAGIC);
            write(out, tag);
        }
    }

    private static void write(DataOutputStream out, Tag tag) throws IOException {
        if (tag instanceof NumericTag n) {
            switch (n.id) {
                case Tag.TAG_BYTE -> out.writeByte(n.value.byteValue());
                case Tag.TAG_INT -> out.writeInt(n.value.intValue());
                case Tag.TAG_LONG -> out.writeLong(n.value.longValue());
                case Tag.TAG_FLOAT -> out.writeFloat(n.value.floatValue());
                default -> out.writeDouble(n.value.doubleValue());
            }
        } else if (tag instanceof StringTag s) {
            string(out, s.m_7916_());
        } else if (tag instanceof IntArrayTag a) {
            out.writeInt(a.values.length);
            for (int v : a.values) out.writeInt(v);
        } else if (tag instanceof ListTag list) {
            out.writeByte(list.m_7264_());
            out.writeInt(list.size());
            for (Tag t : list) write(out, t);
        } else if (tag instanceof CompoundTag c) {
            // Here a compound starts with its entry count; Minecraft writes no count and ends each
            // compound with a zero end byte instead.
            out.writeInt(c.tags.size());
            for (Map.Entry<String, Tag> e : c.tags.entrySet()) {
                out.writeByte(e.getValue().m_7060_());
                string(out, e.getKey());
                write(out, e.getValue());
            }
        } else {
            throw new IOException("Unknown tag " + tag.getClass().getName());
        }
    }

    /**
     * Minecraft writes names and strings with DataOutput.writeUTF, an unsigned short byte length
     * and modified UTF-8, rather than an int length and standard UTF-8.
     */
    private static void string(DataOutputStream out, String value) throws IOException {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        out.writeInt(bytes.length);
        out.write(bytes);
    }

    private static Tag read(DataInputStream in, int type, int depth) throws IOException {
        if (depth > MAX_DEPTH) throw new IOException("NBT nested deeper than " + MAX_DEPTH);
        switch (type) {
            case Tag.TAG_BYTE: return new NumericTag(type, in.readByte());
            case Tag.TAG_INT: return new NumericTag(type, in.readInt());
            case Tag.TAG_LONG: return new NumericTag(type, in.readLong());
            case Tag.TAG_FLOAT: return new NumericTag(type, in.readFloat());
            case Tag.TAG_DOUBLE: return new NumericTag(type, in.readDouble());
            case Tag.TAG_STRING: return StringTag.m_129297_(string(in));
            case Tag.TAG_INT_ARRAY: {
                int[] values = new int[count(in)];
                for (int i = 0; i < values.length; i++) values[i] = in.readInt();
                return new IntArrayTag(values);
            }
            case Tag.TAG_LIST: {
                byte element = in.readByte();
                int size = count(in);
                if (size > 0 && element == 0) throw new IOException("List without element type");
                ListTag list = new ListTag();
                for (int i = 0; i < size; i++) list.add(read(in, element, depth + 1));
                return list;
            }
            case Tag.TAG_COMPOUND: {
                CompoundTag compound = new CompoundTag();
                for (int i = count(in); i > 0; i--) {
                    byte element = in.readByte();
                    String key = string(in);
                    compound.tags.put(key, read(in, element, depth + 1));
                }
                return compound;
            }
            default: throw new IOException("Unknown NBT tag type " + type);
        }
    }

    private static int count(DataInputStream in) throws IOException {
        int n = in.readInt();
        if (n < 0 || n > 1 << 24) throw new IOException("Bad NBT length " + n);
        return n;
    }

    private static String string(DataInputStream in) throws IOException {
        byte[] bytes = new byte[count(in)];
        in.readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
