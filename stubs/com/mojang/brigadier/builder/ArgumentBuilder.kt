// Stand-in for brigadier's argument builders (not served by Maven Central): literal and argument
// nodes with their requirement, command, children and suggestions.
package com.mojang.brigadier.builder

import com.mojang.brigadier.Command
import com.mojang.brigadier.arguments.ArgumentType
import com.mojang.brigadier.suggestion.SuggestionProvider
import com.mojang.brigadier.tree.CommandNode
import java.util.function.Predicate

abstract class ArgumentBuilder<S, T : ArgumentBuilder<S, T>> {
    protected val children = mutableListOf<ArgumentBuilder<S, *>>()
    protected var requirement: Predicate<S> = Predicate { true }
    protected var command: Command<S>? = null

    @Suppress("UNCHECKED_CAST")
    protected fun self() = this as T

    fun then(argument: ArgumentBuilder<S, *>): T { children.add(argument); return self() }
    fun requires(requirement: Predicate<S>): T { this.requirement = requirement; return self() }
    fun executes(command: Command<S>): T { this.command = command; return self() }

    abstract fun build(): CommandNode<S>

    /**
     * Adds each child as a separate node; brigadier merges a child into an existing child with the
     * same name.
     */
    protected fun buildChildren(node: CommandNode<S>) = node.also { it.children.addAll(children.map { c -> c.build() }) }
}

class LiteralArgumentBuilder<S>(private val literal: String) : ArgumentBuilder<S, LiteralArgumentBuilder<S>>() {
    override fun build() = buildChildren(CommandNode(literal, null, requirement, command, null))
}

class RequiredArgumentBuilder<S, V>(private val name: String, private val type: ArgumentType<V>) :
    ArgumentBuilder<S, RequiredArgumentBuilder<S, V>>() {
    private var suggestions: SuggestionProvider<S>? = null

    fun suggests(provider: SuggestionProvider<S>): RequiredArgumentBuilder<S, V> { suggestions = provider; return this }

    override fun build() = buildChildren(CommandNode(name, type, requirement, command, suggestions))
}
