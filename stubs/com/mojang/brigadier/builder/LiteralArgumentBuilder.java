// Stand-in for Brigadier's LiteralArgumentBuilder: builds a node matched by its exact name.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.tree.CommandNode;

public class LiteralArgumentBuilder<S> extends ArgumentBuilder<S, LiteralArgumentBuilder<S>> {
    private final String literal;

    public LiteralArgumentBuilder(String literal) { this.literal = literal; }

    @Override
    protected LiteralArgumentBuilder<S> getThis() { return this; }

    @Override
    public CommandNode<S> build() { return withChildren(new CommandNode<>(literal, null, command, requirement, null)); }
}
