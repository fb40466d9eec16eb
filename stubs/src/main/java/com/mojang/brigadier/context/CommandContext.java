// Replacement for brigadier: what a command line parsed into (source, argument values, matched nodes).
package com.mojang.brigadier.context;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.tree.CommandNode;

import java.lang.invoke.MethodType;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CommandContext<S> {
    /** A node the line matched, with the part of the line it took. */
    public record ParsedNode<S>(CommandNode<S> node, StringRange range) {}

    private final S source;
    private final Map<String, Object> arguments;
    private final List<ParsedNode<S>> nodes;

    public CommandContext(S source) {
        this(source, new LinkedHashMap<>(), new ArrayList<>());
    }

    private CommandContext(S source, Map<String, Object> arguments, List<ParsedNode<S>> nodes) {
        this.source = source;
        this.arguments = arguments;
        this.nodes = nodes;
    }

    /** A copy that can take more nodes and arguments without changing this one. */
    public CommandContext<S> copy() {
        return new CommandContext<>(source, new LinkedHashMap<>(arguments), new ArrayList<>(nodes));
    }

    public S getSource() {
        return source;
    }

    @SuppressWarnings("unchecked")
    public <V> V getArgument(String name, Class<V> clazz) {
        Object value = arguments.get(name);
        if (value == null) throw new IllegalArgumentException("No argument '" + name + "' on this command");
        Class<?> boxed = clazz.isPrimitive() ? MethodType.methodType(clazz).wrap().returnType() : clazz;
        if (!boxed.isInstance(value)) {
            throw new IllegalArgumentException("Argument '" + name + "' is " + value.getClass().getSimpleName()
                + ", not " + clazz.getSimpleName());
        }
        return (V) value;
    }

    public void putArgument(String name, Object value) {
        arguments.put(name, value);
    }

    public void addNode(CommandNode<S> node, StringRange range) {
        nodes.add(new ParsedNode<>(node, range));
    }

    public List<ParsedNode<S>> getNodes() {
        return nodes;
    }

    /** The command of the last matched node, or null when the line stops on a node without one. */
    public Command<S> getCommand() {
        return nodes.isEmpty() ? null : nodes.get(nodes.size() - 1).node().getCommand();
    }
}
