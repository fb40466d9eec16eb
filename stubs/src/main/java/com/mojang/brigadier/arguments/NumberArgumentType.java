// Replacement for brigadier: the bounds check shared by the integer and decimal number arguments.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;

abstract class NumberArgumentType<T extends Number> implements ArgumentType<T> {
    private static final DynamicCommandExceptionType OUT_OF_BOUNDS =
        new DynamicCommandExceptionType(v -> new LiteralMessage(String.valueOf(v)));

    private final String kind;
    private final T minimum;
    private final T maximum;

    NumberArgumentType(String kind, T minimum, T maximum) {
        this.kind = kind;
        this.minimum = minimum;
        this.maximum = maximum;
    }

    abstract T read(StringReader reader) throws CommandSyntaxException;

    @Override
    public T parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        T value = read(reader);
        boolean low = value.doubleValue() < minimum.doubleValue();
        if (low || value.doubleValue() > maximum.doubleValue()) {
            reader.setCursor(start);
            // Both bounds throw this one local type, where brigadier uses its separate built-in
            // too-low and too-high exception types with the same message text.
            throw OUT_OF_BOUNDS.createWithContext(reader, kind + " must not be "
                + (low ? "less than " + minimum : "more than " + maximum) + ", found " + value);
        }
        return value;
    }
}
