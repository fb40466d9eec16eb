// Replacement for brigadier: a piece of text shown to a command source.
package com.mojang.brigadier;

public interface Message {
    String getString();
}
