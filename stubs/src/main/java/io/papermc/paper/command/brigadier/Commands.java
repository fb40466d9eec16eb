// Stand-in for Paper (io.papermc.paper.command.brigadier): the registrar that adds a plug-in's command nodes to the server's dispatcher.
package io.papermc.paper.command.brigadier;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;

import java.util.Collection;

import net.minecraft.commands.CommandSourceStack;

public final class Commands {
    private final CommandDispatcher<CommandSourceStack> dispatcher;
    private final String namespace;

    public Commands(CommandDispatcher<CommandSourceStack> dispatcher, String namespace) {
        this.dispatcher = dispatcher;
        this.namespace = namespace;
    }

    /**
     * Adds the node under its own label and "namespace:label", and each alias likewise. The description
     * is for help listings, which the stand-in has none of.
     */
    public void register(LiteralCommandNode<CommandSourceStack> node, String description, Collection<String> aliases) {
        dispatcher.getRoot().addChild(node);
        addCopy(namespace + ":" + node.getName(), node);
        for (String alias : aliases) {
            addCopy(alias, node);
            addCopy(namespace + ":" + alias, node);
        }
    }

    /** A literal with another label and the node's requirement, command and children. */
    private void addCopy(String label, LiteralCommandNode<CommandSourceStack> node) {
        LiteralCommandNode<CommandSourceStack> copy = new LiteralCommandNode<>(label, node.getCommand(), node::canUse);
        for (CommandNode<CommandSourceStack> child : node.getChildren()) copy.addChild(child);
        dispatcher.getRoot().addChild(copy);
    }
}
