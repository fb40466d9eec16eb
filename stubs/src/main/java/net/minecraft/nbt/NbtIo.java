// Stand-in for the Minecraft server (net.minecraft.nbt): the binary form of a tag (type byte, then payload, big-endian).
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public final class NbtIo {

    public static void writeUnnamedTag(Tag tag, DataOutput out) throws IOException {
        // Unlike the server's NbtIo, which writes an empty name string after the type byte of any
        // tag other than end, this stub writes the payload right after the type.
        out.writeByte(tag.getId());
        writePayload(tag, out);
    }

    public static Tag readUnnamedTag(DataInput in, NbtAccounter accounter) throws IOException {
        byte type = in.readByte();
        accounter.accountBytes(1);
        return readPayload(type, in, accounter, 0);
    }

    private static void writePayload(Tag tag, DataOutput out) throws IOException {
        switch (tag) {
            case StringTag s -> out.writeUTF(s.value());
            case NumericTag n -> {
                switch (n.getId()) {
                    case 1 -> out.writeByte(n.value().byteValue());
                    case 2 -> out.writeShort(n.value().shortValue());
                    case 3 -> out.writeInt(n.value().intValue());
                    case 4 -> out.writeLong(n.value().longValue());
                    case 5 -> out.writeFloat(n.value().floatValue());
                    default -> out.writeDouble(n.value().doubleValue());
                }
            }
            case ListTag l -> {
                // Writes the count, then a type byte before each element, whereas the server
                // writes one element type before the count and then bare payloads, so the bytes
                // differ.
                out.writeInt(l.size());
                for (Tag t : l) writeUnnamedTag(t, out);
            }
            case CompoundTag c -> {
                for (String key : c.keySet()) {
                    Tag t = c.get(key);
                    out.writeByte(t.getId());
                    out.writeUTF(key);
                    writePayload(t, out);
                }
                out.writeByte(0);
            }
            default -> throw new IOException("unknown tag " + tag);
        }
    }

    private static Tag readPayload(byte type, DataInput in, NbtAccounter acc, int depth) throws IOException {
        if (depth > 512) throw new IOException("NBT nested too deep");
        switch (type) {
            case 1: acc.accountBytes(1); return new NumericTag(in.readByte());
            case 2: acc.accountBytes(2); return new NumericTag(in.readShort());
            case 3: acc.accountBytes(4); return new NumericTag(in.readInt());
            case 4: acc.accountBytes(8); return new NumericTag(in.readLong());
            case 5: acc.accountBytes(4); return new NumericTag(in.readFloat());
            case 6: acc.accountBytes(8); return new NumericTag(in.readDouble());
            case 8: return new StringTag(readString(in, acc));
            case 9: {
                acc.accountBytes(4);
                int n = in.readInt();
                if (n < 0) throw new IOException("negative list size");
                ListTag l = new ListTag();
                for (int i = 0; i < n; i++) {
                    byte t = in.readByte();
                    acc.accountBytes(1);
                    l.add(readPayload(t, in, acc, depth + 1));
                }
                return l;
            }
            case 10: {
                CompoundTag c = new CompoundTag();
                while (true) {
                    byte t = in.readByte();
                    acc.accountBytes(1);
                    if (t == 0) return c;
                    String key = readString(in, acc);
                    c.put(key, readPayload(t, in, acc, depth + 1));
                }
            }
            default: throw new IOException("unknown tag type " + type);
        }
    }

    private static String readString(DataInput in, NbtAccounter acc) throws IOException {
        String s = in.readUTF();
        acc.accountBytes(2L + s.length());
        return s;
    }
}
