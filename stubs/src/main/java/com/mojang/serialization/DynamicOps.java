// Stand-in for the Minecraft server (com.mojang.serialization): one data format, turned into and out of plain trees.
package com.mojang.serialization;

/**
 * A data format. Codecs work on plain trees (LinkedHashMap of String keys, List, String, Number,
 * Boolean); a format turns such a tree into its own values and back.
 */
public interface DynamicOps<T> {

    /** This format's value for a plain tree. */
    T create(Object plain);

    /** The plain tree of one of this format's values. */
    Object read(T value);
}
