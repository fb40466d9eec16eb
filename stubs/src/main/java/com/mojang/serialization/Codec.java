// Stand-in for the Minecraft server (com.mojang.serialization): a two-way mapping between a type and plain trees.
package com.mojang.serialization;

import java.util.function.Function;

public interface Codec<A> {

    /** The plain tree of a value. */
    Object write(A value);

    /** The value of a plain tree; throws on a malformed tree. */
    A read(Object plain);

    default <T> DataResult<T> encodeStart(DynamicOps<T> ops, A value) {
        try {
            return DataResult.success(ops.create(write(value)));
        } catch (RuntimeException e) {
            return DataResult.error(String.valueOf(e.getMessage()));
        }
    }

    default <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
        try {
            return DataResult.success(read(ops.read(input)));
        } catch (RuntimeException e) {
            return DataResult.error(String.valueOf(e.getMessage()));
        }
    }

    static <A> Codec<A> of(Function<A, Object> writer, Function<Object, A> reader) {
        return new Codec<>() {
            @Override
            public Object write(A value) {
                return writer.apply(value);
            }

            @Override
            public A read(Object plain) {
                return reader.apply(plain);
            }
        };
    }
}
