// Stand-in for Brigadier's CommandDispatcher: registers literal trees and parses and runs command lines against them.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContextBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CommandDispatcher<S> {
    private final CommandNode<S> root = new CommandNode<>("", null, null, source -> true, null);

    /** Adds the tree under the root; a tree whose name is already there is merged into it. */
    public CommandNode<S> register(LiteralArgumentBuilder<S> command) {
        CommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public ParseResults<S> parse(String command, S source) {
        return parseNodes(root, new StringReader(command), new CommandContextBuilder<>(source));
    }

    private ParseResults<S> parseNodes(CommandNode<S> node, StringReader original, CommandContextBuilder<S> contextSoFar) {
        Map<CommandNode<S>, CommandSyntaxException> errors = new LinkedHashMap<>();
        List<ParseResults<S>> potentials = new ArrayList<>();
        for (CommandNode<S> child : node.getRelevantNodes(original)) {
            if (!child.canUse(contextSoFar.getSource())) continue;
            CommandContextBuilder<S> context = contextSoFar.copy();
            StringReader reader = new StringReader(original);
            // A RuntimeException from a child's parse escapes here, while Brigadier turns it into
            // that child's syntax error.
            try {
                child.parse(reader, context);
                if (reader.canRead() && reader.peek() != ' ')
                    throw new CommandSyntaxException("Expected whitespace to end one argument, but found trailing data", reader.getString(), reader.getCursor());
            } catch (CommandSyntaxException failure) {
                errors.put(child, failure);
                continue;
            }
            context.withCommand(child.getCommand());
            if (reader.canRead(2)) {
                reader.skip();
                potentials.add(parseNodes(child, reader, context));
            } else {
                potentials.add(new ParseResults<>(context, reader, Map.of()));
            }
        }
        if (potentials.isEmpty()) return new ParseResults<>(contextSoFar, original, errors);
        // Prefer a parse that read the whole line, then one without errors.
        potentials.sort(Comparator.<ParseResults<S>, Boolean>comparing(result -> result.getReader().canRead())
                .thenComparing(result -> !result.getExceptions().isEmpty()));
        return potentials.get(0);
    }

    /** Runs the command of the deepest parsed node; throws when the line was not read to its end or that node has no command. */
    public int execute(ParseResults<S> parse) throws CommandSyntaxException {
        StringReader reader = parse.getReader();
        if (reader.canRead()) {
            if (parse.getExceptions().size() == 1) throw parse.getExceptions().values().iterator().next();
            throw new CommandSyntaxException(parse.getContext().getNodes().isEmpty()
                    ? "Unknown or incomplete command, see below for error" : "Incorrect argument for command",
                    reader.getString(), reader.getCursor());
        }
        CommandContextBuilder<S> context = parse.getContext();
        if (context.getCommand() == null)
            throw new CommandSyntaxException("Unknown or incomplete command, see below for error", reader.getString(), reader.getCursor());
        // Runs the command directly, without Brigadier's result consumers or forks.
        return context.getCommand().run(context.build());
    }
}
