// Stand-in for Brigadier's CommandContextBuilder: the nodes and argument values gathered while parsing, for one source.
package com.mojang.brigadier.context;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.tree.CommandNode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CommandContextBuilder<S> {
    private final S source;
    private final Map<String, Object> arguments = new LinkedHashMap<>();
    private final List<ParsedCommandNode<S>> nodes = new ArrayList<>();
    private Command<S> command;

    public CommandContextBuilder(S source) { this.source = source; }

    public CommandContextBuilder<S> copy() {
        CommandContextBuilder<S> copy = new CommandContextBuilder<>(source);
        copy.arguments.putAll(arguments);
        copy.nodes.addAll(nodes);
        copy.command = command;
        return copy;
    }

    public S getSource() { return source; }
    public List<ParsedCommandNode<S>> getNodes() { return nodes; }
    public Command<S> getCommand() { return command; }
    /** The context a redirect continues in; no node here redirects, so there is none. */
    public CommandContextBuilder<S> getChild() { return null; }

    public CommandContextBuilder<S> withArgument(String name, Object value) { arguments.put(name, value); return this; }
    public CommandContextBuilder<S> withNode(CommandNode<S> node) { nodes.add(new ParsedCommandNode<>(node)); return this; }
    public CommandContextBuilder<S> withCommand(Command<S> command) { this.command = command; return this; }

    /**
     * Brigadier's build takes the input string and passes on the nodes, command, range and child
     * too; here the context gets only the source and a copy of the arguments.
     */
    public CommandContext<S> build() { return new CommandContext<>(source, Map.copyOf(arguments)); }
}
