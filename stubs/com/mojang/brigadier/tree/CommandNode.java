// Stand-in for Brigadier's command tree node: a literal (type == null), an argument, or the nameless root.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContextBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

public class CommandNode<S> {
    private final String name;
    private final ArgumentType<?> type;
    private final Predicate<S> requirement;
    private final SuggestionProvider<S> suggestions;
    private final Map<String, CommandNode<S>> children = new LinkedHashMap<>();
    private Command<S> command;

    public CommandNode(String name, ArgumentType<?> type, Command<S> command, Predicate<S> requirement, SuggestionProvider<S> suggestions) {
        this.name = name;
        this.type = type;
        this.command = command;
        this.requirement = requirement;
        this.suggestions = suggestions;
    }

    public String getName() { return name; }
    public Command<S> getCommand() { return command; }
    public SuggestionProvider<S> getCustomSuggestions() { return suggestions; }
    public Collection<CommandNode<S>> getChildren() { return children.values(); }
    public boolean isLiteral() { return type == null; }
    public boolean canUse(S source) { return requirement.test(source); }

    /** Adds a child; a child with the same name is merged: its command replaced when given, its children merged in turn. */
    public void addChild(CommandNode<S> node) {
        CommandNode<S> existing = children.get(node.name);
        if (existing == null) {
            children.put(node.name, node);
            return;
        }
        if (node.command != null) existing.command = node.command;
        for (CommandNode<S> grandchild : node.getChildren()) existing.addChild(grandchild);
    }

    /** The children worth trying at the reader: the literal named by the next word if there is one, else the argument children. */
    public List<CommandNode<S>> getRelevantNodes(StringReader input) {
        int cursor = input.getCursor();
        String word = input.readToken();
        input.setCursor(cursor);
        CommandNode<S> literal = children.get(word);
        if (literal != null && literal.isLiteral()) return List.of(literal);
        List<CommandNode<S>> arguments = new ArrayList<>();
        for (CommandNode<S> child : children.values()) if (!child.isLiteral()) arguments.add(child);
        return arguments;
    }

    /** Reads this node from the reader into the context. */
    public void parse(StringReader reader, CommandContextBuilder<S> context) throws CommandSyntaxException {
        int start = reader.getCursor();
        if (isLiteral()) {
            if (!reader.readToken().equals(name)) {
                reader.setCursor(start);
                throw new CommandSyntaxException("Expected literal " + name, reader.getString(), start);
            }
        } else {
            context.withArgument(name, type.parse(reader));
        }
        context.withNode(this);
    }
}
